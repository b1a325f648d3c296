/*
 * Encodes 16-bit PCM audio into AAC-LC with MediaCodec and writes the encoded frames into an MP4
 * file with MediaMuxer. Callers run configure, then start, then queueInput for each frame, then
 * queueInput(null) to end the stream, then drainOutput until it returns -2, then stop or release.
 * Each queueInput first drains at most one output buffer, so output is pulled as input goes in.
 * The muxer gets its track and is started only when the encoder reports its output format. Codec
 * and muxer access is serialized on this object's lock.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * pcm音频转aac音频.
 *
 */
public final class AacEncoder {

	 private static final String TAG = LSLog.TAG;
	 
	/**
	 * Wait for an output buffer, in microseconds (10 ms).
	 */
	private  final int timeoutUs = 10000;
	private  int trackIndex       = -1;
	/**
	 * Number of frames queued so far; it sets each frame's timestamp.
	 */
	private  int frameCount       = 0;
	private  boolean configured   = false;
	private  boolean encoderStarted    = false;
	private  MediaCodec codec;
	private  boolean muxerStarted = false;
	
	private  String outputPath    = null;
	private  MediaMuxer muxer     = null;
	
	private  boolean inputEnded = false;
	
	private  int sampleRate     = 44100;
	private  int channelCount   = 2; //默认是双声道
	/**
	 * Only input buffers of exactly this many bytes are encoded: 1024 samples × 2 bytes ×
	 * channels, so 2048 for mono and 4096 for stereo.
	 */
	private  int frameBytes     = 4096;

	/**
	 * 
	 * @param sampleRate 输入PCM的采样率
	 * @param channelCount 输入PCM的通道数
	 * @param bitrate     输出aac文件的码率.
	 * @param path  输出文件的路径
	 * @return 通道数不是1或2时返回false
	 */
	public boolean  configure(int sampleRate,int channelCount,int bitrate,String path) {
		// Any other channel count returns false before any field changes.
		if (channelCount != 1 && channelCount != 2) {
			return false;
		}
		outputPath = path;
				
		this.channelCount = channelCount;
		this.sampleRate   = sampleRate;   
		this.frameBytes   = 2048 * this.channelCount;

		MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
		outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		
		try {
			codec      = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			
			// This is set only when both creation and configuration succeed, and start() refuses
			// to run without it.
			configured = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void start() {
		if (encoderStarted) {
			Log.w(TAG,"codec status error STATUS011!");
			return;
		}

		if (!configured) {
			Log.w(TAG,"codec status error STATUS012!");
			return;
		}
		try {
			muxerStarted = false;
			// The muxer is created here but gets no track until drainOutput sees the encoder's
			// output format.
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			
			codec.start();
			encoderStarted = true;
			GlHelper.sleepMillis(100);
			
		} catch (IOException e) {
			Log.e(TAG, "error while releasing muxer", e);
		}
	}

	public void stop() {
		// Holds the same lock as queueInput and drainOutput, so the codec and muxer are not torn
		// down in the middle of one of those calls.
		synchronized (this) {
			encoderStarted = false;
			if (codec != null) {
				if (encoderStarted) {
					codec.stop();
				}
				codec.release();
				codec = null;
			}
			if (muxer != null) {
				try {
					if(muxerStarted)
					{
						muxer.stop();
						muxerStarted=false;
					}
					muxer.release();
					muxer = null;
				} catch (Exception e) {
					Log.e(TAG, "error while releasing muxer", e);
				}
			}
			
			// Cleared so that start() refuses until configure is called again.
			configured = false;
		}
	}

	public void release() {
		stop();
	}

	public void queueInput(byte[] buffer) {
		if (inputEnded) {
			return;
		}
		drainOutput();
		synchronized (this) {
			// A non-null buffer of any other length is ignored; only null ends the stream.
			if (buffer != null && buffer.length == frameBytes) {
				ByteBuffer[] inputBuffers = codec.getInputBuffers();
				// This waits 100 µs; if no input buffer is free, the frame is not queued and
				// frameCount does not advance.
				int inIndex = codec.dequeueInputBuffer(100);
				if (inIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inIndex];
					inputBuffer.clear();
					inputBuffer.put(buffer);

					// 每帧1024个采样点
					long presentationTimeUs = (long) (((frameCount++) << 10) * 1E06 / sampleRate);
					// The timestamp above is frameCount × 1024 samples in microseconds: frame 3 at
					// 44100 Hz gives 3072 × 1e6 / 44100 ≈ 69659 µs.
					codec.queueInputBuffer(inIndex, 0, buffer.length, presentationTimeUs, 0);
				}
			} else if (buffer == null) {
				int inIndex = codec.dequeueInputBuffer(100);
				if (inIndex >= 0) {
					// inputEnded is set only once the end-of-stream buffer is queued, so a null
					// that finds no free buffer must be passed again.
					codec.queueInputBuffer(inIndex, 0, 0, -1,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputEnded = true;
				}
			}
		}
	}

	/**
	 * Each call dequeues at most one output buffer. It returns -2 at end of stream, -1 when no
	 * encoded frame came out, 0 when a frame had no data or there was no muxer, and otherwise the
	 * timestamp of the written sample.
	 */
	public long drainOutput() {
		synchronized (this) {
			long presentationTimeUs = -1;
			ByteBuffer[] outBuffers = codec.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
			if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// 暂时没有输出数据
			} 
			else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outBuffers = codec.getOutputBuffers();
			} 
			else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat mediaFormat = codec.getOutputFormat();
				
				if(muxer!=null){
					// The track is added and the muxer started before any sample reaches
					// writeSampleData.
					trackIndex  = muxer.addTrack(mediaFormat);
					muxer.start();
					muxerStarted=true;
				}
				
			} 
			else if (outIndex < 0) {
				Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outIndex);
			} 
			else {
				ByteBuffer outBuffer = outBuffers[outIndex];
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// Codec-specific data is not written as a sample; the muxer takes it from the
					// output format given to addTrack.
					codec.releaseOutputBuffer(outIndex, false);
				} 
				else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
					codec.releaseOutputBuffer(outIndex, false);
					return -2;
				}
				else {
					presentationTimeUs = 0;
					if (bufferInfo.size != 0 && outBuffer != null && muxer!=null) {
						// This limits the buffer to the valid bytes the encoder reported.
						outBuffer.position(bufferInfo.offset);
						outBuffer.limit(bufferInfo.offset + bufferInfo.size);
						muxer.writeSampleData(trackIndex, outBuffer, bufferInfo);
						presentationTimeUs = bufferInfo.presentationTimeUs;
					}
					codec.releaseOutputBuffer(outIndex, false);
				}
			}
			return presentationTimeUs;
		}
	}
}
