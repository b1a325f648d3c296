/*
 * Joins a list of video clips into one file by decoding each in turn through a fresh VideoLayer,
 * drawing it between an optional background and foreground bitmap, and encoding it with timestamps
 * shifted by a running offset. Audio is mixed separately by an AudioPad that places each clip's
 * audio at cumulative offsets. The video then goes to a temporary file that is muxed with the m4a
 * into outputPath through an argument list in ffmpeg's option syntax; with ignoreAudio the encoder
 * writes outputPath directly. startDrawPad blocks until the encoder starts or fails, and
 * cancelDrawPad or release clear running and wait for the thread's final signal.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个已经有的视频，进行拼接为一个视频.  不显示的视频，不要加入.
 * 增加AudioPad，合并音频和视频.
 */
public class DrawPadConcatVideoRunnable extends DrawPad implements Runnable {

	private static final String logTag = LSLog.TAG;
	
	private final Object frameLock = new Object(); 
	private DebugLogger logger = new DebugLogger(logTag);

	private List<LSOVideoBody> videos = new ArrayList<LSOVideoBody>();

	private AudioPad audioPad;
	private String audioPath = null;
	private String currentOutputPath = null;
	
	private VideoLayer currentVideoLayer;

	private volatile boolean frameReady = false;

	private FrameEncoder videoEncoder;

	private int frameRate = 0;

	private int bitRate = 0;

	private final String outputPath;

	private Thread drawThread;

	private boolean encodeSuccess = false;

	private boolean running = false; // DrawPad线程是否在运行.

	private int encodedVideoFrames = 0;	
	private int drainedFrames = 0;

	private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

	private boolean firstFrameSeen;

	private long timeOffsetUs = 0;
	private BitmapLayer backgroundLayer;
	private BitmapLayer bitmapLayer;

	private long totalDurationUs=0;

	private boolean cancelled = false;
	private boolean ignoreAudio =false;
	
	public DrawPadConcatVideoRunnable(Context context,int padW,int padH,String outputPath) {
		super(context, padW, padH);
		this.outputPath = outputPath;
		this.checkPadSize=false; //不要在重新计算玩mPadWidth和mPadHeight;
	}

	/**
	 * 选择要拼接的视频. 渲染画面的宽高取第一个视频的宽高.
	 * @param context
	 * @param srcvideos
	 */
	public DrawPadConcatVideoRunnable(Context context, List<LSOVideoBody> srcvideos, String outputPath) {
		// The pad size comes from the first clip; later clips are fitted to it in run.
		super(context, 0, 0);
		this.outputPath = outputPath;

		if (srcvideos != null && srcvideos.size() > 0) {
			this.padWidth = srcvideos.get(0).width;
			this.padHeight = srcvideos.get(0).height;
			this.checkPadSize=false; //不要在重新计算玩mPadWidth和mPadHeight;
			this.videos=srcvideos;  
		}
		
		for(LSOVideoBody temp:srcvideos){
			// Seconds to microseconds: a 2.5 s clip adds 2500000.
			totalDurationUs+=((long)(temp.getDurationS()*1000000));
		}
	}
	
	public void addVideo(LSOVideoBody video){
		// Clips can only be added before the thread runs; later calls are logged and dropped.
		if(this.running){
			LSLog.e("add video ERROR   pad is running.");
		}else{
			this.videos.add(video);
			this.totalDurationUs+=((long)(video.getDurationS()*1000000));
		}
	}
	public long getTotalDurationUs(){
		return this.totalDurationUs;
	}
	//加入背景图层.
	public BitmapLayer addBackGroundBitmapLayer(Bitmap bitmap) { 
		// Only one background is held; a second call replaces the first.
		if(!this.running){
			backgroundLayer = new BitmapLayer(bitmap,padWidth, padHeight, null, updateMode);
			return backgroundLayer;
		}else{
			LSLog.e("addBackGroundBitmapLayer   pad is running.");
			return null;
		}
	}
	public BitmapLayer addBitmapLayer(Bitmap bitmap) { 
		if(!this.running){
			bitmapLayer = new BitmapLayer(bitmap,padWidth, padHeight, null, updateMode);
			return bitmapLayer;
		}else{
			LSLog.e("addBitmapLayer   pad is running.");
			return null;
		}
	}
	//设置编码器码率.
	public void setEncoderBitrate(int bitrate) {
		this.bitRate = bitrate;
	}
	
	public void setIngoreAudio() {
		this.ignoreAudio=true;
	}
	

