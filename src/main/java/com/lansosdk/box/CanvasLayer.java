/*
 * Lets callers paint with an Android Canvas and feeds each painted frame into the GL layer
 * pipeline. initFilters runs first and creates an external OES texture with a SurfaceTexture and
 * Surface, a pad-sized FrameBuffer and a SubLayerManager, then releases any thread blocked in
 * prepareLayer. On each updateAnimations the Surface's canvas is locked, optionally cleared and
 * handed to every registered CanvasRunnable, then posted and latched into the texture. The texture
 * is then drawn into the FrameBuffer, filtered and passed to the sub-layers, and drawLayer draws
 * the filtered output followed by the sub-layers. In toggle mode, repainting happens only after
 * toggleFlush.
 */
package com.lansosdk.box;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.LinkedList;

public class CanvasLayer extends Layer {

	private static final String TAG = LSLog.TAG;

	private final VertexArray vertexArray;
	/**
	 * Monitor for the handshake in which initFilters sets frameReady and prepareLayer waits for
	 * it.
	 */
	private final Object lock = new Object();
	private float scale = 1.0f;
	// 纹理ID
	private int[] textureId = new int[1];
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private float[] projectionMatrix;
	private float posX;
	/**
	 * Stored in bottom-up GL coordinates, because setPosition flips the caller's y.
	 */
	private float posY;
	private volatile boolean frameReady = false;
	private FrameBuffer frameBuffer = null;
	// CanvasRunnable列表
	private final LinkedList<CanvasRunnable> canvasRunnables;
	private boolean toggleMode;
	private boolean flushRequested = false;
	private float flipX = 1.0f;
	private float flipY = 1.0f;
	private float[] texMatrix;
	/**
	 * Ensures the projection and the centred start position are set only once, so a later
	 * initFilters keeps the caller's position.
	 */
	private boolean matrixInitialized = false;
	private Canvas canvas = null;
	private boolean clearCanvas = true;
	private boolean hasDrawn = false;
	private SubLayerManager subLayerManager;

	public CanvasLayer(int canvasWidth, int canvaHeight, LanSongFilter filter, DrawPadUpdateMode updateModeIn) {

		super(canvasWidth, canvaHeight, filter, updateModeIn);

		this.vertexArray = new VertexArray(FilterType.TEXTURE_OES);
		projectionMatrix = new float[16];

		layerTransform = new LayerDrawer(this.vertexArray);

		this.canvasRunnables = new LinkedList<>();
	}

	@Override
	protected final boolean prepareLayer() {
		// Blocks the caller until initFilters has set frameReady, before or during the wait.
		// Interrupts are swallowed and the wait repeats, so this only ever returns true.
		synchronized (lock) {
			while (!frameReady) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return frameReady;
	}

	@Override
	protected final int initFilters() {
		super.initFilters();

		texMatrix = new float[16];
		final int[] textureIdTemp = new int[1];
		GlUtil.activeTexture(GLES30.GL_TEXTURE0);
		GlUtil.genTextures(1, textureIdTemp, 0);
		// 设置当前纹理
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIdTemp[0]);
		// 设置线形满屏拉伸
		GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
		// 设置线形满屏拉伸
		GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
		// lab(非2的指数纹理支持)
		GlUtil.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		// lab(非2的指数纹理支持)
		GlUtil.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
		textureId[0] = textureIdTemp[0];

		// If no texture name was generated, no Surface is created.
		if (textureId[0] > 0) {
			surfaceTexture = new SurfaceTexture(textureId[0]);
			surfaceTexture.setDefaultBufferSize(padWidth, padHeight);
			surface = new Surface(surfaceTexture);
		}

		if (padWidth > 0 && padHeight > 0) {
			if (!matrixInitialized) {
				matrixInitialized = true;
				Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
				this.posX = padWidth / 2f;
				this.posY = padHeight / 2.0f;
				updateTransform();
			} // end of if

			// Layer的大小和画板一致
			this.layerWidth = padWidth;
			this.layerHeight = padHeight;
			this.frameBuffer = new FrameBuffer(this.padWidth, this.padHeight);

		} // end of padWidth

		// The pad size and the constant are passed through unchanged to the sub-layer manager.
		this.subLayerManager = new SubLayerManager(this.padWidth, this.padHeight, 5);

		// 初始化滤镜队列(空)
		renderEffects();
		/**
		 * 层:和最终的输出大小一致(因为canvas的大小一般和画板一样大) LayerDrawer的Scale(LWidth,LHeight)设置为Layer的大小
		 * 然后根据画板的宽和高大小计算比例.
		 */
		this.subLayerManager.setSize(this.layerWidth, this.layerHeight);

		// Wakes a thread blocked in prepareLayer; frameReady is set inside the lock, so a waiter
		// cannot miss the signal.
		synchronized (lock) {
			frameReady = true;
			lock.notify();
		}
		return 0;
	}

