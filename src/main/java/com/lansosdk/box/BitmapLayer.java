/*
 * Shows a Bitmap as a GL texture inside a layer, passes it through the layer's filter chain and
 * draws sub-layers on top. initFilters loads the texture, sets an orthographic projection over the
 * pad, centers and fits the bitmap once, and creates the sub-layer manager. It then sets
 * frameReady, which prepareLayer waits on. Each frame, updateAnimations uploads any bitmap handed
 * over by switchBitmap, applies the filter chain and passes both textures to the sub-layers.
 * drawLayer then draws the filtered texture through layerTransform, followed by the sub-layers,
 * and releaseResources deletes the texture and releases the sub-layers.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 显示一个Bitmap, Layer的子类
 */
public class BitmapLayer extends Layer {
	/**
	 * Quad geometry handed to layerTransform, which sizes and draws it.
	 */
	private final VertexArray geometry = new VertexArray(FilterType.VERTICES);
	private final Object frameLock = new Object();
	/**
	 * Projection set in initFilters; it stays all zeros if the pad size is not positive there.
	 */
	private float[] mvpMatrix = new float[16];
	private int textureId;
	/**
	 * 要绘制的bitmap
	 */
	private Bitmap bitmap;
	private boolean mipmapEnabled = false;

	/**
	 * Written by initFilters and read by prepareLayer, which may run on another thread.
	 */
	private volatile boolean frameReady = false;
	private int bitmapWidth, bitmapHeight;
	private boolean fitted = false;
	/**
	 * Set by switchBitmap and cleared by updateAnimations once a non-null bitmap is uploaded; a
	 * null bitmap leaves it set.
	 */
	private boolean bitmapDirty;
	private boolean smoothScale = true; // 平滑缩放
	/**
	 * Guards bitmap, bitmapDirty and smoothScale between switchBitmap callers and the thread
	 * running updateAnimations.
	 */
	private Object switchLock = new Object();
	/**
	 * 为true时, 调用switchBitmap后会把新图片按画布的宽高重新适配大小.
	 */
	public static boolean switchBitmapScaleEnable=false;
	private SubLayerManager subLayers; 
	

	/**
	 * 
	 * @param bitmap
	 *            传入一个bitmap
	 * @param width
	 *            渲染区域的宽
	 * @param height
	 *            渲染区域的高
	 * @param filter
	 *            如果不想传入,可以传入null,默认是无效果
	 * @param drawpadMode
	 *            更新模式
	 */
	public BitmapLayer(Bitmap bitmap, int width, int height,
			LanSongFilter filter, DrawPadUpdateMode drawpadMode){
		super(width, height, filter, drawpadMode);
		this.bitmap = bitmap;
		// The bitmap must be non-null here, since its size is read at once.
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		mipmapEnabled = false;
	}
	/**
	 * 
	 * @param bitmap
	 */
	public BitmapLayer(Bitmap bitmap){
		// No pad size is given here, and initFilters fits the bitmap only if padWidth and
		// padHeight are positive.
		super();
		this.bitmap = bitmap;
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		mipmapEnabled = false;
	}

	/**
	 * 
	 * @param bitmap
	 *            传入一个bitmap
	 * @param mipmap
	 *            是否启动Mipmap
	 * @param width
	 *            渲染区域的宽
	 * @param height
	 *            渲染区域的高
	 * @param filter
	 *            如果不想传入,可以传入null,默认是无效果
	 * @param drawpadMode
	 *            更新模式
	 */
	public BitmapLayer(Bitmap bitmap, boolean mipmap, int width, int height,
			LanSongFilter filter, DrawPadUpdateMode drawpadMode){
		super(width, height, filter,drawpadMode);
		this.bitmap = bitmap;
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		this.mipmapEnabled = mipmap;
	}

