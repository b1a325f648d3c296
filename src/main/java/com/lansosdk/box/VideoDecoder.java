/*
 * Decodes the first video track of a file with MediaExtractor and MediaCodec and renders the
 * frames straight to the given Surface. feedInput moves samples into the codec and carries out
 * pending seeks, whether they were requested by seekTo or scheduled when a sample passes the
 * current time range. readOutput drops frames that come before a seek target and renders the rest.
 * getPlaybackTimeUs turns the presentation time of each rendered frame into a timeline that keeps
 * running across those seeks.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 获取MP4中的图片
 * <p>
 * VideoDecoder使用范例:
 * <p>
 * 1)要截取视频的范围:
 * <p>
 * vdecoder.addTimeRange(2000000L, 4000000L, 1); 从2000毫秒到4000毫秒, 1000000us=1秒，1000000 微秒=1s
 * <p>
 * vdecoder.addTimeRange(10000000L, 12000000L, 1); 从10000毫秒到12000毫秒
 * <p>
 * vdecoder.setLooping(true); 设置解码是否循环解码
 * <p>
 * vdecoder.start();
 * <p>
 * 2)不断调用vdecoder的 feedInput,getPlaybackTimeUs函数来解码后每帧的数据 while
 * (!vdecoder.isOutputEnded()) { vdecoder.feedInput(); // 给解码器送要解码的数据 vdecoder.getPlaybackTimeUs();
 * // 判断是否有帧解码, 并返回该帧的时间
 * <p>
 * 3) vdecoder.release();
 *
 */
public final class VideoDecoder {
    private static final String TAG = LSLog.TAG;
    private MediaCodec codec = null; // 解码器
    private MediaExtractor extractor;
    private String sourcePath;
    private Surface surface;

    private boolean running = false;
    private Object lock=new Object(); //锁

    private TimeRangeList timeRangeList = null;// 要抽取的时间列表

    private TimeRange currentRange = null;// 当前的时间抽取段.

    private boolean inputEnded = false;// 是否结束
    private long durationUs = 0;// 视频时长

    private boolean looping = false;// 循环

    /**
     * 0 means idle. seekTo, or a passed range end, sets SEEKING; feedInput performs the seek and
     * sets SEEKED. readOutput moves to TRACKING at the first frame at or after the target, and
     * getPlaybackTimeUs then rebases the timeline and returns the state to 0.
     */
    private int seekState = 0;
    private long seekTimeUs = -1L;

    private boolean outputEnded = false;
    private boolean inputDrained = false;
    private long stallStartMs = 0L;
    private long lastOutputPtsUs = 0L;
    private long playbackTimeUs = 0L;
    /**
     * Reported time is timeOffsetUs + (pts - rangeStartUs); both values change only when a seek
     * completes inside getPlaybackTimeUs.
     */
    private long timeOffsetUs = 0L;
    private long rangeStartUs = 0L;
    private long lastTimeUs=0;
    
    private static final int STATE_SEEKING = 1;
    private static final int STATE_SEEKED = 2;
    private static final int STATE_TRACKING = 3;
    /**
     * Once end of stream has been queued, output that stays empty for longer than this many
     * milliseconds counts as finished.
     */
    private static final long STALL_DETECTION_TRESHHOLD_MS = 20L; 

    /**
     * 构造SDK
     * @param out   解码数据后,流出的surface
     * @param path  需要解码的视频文件路径
     */
    public VideoDecoder(Surface out,String path) {
        this.sourcePath = path;
        this.surface = out;
        this.running = false;
    }

