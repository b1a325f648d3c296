/*
 * Turns Android view drawing into a DrawPad layer. Code draws on the Canvas from lockCanvas, and
 * unlockCanvas posts it into a Surface backed by an OES SurfaceTexture. initFilters creates the
 * texture, SurfaceTexture, Surface and a pad-sized frame buffer, centres the layer, then signals
 * prepareLayer, which blocks until then. While the layer is visible, isAvailable latches the
 * newest posted image each frame, so onFrameAvailable does nothing. updateAnimations renders the
 * texture into canvasRenderer and runs the filter chain, and drawLayer draws the filter output.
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
import android.util.Log;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 把android的view或其子类view,使用代码的方式再次构造为一个drawpad layer. 
 */
public class ViewLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {
	private static final String logTag = LSLog.TAG;

	private final VertexArray geometry = new VertexArray(FilterType.VIEW);
	private final Object frameLock = new Object();
	private float scale = 1.0f;
	private int[] textureIds = new int[1];

	private SurfaceTexture surfaceTexture;
	private Surface surface;

	private float[] projectionMatrix = new float[16];
	private float[] textureMatrix;

	private boolean positionInit = false;
	private float posX;
	private float posY;
	private volatile boolean frameReady = false;
	private FrameBuffer canvasRenderer = null;
	private Canvas canvas;

	public ViewLayer(int drawPadWidth, int drawPadHeight, LanSongFilter filter,
			DrawPadUpdateMode updateMode) {
		super(drawPadWidth, drawPadHeight, filter, updateMode);
		layerTransform = new LayerDrawer(geometry);
	}

	@Override
	protected final int initFilters() {

		super.initFilters();

		textureMatrix = new float[16];
		// This local array shadows the field. The id is copied into the field so
		// releaseResources can delete it.
		int[] textureIds = new int[1];
		GlUtil.activeTexture(GLES30.GL_TEXTURE0);
		GlUtil.genTextures(1, textureIds, 0); // 生成一个纹理
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

		GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
		GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
		GlUtil.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		GlUtil.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
		this.textureIds[0] = textureIds[0];
		if (textureIds[0] > 0) {
			surfaceTexture = new SurfaceTexture(textureIds[0]);
			// The buffer matches the pad size, so Canvas pixels map one to one onto the pad.
			surfaceTexture.setDefaultBufferSize(padWidth, padHeight);
			surface = new Surface(surfaceTexture);
		}

		if (padWidth > 0 && padHeight > 0) {
			if (positionInit == false) {
				this.positionInit = true;

				// The projection puts the origin at the bottom left, which is why setPosition
				// flips y.
				Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight,
						-1.0f, 1.0f);

				// 设置为中心点
				this.posX = padWidth / 2.0f;
				this.posY = padHeight / 2.0f;

				this.updateMatrix();
			}
			// Created on each initFilters call, along with the layer size, when the pad size is
			// positive.
			canvasRenderer = new FrameBuffer(padWidth, padHeight);
			// 默认为DrawPad的宽高.
			this.layerWidth = padWidth;
			this.layerHeight = padHeight;
		}

