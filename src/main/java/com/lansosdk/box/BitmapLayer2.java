/*
 * Shows frames from a prepared BoxFrameReader as one GL texture stretched over the whole pad.
 * initFilters runs on the GL thread. It builds the transform and projection, then wakes
 * prepareLayer, which waits for it with a timeout. Each updateAnimations uploads the reader's
 * current pixel buffer into a reused texture, records its timestamp and runs the filter chain.
 * drawLayer then draws the filter output. releaseResources deletes the texture and releases the
 * reader, after which isSourceReady reports true.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.IntBuffer;

/**
 * 用BoxFrameReader解码一个视频, 每帧上传后铺满画板显示; AE模板的底图视频用它.
 * Each updateAnimations takes the reader's next frame, so the video advances one frame per pad
 * frame. After the end the last frame stays.
 */
public class BitmapLayer2 extends Layer {
	private final VertexArray quad = new VertexArray(FilterType.DEFAULT);
	private final Object initLock = new Object();
	/**
	 * Set by initFilters and read by prepareLayer under initLock. It is volatile so the waiting
	 * thread sees the write.
	 */
	private volatile boolean ready = false;
	protected BoxFrameReader bitmapSource;
	private float[] projectionMatrix = new float[16];
	private int textureId = -1;
	private long sourceTimestamp = -1;

	/**
	 * @param source 已经prepare过的BoxFrameReader
	 * @param width  视频的宽
	 * @param height 视频的高
	 */
	public BitmapLayer2(BoxFrameReader source, int width, int height, LanSongFilter filter, DrawPadUpdateMode mode) {
		super(width, height, filter, mode);
		this.bitmapSource = source;
		this.layerWidth = width;
		this.layerHeight = height;
	}

	@Override
	protected final int initFilters() {
		super.initFilters();
		layerTransform = new LayerTransform(quad);
		// The projection spans pad pixels and the quad is centred with the pad's own size, so the
		// video fills the pad whatever its size. For example, a 640x360 video on a 1280x720 pad is
		// scaled by two.
		Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
		layerTransform.setPosition(padWidth / 2f, padHeight / 2f);
		layerTransform.setSize(padWidth, padHeight);
		renderEffects();
		synchronized (initLock) {
			ready = true;
			initLock.notify();
		}
		return 0;
	}

	@Override
	protected final boolean prepareLayer() {
		synchronized (initLock) {
			ready = false;
			try {
				// Waits at most 500 ms. If initFilters has not signalled by then, ready is still
				// false and the layer reports it is not prepared.
				initLock.wait(500);
			} catch (Exception e) {
			}
		}
		return ready;
	}

	/**
	 * 当前帧的时间戳(微秒), 还没有帧时为-1.
	 */
	public long getSourceTimestamp() {
		return sourceTimestamp;
	}

	/**
	 * true once the reader has given its last frame.
	 */
	public boolean isSourceReady() {
		return bitmapSource == null || bitmapSource.isEnd();
	}

	@Override
	protected final void updateAnimations() {
		if (bitmapSource != null && !bitmapSource.isEnd()) {
			IntBuffer buffer = bitmapSource.getBuffer();
			if (buffer != null) {
				int[] textures = new int[]{textureId};
				// On the first frame this creates the texture, sets linear filtering with edge
				// clamping, and allocates RGBA storage of layerWidth x layerHeight from the
				// buffer. Later frames only overwrite that storage, so every buffer must have
				// those dimensions.
				if (textureId == -1) {
					GlUtil.genTextures(1, textures, 0);
					GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
					GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
					GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
					GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, layerWidth, layerHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
				} else {
					GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
					GlUtil.updateTexture(GLES20.GL_TEXTURE_2D, 0, 0, 0, layerWidth, layerHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
				}
				textureId = textures[0];
				sourceTimestamp = bitmapSource.getCurrentTimestamp();
			}
		}
		super.updateAnimations();
		applyFilterChain(textureId);
	}

	@Override
	protected final void drawLayer() {
		// Nothing is drawn until the first frame has been uploaded.
		if (textureId != -1 && isVisibleNow()) {
			layerTransform.draw(effectParams, projectionMatrix, getFilterOutput(), null);
		}
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (textureId != -1) {
			GlUtil.glDeleteTextures(1, new int[]{textureId}, 0);
			textureId = -1;
		}
		if (bitmapSource != null) {
			bitmapSource.release();
			bitmapSource = null;
		}
	}

	@Override
	protected final void onInit() {
	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	@Override
	protected final boolean isAvailable() {
		return true;
	}
}
