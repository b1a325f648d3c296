package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 
 * (对音频文件进行解码输出原始的pcm数据)
 * 
 *
 */
public final class AudioDecoder{
	/**
	 * Sample times throughout are in microseconds; endUs of 0 means no end limit.
	 */
	final static String TAG=LSLog.TAG;

	private Object lock=new Object();
	private volatile boolean mIsRuning=false;
	private MediaExtractor extractor = null;
	private MediaFormat format = null;
	private String path;
	private MediaCodec codec;
	CircularByteBuffer sink = null;
	volatile boolean decoding;
	volatile boolean ended = false;
	Thread decodeThread = null;
	
	int sampleRate = 44100;
	byte[] tempBuffer;
	AudioStretcher stretcher;
	
	private int bufferedBytes = 0;
	private ArrayList<TimeRange> timeRanges; //整个播放时,内部的一段段时间范围.
	
	
	
	private long durationUs=0;
	private long resumeTimeUs = 0;
	private long startUs=0;
	private long endUs = 0; //结束播放时间
	
	private int playCount=1;
	private boolean loop=false; 
	
	private Object rangeLock=new Object();  //时间锁
	private TimeRangeList timeRangeList=null;
	private TimeRange currentRange=null;
	
	/**
	 * Stays true until a sample is handed on or the input ends; while it is true, a 2-byte AAC
	 * sample is skipped.
	 */
	private Boolean firstSample=true;
	
	
	//seek支持。
	private Object seekLock=new Object();
	private volatile boolean seekPending=false;
	/**
	 * -1 means no seek is in progress. decodeStep drops output earlier than this time and resets
	 * it to -1 at the first output at or after it.
	 */
	private long seekTargetUs = -1;
	
	
	/**
	 * A sampleRate of zero or less keeps 44100. A missing file is only logged here; start and
	 * startRange return false for it.
	 */
	public AudioDecoder(String inPath,int sampleRate){
		File file=new File(inPath);
		if(sampleRate>0){
			this.sampleRate=sampleRate;
		}
		
		this.timeRanges=new ArrayList<TimeRange>();
		
		if(!file.exists()){
			Log.i(TAG, "path is not exist!!!");
		}
		this.path = inPath;
	}

    /**
     * add a segment to stretch or compress the audio. you can call this some time before start.
     * @param inRate   you need adjust tp rate .  if value =1.0f ,the rate is the norm;
     * @param inStartUs  the segment start time.
     * @param inEndUs   the segment end time.
     */
	public final void addTimeRange(float inRate,long inStartUs, long inEndUs,boolean add){
		// A range whose end is zero or less, or not above its start, is dropped without notice.
		if(inEndUs > 0 && inEndUs>inStartUs){
			timeRanges.add(new TimeRange(inStartUs, inEndUs, inRate));
		}
	}
	
	public final boolean start(){
		if(decoding)
			return false;
		
		File file=new File(path);
		if(!file.exists())
			return false;
	
		return openDecoder();
	}