	@Override
	protected final int initFilters() {
        super.initFilters();
        if (bitmap != null) {
			layerTransform = new LayerTransform(geometry);
			textureId = GlShaderUtil.loadTexture(bitmap, -1, false);
			// fitted limits the initial placement and fit to one initFilters call; the bitmap is
			// centered at half the pad size.
			if (padWidth > 0 && padHeight > 0 && !fitted) {
				// Maps pad pixel coordinates to clip space, with x running from 0 to padWidth and
				// y from 0 to padHeight.
				Matrix.orthoM(mvpMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
				layerTransform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
				fitBitmap();
				fitted = true;
			}
		}
		// Created even when bitmap is null, so addSubLayer works after initFilters in either case.
		subLayers = new SubLayerManager(padWidth, padHeight, 3);
        renderEffects();
        // Uses layerWidth and layerHeight as set by fitBitmap when a fit took place.
        subLayers.setSize(layerWidth, layerHeight);

        // Wakes a prepareLayer call that is already waiting; frameReady also covers calls that
        // come later.
        synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
        return 0;
    }

	/**
	 * Downscales only: a bitmap whose area exceeds the pad's area is fitted to the pad along its
	 * longer side, keeping its aspect ratio, and others keep their size. A 2000x1000 bitmap on a
	 * 1280x720 pad has 2,000,000 > 921,600 and the wider side, so it becomes 1280x640. A 1500x400
	 * bitmap has less area than that pad and stays 1500 wide.
	 */
	private void fitBitmap() {
		int textureWidth = bitmapWidth;
		int textureHeight = bitmapHeight;
		int drawpadWidth = padWidth;
		int drawpadHeight = padHeight;
		float newWidth, newHeight;
		newWidth = textureWidth;
		newHeight = textureHeight;
		// stretch layers bigger than the canvas
		if (textureWidth * textureHeight > drawpadWidth * drawpadHeight) {
			if (textureWidth > textureHeight) {
				newWidth = drawpadWidth;
				newHeight = newWidth * textureHeight / textureWidth;
			} else {
				newHeight = drawpadHeight;
				newWidth = newHeight * textureWidth / textureHeight;
			}
		}
		if (layerTransform != null) {
			layerTransform.setSize(newWidth, newHeight);
		}
		// Truncated to int here, while layerTransform keeps the float size.
		layerWidth = (int) newWidth;
		layerHeight = (int) newHeight;
         renderEffects();
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (subLayers != null) {
			subLayers.release();
			subLayers = null;
		}
		// Zero means no texture is held, so a second release does not delete again.
		if (textureId > 0) {
			GlUtil.glDeleteTextures(1, new int[]{textureId}, 0);
			textureId = 0;
		}
	}

	@Override
	protected final boolean prepareLayer() {
		// Waits up to 500 ms for initFilters to signal, unless it already has. It returns false
		// on timeout, and interrupts are ignored.
		synchronized (frameLock) {
			try {
				if (!frameReady)
					frameLock.wait(500);
			} catch (Exception e) {
			}
		}
		return frameReady;
	}
	/**
	 * 【重要图层接口】
	 * 
	 * 根据现图层的宽度,等比例增加 or 减少 scale的值. 如当前是100px: setScale(0.5f); 
	 * 则宽度缩小一分一为新图层的宽度; 如果想恢复原图层的宽度: setScale(2.0f);
	 */
	@Override
	public void setScale(float scale) {
		if (layerTransform != null) {
			// Each call scales from layerWidth and layerHeight, which setScale leaves unchanged,
			// so calls do not compound: on a 100px layer, setScale(0.5f) and then setScale(1.0f)
			// give 50px and then 100px.
			float newWidth = layerWidth * scale;
			float newHeight = layerHeight * scale;
			layerTransform.setSize(newWidth, newHeight);
		}
	}
	/**
	 * 【重要图层接口】
	 * 
	 * 根据现图层的宽度和高度,分别按scaleX和scaleY缩放图层.
	 */
	@Override
	public void setScale(float scaleX,float scaleY)
	{
		if (layerTransform != null) {
			float newWidth = layerWidth * scaleX;
			float newHeight= layerHeight * scaleY;
			layerTransform.setSize(newWidth, newHeight);
		}
	}

	@Override
	protected final void onInit() {
	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	/**
	 * Only records the bitmap; the texture is replaced in the next updateAnimations.
	 */
	public void switchBitmap(Bitmap bitmap) {
		synchronized (switchLock) {
			this.bitmap = bitmap;
			bitmapDirty = true;
		}
	}
	/**
	 * 
	 * @param bitmap
	 * @param smoothScale  是否平滑缩放
	 */
	public void switchBitmap(Bitmap bitmap , boolean smoothScale) {
		synchronized (switchLock) {
			this.bitmap = bitmap;
			bitmapDirty = true;
			this.smoothScale = smoothScale;
		}
	}


	@Override
	protected final void updateAnimations() {

		synchronized (switchLock) {
			if (bitmapDirty) {
				if (bitmap != null) {
					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();
					int[] textureHandles = new int[1];
					textureHandles[0] = textureId;
					// The old texture is deleted before the new one is loaded.
					GlUtil.glDeleteTextures(1, textureHandles, 0);
					// The upload happens here rather than in switchBitmap, so GL calls stay on the
					// thread that runs updateAnimations.
					textureId = GlShaderUtil.loadTexture(bitmap, -1, false);
					// Refitting sizes the layer to the new bitmap against the pad; otherwise the
					// layer keeps its previous size.
					if(switchBitmapScaleEnable){
							fitBitmap();
					}
					bitmapDirty = false;
				}
			}
		}

		super.updateAnimations();
		applyFilterChain(textureId);
		// Sub-layers receive both the raw bitmap texture and the filtered output.
		subLayers.setTextures(textureId, getFilterOutput());
	}

	@Override
	protected final void drawLayer() {
		// consumeDirty decides which visibility test applies. Sub-layers are drawn either way.
		if (consumeDirty()) {
			if (isVisibleOrOnlyPreview()) {
				layerTransform.draw(effectParams, mvpMatrix,
						getFilterOutput(), null);
			}
		} else if (isVisibleForEncode()) {
			layerTransform.draw(effectParams, mvpMatrix,
					getFilterOutput(), null);
		}
		// Sub-layers are drawn after the main quad, so they appear on top.
		subLayers.drawLayers(currentTimeUs);
	}

	@Override
	protected final boolean isAvailable() {
		return true;
	}

	@Override
	protected final void applyPendingFilterOps() {
		super.applyPendingFilterOps();
		if (subLayers != null) {
			subLayers.refreshLayers();
		}
	}

	@Override
	protected final void fixCoordinate() {
		super.fixCoordinate();
		if (subLayers != null) {
			subLayers.startLayers();
		}
	}

	@Override
	protected final void clearCoordinate() {
		super.clearCoordinate();
		if (subLayers != null) {
			subLayers.stopLayers();
		}
	}

	/**
	 * 添加一个子图层
	 * 
	 * @return
	 */
	public SubLayer addSubLayer() {
		if (subLayers != null) {
			// Returns null until initFilters has created the sub-layer manager, and again after
			// releaseResources.
			return subLayers.createLayer();
		}
		return null;
	}

	/**
	 * 
	 * 添加一个子图层,并确定是否共用 本图层的FIlter
	 * 
	 * @param isUsefilter
	 *            是否共用本图层的Filter
	 * @return 返回一个 SubLayer类型(使用结束后, 注意使用removeSubLayer进行删除).
	 */
	public SubLayer addSubLayerUseMainFilter(boolean isUsefilter) {
		if (subLayers != null) {
			return subLayers.createLayerWithFlag(isUsefilter);
		}
		return null;
	}

	/**
	 * 向本图层删除一条子图层;
	 * 
	 * @param mSubLayer
	 *            要删除的子图层对象
	 */
	public void removeSubLayer(SubLayer mSubLayer) {
		// Null arguments and calls made before initFilters are ignored.
		if (mSubLayer != null && subLayers != null) {
			subLayers.removeLayer(mSubLayer);
		}

	}

	/**
	 * 删除本图层的所有子图层
	 */
	public void removeAllSubLayer() {
		if (subLayers != null) {
			subLayers.removeAllLayers();
		}

	}

}
