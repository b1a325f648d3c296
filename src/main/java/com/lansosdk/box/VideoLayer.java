/*
 * Plays one video file as a DrawPad layer. A VideoDecoder renders into a Surface backed by an OES
 * SurfaceTexture, and each frame is drawn through an offscreen buffer, the filter chain and the
 * sub-layers. initFilters runs on the GL side: it creates the texture, decoder and layout, then
 * signals prepareLayer, which blocks until then. onFrameAvailable marks a posted frame and wakes
 * isAvailable; consumeFrame latches the image before updateAnimations and drawLayer use it.
 * updatePresentationTime maps decoder time to output time through the speed controller and adds
 * the time spent paused or frozen. Repeat ranges and the start offset reach the decoder only
 * inside initFilters, so they must be set before it runs.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

/**
 * 解码MP4文件,在DrawPad上显示. 可以实现加速,减速,定格,重复,和加滤镜等功能
 */
public class VideoLayer extends Layer implements
		SurfaceTexture.OnFrameAvailableListener {
	private static final String logTag = LSLog.TAG;

	/**
	 * Guards the frameReady handshake between initFilters and prepareLayer.
	 */
	private Object frameReadyLock = new Object();
	private final VertexArray geometry = new VertexArray(FilterType.VIDEO);
	private int[] textureIds = new int[1];
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private float[] projectionMatrix = new float[16];
	private float[] textureMatrix;

	/**
	 * Handshake flag: initFilters sets it and notifies once setup ends, and prepareLayer waits
	 * for it.
	 */
	private volatile boolean frameReady = false;
	private String videoPath = null;

	private VideoDecoder decoder = null;

	private int width;
	private int height;
	private long startOffsetUs = 0;
	/**
	 * Stays true until the first onFrameAvailable, so updateAnimations and drawLayer skip work
	 * before any frame exists.
	 */
	private boolean skipDraw = true;
	/**
	 * Set by onFrameAvailable and cleared in onInit; isRenderable reports it when the layer is
	 * visible and not in AUTO_FLUSH mode.
	 */
	private boolean hasNewFrame = false;

	private TimeStretcher speedController = new TimeStretcher();

	private OffscreenBuffer renderer = null;
	private OesTextureDrawer oesFilter = null;
	private SubLayerManager subLayerManager;

	private FrameCallback frameCallback;

	private BoxMediaInfo mediaInfo = null;

	private boolean decodeFinished = false;
	private Object pauseLock = new Object();
	public boolean isDecodePause = false;
	private ArrayList<TimeRange> freezeRanges = new ArrayList<TimeRange>();
	private ArrayList<TimeRange> repeatRanges = new ArrayList<TimeRange>();

	/**
	 * outputTimeUs is the last time returned by updatePresentationTime, and decodedTimeUs is the
	 * decoder's last frame time. pauseAccumUs is the total time added by pauses and freezes, and
	 * freezeElapsedUs is the time held in the current pause. frameDurationUs stays at 40,000 µs
	 * (25 fps) until initFilters reads the real frame rate.
	 */
	private long outputTimeUs = 0;
	private long decodedTimeUs = 0;
	private long pauseAccumUs = 0;
	private long freezeElapsedUs = 0;
	private long frameDurationUs = 40000;
	private long lastSampleUs = 0;

	private boolean layoutDone = false;
	private Object surfaceLock = new Object();
	/**
	 * Guarded by surfaceLock: onFrameAvailable sets it, consumeFrame clears it, and isAvailable
	 * waits on it.
	 */
	private boolean frameAvailable = false;
	private boolean useTimestamp = false; // 是否使用timestamp
	private onVideoLayer2ProgressListener progressListener = null;

	/**
	 * 使用帧回调创建VideoLayer.
	 * 
	 * @param context
	 * @param cb
	 *            帧回调
	 * @param path
	 * @param texWidth
	 * @param texHeight
	 * @param drawPadWidth
	 * @param drawPadHeight
	 * @param filter
	 * @param updateMode
	 */
	public VideoLayer(Context context, FrameCallback cb, String path,
			int texWidth, int texHeight, int drawPadWidth, int drawPadHeight,
			LanSongFilter filter, DrawPadUpdateMode updateMode) {
		super(drawPadWidth, drawPadHeight, filter, updateMode);
		// frameCallback is only called in ALL_VIDEO_READY mode; see onFrameAvailable.
		frameCallback = cb;
		this.videoPath = path;

		this.width = texWidth;
		this.height = texHeight;
		layerTransform = new LayerDrawer(geometry);
	}

	/**
	 * 这个构造用于解码MP4模式
	 * 
	 * @param path
	 * @param texWidth
	 * @param texHeight
	 * @param drawPadWidth
	 * @param drawPadHeight
	 * @param filter
	 * @param updateMode
	 */
	public VideoLayer(String path, int texWidth, int texHeight, int drawPadWidth,
			int drawPadHeight, LanSongFilter filter, DrawPadUpdateMode updateMode) {
		super(drawPadWidth, drawPadHeight, filter, updateMode);
		frameCallback = null;

		this.videoPath = path;
		this.width = texWidth;
		this.height = texHeight;
		layerTransform = new LayerDrawer(geometry);
	}

	public VideoLayer(Context context, String path, long startOffsetUs,
			int texWidth, int texHeight, int drawPadWidth, int drawPadHeight,
			LanSongFilter filter, DrawPadUpdateMode updateMode) {
		super(drawPadWidth, drawPadHeight, filter, updateMode);
		this.frameCallback = null;
		this.videoPath = path;
		this.width = texWidth;
		this.height = texHeight;
		// A positive offset makes initFilters start the decoder at this time instead of at the
		// beginning.
		this.startOffsetUs = startOffsetUs;
		layerTransform = new LayerDrawer(geometry);
	}

	/**
	 * 从LSOVideoBody中获取路径和宽高.
	 * 
	 * @param context
	 * @param body
	 * @param drawPadWidth
	 * @param drawPadHeight
	 * @param updateMode
	 */
	public VideoLayer(Context context, LSOVideoBody body, int drawPadWidth,
			int drawPadHeight, DrawPadUpdateMode updateMode) {
		super(drawPadWidth, drawPadHeight, null, updateMode);
		this.frameCallback = null;
		this.videoPath = body.videoPath;
		this.width = body.width;
		this.height = body.height;
		this.startOffsetUs = 0;
		layerTransform = new LayerDrawer(geometry);
	}

	@Override
	protected final int initFilters() {

		super.initFilters();

		subLayerManager = new SubLayerManager(padWidth, padHeight, 1);
		oesFilter = new OesTextureDrawer();

		textureMatrix = new float[16];
		textureIds[0] = FrameBuffer.createOesTexture();
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(this);

		// If the media info fails to prepare, no decoder is created, so canDecodeFrame returns
		// false and updatePresentationTime returns -1.
		mediaInfo = new BoxMediaInfo(videoPath, false);
		if (mediaInfo.prepare()) {
			surface = new Surface(surfaceTexture);
			decoder = new VideoDecoder(surface, videoPath);
			if (decoder.prepare()) {
				// Repeat ranges are handed to the decoder only here, before decoding starts.
				if (repeatRanges.size() > 0) {
					for (TimeRange range : repeatRanges) {
						decoder.addTimeRange(range.startUs, range.endUs, range.loopCnt);
					}
				}
				if (startOffsetUs > 0) {
					decoder.startAt(startOffsetUs);
				} else {
					decoder.start();
				}
				if (mediaInfo != null) {
					// The frame duration comes from the frame rate, e.g. 30 fps gives 1,000,000 /
					// 30 = 33,333 µs per frame; paused and frozen time advances by this step.
					this.frameDurationUs = (long) (1000000f / mediaInfo.vFrameRate);
				}
			} else {
				Log.e(logTag, "Video error,may be not support this format!");
			}
		}

		float padW = this.padWidth;
		float padH = this.padHeight;
		// The layout is fitted only once and kept if initFilters runs again. Portrait video fills
		// the pad height, landscape video fills the pad width, and square video takes the pad's
		// shorter side. For example, 1280x720 on a 720x1280 pad gives 720x405.
		if (layoutDone == false) {
			layoutDone = true;
			layerTransform.setScaleFactor(1.0f, 1.0f);
			layerTransform.setPosition(padWidth / 2.0f, padHeight / 2.0f);

			// 设置正交投影矩阵. 从0到 DrawPad宽高
			Matrix.orthoM(projectionMatrix, 0, 0, padW, 0.0f, padH, -1.0f, 1.0f);
			float viewRatio = (float) width / (float) height;
			if (viewRatio < 1.0f) {
				layerHeight = (int) padH;
				layerWidth = (int) (padH * width / height);
			} else if (viewRatio == 1.0f) {
				if (padW > padH) {
					layerHeight = (int) padH;
					layerWidth = (int) padH;
				} else {
					layerWidth = (int) padW;
					layerHeight = (int) padW;
				}
			} else {
				layerWidth = (int) padW;
				layerHeight = (int) (padW * height / width);
			}

			layerTransform.setSize(layerWidth, layerHeight);
		}
		renderer = new OffscreenBuffer(padWidth, padHeight);

		renderEffects();

		subLayerManager.setSize(layerWidth,layerHeight);
		decodeFinished = false;
		// Setting and notifying under the lock lets a prepareLayer that is already waiting wake
		// up; a later prepareLayer sees the flag set and returns at once.
		synchronized (frameReadyLock) {
			frameReady = true;
			frameReadyLock.notify();
		}
		return 0;
	}

	/**
	 * Waits for initFilters to set the flag, which stays set if it ran before the wait began.
	 * Interrupts are ignored.
	 */
	@Override
	protected final boolean prepareLayer() {
		synchronized (frameReadyLock) {
			while (!frameReady) {
				try {
					// wait for frameReady == true
					frameReadyLock.wait();
				} catch (InterruptedException ex) {
				}
			}
			return frameReady;
		}
	}

	/**
	 * Refreshes decodeFinished from the decoder. Once it is true, canDecodeFrame,
	 * updatePresentationTime, updateAnimations and drawLayer all stop. Without a decoder the
	 * result is false.
	 */
	protected final boolean isDecodeFinished() {
		if (decoder != null) {
			decodeFinished = decoder.isOutputEnded();
		} else {
			return false;
		}
		return decodeFinished;
	}

	public void seekForExecute(long targetUs) {

		if (decoder != null) {
			decoder.seekTo(targetUs);
		}
	}

	public void pauseForExecute() {
		synchronized (pauseLock) {
			// Only takes effect once a decoder exists; see updatePresentationTime for how long the
			// pause then lasts.
			if (decoder != null) {
				isDecodePause = true;
			}
		}
	}

	public void resumeForExecute() {
		synchronized (pauseLock) {
			isDecodePause = false;
		}
	}

	public void setSpeedForExecute(float speed) {
		if (speedController != null) {
			speedController.setSpeed(speed);
		}
	}

	public void addTimeRepeatForExecute(long startUs, long endUs, int repeat) {
		// Only used if added before initFilters, which passes these ranges to the decoder.
		repeatRanges.add(new TimeRange(startUs, endUs, repeat));
	}

	public void addTimeFreezeForExecute(long startUs, long endUs) {
		// Checked against the decoded frame time in updatePresentationTime; while a frame lies
		// inside a range, output time keeps advancing on that frame.
		freezeRanges.add(new TimeRange(startUs, endUs));
	}

	public void addTimeStretchForExecute(float scale, long startUs, long endUs) {
		if (speedController != null) {
			speedController.addTimeRange(scale, startUs, endUs);
		}
	}

	/**
	 * Returns true for the first enabled range with start ≤ time < end. Each range it reaches
	 * whose end the time has reached or passed is disabled for good, so seeking back does not
	 * freeze again. For example, 2,000,000–3,000,000 is disabled on the first query at 3,000,000
	 * or later.
	 */
	private boolean isInFreezeRange(long timeUs) {
		if (freezeRanges.size() == 0) {
			return false;
		}
		boolean isFreeze = false;
		for (TimeRange r : freezeRanges) {
			if (r.enabled && timeUs >= r.startUs && timeUs < r.endUs) {
				isFreeze = true;
				break;
			} else if (timeUs >= r.endUs) {
				r.enabled = false;
			}
		}
		return isFreeze;
	}

	/**
	 * Feeds one input buffer to the decoder unless decoding has finished or is paused, and returns
	 * the decoder's feedInput result.
	 */
	protected final boolean canDecodeFrame() {
		if (decodeFinished) {
			return false;
		}
		if (isDecodePause) {
			return false;
		}
		if (decoder != null) {
			return decoder.feedInput();
		} else {
			return false;
		}
	}

	/**
	 * While frozen, each call advances the output by one frame duration and counts it into
	 * pauseAccumUs. At 25 fps, a freeze from 2,000,000 to 3,000,000 µs holds for 25 calls and adds
	 * 1,000,000 µs.
	 */
	protected final long updatePresentationTime() {
		if (decodeFinished) {
			return -1;
		}
		// isDecodePause is recomputed before each step after the first, so a pause set by
		// pauseForExecute ends on the next call unless the time lies inside a freeze range, and a
		// freeze ends with a new frame, not with a held one.
		if (isDecodePause && freezeElapsedUs > 0) {
			isDecodePause = isInFreezeRange(decodedTimeUs + freezeElapsedUs);
		}
		if (isDecodePause) {
			pauseAccumUs += this.frameDurationUs;
			freezeElapsedUs += this.frameDurationUs;
			outputTimeUs += this.frameDurationUs;
			return outputTimeUs;
		} else {
			if (decoder != null) {
				long playbackTimeUs = decoder.getPlaybackTimeUs();
				// A -1 from the decoder is passed straight on, leaving all time state unchanged.
				if (playbackTimeUs == -1) {
					return -1;
				}
				decodedTimeUs = decoder.getLastTimeUs();
				
				if (messageHandler != null && progressListener != null ) 
				{
					// The 64-bit decoded time is split into arg1 (high 32 bits) and arg2 (low 32
					// bits), so the handler can rebuild it.
					messageHandler.sendMessage(messageHandler.obtainMessage(7804, (int)(decodedTimeUs>>32), (int)(decodedTimeUs))); 
				}
				isDecodePause = isInFreezeRange(decodedTimeUs);
				freezeElapsedUs = 0;
				// Playback time is multiplied by 1000 before adjustTime and the result is divided
				// back. If adjustTime returns its input unchanged, playback at 4,000,000 µs plus
				// 1,000,000 µs of pauses gives 5,000,000.
				outputTimeUs = (speedController.adjustTime(playbackTimeUs
						* 1000) / 1000) + pauseAccumUs;
				return outputTimeUs;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Uses the same fit rule as initFilters, but with the given video size, and overwrites
	 * layerWidth and layerHeight.
	 */
	public void updateVideoSize(int videoWidth, int videoHeight) {
		int size[] = new int[2];
		float padW = padWidth;
		float padH = padHeight;
		float viewRatio = (float) videoWidth / (float) videoHeight;

		if (viewRatio < 1.0f) {
			size[1] = (int) padH;
			size[0] = (int) (padH * videoWidth / videoHeight);

		} else if (viewRatio == 1.0f) {
			if (padW > padH) {
				size[1] = (int) padH;
				size[0] = (int) padH;
			} else {
				size[0] = (int) padW;
				size[1] = (int) padW;
			}

		} else {
			size[0] = (int) padW;
			size[1] = (int) (padW * videoHeight / videoWidth);
		}

		layerWidth = size[0];
		layerHeight = size[1];
		layerTransform.setSize(layerWidth, layerHeight);
	}

	@Override
	public void setScale(float factor) {
		// The factor scales the fitted layerWidth and layerHeight, which stay unchanged, so
		// repeated calls do not compound.
		if (layerTransform != null) {
			float tempW = layerWidth * factor;
			float tempH = layerHeight * factor;
			layerTransform.setSize(tempW, tempH);
		}
	}

	@Override
	public void setScale(float x, float y) {
		if (layerTransform != null) {
			float tempW = layerWidth * x;
			float tempH = layerHeight * y;
			layerTransform.setSize(tempW, tempH);
		}
	}

	@Override
	public void setScaledValue(float w, float h) {
		if (layerTransform != null) {
			// Sets an absolute drawn size, not one relative to the fitted size.
			layerTransform.setSize(w, h);
		}
	}

	@Override
	protected final boolean isReleased() {
		synchronized (this) {
			return released;
		}
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();

		// The decoder is released before the Surface it renders into, then the SurfaceTexture and
		// its texture.
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		if (textureIds[0] > 0) {
			GlUtil.glDeleteTextures(1, textureIds, 0);
			textureIds[0] = 0;
		}
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		if (subLayerManager != null) {
			subLayerManager.release();
			subLayerManager = null;
		}
	}

	@Override
	protected final boolean isRenderable() {

		// A hidden layer and AUTO_FLUSH mode never hold up rendering; other modes wait for a new
		// frame.
		if (!isVisibleNow()) {
			return true;
		}
		if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
			return true;
		}
		synchronized (this) {
			return hasNewFrame;
		}
	}

	@Override
	protected final void onInit() {
		if (surfaceTexture != null) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(textureMatrix);
			hasNewFrame = false;
		}
	}

	/**
	 * 消费一帧: 有新帧时更新纹理并获取纹理变换矩阵.
	 */
	protected final void consumeFrame() {

		if (this.frameAvailable) {
			synchronized (surfaceLock) {
				// The flag is cleared before updateTexImage, so a frame posted during the update
				// sets it again and is not missed.
				frameAvailable = false;
			}
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(textureMatrix);
		}
	}
	
	/**
	 * 注意,这里拿到的SurfaceTexture必须使用updateTexImage()更新后,才能作为输入纹理来用;
	 * @return
	 */
	public SurfaceTexture getVideoTexture(){
		return surfaceTexture;
	}

	@Override
	protected final void updateAnimations() {

		if (skipDraw) {
			return;
		}
		if (decodeFinished) {
			return;
		}

		// FullFrame to renderer
		renderer.bind();
		layerTransform.renderOes(oesFilter, textureIds[0], textureMatrix, null);

		OffscreenBuffer.unbind();

		// apply filters
		int txtId = renderer.getTextureId();
		applyFilterChain(txtId);
		subLayerManager.setTextures(txtId, getFilterOutput());
		super.updateAnimations();
	}

	@Override
	protected final void drawLayer() {
		if (skipDraw) {
			return;
		}
		if (decodeFinished) {
			return;
		}
		if (isVisibleNow()) {
			layerTransform.draw(effectParams, getFilterOutput(), projectionMatrix,
					GlShaderUtil.IDENTITY, null);
		}
		// Sub-layers are drawn even while the main layer is hidden.
		subLayerManager.drawLayers(currentTimeUs);
	}

	public SubLayer addSubLayer() {
		if (subLayerManager != null) {
			return subLayerManager.createLayer();
		}
		return null;
	}

	public SubLayer addSubLayerUseMainFilter(boolean b) {
		if (subLayerManager != null) {
			return subLayerManager.createLayerWithFlag(b);
		}
		return null;
	}

	public void removeSubLayer(SubLayer l) {
		if (l != null && subLayerManager != null) {
			subLayerManager.removeLayer(l);
		}
	}

	public int getSubLayerSize() {
		if (subLayerManager != null) {
			return subLayerManager.getLayerCount();
		}
		return 0;
	}

	public void removeAllSubLayer() {

		if (subLayerManager != null) {
			subLayerManager.removeAllLayers();
		}
	}

	@Override
	protected final void fixCoordinate() {
		if (layerTransform != null) {
			layerTransform.fixCoordinate();
		}
		if (subLayerManager != null) {
			subLayerManager.startLayers();
		}
	}

	@Override
	protected final void clearCoordinate() {
		if (layerTransform != null) {
			layerTransform.clearCoordinate();
		}
		if (subLayerManager != null) {
			subLayerManager.stopLayers();
		}
	}

	@Override
	protected final boolean isAvailable() {
		// Returns true at once when no frame is expected: the layer is hidden, a frame is already
		// pending, decoding is paused, or the output has ended.
		if (!isVisibleNow()) {
			return true;
		}
		// wait for previous surface update
		if (this.frameAvailable) {
			return true;
		}
		if (isDecodePause) {
			// if pause, no frame to update, just return
			return true;
		}
		if (decoder != null && decoder.isOutputEnded()) {
			// if we have no output to render, just return
			return true;
		}

		// wait for current surface update, or may miss some frame
		synchronized (surfaceLock) {
			// There is at most one 20 ms wait; if no frame arrived by then, or the wait is
			// interrupted, the result is false.
			while (!frameAvailable) {
				try {
					// wait for onFrameAvailable
					surfaceLock.wait(20);
				} catch (InterruptedException e) {
					Log.w(logTag, "wait timed InterruptedException " + (tag!=null? tag :""));
					return false;
				}
				// 如果超时了,直接返回false.
				if (!frameAvailable) {
					Log.w(logTag, "wait timed out,return false " + (tag!=null? tag : ""));
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * 设置使用timestamp
	 * 
	 * @param use
	 */
	protected final void setUseTimestamp(boolean use) {
		useTimestamp = true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {

		synchronized (this) {
			// A frame from another SurfaceTexture only sets skipDraw and frameAvailable below.
			if (st == surfaceTexture) {
				long timestamp = st.getTimestamp();
				skipDraw = false;
				hasNewFrame = true;
				// The callback gets the SurfaceTexture timestamp when useTimestamp is set,
				// otherwise -1.
				if (frameCallback != null
						&& updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
					if (useTimestamp) {
						frameCallback.onFrame(this, timestamp);
					} else {
						frameCallback.onFrame(this, -1);
					}
				}
			}
		}
		skipDraw = false;
		synchronized (surfaceLock) {
			frameAvailable = true;
			surfaceLock.notifyAll();
		}
	}

	@Override
	protected final void applyPendingFilterOps() {
		super.applyPendingFilterOps();
		if (subLayerManager != null) {
			subLayerManager.refreshLayers();
		}
	}
	
	
	/**
	 * 解码进度回调
	 * @param l
	 */
	public void setVideoLayerProgressListener(onVideoLayer2ProgressListener l ){
		// A non-null listener also turns on the decoded-time messages sent from
		// updatePresentationTime.
		progressListener = l;
	}
	
	@Override
	protected final void onTimeChanged(Layer l, long ptsUs) {
		if (progressListener != null) {
			progressListener.onProgress(l,ptsUs);
		}
	}
	
	
	
}// end class