    /**
     * start audio decode, and config the range start,end time.
     */
    public final boolean startRange(long inStartUs,long inEndUs){
        if(decoding)
            return false;

        File file=new File(path);
        if(!file.exists())
            return false;

        this.startUs=inStartUs;

        // An end not above the start keeps the earlier endUs, which is 0 (no end) unless set
        // before.
        if(inEndUs>inStartUs){
            this.endUs=inEndUs;
        }
        this.playCount=1;
        return openDecoder();
    }
    /**
     * Picks the first audio/ track. Fails if there is none or its duration is not past startUs. On
     * success, blocks until the decode thread has buffered more than 4096 bytes, has reached the
     * end or has stopped, so the first readSamples finds data.
     */
    private boolean openDecoder() {
        bufferedBytes = 0;
        ended = false;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int numTracks = extractor.getTrackCount();
        int i = 0;
        for (; i < numTracks; ++i) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
                break;
            }
        }
        if (i == numTracks) { // there no audio that we know in extractor.
            extractor.release();
            extractor = null;
            Log.e("lansong", "No audio track found in " + path);
            return false;
        }

        if (durationUs <= startUs) {
            extractor.release();
            extractor = null;
            Log.e("lansong", "start time ERROR..");
            return false;
        }

        if(timeRangeList!=null){
            currentRange=timeRangeList.nextRange();
        }

        if (startUs > 0) {
            // Lands on a sync point at or before startUs; dequeueSample then skips samples earlier
            // than startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);

            codec.start();
            decoding = true;
            decodeThread = new Thread(new DecodeRunnable(this));
            decodeThread.start();
        } catch (Exception e) {
            Log.e("lansong", "No audio track found in " + path);
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }

        while (decoding && !ended && bufferedBytes <= 4096) {
            GlHelper.sleepMillis(1);
        }
        return true;
    }
    
	
	public final synchronized void addRateSegment(long inStartUs, long inEndUs,int rate)
	{
		if(timeRangeList==null){
			timeRangeList=new TimeRangeList();
		}
		
		timeRangeList.addRange(inStartUs, inEndUs, rate);
	}
	
	
	/**
	 * 
	 * @param buffer 缓冲区
	 * @return true表示读到了数据长度==buffer的长度   ; false表示其它情况,buffer的没有填满.  
	 */
	public final boolean readSamples(byte[] buffer) {
		if (buffer == null || sink==null)
			return false;
		
		boolean read = sink.read(buffer);
		while(!read && !ended  && decoding) {
			GlHelper.sleepMillis(1);
			read = sink.read(buffer);
		}
		return read;
		
		
	}
	
	
	

	/**
	 * Returns the time of the sample now in buffer, -1 if not decoding, or -2 at end of file or at
	 * endUs without loop. With loop set, both of those seek back to startUs instead.
	 */
	private long dequeueSample(ByteBuffer buffer) {
		if (!decoding)
			return -1;

		while (decoding) {
			int length = extractor.readSampleData(buffer,0);
			if(firstSample && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC) && length==2){
				extractor.advance(); //skip first sample.
				continue;
			}
			if (length < 0) //文件结束了,表示读不到数据了
			{
				if(loop){ //如果设置了loop;就重头播放.
					extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					continue;
				}else{
					firstSample=false;
					return -2;
				}
			}

			long sampleTime= extractor.getSampleTime();
			// Past the current rate range: this sample is not returned, and reading jumps back to
			// the range start. Moving startUs there keeps the check below from dropping the
			// replayed samples.
			if(currentRange != null && sampleTime >= currentRange.endUs)
			{
				extractor.seekTo(currentRange.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				startUs=currentRange.startUs; //更新起始点到下一段的位置. 此时sampletime=不是设定的startUs位置了.
				
				if(timeRangeList!=null){
					currentRange=timeRangeList.nextRange();
				}
				
				continue;
			}
			
			if (endUs > 0 && sampleTime >= endUs) {
				
				if (loop) {
					extractor.seekTo(startUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					continue;
				} else {
					firstSample=false;
					return -2;
				}
			}

			if (sampleTime >= startUs) {
				
				firstSample=false;
				
				buffer.position( 0 ); //读到数据后,复位指针,然后执行解码器
				buffer.limit( length );			
				
				extractor.advance();
				return sampleTime;
			}else{
				extractor.advance(); //略过startUs位置之前的数据.
			}
		}
		return -2;
	}

    /**
     * 本方法里面实现,对音频的速度或者声音的拉伸.
     * @param buffer
     * @param presentationTimeUs
     */
	private void processSamples(byte[] buffer, long presentationTimeUs) {
		if(stretcher!=null){
			System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);		
		
			float rate = 1.0f;
			long newSampleTime = presentationTimeUs;
			if (timeRanges.size() == 0) {
				rate = 1.0f;  //没有分段,则rate为1,没有变速
			}else{
				for (TimeRange range : timeRanges) {
					
					if (newSampleTime >= range.startUs && newSampleTime <= range.endUs) {
						rate = range.timeRate; //找到合适的段落了，就使用设定的timeRate
					} else if(newSampleTime >= range.startUs && range.endUs == -1) {
						rate = range.timeRate;
					}
					
				}
			}
			int sampleSize = buffer.length;
			
			if(rate == 1.0f){
				//标准速率,不用设置;
			}else {
				sampleSize = stretcher.processSamples(tempBuffer, buffer.length, rate);
			}
			
			while (decoding &&  sampleSize > 0) { //根据返回的长度进行拷贝的.
				if(sink.write(tempBuffer, sampleSize)){
					bufferedBytes += sampleSize;
					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 在使用后,需要手动stop解码器
	 */
	public final void stop() {
	
		decoding= false;
		if(decodeThread!=null){
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		

		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
		if(stretcher!=null)
		{
			stretcher.release();
			stretcher=null;
		}
		if(timeRangeList!=null)
		{
			timeRangeList.clear();
			timeRangeList=null;
		}
		bufferedBytes = 0;
		timeRanges.clear();
		if (sink != null) {
			sink.clear();
			sink = null;
		}
	}
	
	public final void release(){
		stop();
	}
	
	
	
	/**
	 * One pass of the decode loop: apply a pending seek, feed at most one input buffer, take at
	 * most one output buffer. Returns 1 once end-of-stream output is seen, else 0. After the end,
	 * a pass only waits until a seek is pending.
	 */
	final int decodeStep() {
		
		ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		
		
		synchronized(seekLock){
			if(seekPending){ // 进行处理seek了;
				extractor.seekTo(seekTargetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				// Flushing drops buffers queued before the seek, and clearing the sink drops a chunk
				// written after seekTo cleared it, so audio from before the jump is not emitted.
				codec.flush();
				sink.clear();
				bufferedBytes = 0;
				seekPending=false;
				ended=false;
			}
		}
		if(ended){ // 到了文件尾, 等待seek或stop
			GlHelper.sleepMillis(1);
			return 0;
		}

		int inputBufIndex = codec.dequeueInputBuffer(100);
		if (inputBufIndex >= 0) {

			ByteBuffer buffer = codecInputBuffers[inputBufIndex];
			long sampleTime = dequeueSample(buffer); // fill inputBuffers
			// Both -1 and -2 end the input stream.
			if (sampleTime < 0) { // 小于0表示没有数据了
				codec.queueInputBuffer(inputBufIndex, 0, 0, -1,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} else {
				codec.queueInputBuffer(inputBufIndex, 0, buffer.limit(), sampleTime,0);
			}
		}
		
		int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 100);
		if (outputBufIndex >= 0 && bufferInfo.size > 0) {
		
			// Seeking to the previous sync point can land before the target, so earlier output is
			// dropped, as is output decoded before a seek that is still pending.
			synchronized(seekLock){
				if(seekPending || seekTargetUs>=0 && seekTargetUs > bufferInfo.presentationTimeUs){ //seek时丢弃不需要的sample
					codec.releaseOutputBuffer(outputBufIndex, false);
					return 0;
				}else{
					seekTargetUs=-1;
				}
			}
			
			byte[] bufferAsBytes = new byte[bufferInfo.size];

			codecOutputBuffers[outputBufIndex].get(bufferAsBytes, 0, bufferInfo.size);

			processSamples(bufferAsBytes, bufferInfo.presentationTimeUs);		
			
			codecOutputBuffers[outputBufIndex].clear();
			codec.releaseOutputBuffer(outputBufIndex, false);
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			codecOutputBuffers = codec.getOutputBuffers();
		}

		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			return 1;
		}
		return 0;
	}
	
	
	

	/**
	 * seek to time. if you need change time ,don't call this; you can call stop,and restart decoder with other times range.
	 * @param seekUs 单位微妙,1s=1000ms=1000*1000 us
	 */
	public final boolean seekTo(long seekUs){
		
		if(!decoding || seekUs < startUs || seekUs >= durationUs)
		{
			Log.w(TAG,"audio seek error . isRuning="+decoding+" durationUs is:"+durationUs);
			return false;
		}
		
		if(endUs >0 &&  seekUs>=endUs){  //如果seek的时间超过了end时间,也是出错.
			return false;
		}
		
		synchronized(seekLock){
			this.seekTargetUs=seekUs;
			this.seekPending=true;
			
			sink.clear();
			bufferedBytes = 0;
		}
		while( decoding && (seekPending || !ended) && bufferedBytes <= 4096){
			GlHelper.sleepMillis(1);
		}
		return true;
	}

    /**
     * 是否循环播放
     * @param inVal
     */
	public final void setLoop(boolean inVal){
		this.loop=inVal;
	}
}
