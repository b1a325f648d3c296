/*
 * Plays a video as a textured layer, advancing one frame at a time against a clock and drawing it
 * through a color filter with an orthographic projection the size of the pad. It has two frame
 * sources. In realtime mode a FileFrameReader fills pixelBuffer, either inside updateFrame or on a
 * single-thread executor, and the layer clock paces the frames. Otherwise a VideoFrameDecoder
 * hands over BufferSlots, which isRenderable polls and paces against wall-clock time. Both paths
 * upload through uploadTexture into the one texture that drawLayer draws, and both apply endMode
 * when the source ends. prepareLayer returns true only once initFilters has finished, which it
 * learns through lock.
 */
package com.lansosdk.box;

import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import java.nio.IntBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MVLayer extends Layer {

	
	private static final String logTag = LSLog.TAG;
	
	private final VertexArray geometry = new VertexArray(FilterType.DEFAULT);

	/**
	 * Guards initDone: initFilters sets it and notifies, while prepareLayer waits on it.
	 */
	private final Object lock = new Object();

	/**
	 * Pts of the decoder frame held in pendingPixels; -1 means none is waiting, so isRenderable
	 * polls the decoder again.
	 */
	private long pendingPts = -1L;

	private long currentFramePts = 0L;

	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	private MVLayerTask decodeTask = new MVLayerTask(this);
	private ScheduledFuture decodeFuture;
	private int textureId = -1;
	private boolean firstFrame = true;
	private float[] projectionMatrix = new float[16];

	private Texture2dDrawer colorFilter;
	private VideoFrameDecoder frameDecoder;

	private FileFrameReader frameReader;
	private IntBuffer pixelBuffer = null;

	private volatile boolean initDone = false;

	/**
	 * Clock bases, in microseconds. In realtime mode mediaTimeBase sums the clamped gaps of the
	 * frames already shown. In decoder mode mediaTimeBase stays 0, systemTimeBase is the
	 * wall-clock start, and pausedDuration is subtracted from elapsed time.
	 */
	private long mediaTimeBase = 0L;
	private long systemTimeBase = 0L;
	private long pauseTime = 0L;
	private long pausedDuration = 0L;
	private String videoPath;
	private MVLayerENDMode endMode = MVLayerENDMode.LOOP;
	private boolean realtimeMode;
	private boolean autoDecode = true;
	private String mediaPath;
	private String outputPath;

	private long frameDurationUs = 0L;

	private boolean viewportSet = false;

	/**
	 * Pts of the frame in pixelBuffer that is waiting for upload in realtime mode; -1 means the
	 * next updateFrame must read one.
	 */
	private long nextFramePts = -1L;

	private boolean reachedEnd = false;
	private IntBuffer pendingPixels = null;
	private boolean playEnabled = true;

	
	private boolean forceShowNext = false;

	
	/**
	 * Layer time at which the last realtime frame was shown; -1 until the first frame, which is
	 * shown at once.
	 */
	private long anchorTime = -1L;


	private boolean released2 = false;

	
	private boolean paused = false;

	private long durationUs;

	public long getCurrentFramePts() { return this.currentFramePts; }

	/**
	 * 到达结尾时的模式
	 *
	 * @param mode
	 *                 结尾的模式
	 *
	 */

	public void setEndMode(MVLayerENDMode mode) { synchronized (this) { this.endMode = mode;

			if (this.frameDecoder != null) this.frameDecoder.setEndMode(this.endMode);
			// Clearing reachedEnd lets a layer that stopped at the end take frames again under the
			// new mode.
			this.reachedEnd = false; } }

	public void setOnMVLayerEndListener(onMVLayerEndListener l) { this.mvLayerEndListener = l; }

	
	/**
	 * Realtime-only setup from media info that has already been probed. Frames come from a
	 * FileFrameReader read inside updateFrame, because autoDecode is false here.
	 */
	public MVLayer(BoxMediaInfo yuvInfo, BoxMediaInfo outInfo) {
		this.videoPath = yuvInfo.filePath;
		this.mediaPath = yuvInfo.filePath;
		this.outputPath = outInfo.filePath;

		this.realtimeMode = true;
		this.autoDecode = false;

		this.layerTransform = new LayerDrawer(this.geometry);
		this.layerWidth=yuvInfo.vWidth;
		this.layerHeight=yuvInfo.vHeight;
		
		// Seconds to microseconds, e.g. a vDuration of 2.5 becomes 2,500,000.
		this.durationUs = (long) (yuvInfo.vDuration * 1000_000.0F);
		
			
		/***  FPS=30.0 时: frameDurationUs=33333,即大约是33毫秒 */
		this.frameDurationUs = (long) (1000000.0F / yuvInfo.vFrameRate);
		this.frameReader = new FileFrameReader(this.mediaPath, this.outputPath);
		// One int per pixel, matching the RGBA upload in uploadTexture; e.g. 640×360 gives 230,400
		// ints.
		this.pixelBuffer = IntBuffer.allocate(this.layerWidth * this.layerHeight);

	} 


	/**
	 * realtimeMode is fixed to false here, so a VideoFrameDecoder is always started, and
	 * decodeMode only sets playEnabled, which gates both uploads in isRenderable and drawing.
	 */
	public MVLayer(String videoPath, String filterPath, boolean decodeMode, int width, int height,
			DrawPadUpdateMode padMode) {
		super(width, height, null, padMode);
		this.videoPath = videoPath;
		this.mediaPath = videoPath;
		this.outputPath = filterPath;
		this.realtimeMode = false;
		this.autoDecode = false;
		this.playEnabled = decodeMode;

		this.layerTransform = new LayerDrawer(this.geometry);

		// Layer size, duration and frame period come from probing the file. If probing fails, no
		// frame source is created and only an error is logged.
		BoxMediaInfo info = new BoxMediaInfo(this.videoPath, false);
		if (info.prepare()) {
			this.layerWidth = info.vWidth;
			this.layerHeight = info.vHeight;
			this.durationUs = (long) (info.vDuration * 1000_000.0F);
			this.frameDurationUs = (long) (1000000.0F / info.vFrameRate);

			if (!this.realtimeMode) {
				this.frameDecoder = new VideoFrameDecoder(this.mediaPath, filterPath, this.layerWidth, this.layerHeight);
				this.frameDecoder.start();
			} else {
				this.frameReader = new FileFrameReader(this.mediaPath, filterPath);
				this.pixelBuffer = IntBuffer.allocate(this.layerWidth * this.layerHeight);

				if (this.autoDecode) scheduleDecode(); }

		} else Log.e(logTag, "source video path  is error. please check video infomation!! file info:" + info.toString());
	}

	/**
	 * 透明视频叠加层
	 *
	 * @param videoPath   源视频路径
	 * @param filterPath  透明滤镜路径
	 * @param realtime    是否需要实时编码
	 * @param decodeMode  如果实时编码, 则是否提前解码( 提前解码占用内存较多,但是速度快些, 如果内存不足(5秒以上的高清视频)时, false)
	 * @param width       宽度
	 * @param height      高度
	 * @param padMode     面板的模式
	 *
	 */

	public MVLayer(String videoPath, String filterPath, boolean realtime, boolean decodeMode, int width, int height,
			DrawPadUpdateMode padMode) {
		super(width, height, null, padMode);
		this.videoPath = videoPath;
		this.mediaPath = videoPath;
		this.outputPath = filterPath;
		this.realtimeMode = realtime;

		// decodeMode matters only in realtime mode, where it chooses reading on the executor over
		// reading inside updateFrame.
		if (this.realtimeMode) {
			this.autoDecode = decodeMode;
		} else {
			this.autoDecode = false;
		}
		this.layerTransform = new LayerDrawer(this.geometry);

		// As in the other file-based constructor, a failed probe leaves both frame sources null.
		BoxMediaInfo info = new BoxMediaInfo(this.videoPath, false);
		if (info.prepare()) {
			this.layerWidth = info.vWidth;
			this.layerHeight = info.vHeight;
			this.durationUs = (long) (info.vDuration * 1000_000.0F);
			this.frameDurationUs = (long) (1000000.0F / info.vFrameRate);

			if (!this.realtimeMode) {
				this.frameDecoder = new VideoFrameDecoder(this.mediaPath, filterPath, this.layerWidth, this.layerHeight);
				this.frameDecoder.start();
			} else {
				this.frameReader = new FileFrameReader(this.mediaPath, filterPath);
				this.pixelBuffer = IntBuffer.allocate(this.layerWidth * this.layerHeight);

				if (this.autoDecode) scheduleDecode(); }

		} else Log.e(logTag, "source video path  is error. please check video infomation!! file info:" + info.toString());
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (this.colorFilter != null) {
			this.colorFilter.release();
			this.colorFilter = null;
		}
		// cancel(false) drops a decode that has not started without interrupting one in progress.
		if (this.decodeFuture != null) {
			this.decodeFuture.cancel(false);
			this.decodeFuture = null;
		}
		// The decode thread ends; a decode already running finishes before the reader is released.
		this.executor.shutdown();
		try { this.executor.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		if (this.textureId != -1) {
			GlUtil.glDeleteTextures(1, new int[]{this.textureId}, 0);
			this.textureId = -1;
		}
		if (this.frameDecoder != null) {
			this.frameDecoder.stop();
			this.frameDecoder = null;
		}
		if (this.frameReader != null) {
			this.frameReader.release();
			this.frameReader = null;
		}
	}

	@Override
	protected final int initFilters() {
		super.initFilters();
		// With a zero or negative size no color filter is created, no frame is ever uploaded, and
		// drawLayer returns early on every call.
		if (this.layerWidth > 0 && this.layerHeight > 0) { 
			this.colorFilter = new Texture2dDrawer(); 
			this.layerTransform.setColor(0.9F, 0.1F, 0.1F);

			/**
			 * 取解码器解码出的第一帧数据
			 */

			BufferSlot slot;
			// Taking the decoder's first frame here lets the next isRenderable show it without
			// polling first.
			if (this.frameDecoder != null && (slot = this.frameDecoder.pollFrame()) != null) {
				this.pendingPixels = slot.buffer;
				this.pendingPts = slot.timestamp;
			}
			// 按画面尺寸设置投影矩阵, 并把图层放在画面中心
			if (this.padWidth > 0 && this.padHeight > 0 && !this.viewportSet) {
				// The projection maps pad pixels directly, x over 0..padWidth and y over
				// 0..padHeight, so positions are in pixels; a 1280×720 pad centres the layer at
				// (640, 360).
				Matrix.orthoM(this.projectionMatrix, 0, 0.0F, this.padWidth, 0.0F, this.padHeight, -1.0F, 1.0F);
				this.layerTransform.setColor(0.9F, 0.1F, 0.1F);
				this.layerTransform.setSize(this.layerWidth, this.layerHeight);
				this.layerTransform.setPosition(this.padWidth / 2.0F, this.padHeight / 2.0F);
				this.viewportSet = true;
			} }

		renderEffects();

		// prepareLayer is woken only after renderEffects, so it never sees a half-built layer.
		synchronized (lock) {
			initDone = true;
			lock.notify();
		}
		return 0;
	}

	
	@Override
	protected final boolean prepareLayer() { synchronized (lock) { try { if (!this.initDone) lock.wait(500); }
																													catch (Exception e) { Log.e(logTag, "mvlayer  init timeout..."); }
		}
		return  this.initDone;
	}

	
	/**
	 * Percentages map to 0..1, e.g. 50 gives 0.5. Before initFilters creates the filter, the call
	 * is ignored and the value is not kept.
	 */
	public void setAlphaPercent(int per) { if (this.colorFilter != null) { this.colorFilter.setAlpha(per / 100.0f); } }

	public void setRedPercent(int per) { if (this.colorFilter != null) { this.colorFilter.setRed(per / 100.0f); } }

	public void setGreenPercent(int per) { if (this.colorFilter != null) { this.colorFilter.setGreen(per / 100.0f); } }

	
	@Override
	public void setScale(float factor) { if (this.layerTransform != null) { float targetWidth = this.layerWidth * factor; float targetHeight = this.layerHeight * factor; this.layerTransform.setSize(targetWidth, targetHeight);  } }

	@Override
	protected final void onInit() { }

	/**
	 * 恢复播放, 如果没有调用,则不会更新贴图数据
	 */

	public void setPlayEnable() { this.playEnabled = true; }

	public void setForceShowNextFrame(boolean isForce) { this.forceShowNext = isForce; }

	/**
	 * Realtime pacing driven by the layer clock currentTimeUs. A frame is read when none is
	 * waiting, then uploaded once the layer time since the last shown frame passes that frame's
	 * media gap.
	 */
	protected final void updateFrame() {
		if (this.paused) {
			// Pinning anchorTime to the current time while paused keeps the pause out of the next
			// gap measurement.
			this.anchorTime = this.currentTimeUs;
			return;
		}
		if (this.reachedEnd) return;

		// Without autoDecode the frame is read right here, so it may be shown in this same call.
		if (this.isVisibleNow()) { if( this.nextFramePts == -1L ){  if (this.autoDecode) { scheduleDecode(); } else{ decodeNextFrame(); decoding = false; } }
			
			if (this.nextFramePts >= 0L) {
				long delta = this.nextFramePts;
				boolean show;
				if (this.forceShowNext) show = true; 
				else 
				{
					if (this.anchorTime == -1L)
					{
						this.anchorTime = this.currentTimeUs;

						this.pauseTime = 0L;
						this.pausedDuration = 0L;
						show = true;
					} else {

						// delta becomes the media gap since the last shown frame.
						delta -= this.mediaTimeBase;

						// Clamping keeps large jumps from stalling the layer. A gap over 10 s
						// waits 5 s, and any other gap above one frame period plus 5 ms waits one
						// period; at 30 fps a 100,000 us gap becomes 33,333.
						if( delta < 0){ delta = 0; }else if(delta==0){ }
						else if(delta>10_000_000L){ delta = 5_000_000L; }
						else if(delta> (5 * 1000 + this.frameDurationUs ) ){ delta = this.frameDurationUs; }
						
						// dt is layer time since the last shown frame. The frame shows once dt
						// passes delta or comes within 1 ms of it, and mediaTimeBase then advances
						// by the clamped gap, not to the frame's pts.
						long dt = this.currentTimeUs - this.anchorTime;
						if (dt > delta) {

							this.anchorTime = this.currentTimeUs;
							this.mediaTimeBase += delta;
							show = true;
						} else if(Math.abs(delta-dt)<1_000L){ //刚好
							
							this.anchorTime = this.currentTimeUs;
							this.mediaTimeBase += delta;
							show = true;
						}
						else { show = false; }
					}
				}

				// While decoding is set, a background read was scheduled into pixelBuffer, so no
				// upload happens. Resetting nextFramePts afterwards makes the next call read a new
				// frame.
				if (show && !this.decoding) { postFrameTime(this.nextFramePts);
					this.textureId = uploadTexture(this.pixelBuffer, this.layerWidth, this.layerHeight, this.textureId);
					this.currentFramePts = this.nextFramePts;
					
					if (this.firstFrame) { notifyAvailable(); this.firstFrame = false; }
					
					this.nextFramePts = -1L; } }
		} 
	}

	@Override
	protected final boolean isRenderable() {
		// Always reports renderable; the body only decides whether a new decoder frame replaces
		// the texture. Released, ended or paused layers keep their last texture.
		if (this.released2 || this.reachedEnd || this.paused) return true;

		if (this.isVisibleNow()) {
			if (this.pendingPts == -1L && this.frameDecoder != null) {
				BufferSlot slot;
				// When the decoder has nothing ready, the previous texture stays on screen.
				if ((slot = this.frameDecoder.pollFrame()) != null) {
					// An end-marker slot is handled as the end of the stream, reported to the end listener.
					if (slot.endMarker) { notifyMVLayerEnd();
						// In LOOP mode the frame after the marker is taken at once, and
						// systemTimeBase goes back to 0 so the wall clock restarts with that frame
						// shown immediately.
						if (this.endMode == MVLayerENDMode.LOOP) { BufferSlot next = this.frameDecoder.pollFrame();
							if (next != null) { this.pendingPixels = next.buffer;
								this.pendingPts = next.timestamp; }
							this.systemTimeBase = 0L; 
						} else if (this.endMode == MVLayerENDMode.INVISIBLE) { this.setVisibility(View.INVISIBLE); }
						else { this.reachedEnd = true; } } 
					else{ this.pendingPixels = slot.buffer; this.pendingPts = slot.timestamp; }
				} else { Log.w(logTag, "MV layer  decode slowly. replace previous frame !"); } }

			if (this.pendingPts >= 0L) {
				
				// Availability is reported as soon as a first frame is held, before it is
				// uploaded.
				if (this.firstFrame) { notifyAvailable(); this.firstFrame = false; }
				
				if (this.playEnabled) {
					long target = this.pendingPts;
					boolean show;
					if (this.forceShowNext) {
						show = true;
					} else if (this.systemTimeBase == 0L) {
						this.systemTimeBase = System.currentTimeMillis() * 1000L;
						this.mediaTimeBase = 0L;
						this.pauseTime = 0L;
						this.pausedDuration = 0L;
						show = true;
					} else {
						// A frame is due once real time, less paused time, runs more than 5 ms
						// past its media time; a frame at pts 1,000,000 shows after 1,005,000 us
						// of play.
						long mediaElapsed = target - this.mediaTimeBase;
						long realElapsed = System.currentTimeMillis() * 1000L - this.systemTimeBase - this.pausedDuration;
						show = realElapsed > mediaElapsed + 5000L;
					}
					if (show) { 
						
						postFrameTime(this.pendingPts);
						this.textureId = uploadTexture(this.pendingPixels, this.layerWidth, this.layerHeight, this.textureId);
						this.currentFramePts = this.pendingPts;
						this.pendingPts = -1L;
						this.pendingPixels = null; } } } } 
		 
		return true;
	}

	@Override
	protected final void updateAnimations() { super.updateAnimations(); }
	
	@Override
	protected final void drawLayer() {
		// Nothing is drawn until play is enabled and a texture has been uploaded.
		if (!this.playEnabled || isReleased() || this.textureId == -1) { Log.e(logTag, "mvlayer  draw error. id:" + this.textureId); return; }

		// consumeDirty chooses which visibility check applies to this draw.
		if (consumeDirty()){ if( isVisibleOrOnlyPreview() ){ this.layerTransform.draw(this.colorFilter, this.projectionMatrix, this.textureId); } }
		else{ if(isVisibleForEncode())  { this.layerTransform.draw(this.colorFilter, this.projectionMatrix, this.textureId); } }
	}
	
	/**
	 * On the first call (textureId -1) this creates a texture with linear filtering and edge
	 * clamping and allocates it at width×height from the pixels. Later calls overwrite that same
	 * texture in place. It must run on a thread that holds the GL context, and width×height must
	 * equal the buffer's pixel count.
	 */
	private static int uploadTexture(IntBuffer pixelBuffer, int width, int height, int textureId) {
		int[] textureIds = new int[1];
		if (textureId == -1) {

			GlUtil.genTextures(1, textureIds, 0); GlUtil.bindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]); GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
			GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

			GlUtil.allocTexture(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer); } 
		else{ GlUtil.bindTexture(GLES30.GL_TEXTURE_2D, textureId);
			GlUtil.updateTexture(GLES30.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
			textureIds[0] = textureId; } 
		return textureIds[0];
	}

	@Override
	protected final boolean isAvailable() { return true; }

	/**
	 * Pause time is taken on the clock each mode paces by: wall-clock microseconds for the
	 * decoder, layer time for realtime.
	 */
	public void pause() { synchronized (this) { this.paused = true; if (!this.realtimeMode) { this.pauseTime = System.currentTimeMillis() * 1000L; } else{ this.pauseTime = this.currentTimeUs; } } }

	public boolean isPlaying() { synchronized (this) { return !this.paused; } }

	/**
	 * The pause span is added to pausedDuration, which isRenderable subtracts from elapsed time. A
	 * resume with no recorded pause adds nothing.
	 */
	public void resume() { synchronized (this) { this.paused = false; if (this.pauseTime != 0L) {
				
				if (!this.realtimeMode) {
					long pausedElapsed = System.currentTimeMillis() * 1000L - this.pauseTime; 
					this.pausedDuration += pausedElapsed;
				} 
				else { 
					long pausedElapsed = this.currentTimeUs - this.pauseTime; 
					this.pausedDuration += pausedElapsed;
				}
				
				this.pauseTime = 0L; } } }

	@Override
	protected final void markReleased() { synchronized (this) { this.released2 = true; } }

	@Override
	protected final boolean isReleased() { return this.released2; }

	@Override
	protected final void applyPendingFilterOps() { super.applyPendingFilterOps(); }

	
	/**
	 * At most one read is in flight: nothing is queued while decoding is set, and any stale queued
	 * copy of the task is removed before the new one is scheduled to run at once.
	 */
	private void scheduleDecode() { 
		if(!decoding){
			this.executor.remove(this.decodeTask);
			decoding=true;
			this.decodeFuture = this.executor.schedule(this.decodeTask, 0L, TimeUnit.MILLISECONDS); 
		} 
	}

	/**
	 * Set by scheduleDecode. While it is set, updateFrame neither schedules another read nor
	 * uploads.
	 */
	boolean decoding = false; 

	/**
	 * Reads straight into pixelBuffer's backing array, which IntBuffer.allocate provides. With no
	 * reader, as in decoder mode, it does nothing.
	 */
	final void decodeNextFrame() { if (this.frameReader != null) { 
		
		this.nextFramePts = this.frameReader.readNextFrame(this.pixelBuffer.array()); 
		// Each end is reported to the end listener first; when looping, the reader is then rewound to time 0.
		if (this.frameReader.isEnd()) { notifyMVLayerEnd(); if (this.endMode == MVLayerENDMode.LOOP) { this.nextFramePts = this.frameReader.readFrameAt(this.pixelBuffer.array(), 0L); } 
		
			else if (this.endMode == MVLayerENDMode.INVISIBLE) { this.setVisibility(View.INVISIBLE); } 
			else { this.reachedEnd = true; } } } }

	private onVideoLayer2ProgressListener progressListener = null;

	public void setMVLayerProgressListener(onVideoLayer2ProgressListener l) { this.progressListener = l; }

	@Override
	protected final void onTimeChanged(Layer layer, long usTimes) { if (this.progressListener != null) { this.progressListener.onProgress(layer, usTimes); } }

	/**
	 * The 64-bit pts travels as two int message arguments, high 32 bits then low 32 bits;
	 * 5,000,000 us gives 0 and 5,000,000. Nothing is sent unless both a handler and a progress
	 * listener exist.
	 */
	private void postFrameTime(long ptsUs) { if ((this.messageHandler != null) && (this.progressListener != null)) { this.messageHandler.sendMessage(this.messageHandler.obtainMessage(7804, (int) (ptsUs >> 32), (int) ptsUs)); } }

}