    /**
     * 准备要解码的文件路经,打开解码器.
     *
     * @return
     */
    public final boolean prepare() {
        MediaFormat format = null;
        String mimetype = null;
        this.extractor = new MediaExtractor();
        try {
            // Only the first track whose MIME type starts with video/ is selected. A data-source
            // IOException is printed and leads to false, because no format was found.
            this.extractor.setDataSource(this.sourcePath);

            int i = 0;
            while (i < this.extractor.getTrackCount()) {
                MediaFormat tmpformat = this.extractor.getTrackFormat(i);
                String strMime = tmpformat.getString(MediaFormat.KEY_MIME);
                if (strMime.startsWith("video/")) {
                    format = tmpformat;
                    mimetype = strMime;
                    this.extractor.selectTrack(i);
                    this.durationUs = tmpformat.getLong(MediaFormat.KEY_DURATION);
                    break;
                }
                i++;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if ((format == null) || (mimetype == null))
            return false;
        try {
            // Configuring with the surface sends rendered output buffers to it; if decoder
            // creation fails, the method returns false and codec stays unset.
            this.codec = MediaCodec.createDecoderByType(mimetype);
            this.codec.configure(format, this.surface, null, 0);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * 设置是否循环解码文件
     * @param enable
     */
    public final void setLooping(boolean enable) {
        this.looping = enable;
    }

    /**
     * 开始解码
     */
    public final void start() {
        // A successful prepare is required, since codec is used directly, and a second call while
        // running does nothing. The first time range is taken here without seeking to it;
        // feedInput acts on it only once a sample passes its end.
        if (this.running) {
        }else{
            if (timeRangeList != null)
                this.currentRange = this.timeRangeList.nextRange();
            this.inputEnded = false;
            this.seekTimeUs = 0L;
            this.inputDrained = false;
            this.stallStartMs = 0L;
            this.codec.start();
            this.running = true;
            this.seekState = 0;
        }
    }
    /**
     * 从某一个时间段,开始解码视频.
     * @param start_time_us  微妙为单位
     */
    public final void startAt(long start_time_us) {
        if (this.running) {
            return;
        } else {
            if (this.timeRangeList != null)
                this.currentRange = this.timeRangeList.nextRange();
            this.inputEnded = false;
            this.running = true;
            this.inputDrained = false;
            this.stallStartMs = 0L;
            // A start time at or past the duration falls back to 0. Example: a target of 5,000,000
            // with a sync frame at 4,000,000 makes decoding begin at 4 s, and SEEKED makes
            // readOutput show nothing before 5 s.
            if (start_time_us < this.durationUs) {
                this.seekTimeUs = start_time_us;
            } else {
                this.seekTimeUs = 0L;
                Log.e(TAG, "start from " + start_time_us + " is error.default to zero;duration is:" + this.durationUs);
            }
            this.extractor.seekTo(this.seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            this.seekState = STATE_SEEKED;
            this.codec.start();
        }
    }
    /**
     * 指定要解码哪一段视频.
     * <p>
     * 注意: 可以同时指定多个时间段, 需在开始解码前调用.
     * 
     * @param fromTimeUs  开始时间.
     * @param toTimeUs   结束时间.
     * @param count      解码的次数
     */
    public final synchronized void addTimeRange(long fromTimeUs, long toTimeUs,
                                                int count) {
        // Ranges can only be added before start; calls made while running are logged and ignored.
        if (this.running) {
            Log.e(TAG, "TIME ERROR. CODE IS:6008");
        } else {
            if (this.timeRangeList == null)
                this.timeRangeList = new TimeRangeList();
            this.timeRangeList.addRange(fromTimeUs, toTimeUs, count);
        }
    }
    /**
     * 解码的过程中, 拖到某一个时间段,开始解码.
     * @param seekTimeUs  微妙为单位
     */
    public final void seekTo(long seekTimeUs) {
        synchronized (this) {
            // Accepted only while running, with no seek in progress, and for 0 <= target <
            // duration; otherwise the request is logged and dropped. The seek itself waits for the
            // next feedInput.
            if(this.running && seekTimeUs>=0 && this.seekState==0 && seekTimeUs< this.durationUs){
                this.seekTimeUs=seekTimeUs;
                this.seekState=STATE_SEEKING;
            } else{
                Log.e(TAG, "seek error isRunning : VDEC SEEK ERROR");
            }
        }
    }

    /**
     * 给codec送要解码的数据
     *
     * @return
     */
    public final boolean feedInput() {
        synchronized (this) {
            if (this.outputEnded) {
                return false;
            } else {
                if (this.running == false)
                    return false;
                // A pending seek is carried out here; flushing the codec discards the buffers
                // queued from the old position, so none of them are shown after the jump.
                if (this.seekState == STATE_SEEKING && this.seekTimeUs >= 0L) {
                    this.extractor.seekTo(this.seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    this.codec.flush();
                    this.seekState = STATE_SEEKED;
                    this.outputEnded = false;
                }
                boolean result = false;
                ByteBuffer[] inputBuffers = this.codec.getInputBuffers();// 取得所有输入buffer,供用户复制要解码的数据使用
                // The timeout is 100 microseconds; when no input buffer is free, the call returns
                // false without reading a sample.
                int inputbufferID = this.codec.dequeueInputBuffer(100L);// 取得可以存放送到解码器的缓冲区ID,失败则返回-1
                if (inputbufferID >= 0) {
                    result = true;
                    ByteBuffer inputbuffer = inputBuffers[inputbufferID];
                    inputbuffer.clear();


                    int sampleSize = this.extractor.readSampleData(inputbuffer, 0);// 从编码好的视频文件中提取一部分数据

                    long sampleTime = this.extractor.getSampleTime();// 取得当前解码的时间戳.

                    if (sampleSize <= 0) {// <=0 往往是因为到文件尾部了。
                        // With looping, the extractor rewinds to 0 and the first sample is queued
                        // at once with its own time, so presentation times start over. Without
                        // looping, an end-of-stream buffer is queued and inputDrained arms stall
                        // detection in readOutput.
                        if (this.looping) {// 循环解码从正常解,否则认为结束
                            this.extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            sampleSize = this.extractor.readSampleData(inputbuffer, 0);
                            if (sampleSize > 0) {
                                this.codec.queueInputBuffer(inputbufferID, 0, sampleSize, this.extractor.getSampleTime(), 0);
                                this.extractor.advance();
                            }
                        } else {
                            this.codec.queueInputBuffer(inputbufferID, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            this.inputDrained=true;
                        }
                    }else{
                        // When a sample passes the current range's end, a seek back to that
                        // range's start is scheduled and the next range becomes current, while
                        // this sample is still queued. Example: range 2,000,000 to 4,000,000 and a
                        // sample at 4,040,000 schedule a seek to 2,000,000. Once nextRange returns
                        // null, no range is checked.
                        if ((this.currentRange != null)
                                && (sampleTime > this.currentRange.endUs)) {
                            this.seekTimeUs = this.currentRange.startUs;
                            this.seekState = STATE_SEEKING;
                            if (this.timeRangeList != null) {
                                this.currentRange = this.timeRangeList.nextRange();
                            }
                        }
                        this.codec.queueInputBuffer(inputbufferID, 0, sampleSize, sampleTime,
                                0);// 要给解码器的数据放进去
                        this.extractor.advance();
                    }
                }
                return result;
            }
        }
    }

    /**
     * 取当前解码的时间截.
     * @return
     */
    public final long getPlaybackTimeUs() {
        synchronized (this){
            // A negative value means no frame was rendered on this call, and it is returned
            // unchanged.
            long read_ts=readOutput();
            this.lastTimeUs=read_ts;
            if(read_ts>=0){
                // The first rendered frame after a seek rebases the timeline. Example: at reported
                // time 3,000,000, a seek to 10,000,000 gives the frame at 10,000,000 the time
                // 3,000,000 and the frame at 10,040,000 the time 3,040,000. On a fresh decoder
                // started with startAt, the offset is 0, so reporting starts at 0.
                if ((this.seekState == STATE_TRACKING) && (this.seekTimeUs >= 0L)
                        && (this.playbackTimeUs >= 0L)) {
                    this.timeOffsetUs = this.playbackTimeUs;
                    this.seekState = 0;
                    this.rangeStartUs = this.seekTimeUs;
                }

                this.playbackTimeUs = this.timeOffsetUs + (read_ts - this.rangeStartUs);
                return this.playbackTimeUs;
            }else{
                return read_ts;
            }
        }
    }
    /**
     * 取最后一次返回的时间戳
     * @return
     */
    public final long getLastTimeUs(){
        // Holds the raw presentation time from the last getPlaybackTimeUs call, not the rebased
        // one, and -1 when that call got no frame.
        return this.lastTimeUs;
    }

    /**
     * Returns the presentation time of a rendered frame, or -1 when there is none. After the end
     * it keeps returning the last rendered time, so getPlaybackTimeUs keeps repeating the final
     * value.
     */
    private long readOutput() {
        if (this.outputEnded) {
            return this.lastOutputPtsUs;
        } else if (!this.running) {
            return -1L;
        } else {
            MediaCodec.BufferInfo bufferinfo = new MediaCodec.BufferInfo();
            int outputbufferID = this.codec.dequeueOutputBuffer(bufferinfo,
                    100L);
            if (outputbufferID == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Once input is drained, the first empty poll records the time, and a later empty
                // poll more than 20 ms after it ends the output, even if no end-of-stream buffer
                // ever arrives.
                if (this.inputDrained) {
                    if (this.stallStartMs == 0L) {
                        this.stallStartMs = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.stallStartMs > STALL_DETECTION_TRESHHOLD_MS) {
                        this.outputEnded = true;
                    }
                }
                return -1L;

            } else if (outputbufferID == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return -1L;
            } else if (outputbufferID == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new output format is fetched but not kept; like the buffers-changed notice,
                // this produces no frame.
                this.codec.getOutputFormat();
                return -1L;
            } else if (outputbufferID < 0) {
                Log.e(TAG, "unexpected result from decoder.dequeueOutputBuffer: "
                        + outputbufferID);
                return -1L;
            } else {
                // A frame came out, so the stall timer starts again at the next timeout.
                this.stallStartMs = 0L;
                // 跳转后, 目标时间之前的帧只解码, 不显示.
                if (this.seekState == STATE_SEEKED){
                    // The first frame whose time reaches seekTimeUs moves the state to TRACKING,
                    // and a negative seekTimeUs accepts any frame.
                    if ((this.seekTimeUs < 0L)
                            || ((this.seekTimeUs >= 0L) && (this.seekTimeUs <= bufferinfo.presentationTimeUs))) {
                        this.seekState = STATE_TRACKING;
                    }else{
                        this.codec.releaseOutputBuffer(outputbufferID, false);
                        return -1L;
                    }
                }
                // Empty buffers are released without rendering and return -1, but their
                // end-of-stream flag still ends the output.
                boolean ifRender=(bufferinfo.size != 0);
                this.codec.releaseOutputBuffer(outputbufferID,ifRender);
                if ((bufferinfo.flags
                        & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    synchronized (this) {
                        this.outputEnded = true;
                    }
                }
                if (ifRender) {
                    this.lastOutputPtsUs = bufferinfo.presentationTimeUs;
                    return this.lastOutputPtsUs;
                }
                return -1L;
            }
        }
    }


    /**
     * 是否输出完毕
     * @return
     */
    public final boolean isOutputEnded() {
        synchronized (this) {
            return this.outputEnded;
        }
    }


    /**
     * 释放解码器
     */
    public final void release() {
        // Each resource is released once and then nulled, so a repeat call only resets seekState;
        // prepare has to run again before another start.
        if (this.codec != null) {
            if (this.running) {
                this.codec.stop();
                this.running = false;
            }
            this.codec.release();
            this.codec = null;
        }
        if (this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }
        if (this.timeRangeList != null) {
            this.timeRangeList.clear();
            timeRangeList = null;
        }
        this.seekState = 0;
    }

}
