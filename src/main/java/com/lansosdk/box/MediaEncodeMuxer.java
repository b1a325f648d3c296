/*
 * Encodes video from an input Surface to H.264 and optional PCM audio to AAC, and muxes both into
 * an MP4 file through MediaMuxer. Callers run configureVideo (and optionally configureAudio), take
 * the encoder's input surface, call start, then repeatedly drain video and feed audio, and finally
 * release. The muxer is created in start but only started once each enabled encoder has reported
 * its output format, because MediaMuxer needs every track added before start. Muxer writes are
 * serialized on muxerLock, while track setup, release and audio feeding synchronize on this
 * object.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MediaEncodeMuxer {
	private static final String logTag = LSLog.TAG;
	/**
	 * Set by a successful start and cleared by release; video draining and audio feeding return
	 * early while it is false.
	 */
	protected boolean	                     mStarted;

	private MediaCodec                       videoEncoder = null;
	private MediaCodec                       audioEncoder = null;
	private MediaMuxer                       muxer;
	private int                              videoTrackIndex;
	private int                              audioTrackIndex;
	private MediaFormat                      videoFormat;
	private MediaFormat                      audioFormat;
	/**
	 * Counts audio buffers queued so far; feedAudio derives each buffer's presentation time from
	 * it.
	 */
	private int                              audioSampleCount = 0;
	
	// 生成视频的宽度
	private int	                             videoWidth;
	// 生成视频的高度
	private int	                             videoHeight;
	// 生成视频的码率
	private int	                             videoBitrate;
	// 生成视频的帧率
	private int	                             videoFrameRate;

	private String                           mSavePath;

	
	/**
	 * True once MediaMuxer.start has run; encoded samples are written only while it is true.
	 */
	private boolean                          muxerStarted;
	/**
	 * Set after the first writeSampleData; release stops the muxer only when both this and
	 * muxerStarted hold.
	 */
	private boolean                          dataWritten;
	/**
	 * Serializes writeSampleData between the video and audio drain paths.
	 */
	private Object                           muxerLock = new Object();
	/**
	 * Set when either encoder configures successfully; getInputSurface and start require it.
	 */
	private boolean                          mReady;
	/**
	 * Set by release; feedAudio refuses input once it is set.
	 */
	private boolean                          mReleased;
	 
	/**
	 * The enabled flags mark a successfully configured encoder; the added flags mark that its
	 * output format has been given to the muxer, and startMuxerIfReady starts the muxer when every
	 * enabled track is added.
	 */
	private boolean                          audioEnabled;
	private boolean                          videoEnabled;
	private boolean                          videoTrackAdded;
	private boolean                          audioTrackAdded;

	/**
	 * Track indexes and video settings start at -1 as not set; audio defaults to 44100 Hz stereo
	 * with a 4096-byte buffer until configureAudio replaces them.
	 */
	public MediaEncodeMuxer() {
		videoTrackIndex = -1;
		audioTrackIndex = -1;
		videoFormat = null;
		audioFormat = null;
		videoWidth = -1;
		videoHeight = -1;
		videoBitrate = -1;
		videoFrameRate = -1;
		muxerStarted = false;
		dataWritten = false;

		mReady = false;
		mReleased = false;

		mStarted = false;
		audioEnabled = false;
		videoEnabled = false;
		videoTrackAdded = false;
		audioTrackAdded = false;
		audioEndOfStream = false;
		audioSampleRate = 44100;
		audioChannels = 2;
		audioBufferSize = 2048 * audioChannels;
		listener = null;
	}

	/**
	 * Copies of the last default-format video settings, written only when configureVideo builds
	 * its own format; bitrateMode is written only on API 21 and above.
	 */
	protected static int	encodeWidth;
	protected static int	encodeHeight;
	protected static int	encodeFrameRate;
	protected static int	encodeBitrate;
	protected static int	bitrateMode;

	/**
	 * Picks the bitrate, then creates and configures the video encoder; it must run before
	 * getInputSurface and start. Failures from codec creation or configuration are rethrown
	 * unchecked through sneakyThrow.
	 */
	public final void configureVideo(int videoWidth, int videoHeight,  int videoBitrate,int videoFrameRate,String strPath) {

		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;		
		
		// In edit mode the requested bitrate is ignored and a fixed one is picked from pixel count
		// and frame rate; the flag is then cleared, so it affects only one configure call.
		if(LayerShader.editMode)    /** 如果是编辑模式....*/
		{
		   // The tiers below scale this 8388608 base by pixel count. For example, 960x544 (522240
		   // pixels, above 384000) gets bit+bit+bit/2 = 20971520, and 1280x720 at 30 fps or less
		   // gets 3*8388608-1048576 = 24117248.
		   int bit=8*1024*1024;
		   // Only an exact 921600-pixel area above 30 fps matches here; areas between that and
		   // 1920x1080 fall through to the tiers below even above 30 fps.
		   if( (this.videoWidth * videoHeight) == (1280*720) && videoFrameRate>30)
		   {
			   bit=43151360;
			   LSLog.i("return editEmode max 35M ...");
		   }
		   else   if( (this.videoWidth * videoHeight) >= (1920*1080) && videoFrameRate>30)
		   {
			   bit=61644800;
			   LSLog.i("return editEmode max 50M ...");
		   }
		   else
		   {
			  if(videoWidth*videoHeight<=480*480){ /** 如果是480P */
				  bit=8*1024*1024; 				/**8M*/
			  }else if(videoWidth*videoHeight<=640*480){ /**640*480*/
				  bit=bit+bit/4;  				/**10M*/
			  }else if(videoWidth*videoHeight<640*600){ /**小于640*600*/
				  bit=bit+bit-bit/8;  			/**15M*/
			  }else if(videoWidth*videoHeight<=960*544){//960*544
				  bit=bit+bit+bit/2;			/**20M */
			  }else if(videoWidth*videoHeight<=1280*720){//1280*720
				  bit=bit+bit+bit-bit/8;			/**23M */
			  }else{
				  bit=bit+bit+bit+bit/2;		/**28M */
			  } 
		   }
		   
		   this.videoBitrate = bit;
		   LayerShader.editMode=false;
		}else{
			// Outside edit mode, requests above 3145728 for frames of 640x480 or smaller are
			// capped; for example 640x480 at 5000000 becomes 3145728, while 1280x720 keeps its
			// request.
			if (videoBitrate > 3*1024*1024 && videoWidth*videoHeight<=640*480) { /** 大于3M且不超过640*480时, 限制为3M */
				this.videoBitrate = 3*1024*1024; 				/**3M*/
			} else {
				this.videoBitrate = videoBitrate;
			}
		}

	    // These fields and the ones above are written before the started check, so a call after
	    // start still changes them but skips encoder setup.
	    this.mSavePath=strPath;
		this.videoFrameRate = videoFrameRate;

		if (mStarted) {
			Log.w(logTag, " configure error!");
			return;
		}

		if (DrawPad.mediaFormat == null) { /** 如果没有设置过,使用默认格式编码. OK*/
			MediaFormat  videoFormat  = MediaFormat.createVideoFormat("video/avc", this.videoWidth, this.videoHeight);

			encodeWidth = this.videoWidth; encodeHeight = this.videoHeight;
			encodeBitrate = this.videoBitrate; encodeFrameRate = this.videoFrameRate;

			// COLOR_FormatSurface makes the encoder take frames from the Surface that
			// getInputSurface creates rather than from input buffers.
			videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.videoBitrate);
			videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.videoFrameRate);
			// KEY_I_FRAME_INTERVAL is in seconds; its value comes from LayerShader.
			videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, LayerShader.getEditModeValue());
			// Constant bitrate mode is requested only on API 21 and above, where KEY_BITRATE_MODE
			// exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //5.0以上
				bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
				videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
											MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			}
			try {
				videoEncoder = MediaCodec.createEncoderByType("video/avc");
				videoEncoder.configure(videoFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
				 
				// These flags are set only after configure succeeds; on failure the encoder field
				// is cleared before rethrowing.
				mReady = true;
				videoEnabled = true;
			} catch (Exception e) {
				videoEncoder = null;
				Log.e(logTag, " en configure error....width:" + videoWidth
						+ " height:" + videoHeight + " fps:" + videoFrameRate
						+ " br:" + videoBitrate);
				throw sneakyThrow(e);
			}
		}else if(DrawPad.mediaFormat!=null){
			try {
				String mime = DrawPad.mediaFormat.getString(MediaFormat.KEY_MIME);
				
				if(mime==null || mime.equals("")){
					mime="video/avc";
				}
				videoEncoder = MediaCodec.createEncoderByType(mime);
				videoEncoder.configure(DrawPad.mediaFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
				 
				mReady = true;
				videoEnabled = true;
			} catch (IOException e) {
				videoEncoder = null;
				Log.e(logTag, e.toString());
				throw sneakyThrow(e);
			}
		}
	 
	}
 
	/**
	 * MediaCodec allows createInputSurface only after configure and before start; this returns
	 * null while video is not configured.
	 */
	public final  Surface getInputSurface() {
		if (videoEncoder != null && mReady)
			return videoEncoder.createInputSurface();
		else
			return null;
	}

	/**
	 * Needs a configured video encoder and a save path, otherwise it only logs. It creates the MP4
	 * muxer and starts the encoders but not the muxer, which startMuxerIfReady starts once output
	 * formats arrive; any failure is rethrown as an unchecked exception with a fixed message.
	 */
	public final void start() {
		    if (mStarted) {
			    Log.w(logTag, "video encoder has started, invailable call!");
			    return;
		    }

		    if (mReady && videoEncoder != null && mSavePath!=null) {
		    	try {
					muxerStarted = false;
					muxer = new MediaMuxer(mSavePath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
					videoEncoder.start();
					// Audio is started only if configureAudio ran before this call.
					if (audioEncoder != null)
						audioEncoder.start();

					mStarted = true;

					/*稍微等待一下*/
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					mStarted = false;
					e.printStackTrace();
					throw sneakyThrow(new Exception("code 12812 Error"));
				}
		    } else {
			     Log.e(logTag,"ve not configure."+mReady+" videoEncoder:"+videoEncoder+"mSavePath"+mSavePath);
		    }
	}

	/**
	 * Stops each encoder only if start ran, then releases it; mStarted and mReady are cleared at
	 * the end, so later drains and feeds return early.
	 */
	public final synchronized void release() {
		mReleased = true;

		if (videoEncoder != null) {
			if(mStarted){				
				videoEncoder.stop();
			}
			videoEncoder.release();
			videoEncoder = null;
		}

		if (audioEncoder != null) {
			if (mStarted) {
				audioEncoder.stop();
			}
			audioEncoder.release();
			audioEncoder = null;
		}

		if (muxer != null) {
			try {
				// The muxer is stopped only if it started and received at least one sample; errors
				// during stop or release are logged rather than thrown.
				if (muxerStarted && dataWritten)
					muxer.stop();

				muxerStarted = false;
				muxer.release();
				muxer = null;
			} catch (Exception e) {
				Log.e(logTag, "error while releasing muxer", e);
			}
		}
		mStarted = false;
		mReady = false;
	}

	//轨道格式可用时添加轨道, 所需的轨道都添加后启动muxer
	private void startMuxerIfReady() {
		// Each enabled track is added once, when its format is known. Video-only and audio-only
		// outputs start after their single track; with both, the last check starts the muxer after
		// whichever track arrives second.
		synchronized (this) {
			if (muxerStarted)
				return;

			if (videoEnabled && !videoTrackAdded && videoFormat != null) {
				videoTrackIndex = muxer.addTrack(videoFormat);
				videoTrackAdded = true;
				if (!audioEnabled) {
					muxer.start();
					muxerStarted = true;
				}
			}

			if (audioEnabled && !audioTrackAdded && audioFormat != null) {
				audioTrackIndex = muxer.addTrack(audioFormat);
				audioTrackAdded = true;
				if (!videoEnabled) {
					muxer.start();
					muxerStarted = true;
				}
			}

			if (videoEnabled && videoTrackAdded && audioEnabled
					&& audioTrackAdded) {
				muxer.start();
				muxerStarted = true;
			}
		}
	}
	 
	/**
	 * Tells drainVideoOutput whether it may dequeue video. It is false only when the video track
	 * is added, audio is enabled and its track is not yet added, so video output stays in the
	 * encoder instead of being released before the muxer can write it.
	 */
	private boolean isMuxerReady() {
		synchronized (this) {
			if (muxerStarted)
				return true;

			if (!videoTrackAdded)
				return true;

			if (audioEnabled && audioTrackAdded)
				return true;

			return false;
		}
	}

	/**
	 * An exception is logged and reported as -2, the same value as end of stream.
	 */
	public final long drainVideo(boolean eosReceived) {
		try {
			return drainVideoOutput(eosReceived);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -2;
	}
	/**
	 * Signals the end of input, so the encoder hands out the frames it still holds and then its end
	 * of stream, and drains until end of stream or 10 empty polls (about 11 ms each). Returns the
	 * last positive pts seen, or -1.
	 */
	protected final long drainVideoAll() {
		if (!mStarted)
			return -1;

		long videoPts = -1, lastPts = -1;
		int retCount = 0;
		try {
			videoEncoder.signalEndOfInputStream();
			// Ends on end of stream (-2) or after ten -1 results; -1 also comes back while the
			// muxer waits for the audio track, and those polls count too. Zero timestamps are not
			// kept.
			while (retCount < 10 && lastPts != -2) {
				lastPts = drainVideoOutput(true);
				if (lastPts == -1) {
					++retCount;
					GlHelper.sleepMillis(1);
				} else if (lastPts > 0)
					videoPts = lastPts;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception discards timestamps already seen and returns -1.
			videoPts = -1;
		}
		return videoPts;
	}

	//返回-1:未开始或muxer未就绪或无输出. =-2:编码结束了..
	private long drainVideoOutput(boolean eosReceived) {
		    if (!mStarted){
			  return -1;
		   }
		// Video output stays queued in the encoder while the muxer waits for the audio track.
		if (!isMuxerReady())
			return -1;
		if (videoEncoder == null)
			return -1;
		
		// Output buffers are indexed by the status dequeueOutputBuffer returns; the array is
		// refreshed below when the encoder reports a change.
		ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
		long pts = -1;
		while (true) {
			MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
			// Waits at most 10000 us (10 ms) per dequeue.
			int encoderStatus = videoEncoder.dequeueOutputBuffer(
					videoBufferInfo, 10000);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
				break;
			else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

				encoderOutputBuffers = videoEncoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

				// The format change gives the muxer its video track; the loop continues to fetch
				// an actual frame.
				videoFormat = videoEncoder.getOutputFormat();
				startMuxerIfReady();
			} else if (encoderStatus < 0) {
				Log.e(logTag, " encoder.dequeueOutputBuffer: " + encoderStatus);
			} else {
				
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

				// Codec config buffers are released unwritten and pts stays -1 for this call.
				if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					videoEncoder.releaseOutputBuffer(encoderStatus, false);
				else if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					// -2 tells the caller the stream has ended.
					pts = -2;
				} else {
					// Frames arriving before the muxer starts are released unwritten, but their
					// timestamp is still returned.
					if (videoBufferInfo.size != 0 && encodedData != null
							&& muxer != null && muxerStarted) {
						// Limits the buffer to the valid region reported in BufferInfo before
						// writing.
						encodedData.position(videoBufferInfo.offset);
						encodedData.limit(videoBufferInfo.offset
								+ videoBufferInfo.size);

						synchronized (muxerLock) {
							muxer.writeSampleData(videoTrackIndex, encodedData,
									videoBufferInfo);
							dataWritten = true;
						}
					}
					videoEncoder.releaseOutputBuffer(encoderStatus, false);
					pts = videoBufferInfo.presentationTimeUs;
				}
				break; // 每次只处理一个输出缓冲
			}
		}

		return pts;
	}
	//============上面是视频  下面是音频

	public final boolean configureAudio(int audioSampleRate, int numberOfChannels,
			int bitrate) {
		// The channel count is forced to 2 and numberOfChannels is not used, so each feedAudio
		// buffer must hold 1024 * 2 * 2 = 4096 bytes.
		this.audioChannels=2;
	    this.audioSampleRate = audioSampleRate;
	    this.audioBufferSize = 1024 * this.audioChannels * 2;
		// build media format
	    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",
				audioSampleRate, 2);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		// Requests the AAC Low Complexity profile.
		format.setInteger("aac-profile",MediaCodecInfo.CodecProfileLevel.AACObjectLC);

		// A creation failure is only logged and the method still returns true, leaving audio
		// disabled; on success audio becomes a track the muxer must wait for.
		try {
			audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
			audioEncoder.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			 
			mReady = true;
			audioEnabled = true;
			Log.i(logTag, "audio  track encoder  configured ....");

		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Set once end of stream is queued; feedAudio refuses input afterward.
	 */
	private boolean	                         audioEndOfStream = false;
	private int	                             audioSampleRate;
	private int	                             audioChannels;
	private int	                             audioBufferSize;
	/**
	 * Assigned null in the constructor and not read in this class.
	 */
	private EncoderListener	                 listener;

	/**
	 * Queues one buffer of PCM, or end of stream when buffer is null, then drains at most one
	 * output buffer. Returns false when not started, released, after end of stream, when no input
	 * buffer frees up within 100 us, or when the length differs from audioBufferSize.
	 */
	public final synchronized boolean feedAudio(byte[] buffer ) {

		if (audioEndOfStream) {
			return false;
		}

		if (!mStarted){
			return false;
		}

		if (audioEncoder == null || mReleased){
			return false;
		}

		boolean success = false;
		long presentationTimeUs;
		if (buffer != null && buffer.length == audioBufferSize) {
			ByteBuffer[] encoderInputBuffers = audioEncoder
					.getInputBuffers();

			int inputBufIndex = audioEncoder.dequeueInputBuffer(100);

			if (inputBufIndex >= 0) {
				ByteBuffer inputBuffer = encoderInputBuffers[inputBufIndex];
				inputBuffer.clear();
				inputBuffer.put(buffer);
				// Each buffer holds 1024 frames, so the shift gives the frame count. For example,
				// at 44100 Hz the third buffer (count 2) gets 2048 * 1000000 / 44100, truncated to
				// 46439 us.
				presentationTimeUs = (long) ((((audioSampleCount++) << 10) * 1000000.0) / audioSampleRate);
				audioEncoder.queueInputBuffer(inputBufIndex,0, buffer.length, presentationTimeUs, 0);

				success = true;
			} else {
				Log.w(logTag,  "audio data in buffers is fulling feed error!!!");
				success = false;
			}
		} else if (buffer == null) {
			int inputBufIndex = audioEncoder.dequeueInputBuffer(100);

			if (inputBufIndex >= 0) {
				// End of stream goes in an empty buffer; once queued, later calls return false.
				audioEncoder.queueInputBuffer(inputBufIndex, 0, 0,-1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				audioEndOfStream = true;
				success = true;
			} else {
				Log.w(logTag, "lan song sdk audio error. code:w008");
				success = false;
			}
		}
		// One drain per feed keeps encoder output moving; its result is not used.
		drainAudio();
		return success;
	}
	
	/**
	 * Handles one dequeue of up to 10 ms per call. Returns -1 for no output, buffer or format
	 * changes and errors, -2 at end of stream, otherwise the written sample's timestamp, or 0 when
	 * it could not be written. Unlike video, audio is not held back while the muxer waits, so
	 * samples before muxer start are released unwritten.
	 */
	public final long drainAudio() {

		if (audioEncoder == null || muxer == null)
			return -1;

		ByteBuffer[] encoderOutputBuffers = audioEncoder
				.getOutputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int eobIndex = audioEncoder.dequeueOutputBuffer(info, 10000);

		if (eobIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			return -1;
		} else if (eobIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

			// The refreshed array is dropped when the method returns; the next call fetches the
			// buffers again.
			encoderOutputBuffers = audioEncoder.getOutputBuffers();
		} else if (eobIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// Gives the muxer its audio track; with video also enabled it starts once both tracks
			// are in.
			audioFormat = audioEncoder.getOutputFormat();
			startMuxerIfReady();
		} else if (eobIndex < 0) {

			Log.e(logTag, "unexpected resulttt : " + eobIndex);
		} else {
			ByteBuffer outputBuffer = encoderOutputBuffers[eobIndex];

			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				audioEncoder.releaseOutputBuffer(eobIndex, false);
			} else {
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					audioEncoder.releaseOutputBuffer(eobIndex, false);
					return -2;
				}
				long pts=0;
				if (info.size != 0 && outputBuffer != null && muxer != null
						&& muxerStarted) {
					outputBuffer.position(info.offset);
					outputBuffer.limit(info.offset + info.size);
					synchronized (muxerLock) {
						muxer.writeSampleData(audioTrackIndex, outputBuffer,
								info);
						dataWritten = true;
					}
					pts=info.presentationTimeUs;
				}
				audioEncoder.releaseOutputBuffer(eobIndex, false);
				return pts;
			}

		}
		
		return -1;
	}

	// 抛出受检异常而不在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so any throwable, checked or not, leaves here; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
