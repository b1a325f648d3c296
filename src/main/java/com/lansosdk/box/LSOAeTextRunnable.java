/*
 * Plays or exports an AE drawable on a worker thread that runs run(). startDrawPad and startExport
 * start that thread and block in awaitFrame until the worker calls signalFrame, then report
 * prepared. Preview draws each frame through EGL to a Surface with sleep-based pacing and an
 * optional MediaPlayer. Export draws into a FrameEncoder, optionally builds audio through an
 * AudioPad, and finally muxes video and audio with stream copy. releaseDrawPad and cancelDrawPad
 * clear the loop flags and wait for the worker's last signal; renderedFrames is shared with
 * callers under frameCountLock.
 */
package com.lansosdk.box;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.ArrayList;
import java.util.List;

public class LSOAeTextRunnable extends DrawPad implements Runnable {
	private static final String logTag = LSLog.TAG;
	/**
	 * pauseLock and frameSignaled form the start/stop handshake between the calling thread and the
	 * worker.
	 */
	private final Object pauseLock = new Object();			
	private volatile boolean frameSignaled = false;			
	private boolean prepared = false;						
	private boolean running = false;						
	private boolean cancelled = false;						
	private int drawPadWidth = 0;								
	private int drawPadHeight = 0;							
	private Surface surface = null;							
	private MediaPlayer audioPlayer = null;								
	private String audioPath = null;						
	private String subAudioPath = null;								
	private float mainVolume = 1f;							
	private float subVolume = 1f;							
	private EglCore eglCore;							
	private SurfaceLayer encoder;							
	
	private int encodeBitrate = 0;
	private long frameIndex = 0;							
	private int frameRate = 0;									
	private long lastTickMs =0;							
	/**
	 * Recomputed in run as 1000 / frameRate: 25 fps gives 40 ms.
	 */
	private long frameDelayMs = 40;		
	private final Object frameCountLock = new Object();			
	private int renderedFrames = 0;							
	private long lastRenderTime = 0;						
	
	
	
	/**
	 * Chooses export over preview in run, and after a preview ends lets previewLoop continue
	 * straight into exportLoop.
	 */
	private boolean exporting ;								
	private LSOAeDrawable drawable;						
	private List skipLayers;							
	public	String exportDstPath ; 							//视频的输出路径.							
	private AudioPad audioPad=null;							
	private FrameEncoder exporter;							
	/**
	 * Temporary outputs of an export with audio, deleted after muxing.
	 */
	private String tempVideoPath = null;					
	private String tempAudioPath;							
	private boolean encoding = false;						
	private int encodedFrames ;								
	private int audioPackets ;								
	private boolean released = false;						
	private boolean finishing = false;						
	private AeLayer renderer;								
	private	long durationUs=-1;			
	private long lastAudioPts = -1;							
	private long lastPositionUs = -1;						
	

	/**
	 * Constructor.
	 * @param context 	实例化这个类的Context.
	 */
	public LSOAeTextRunnable(Context context) {
		super(context);
	}

	/**
	 * Updates the DrawPad size.
	 * @param newWidth		The new DrawPad width.
	 * @param newHeight		The new DrawPad height.
	 */
	@Override
	public void updateDrawPadSize(int newWidth, int newHeight) {
		this.drawPadWidth = newWidth;
		this.drawPadHeight = newHeight;
	}

	/**
	 * Sets the output surface where the preview will be displayed.
	 * @param sf	The output surface.
	 */
	public void setSurface(Surface sf) {
		this.surface = sf;
	}
	
	/**
	 * 设置要显示的LSOAeDrawable对象. 以及省略图层的index.
	 * 
	 * @param drawable  LSAeDrawable对象
	 * @param skipLayers  可以为空.省略的图层index
	 */
	public void setDrawable(LSOAeDrawable drawable, List skipLayers) {
		// drawable must be non-null since its JSON size is read here; exportLoop later builds a
		// fresh AeLayer from the same drawable and skip list.
		this.renderer = new AeLayer(drawable, drawable.getJsonWidth(), drawable.getJsonHeight(), skipLayers);	
		this.drawable = drawable;		
		this.skipLayers = skipLayers;			
	}
	