	/**
	 * 设置开关模式
	 * 
	 * @param need
	 *            是否需要开关模式.<br>
	 *            如需要, 则需要外界手动调用toggleFlush, 进行刷新
	 */
	public void setToggleMode(boolean need) {
		this.toggleMode = need;
	}

	/**
	 * 刷新一次, 需要将Canvas 中的内容刷新到纹理中.<br>
	 * 只有当setToggleMode和这个方法, 都被调用, 才进行刷新.
	 */
	public void toggleFlush() {
		// Has no effect unless toggleMode is set, and updateAnimations clears it after one
		// repaint.
		flushRequested = true;
	}

	/**
	 * 设置缩放
	 * 
	 * @param scale
	 *            缩放比例
	 */
	@Override
	public void setScale(float scale) {
		this.scale = scale;
		updateTransform();
	}

	@Override
	public void setPosition(float x, float y) {
		posX = x;
		// 坐标转换
		posY = padHeight - y;
		layerTransform.setPosition(posX, posY);
	}

	/**
	 * LayerDrawer方式的.
	 */
	private void updateTransform() {
		/**
		 * 层的Scale设置为和画板-->会正好铺满画板.--->再根据比例, 确定最小值, 来确定Scale的缩放.
		 */
		final int padW = padWidth;
		final int padH = padHeight;

		// Sizes the layer from the shorter pad side so the pad's aspect ratio is kept. For a
		// 720x1280 pad at scale 1, width is 360 and the ratio is 0.5625, giving w 360 and h 640.
		// For a 1280x720 pad, w is 640 and h is 360.
		final int minRadius = Math.min(padW, padH);
		final float width = scale * minRadius * 0.5f;
		final float sourceRatio = (float) padW / padH;
		int w;
		int h;
		if (sourceRatio < 1.0f) {
			h = Math.round(width / sourceRatio);
			w = Math.round(width);
		} else {
			w = Math.round(width * sourceRatio);
			h = Math.round(width);
		}

		layerTransform.setSize(w, h);
		layerTransform.setPosition(posX, posY);
	}

	private boolean isFlipValid() {
		// Holds only when both flip factors have a magnitude in (0, 1], which is true for the
		// default of 1.
		if (Math.abs(flipX) <= 1 && Math.abs(flipX) > 0 && Math.abs(flipY) <= 1 && Math.abs(flipY) > 0) {
			return true;
		}
		return false;
	}

	public void setRotate0() {
		if (isFlipValid()) {
			layerTransform.setRotation(0);
			layerTransform.setScale(flipX, flipY);
		}

	}

	public void setRotate90() {
		if (isFlipValid()) {
			layerTransform.setRotation(90);
			layerTransform.setScale(-flipY, -flipX);
		}
	}

	public void setRotate180() {
		if (isFlipValid()) {
			// Negating both axes with no rotation gives the same result as a half turn.
			layerTransform.setRotation(0);
			layerTransform.setScale(-flipX, -flipY);
		}
	}

