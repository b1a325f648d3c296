/*
 * Shows caller-supplied pixel data, either a Bitmap or a raw RGBA IntBuffer, as a 2D texture layer
 * in the pad. Producers on any thread store the latest frame under bitmapLock. updateAnimations on
 * the render thread uploads it, runs the filter chain and gives both textures to the sub-layers.
 * drawLayer then draws the filtered result and the sub-layers. initFilters must run first: it
 * builds the drawer, the orthographic projection and the SubLayerManager, then releases threads
 * waiting in prepareLayer. Only the most recent frame pushed before each update is uploaded, and
 * earlier pushes are overwritten.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.IntBuffer;

public class DataLayer extends Layer {

	private static final String TAG = LSLog.TAG;

	private final VertexArray vertexArray;
	private final Object lock = new Object();
	/**
	 * Orthographic projection covering the pad in pixels, with the origin at the bottom-left.
	 */
	private float[] matrix;
	// 纹理ID
	private int textureId = -1;
	private volatile boolean frameReady = false;
	private boolean matrixInitialized = false;
	private SubLayerManager subLayerManager;
	private Object bitmapLock = new Object();
	// 数据
	private Bitmap pendingBitmap = null;
	// 循环标志
	private boolean cycleFlag = false;
	/**
	 * Raw pixels that must hold layerWidth*layerHeight RGBA values, for example 307200 ints for
	 * 640x480.
	 */
	private IntBuffer pendingBuffer;

	/**
	 * 构造方法
	 * 
	 * 
	 * @param width
	 *            指定层的宽
	 * @param height
	 *            指定层的高
	 * @param outWidth
	 *            输出的宽
	 * @param outHeight
	 *            输出的高
	 * @param filter
	 *            滤镜对象. 指定一个外部滤镜,或null.
	 * @param updateModeIn
	 *            更新模式对象
	 */
	public DataLayer(int width, int height, int outWidth, int outHeight, LanSongFilter filter, DrawPadUpdateMode updateModeIn) {

		super(outWidth, outHeight, filter, updateModeIn);

		matrix = new float[16];

		this.vertexArray = new VertexArray(FilterType.TEXTURE_2D);

		// The layer size is the size of the pushed data, while outWidth and outHeight are the size
		// of the pad.
		this.layerWidth = width;
		this.layerHeight = height;
	}

	@Override
	protected final int initFilters() {
		super.initFilters();

		layerTransform = new LayerDrawer(vertexArray);
		if (padWidth > 0 && padHeight > 0 && !matrixInitialized) {
			Matrix.orthoM(matrix, 0, 0, padWidth, 0, padHeight, -1, 1);
			// Centres the layer in the pad. padHeight/2 is integer division, so an odd height 1281
			// gives 640.
			layerTransform.setPosition(padWidth / 2f, padHeight / 2);
			layerTransform.setSize(layerWidth, layerHeight);

			if (layerWidth > layerHeight) {
				// For a 1280x720 layer the ratio is 0.5625, so the scale is (1, 1.125). A 720x1280
				// layer gets (1.125, 1).
				float ratio = (float) layerHeight / (float) layerWidth;
				layerTransform.setScale(1.0f, 2.0f * ratio);
			} else {
				float ratio = (float) layerWidth / (float) layerHeight;
				layerTransform.setScale(2.0f * ratio, 1.0f);
			}
			matrixInitialized = true;
		}

		subLayerManager = new SubLayerManager(padWidth, padHeight, 7);

		// 初始化滤镜队列(空)
		renderEffects();
		subLayerManager.setSize(layerWidth, layerHeight);

		// Setting the flag inside the lock before notify means prepareLayer cannot miss the
		// signal.
		synchronized (lock) {
			frameReady = true;
			lock.notify();
		}

		return 0;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (subLayerManager != null) {
			subLayerManager.release();
			subLayerManager = null;
		}
	}

	@Override
	protected final boolean prepareLayer() {
		// Waits, swallowing interrupts, until initFilters has set frameReady, before or during the wait.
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
	public void setScale(float scale) {
		// Scales from the data size, for example a 640x480 layer at 0.5 becomes 320x240. This
		// replaces the drawer size rather than compounding it.
		float width = (layerWidth * scale);
		float height = (layerHeight * scale);
		layerTransform.setSize(width, height);
	}

	@Override
	public void setScale(float scalex, float scaley) {
		float width = (layerWidth * scalex);
		float height = (layerHeight * scaley);
		layerTransform.setSize(width, height);
	}

	@Override
	protected final void onInit() {

	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	/**
	 * 推送Bitmap数据.
	 */
	public void pushFrameToTexture(Bitmap bmp) {
		synchronized (bitmapLock) {
			pendingBitmap = bmp;
			// This overload always sets the cycle flag, while pushBitmapWithCycle lets the caller
			// choose. The flag is only passed on to loadTexture.
			this.cycleFlag = true;
		}
	}

	/**
	 * 推送一个Bitmap的数据.
	 */
	public void pushBitmapWithCycle(Bitmap bmp, boolean need) {
		synchronized (bitmapLock) {
			pendingBitmap = bmp;
			this.cycleFlag = need;
		}
	}

	public void pushFrameToTexture(IntBuffer buff) {
		synchronized (bitmapLock) {
			pendingBuffer = buff;
			// The buffer upload path does not read cycleFlag.
			this.cycleFlag = true;
		}
	}

	@Override
	protected final void updateAnimations() {
		super.updateAnimations();
		synchronized (bitmapLock) {
			// The bitmap is handled before the buffer, so if both were pushed in the same frame,
			// the buffer data ends up in the texture.
			if (pendingBitmap != null) {
				textureId = GlShaderUtil.loadTexture(pendingBitmap, textureId, this.cycleFlag);
				pendingBitmap = null;
			} // end of if

			if (pendingBuffer != null) {
				int[] textureIds = new int[1];
				// The first buffer allocates the texture at the layer size, and later buffers
				// overwrite it in place at the same size.
				if (textureId == -1) {
					// 首次: 创建纹理并上传RGBA数据
					GlUtil.genTextures(1, textureIds, 0);
					GlUtil.bindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
					GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
					GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
					GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
					GlUtil.setTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
					GlUtil.allocTexture(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, this.layerWidth, this.layerHeight, 0,
							GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pendingBuffer);
				} else {
					// 已有纹理: 只更新数据
					GlUtil.bindTexture(GLES30.GL_TEXTURE_2D, textureId);
					GlUtil.updateTexture(GLES30.GL_TEXTURE_2D, 0, 0, 0, this.layerWidth, this.layerHeight,
							GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pendingBuffer);
					textureIds[0] = textureId;
				}
				textureId = textureIds[0];
				pendingBuffer = null;
			}
		} // end of synchronized

		// Runs every frame, even when no new data arrived, so the filters see the last uploaded
		// texture.
		applyFilterChain(textureId);
		subLayerManager.setTextures(textureId, getFilterOutput());
	}

	@Override
	protected final void drawLayer() {
		if (isVisibleNow() && textureId != -1) {
			layerTransform.drawTexture(effectParams, matrix, getFilterOutput(), null);
		}
		// Sub-layers are drawn even while this layer is hidden or has no data.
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