	/**
	 *  启动这个runnable类或者说重新启动.
	 */
	@Override
	public boolean startDrawPad() {
		// When already running nothing starts and the current prepared value is returned.
		if (!running) {
			exporting = false; 					
			frameSignaled = false;
			Thread t = new Thread(this);	
			t.start();
			// Returns once the worker signals: after preparation, on early exit, or on failure.
			awaitFrame();							
		}
		return prepared;		
	}

	/**
	 * 保存此AE的内容到视频里.
	 * @param videoPath  保存的视频路径.
	 */
	public void startExport(String videoPath) {		
		if (videoPath != null)
			this.exportDstPath = videoPath;
		// While a preview runs, clearing running ends its loop, and previewLoop then calls
		// exportLoop on the same worker; this branch does not wait.
		if (running) {					
			exporting = true;			
			running = false;			
		} else {				
			exporting = true;			
			running = false;			
			frameSignaled = false;
			Thread t = new Thread(this);	
			t.start();
			awaitFrame();			
		}

	}
	/**
	 * 是否是保存视频时使用.(和startExport保存视频,同时使用
	 * @return true , 保存视频时是这个.
	 */
	public boolean isExportMode(){
		return this.exporting;
	}
	
	/**添加音频, 保存视频时,自动添加此音频
	 * @param path 音频文件的full路径.
	 */
	public void addAudioPath(String path) {
		// The path is kept only when OutputPaths.fileExists accepts it; otherwise any earlier path
		// stays.
		if (OutputPaths.fileExists(path)) {			
			audioPath = path;
		}
	}
	/**
	 * A non-null subPath makes the export mix two tracks through AudioPad.
	 */
	public void addAudioPath(String audioPath,float mainVolume, String subPath, float subVolume) {
		this.audioPath = audioPath;
		this.subAudioPath = subPath;
		this.mainVolume = mainVolume;
		this.subVolume  = subVolume;
	}
	