		renderEffects();

		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
		return 0;
	}

	@Override
	protected final boolean prepareLayer() {
		// Same handshake as in initFilters: the flag stays set if initFilters signalled before the
		// wait began.
		synchronized (frameLock) {
			while (!frameReady) {
				try {
					// wait for frameReady == true
					frameLock.wait();
				} catch (InterruptedException ex) {
				}
			}
			return frameReady;
		}
	}

	/**
	 * 以中心点缩放
	 * 
	 * @param scale
	 */
	@Override
	public void setScale(float scale) {
		// The scale is relative to the base size computed in updateMatrix, not to the current
		// size.
		this.scale = scale;
		this.updateMatrix();
	}

	/**
	 * 设置旋转角度.
	 */
	@Override
	public void setRotate(float degrees) {
		layerTransform.setRotation(degrees);
	}

	/**
	 * 设置在当前坐标系中,左上角为原点的POS位置移动.
	 */
	@Override
	public void setPosition(float x, float y) {

		this.posX = x;
		// y is measured from the top and flipped into bottom-origin coordinates; on a 1280-high
		// pad, y = 100 becomes 1180.
		this.posY = this.padHeight - y;
		layerTransform.setPosition(this.posX, this.posY);
	}

	private void updateMatrix() {

		float padW = padWidth;
		float padH = padHeight;

		// The size comes out as half the pad times scale, rounded. For example, a 720x1280 pad at
		// scale 1 gives size 360 and aspect 0.5625, so the layer is 360 wide and 640 high.
		float size = Math.min(padW, padH) * scale * 0.5f;
		float aspect = padW / padH;
		float scaleW;
		float scaleH;
		if (aspect < 1.0f) {
			scaleH = Math.round(size / aspect);
			scaleW = Math.round(size);
		} else {
			scaleW = Math.round(size * aspect);
			scaleH = Math.round(size);
		}
		// 宽高设置.
		layerTransform.setSize((int) scaleW, (int) scaleH);
		layerTransform.setPosition(this.posX, this.posY);
	}

	private float scaleX = 1.0f;
	private float scaleY = 1.0f;

	private boolean hasValidScale() {

		// Both scale magnitudes must lie in (0, 1]; otherwise the setRotate methods below change
		// nothing.
		if (Math.abs(scaleX) <= 1.0f && Math.abs(scaleX) > 0.0f
				&& Math.abs(scaleY) <= 1.0f && Math.abs(scaleY) > 0.0f) {
			return true;
		}
		return false;
	}

	public void setRotate0() {
		if (hasValidScale()) {
			layerTransform.setRotation(0.0f);
			layerTransform.setScaleFactor(scaleX, scaleY);
		}
	}

	public void setRotate90() {
		if (hasValidScale()) {
			layerTransform.setRotation(90.0f);
			// For 90 and 270 degrees the x and y factors are swapped as well as negated.
			layerTransform.setScaleFactor(-scaleY, -scaleX);
		}
	}

	public void setRotate180() {
		if (hasValidScale()) {
			layerTransform.setRotation(0.0f);
			layerTransform.setScaleFactor(-scaleX, -scaleY);
		}
	}

	public void setRotate270() {
		if (hasValidScale()) {
			layerTransform.setRotation(270.0f);
			layerTransform.setScaleFactor(-scaleY, -scaleX);
		}
	}

	@Override
	protected final void releaseResources() {

		super.releaseResources();

		if (surface != null) {
			// Surface and SurfaceTexture are released first, then the texture they were built on,
			// then the frame buffer.
			surface.release();
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		surface = null;
		surfaceTexture = null;
		if (textureIds[0] > 0) {
			GlUtil.glDeleteTextures(1, this.textureIds, 0);
			this.textureIds[0] = 0;
		}
		if (canvasRenderer != null) {
			canvasRenderer.release();
			canvasRenderer = null;
		}
	}

	@Override
	protected final void onInit() {
		synchronized (surfaceTexture) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(textureMatrix);
		}
	}

	// 锁定SurfaceTexture的canvas.并设置为ClearMode
	protected final Canvas lockCanvas() {

		canvas = null;
		if (surface != null) {
			try {
				canvas = surface.lockCanvas(null);
				Paint paint = new Paint();
				// The whole surface is cleared with a CLEAR paint before the caller draws. If
				// lockCanvas throws, the canvas stays null and unlockCanvas posts nothing.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
			} catch (Exception e) {
				Log.e(logTag,
						"error while rendering view to gl: " + e);
			}
		}

		return canvas;
	}

	// 解锁SurfaceTexture的canvas并提交.
	protected final void unlockCanvas() {

		if (canvas != null && surface != null) {
			// Posting queues the drawn canvas into the SurfaceTexture; isAvailable latches it on
			// the next frame.
			surface.unlockCanvasAndPost(canvas);
		}
		canvas = null;
	}

	@Override
	protected final boolean isRenderable() {

		return true;
	}

	@Override
	protected final void updateAnimations() {

		if (isVisibleNow()) {
			layerTransform.renderToBuffer(canvasRenderer, textureIds[0]);
			applyFilterChain(canvasRenderer.getTextureId());
		}
		super.updateAnimations();
	}

	@Override
	protected final void drawLayer() {

		if (isVisibleNow()) {

			layerTransform.drawExternal(effectParams, getFilterOutput(), projectionMatrix,
					textureMatrix, null);
		}
	}

	@Override
	protected final boolean isAvailable() {
		if (!isVisibleNow()) {
			return true;
		}
		// The newest posted canvas is latched each frame while the layer is visible, with no wait
		// for onFrameAvailable.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(textureMatrix);
		return true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
	}

	@Override
	protected final void applyPendingFilterOps() {
		super.applyPendingFilterOps();
	}

}