	public void setRotate270() {
		if (isFlipValid()) {
			layerTransform.setRotation(270);
			layerTransform.setScale(-flipY, -flipX);
		}
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();

		if (surface != null) {
			// The Surface is released before the SurfaceTexture it wraps. Each field is then
			// nulled and the texture name is zeroed, so a second call does nothing more.
			surface.release();
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		surface = null;
		surfaceTexture = null;
		if (textureId[0] > 0) {
			GlUtil.glDeleteTextures(1, textureId, 0);
			textureId[0] = 0;
		}
		canvasRunnables.clear();

		if (frameBuffer != null) {
			frameBuffer.release();
			// Nulling these fields makes the null checks in fixCoordinate, addSubLayer and the
			// other sub-layer methods skip their work after release.
			frameBuffer = null;
		}
		if (subLayerManager != null) {
			subLayerManager.release();
			subLayerManager = null;
		}

	}

	@Override
	protected final void onInit() {
		synchronized (surfaceTexture) {
		}
	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	public void addCanvasRunnable(CanvasRunnable r) {
		synchronized (canvasRunnables) {
			// An instance that is already registered is ignored, so no runnable is called twice in
			// a frame.
			if (!canvasRunnables.contains(r)) {
				canvasRunnables.addLast(r);
			}
		}
	}

	public void removeCanvasRunnable(CanvasRunnable r) {
		synchronized (canvasRunnables) {
			if (canvasRunnables.contains(r)) {
				canvasRunnables.remove(r);
			}
		}
	}

	public void removeAllCanvasRunnable() {
		synchronized (canvasRunnables) {
			canvasRunnables.clear();
		}
	}

	public int getCanvasRunnableSize() {
		int n = 0;
		synchronized (canvasRunnables) {
			n = canvasRunnables.size();
		}
		return n;
	}

	public void setClearCanvas(boolean clear) {
		this.clearCanvas = clear;
	}

	@Override
	protected final void updateAnimations() {
		super.updateAnimations();
		if (!isVisibleNow()) {
			return;
		}

		if (toggleMode && !flushRequested) {
			return;
		}

		// With no runnables this frame returns early, so the texture and filter chain are skipped.
		if (canvasRunnables.size() == 0) {
			return;
		}
		// 执行Canvas上绘制
		if (canvas != null && surface != null) {
			surface.unlockCanvasAndPost(canvas);
		}

		canvas = null;
		canvas = surface.lockCanvas(null);
		if (canvas != null) {
			synchronized (canvasRunnables) {
				// 先执行清空逻辑
				if (clearCanvas) {
					Paint paint = new Paint();
					// The CLEAR transfer mode sets every pixel to transparent, so the last frame's
					// drawing does not remain under the new one.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					canvas.drawPaint(paint);
				}
				// 执行用户绘制逻辑
				for (CanvasRunnable r : canvasRunnables) {
					// Runnables are called in the order they were added, with the layer's current
					// timestamp. The list lock is held throughout, so add and remove calls wait
					// until drawing ends.
					r.onDrawCanvas(this, canvas, currentTimeUs);
				}
				hasDrawn = true;
			}
		}

		if (canvas != null && surface != null) {
			surface.unlockCanvasAndPost(canvas);
			// 执行此语句后, 将Canvas中的内容绘制到纹理中
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(texMatrix);
		}

		canvas = null;
		flushRequested = false;

		// This is set only when a canvas was actually locked and painted, so the FrameBuffer and
		// filters are not rerun for a failed lock.
		if (hasDrawn) {
			// 绘制到frameBuffer中
			layerTransform.drawToFrameBuffer(frameBuffer, textureId[0]);
			applyFilterChain(frameBuffer.getTextureId());
			subLayerManager.setTextures(frameBuffer.getTextureId(), getFilterOutput());

			hasDrawn = false;
		}
	}

	@Override
	protected final void drawLayer() {
		if (isVisibleNow()) {
			layerTransform.drawExternalTexture(effectParams, getFilterOutput(), projectionMatrix, texMatrix, null);
		}
		// Sub-layers are drawn even while this layer itself is hidden.
		subLayerManager.drawLayers(currentTimeUs);
	}

	@Override
	protected final boolean isAvailable() {
		return true;
	}

	@Override
	protected final void fixCoordinate() {
		super.fixCoordinate();
		if (null != subLayerManager) {
			subLayerManager.startLayers();
		}
	}

	@Override
	protected final void clearCoordinate() {
		super.clearCoordinate();
		if (null != subLayerManager) {
			subLayerManager.stopLayers();
		}
	}

	@Override
	protected final void applyPendingFilterOps() {
		super.applyPendingFilterOps();
		if (null != subLayerManager) {
			subLayerManager.refreshLayers();
		}
	}

	public SubLayer addSubLayer() {

		if (null != this.subLayerManager) {
			// Returns null before initFilters has run or after releaseResources.
			return this.subLayerManager.createLayer();
		} else {
			return null;
		}
	}

	public SubLayer addSubLayerUseMainFilter(boolean flag) {
		SubLayer layer = null;
		if (null != this.subLayerManager) {
			layer = this.subLayerManager.createLayerWithFlag(flag);
		}
		return layer;
	}

	public void removeSubLayer(SubLayer layer) {
		if (null != layer) {
			if (null != this.subLayerManager) {
				this.subLayerManager.removeLayer(layer);
			}
		}
	}

	public void removeAllSubLayer() {
		if (null != this.subLayerManager) {
			this.subLayerManager.removeAllLayers();
		}
	}

}