	/**
	 * The main thread body.
	 */
	@Override
	public void run() {

		//如果Surface不可用(导出时不需要Surface).
		if ((!exporting && (surface == null || !surface.isValid())) || drawable == null) {			
			signalFrame();						
			return;
		}		
		drawPadWidth = drawable.getJsonWidth();
		drawPadHeight = drawable.getJsonHeight();
		// The composition rate is rounded to the nearest integer: 29.97 becomes 30.
		frameRate= (int) (drawable.getComposition().getFrameRate()+0.5f);
		super.updateDrawPadSize(drawPadWidth, drawPadHeight);
		
		// A zero rate falls back to 15 fps, giving a 66 ms frame delay after integer division.
		if (frameRate == 0) {
			Log.w(logTag, "enc frame rate is 0; setting to 15");
			frameRate = 15;
		}
		frameDelayMs = 1000 / frameRate;	

		encodeBitrate = GlHelper.getBufferSize(drawPadWidth * drawPadHeight,encodeBitrate);		
		try  {
			// The MediaPlayer is used only for preview; export takes its audio through AudioPad or
			// muxing instead.
			if (audioPath != null && !exporting ) {
				audioPlayer = new MediaPlayer();
				audioPlayer.setDataSource(audioPath);
				audioPlayer.prepare();						
			}			
			this.cancelled = false;	
			
			if(exporting){ 
				exportLoop(); 
			}else{
				previewLoop();					
			}				
		} catch (Exception e) {
			// On any exception the GL, audio and surface resources are released and the waiter is
			// signalled so it does not block forever.
			Log.e(logTag, "DrawPad run is error!!!");
			sendStatusMessage(ERROR_EXECUTE);
			LayerShader.releaseLayer();
			if (audioPlayer != null) {
				audioPlayer.release();
				audioPlayer = null;
			}	

			if (encoder != null) {
				encoder.release();
				encoder = null;
			}	
			if (eglCore != null) {
				eglCore.release();
				eglCore = null;
			}			
			this.running = false;			
			e.printStackTrace();
			signalFrame();
		}

	}



	
	private void previewLoop() {
		
		eglCore = new EglCore(null, 1);		
		if (this.surface != null) {
			encoder = new SurfaceLayer(eglCore, this.surface, false);			
			// If rendering to the surface cannot be set up, EGL is released and the waiter gets
			// prepared false.
			prepared = encoder.renderToSurface();						
			if (!prepared) {
				if (eglCore != null) {
					eglCore.release();
					eglCore = null;
				}				
				signalFrame();
				return;
			}
		}
		
		// The EGL context must be current before viewport, GL state and layer shaders are set up.
		encoder.makeCurrent();
		GlHelper.setViewport(drawPadWidth, drawPadHeight);
		GlHelper.resetGlState();
		LayerShader.initLayer();
		renderer.prepare();    		
		renderer.resetTexts();
		renderer.setScaledValue(padWidth, padHeight);
		
		if (audioPlayer != null) {
			audioPlayer.start();		
		}
		
		//准备完成.
		running = true;
		prepared = true;
		signalFrame();

		long endMs = 0, startMs = 0,kernelMs=0, sleepTime = 0;
		renderedFrames = 0;
		while (!renderer.isAnimationDone() && running) {
		
			startMs = System.currentTimeMillis();
			
			long usec=nextPts(); 
			kernelMs = System.currentTimeMillis() - startMs;	
			// Sleep = frame delay minus nextPts time minus last render time, less 2 ms, floored at
			// 0: 40 - 3 - 10 - 2 gives a 25 ms sleep.
			sleepTime= frameDelayMs-kernelMs-endMs;
			sleepTime= (sleepTime-2)>0 ?(sleepTime-2):0; 									
			GlHelper.sleepMillis((int) sleepTime);
			
			startMs=System.currentTimeMillis();			
			renderFrame(usec);			
			endMs = System.currentTimeMillis()-startMs;
			
			// The encoder takes nanoseconds, hence the factor 1000 on the µs value.
			encoder.setPresentationTime(usec * 1000L);		
			encoder.swapBuffers();				
			synchronized (frameCountLock) {
				renderedFrames++;
			}
		}
		
		if (encoder != null) {	
			encoder.release();
			encoder = null;
		}			
		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}
		running=false;	
				
		if(audioPlayer!=null){
			audioPlayer.release();
			audioPlayer=null;
		}
		