	/**
	 * 执行视频拼接操作，
	 */
	@Override
	public boolean startDrawPad() { 
		if (!running) {
			this.encodeSuccess = false;
			frameReady = false;
			new Thread(this).start();
			waitFrame(); 
		}
		// False when the list was empty, the encoder failed to start, or setup threw.
		return encodeSuccess;
	}
	/**
	 * 取消绘制。
	 */
	public void cancelDrawPad() { 
		frameReady = false;
		if (running) {
			this.running = false;
			// cancelled makes run skip muxing and the end message.
			this.cancelled = true;
			waitFrame(); // will block until released event come
		}
		this.padActive = false;
		this.running = false;
	}
	/**
	 * 释放DrawPad
	 */
	@Override
	public void release() {
		frameReady = false;
		if (running) {
			this.running = false;
			waitFrame(); // will block until released event come
		}
		this.running = false;
	}
	@Override
	public void stopDrawPad() {
		//nothing.
	}
	@Override
	public void releaseDrawPad() {
		//nothing.
	}
	@Override
	public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
		synchronized (this) {
		}
	}
	@Override
	public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) { 
		return null;
	}
	@Override
	public void removeLayer(Layer layer) {
		//nothing.
	}
	@Override
	public void removeAllLayer() {
		//nothing.
	}

	@Override
	protected final void drawFrame() {
	
	}

	@Override
	public void run() { 
		int frameRateSum = 0;
		float totalTime = 0.0f;
		
		// With no clips, signal at once so startDrawPad returns false.
		if(videos.size()==0){
			signalFrame();
			return;
		}
		
		for (LSOVideoBody video : videos) {
			frameRateSum += video.frameRate;
			
			// A clip's length is taken from its audio when it has audio, otherwise from its video,
			// matching the offsets used below.
			if(video.hasAudio){
				totalTime+=video.aDurationS;
			}else{
				totalTime+=video.vDurationS;
			}
		}
		/**声音单独进行合成 start*************************/
		if(!ignoreAudio){
			audioPath = OutputPaths.newM4aPath();
			tempFiles.add(audioPath);
			audioPad=new AudioPad(this.context, audioPath);
			audioPad.addMainAudio(totalTime, 44100);
			long startUs=0; 
			for (LSOVideoBody video : videos) {
				if(video.hasAudio){
					audioPad.addSubAudio(video.videoPath, startUs);
					// Example: clip A with 3.2 s audio starts at 0, clip B without audio (2 s)
					// adds its video length, so the next clip with audio starts at 5200000 us.
					startUs+=(long)(video.aDurationS*1000.0f*1000.0f);
				}else{ 
					startUs+=(long)(video.vDurationS*1000.0f*1000.0f);
				}
			}
		
		}
		/**声音单独进行合成 end*************************/
		
		frameRate = frameRateSum / videos.size();
		// 帧率不低于15
		if (frameRate < 15) {
			frameRate = 15;
		}
		
		
		try {
			if (checkPadSize) {
				padWidth = GlHelper.alignTo16(padWidth);
				padHeight = GlHelper.alignTo16(padHeight);
			}
			
			if (bitmapLayer!= null) {
				bitmapLayer.setPadSize(padWidth, padHeight);
			}
			if (backgroundLayer != null) {
				backgroundLayer.setPadSize(padWidth, padHeight);
			}

			drawThread = Thread.currentThread();
			if (this.checkBitRate || bitRate == 0) {
				bitRate = GlHelper.getBufferSize(padWidth * padHeight, bitRate);
			}
			
			videoEncoder = new FrameEncoder();
			videoEncoder.createSource();
			// With audio kept, video goes to a temporary path that is muxed into outputPath
			// afterwards.
			if(this.ignoreAudio){
				encodeSuccess = videoEncoder.start(padWidth, padHeight, bitRate, frameRate, outputPath);
			}else{
				
				currentOutputPath=OutputPaths.newVideoPath();
				tempFiles.add(currentOutputPath);
				
				encodeSuccess = videoEncoder.start(padWidth, padHeight, bitRate, frameRate, currentOutputPath);
			}
			// Signal before returning so startDrawPad unblocks with encodeSuccess false.
			if (!encodeSuccess) { 
				signalFrame();
				return;
			}
			
			if(audioPad!=null)
			  audioPad.start();
			
			videoEncoder.drawFrame();
			GlUtil.setClearColor(0, 0, 0, 0);
			GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT);
			videoEncoder.startEncoding();

			running = true;
			encodeSuccess = true;
			cancelled = false; 

			signalFrame();

			GlHelper.setViewport(padWidth, padHeight);
			GlHelper.resetGlState();

			LayerShader.initLayer();

			timeOffsetUs = 0;

			if (bitmapLayer!= null) {
				bitmapLayer.initFilters();
			}
			if (backgroundLayer != null) {
				
				backgroundLayer.initFilters();
				backgroundLayer.setScaledValue(padWidth, padHeight);
			}
			
			for (LSOVideoBody videoBody : videos) {
				
				// A cancel or an encoder drain error clears running and stops before the next
				// clip.
				if (!running) {
					break;
				}
				// The previous clip's layer is released before the next one is created.
				if(currentVideoLayer!=null){
					currentVideoLayer.releaseResources();
					currentVideoLayer=null;
				}

				currentVideoLayer = new VideoLayer(this.context, videoBody, padWidth,padHeight, updateMode);
				currentVideoLayer.initFilters();

				// Rotation for 90 and 270 degree clips is applied only below Lollipop.
				if (videoBody.rotateAngle == 90 || videoBody.rotateAngle == 270) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						currentVideoLayer.setRotate(360 - videoBody.rotateAngle);
					}
				}
				
				float layRatio=(float)currentVideoLayer.layerWidth/(float)currentVideoLayer.layerHeight;
				float padRatio=(float)currentVideoLayer.padWidth/(float)currentVideoLayer.padHeight;
				
				// A layer whose aspect ratio is within 0.5 of the pad's is stretched to fill it;
				// e.g. 1280x720 (1.78) on a 1920x1080 pad is scaled, while 720x1280 (0.56) is only
				// logged and left unscaled.
				if(FloatMath.abs(layRatio-padRatio)<=0.5){
					currentVideoLayer.setScaledValue(currentVideoLayer.padWidth,currentVideoLayer.padHeight);
				}else{
					LSLog.e("layRatio: "+layRatio+" padRatio:"+padRatio);
				}
			    
				pumpVideoFrames();
			}
			if(currentVideoLayer!=null){
				currentVideoLayer.releaseResources();
				currentVideoLayer=null;
			}

			if (bitmapLayer!= null) {
				bitmapLayer.releaseResources();
				bitmapLayer=null;
			}
			if (backgroundLayer != null) {
				backgroundLayer.releaseResources();
				backgroundLayer=null;
			}
			
			LayerShader.releaseLayer();

			long durationUs = 0;
			if (videoEncoder != null) {
				durationUs = videoEncoder.getDurationUs();
			}
			
			if (durationUs > 0) {
				timeOffsetUs = durationUs;
			}
			if(videoEncoder!=null){
				videoEncoder.release(); 
				videoEncoder=null;
			}
			
			
			int muxResult = 0;
			// On cancel the audio is discarded without muxing, and muxResult stays 0.
			if(audioPad!=null){
				if(this.cancelled){
					audioPad.release();
					audioPad=null;
				}else{ 
					audioPad.joinSampleEnd(); 
					muxResult = muxAudioVideo(currentOutputPath, audioPath, outputPath);
				}
			}
			
			if(audioPad!=null){
				audioPad.release();
				audioPad=null;
			}

			running = false;
			// Temp files are removed only after muxing has read them. A failed mux leaves no output,
			// so it is reported as an error instead of the end. The final signal releases a caller
			// waiting in cancelDrawPad or release.
			deleteTempFiles();
			if (!cancelled) {
				if (muxResult != 0) {
					sendStatusMessage(ERROR_EXECUTE);
				} else {
					sendEndMessage();
				}
			}
			cancelled = false;
			signalFrame();
			
		} catch (Exception ex) {
			Log.e(logTag, "DrawPad run is error!!!");
			LayerShader.releaseLayer();
			
			if (videoEncoder != null) {
				videoEncoder.release();
				videoEncoder = null;
			}
			running = false;
			ex.printStackTrace();
			encodeSuccess = false;
			sendStatusMessage(ERROR_EXECUTE);
			signalFrame();
		}
	}

	// The caller clears frameReady before it starts or stops the thread, so an early signal is kept.
	private void waitFrame() { 
		synchronized (frameLock) { 
			while (!frameReady) { 
				try {
					frameLock.wait();
				} catch (InterruptedException e) {
				}
			} 
		} 
	}

	private void signalFrame() {
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Pump data until the current video layer is out of data.
	 * 泵邦数据，直到当前视频图层中已经没有数据
	 */
	private void pumpVideoFrames() {
		long currentPts = 0;
		long lastPts = 0;
		// Ends when the decoder reports finished, or when running is cleared by a cancel or a
		// drain error.
		while (!currentVideoLayer.isDecodeFinished() && running) {
			// Spins until canDecodeFrame returns false.
			while (currentVideoLayer.canDecodeFrame()) { 
			}
			// firstFrameSeen marks that the current frame's timestamp has been read; it is cleared
			// after the frame is encoded so the next frame's timestamp is fetched.
			if (!firstFrameSeen && (currentPts = currentVideoLayer.updatePresentationTime()) >= 0) { 
				firstFrameSeen = true;
				lastPts = currentPts;
			}

			if (firstFrameSeen && isVideoFrameReady()) { 
				drainEncoder();

				// Clip-local time plus the offset accumulated by earlier clips.
				long presentUs = timeOffsetUs + currentPts; // join all video

				currentVideoLayer.setTimeUs(presentUs);

				sendRunTimeMessage(presentUs); 
				renderFrame();
			
				encodeFrame(presentUs);
				firstFrameSeen = false;
				continue;
			}
			// Drains encoder output even on passes with no new frame.
			drainEncoder();
		}
		
		if (lastPts > 0) {   
			// The next clip starts 30000 us after this clip's last frame: a final pts of 4966000
			// on offset 0 moves the offset to 4996000.
			timeOffsetUs += lastPts + 30000; // 30000 is delta
		}
	}

	private void encodeFrame(long timeUs) {
		long currentPresentationTime;
		encodedVideoFrames++;
		currentPresentationTime = videoEncoder.encodeFrame(timeUs);

		if (currentPresentationTime == -1) {
			// A -1 from the encoder means the frame was not counted.
			--encodedVideoFrames;
			return;
		}
	}

	private void drainEncoder() {

		long res = videoEncoder.getFrameTimeUs(false);
		// -2 is treated as a drain error: it is reported and running is cleared, ending both the
		// frame pump and the clip loop.
		if (res == -2) {
			sendStatusMessage(ERROR_MediaCodec_DRAIN);
			running = false;
		}
		if (res >= 0) {
			++drainedFrames;
		}
	}

	private void renderFrame() {
		// A failed buildLayer reports -105 but does not stop the pad; the caller still encodes the
		// frame.
		if (!LayerShader.buildLayer(0, 0, 0, 0, 2)) {
			sendStatusMessage(-105);
			return;
		}

		synchronized (this) {

			// Draw order is background, then video, then foreground bitmap, so each later layer
			// draws over the earlier ones.
			if (backgroundLayer != null) {
				backgroundLayer.updateAnimations();
				backgroundLayer.drawLayer();
			}

			if (videoEncoder != null) {
				currentVideoLayer.updateAnimations();
				currentVideoLayer.drawLayer();
			}

			if (bitmapLayer != null) {
				bitmapLayer.updateAnimations();
				bitmapLayer.drawLayer();
			}
		}

		LayerShader.destoryLayer();

	}

	private boolean isVideoFrameReady() {
		boolean ret = false;
		if (currentVideoLayer != null) {
			// consumeFrame is called whether or not a frame was available.
			ret = currentVideoLayer.isAvailable();
			currentVideoLayer.consumeFrame();
		}
		return ret;
	}
	
	/**
	 * 把m4a音频和视频合并到一起.
	 * 
	 * @param videoPath
	 * @param audioPath
	 * @param outPutPath
	 */
	private static int muxAudioVideo(String videoPath, String audioPath, String outPutPath) {
		
		// Input 0 is the audio and input 1 is the video; the two -map options take audio from the
		// first and video from the second.
		List<String> commands = new ArrayList<String>(); 
		commands.add("-i");//音频
		commands.add(audioPath);
		commands.add("-i");//视频
		commands.add(videoPath);
		
		commands.add("-map");
		commands.add("0:a");
		commands.add("-map");
		commands.add("1:v");
		
		// Both streams are copied without re-encoding; aac_adtstoasc converts the AAC bitstream
		// for the output container, and -y overwrites an existing file.
		commands.add("-acodec");
		commands.add("copy");
		commands.add("-vcodec");
		commands.add("copy");
		commands.add("-absf");
		commands.add("aac_adtstoasc");
		
		commands.add("-y");
		commands.add(outPutPath);
		String[] command = new String[commands.size()];
		for (int i = 0; i < commands.size(); i++)
			command[i] = commands.get(i);
		
		// The returned code is checked in run, where any nonzero value is reported as
		// ERROR_EXECUTE instead of the end message.
		return new BoxVideoEditor().executeVideoEditor(command);
	}
}
