package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.Matrix;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.List;

/**
 * 逐帧同步绘制一个LSOAeDrawable的图层, 用在LSOAeTextRunnable里. Unlike AEJsonLayer there is no
 * render thread: nextFrame/seekTo move the drawable, drawFrame draws it into a Bitmap (leaving
 * out the skipped layers), uploads it and draws it on the pad. All calls are on the GL thread.
 */
public class AeLayer extends Layer {
	private final VertexArray quad = new VertexArray(FilterType.DEFAULT);
	private final LSOAeDrawable drawable;
	private final List skipLayers;
	private float[] projectionMatrix = new float[16];
	private Bitmap frame;
	private Canvas canvas;
	private int textureId = -1;
	private int frameIndex = 0;

	/**
	 * @param skipLayers 可以为空. 不绘制的图层在json "layers"里的index.
	 */
	public AeLayer(LSOAeDrawable drawable, int jsonWidth, int jsonHeight, List skipLayers) {
		super(jsonWidth, jsonHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
		this.drawable = drawable;
		this.skipLayers = skipLayers;
		this.layerWidth = jsonWidth;
		this.layerHeight = jsonHeight;
	}

	/**
	 * GL setup, on the GL thread before the first drawFrame.
	 */
	public void prepare() {
		initFilters();
	}

	@Override
	protected final int initFilters() {
		super.initFilters();
		layerTransform = new LayerTransform(quad);
		Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
		layerTransform.setCenter(padWidth / 2f, padHeight / 2f);
		layerTransform.setSize(layerWidth, layerHeight);
		renderEffects();
		if (frame == null) {
			frame = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(frame);
		}
		return 0;
	}

	/**
	 * 回到第一帧, 重新开始.
	 */
	public void resetTexts() {
		frameIndex = 0;
		drawable.seekToFrame(0, false);
	}

	public boolean isAnimationDone() {
		return frameIndex >= drawable.getLastFrameIndex();
	}

	public void nextFrame() {
		drawable.seekToFrame(frameIndex++, false);
	}

	/**
	 * Moves the drawable to the frame shown at timeUs.
	 */
	public void seekTo(long timeUs) {
		float rate = drawable.getComposition().getFrameRate();
		drawable.seekToFrame((int) (timeUs * rate / 1000000f + 0.5f), false);
	}

	public void drawFrame() {
		if (frame == null) {
			return;
		}
		frame.eraseColor(0);
		drawable.draw(canvas, skipLayers);
		textureId = GlShaderUtil.loadTexture(frame, textureId, false);
		layerTransform.draw(effectParams, projectionMatrix, textureId, null);
	}

	public void releaseRender() {
		releaseResources();
	}

	public LSOAeDrawable getAeDrawable() {
		return drawable;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (textureId != -1) {
			GlUtil.glDeleteTextures(1, new int[]{textureId}, 0);
			textureId = -1;
		}
		if (frame != null) {
			frame.recycle();
			frame = null;
			canvas = null;
		}
	}

	/**
	 * prepare() runs on the GL thread itself, so there is nothing to wait for.
	 */
	@Override
	protected final boolean prepareLayer() {
		return true;
	}

	@Override
	protected final void onInit() {
	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	@Override
	protected final void drawLayer() {
		drawFrame();
	}

	@Override
	protected final boolean isAvailable() {
		return true;
	}
}