		renderer.releaseRender();
		// Set when startExport ran during preview; the export reuses this worker after preview
		// resources are released.
		if(exporting){
			exportLoop();
		}
		super.release();
		deleteTempFiles();
		// The end message is sent only when a preview ends without cancel and without a following
		// export.
		if(!cancelled && !exporting){
			sendEndMessage();
		}
		signalFrame();
		
	}

	private void exportLoop(){				
		
		// No destination: prepared false is signalled so startExport returns.
		if (exportDstPath == null) {
			prepared = false;
			signalFrame();
			return;
		}
	    // An AudioPad pass is used when the audio is not m4a, or when a second track is mixed. A
	    // lone m4a is copied directly during muxing; with no audio the video is written directly.
	    if(this.audioPath!=null && ((!this.audioPath.endsWith(".m4a") ) || this.subAudioPath!=null)){ //音频不为m4a,或者是混音,使用audioPad合成.
	    	
			tempAudioPath = OutputPaths.newVideoPath(); 
			audioPad = new AudioPad(context);

			AudioLayer audioLayer = audioPad.addMainAudio(audioPath);      
			audioLayer.setVolume(mainVolume);
			 if(subAudioPath!=null){
	    	    AudioDecodeLayer audioLayer2 =audioPad.addSubAudio(subAudioPath);   //渲染音频 2
	    	    audioLayer2.setVolume(subVolume);
			 }

	    	audioPad.setEncodeInput(new AudioEncodeInput(tempAudioPath));	  
	    	
	    	audioPad.start();      
	    }
		
		exporter = new FrameEncoder();
		exporter.createSource();		
		String dstPath =this.exportDstPath;		
	    // With audio, video goes to a temporary file first and reaches exportDstPath only through
	    // muxing.
	    if(this.audioPath!=null){
			 tempVideoPath = OutputPaths.newVideoPath(); 
			 dstPath =tempVideoPath;
		}

		if (!exporter.start(padWidth, padHeight, encodeBitrate, frameRate, dstPath)) {
			prepared = false;
			signalFrame();
			return;
		}	
		
		exporter.drawFrame();			
		exporter.startEncoding();     	
		prepared = true;
		signalFrame();
					
		// Export restarts from frame 0 with a new AeLayer so the output does not depend on the
		// preview position.
		drawable.seekToFrame(0, false);  	
		renderer = new AeLayer(drawable, drawable.getJsonWidth(), drawable.getJsonHeight(), skipLayers);		
		GlHelper.setViewport(padWidth, padHeight);
		GlHelper.resetGlState();   	
		renderer.prepare();             
		renderer.setScaledValue(padWidth, padHeight);
		  
		// Frame counters are reset so timestamps start at 0 for the exported file.
		frameIndex        = 0;
		encoding = true;
		this.encodedFrames = 0;
		this.audioPackets = 0;		

		long usec = 0;
		// Ends at the last animation frame, or earlier when releaseDrawPad or cancelDrawPad clears
		// encoding.
		while (!renderer.isAnimationDone() && encoding) {			
			usec=nextPts();  				
			pumpExporter();							      			
			renderFrame(usec);			
			if (exporter!=null) {								
				encodedFrames++;		      		
				exporter.encodeFrame(usec); 		
			}			
			pumpExporter();													
			synchronized (frameCountLock) {
				renderedFrames++;
			}
		}	

		if (exporter != null) {							
			exporter.getDurationUs();
		}
		encoding = false;
		renderer.releaseRender();           
		if (exporter != null) {
			exporter.release();
			exporter = null;
		}

		// AudioPad branch: wait for the audio encode to finish, then mux the temporary video with
		// the temporary audio.
		if (audioPad != null && tempVideoPath!=null) {	
			audioPad.joinSampleEnd();
			muxAudioVideo(tempVideoPath,tempAudioPath, this.exportDstPath);
			audioPad.release();
			audioPad = null;

		}else if(audioPath!=null && audioPath.endsWith(".m4a") ){ //如果保存视频时有音频,同时音频是m4a的; 直接合成.
			muxAudioVideo(tempVideoPath,audioPath, this.exportDstPath);
			
			OutputPaths.deleteFile(tempVideoPath);
		}		
		
		OutputPaths.deleteFile(tempVideoPath);	
		OutputPaths.deleteFile(tempAudioPath);			
		if (!cancelled) {
			sendEndMessage();
		}
		signalFrame();
	}
	
	private void pumpExporter() {
		if (exporter != null) {								
			// Increments audioPackets each time the exporter reports a non-negative frame time.
			long outptsUs = exporter.getFrameTimeUs(false); 	
			if (outptsUs >= 0) {	
				audioPackets++;			
			}						
		}
	}
	

	/**
	 * Advances the renderer one frame and returns frameIndex * 1000000 / frameRate in µs: frame 3
	 * at 25 fps gives 120000. Returns -1 once the animation is done.
	 */
	private long nextPts() {		
		if(!renderer.isAnimationDone()){
			renderer.nextFrame();						//seek到下一帧
			long usec=(frameIndex *1000000 / frameRate);
			frameIndex += 1;
			return usec;
		}
		return -1;
	}
	
	
	private void renderFrame(long usec) {		
		// If buildLayer fails, status -105 is sent and the frame is skipped without drawing.
		if (!LayerShader.buildLayer(0f, 0f, 0f, 0f, 3)) {				
			sendStatusMessage(-105);			
			return;			
		}
	    renderer.seekTo(usec);     				//移动到某个时间PTS	
		renderer.drawFrame();         				//渲染 1帧

		LayerShader.destoryLayer();			
		sendRunTimeMessage(usec);
	}	

	/**
	 * 得到持续时间长度.
	 * @return  持续时间, 单位微秒.
	 */
	public long getDurationUS() {				
		// Computed once from getDuration scaled by 1000 and cached; -1 marks not yet computed.
		if (durationUs == -1) {	
			durationUs = renderer.getAeDrawable().getDuration()*1000;
		}
		return durationUs;
	}	
	
	
	/**
	 * Stops the DrawPad and releases any associated resources.
	 */
	@Override
	public void stopDrawPad() {
		releaseDrawPad();
	}

	/**
	 * Stops the DrawPad and releases any associated resources.
	 */
	@Override
	public void releaseDrawPad() {
		// Clears running, or encoding during an export, and waits for the worker's final signal
		// before stopping the audio.
		frameSignaled = false;
		if (this.running || encoding) {			
			this.running = false;			
			encoding = false;
			awaitFrame();			
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;		
		}
		running = false;
	}

	/**
	 * Cancels the DrawPad and global export operation.
	 */
	public void cancelDrawPad() {
		// An export runs while encoding is set, with running already false.
		frameSignaled = false;
		if (this.running || encoding) {			
			this.running = false;
			encoding = false;
			// Suppresses the end message in both preview and export loops.
			this.cancelled = true;
			awaitFrame();			
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
		running = false;
	}
	/**
	 * Returns the number of frames rendered,
	 * 用以取得当前文本所在的帧.
	 * @return	The number of frames rendered.
	 */
	public int getCurrentFrame() {
		// Read under the same lock the worker uses when counting frames.
		synchronized(frameCountLock) {
			return renderedFrames;
		}
	}
	
	/**
	 *用以判断当前文本是否在播放中.
	 * @return	True means it is actually running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Internal mechanism for awaiting a frame to be drawn.
	 */
	private void awaitFrame() {
		// The caller resets the flag before it starts or stops the worker, so a signal sent before
		// this wait begins is kept. Interrupts are ignored and the wait continues.
		synchronized (pauseLock) {
			while (!frameSignaled) {
				try {
					pauseLock.wait();
				} catch (InterruptedException ix) {
				}
			}
		}
	}

	/**
	 * Internal mechanism for signaling a frame to be drawn.
	 */
	private void signalFrame() {
		// notify wakes a single waiting thread.
		synchronized (pauseLock) {
			frameSignaled = true;
			pauseLock.notify();
		}
	}	
	 
	private static int muxAudioVideo(String videoPath, String audioPath , String outputPath) {
	    // Builds "-i video -i audio -vcodec copy -acodec copy -y output": both streams are copied
	    // without re-encoding and an existing output is overwritten. The editor's return value is
	    // passed back.
	    List<String> command = new ArrayList<String>();
	    
		command.add("-i");
		command.add(videoPath);
		
	    command.add("-i");
		command.add(audioPath);


	    command.add("-vcodec");
	    command.add("copy");
	    
		command.add("-acodec");
		command.add("copy");
			

		command.add("-y");//覆盖方式输出
	    command.add(outputPath);
	    
		String[] cmd=new String[command.size()];
		for(int a=0;a<command.size();a++){
			cmd[a]=command.get(a);
		}
			
		BoxVideoEditor executeBinary = new BoxVideoEditor();
		return executeBinary.executeVideoEditor(cmd);
	}

	
	
	/**
	 * Finalizer (automatically collects resources).
	 */
	@Override
	public void finalize() {
		// Calls release when the object is garbage collected.
		release();
	}
}
