/*
 * Shows NV21 camera frames as a layer. Frames pushed by the caller go to a YuvFrameBuffer, which
 * renders them to a texture on each update. That texture passes through the filter chain, and the
 * result is drawn over the whole pad with a pixel-space orthographic matrix before any sub layers.
 * initFilters creates the uploader and the sub layer manager and then signals frameReady;
 * prepareLayer blocks until that signal. Until then, and after release, pushed frames are dropped
 * and addSubLayer returns null.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 把推入的 NV21 数据上传为纹理并作为图层绘制的 Layer.
 */
@SuppressWarnings("ALL")
public class YUVLayer extends Layer {

    private Context context;

    private SubLayerManager subLayerManager;

    /**
     * Null before initFilters has run with a positive pad size and after release;
     * pushNV21DataToTexture checks for null.
     */
    private YuvFrameBuffer frameUploader = null;

    // 获取 LOG 标签  可以用于调试
    static final String TAG = com.lansosdk.box.LSLog.TAG;

    private final VertexArray geometry = new VertexArray(FilterType.DEFAULT);

    private final Object frameLock = new Object();
    private float[] mvpMatrix = new float[16];

    private boolean matrixReady = false;
    /**
     * Written and waited on under frameLock; it is never cleared once set.
     */
    private volatile boolean frameReady = false;

    public YUVLayer(Context context, int drawPadSurfaceWidth, int drawPadSurfaceHeight, int displayWidth,
                    int displayHeight, LanSongFilter filter, DrawPadUpdateMode mode) {
        super(displayWidth, displayHeight, filter, mode);
        this.context = context;
        // The layer size here is the draw pad surface size, while the super constructor gets the
        // display size; the layer size feeds YuvFrameBuffer and SubLayerManager.setSize.
        this.layerWidth = drawPadSurfaceWidth;
        this.layerHeight = drawPadSurfaceHeight;
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final int initFilters() {
        super.initFilters();
        layerTransform = new LayerDrawer(geometry);

        // Runs only once because matrixReady is set, and only when the pad size is known. The
        // ortho matrix maps pixels 0..padWidth by 0..padHeight. The quad is centred and scaled to
        // fill the pad, e.g. 720x1280 gives position (360, 640) and size (720, 1280).
        if (padWidth > 0 && padHeight > 0 && !matrixReady) {
            Matrix.orthoM(mvpMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
            layerTransform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
            layerTransform.setSize(padWidth, padHeight);

            frameUploader =
                    new YuvFrameBuffer(context,  padWidth, padHeight, layerWidth,layerHeight);
            matrixReady = true;
        }

        // Unlike the uploader, a new manager is created on every initFilters call.
        subLayerManager = new SubLayerManager(padWidth, padHeight, 8);

        renderEffects();

        subLayerManager.setSize(layerWidth, layerHeight);
        // Wakes a thread blocked in prepareLayer.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    public void pushNV21DataToTexture(byte[] data, int size, boolean needMirror, boolean needRotate) {
        if (frameUploader != null) {
            frameUploader.uploadFrame(data, size, needMirror, needRotate);
        }
    }


    @Override
    protected final void updateAnimations() {
        // Order matters: the frame is rendered to its texture first, then filtered, and then both
        // the raw texture and the filter output are handed to the sub layers before super updates
        // animations.
        frameUploader.render();
        applyFilterChain(frameUploader.getTextureId());
        subLayerManager.setTextures(frameUploader.getTextureId(), getFilterOutput());
        super.updateAnimations();
    }

    @Override
    protected final void drawLayer() {
        // 图层可见时, 把内容画上去
        if (isVisibleNow()) {
            // Draws the filter output with the pixel-space matrix before the sub layers are
            // drawn.
            layerTransform.drawFrame(effectParams, mvpMatrix, getFilterOutput(), null);
        }
        // Sub layers are drawn even when this layer itself is not visible.
        subLayerManager.drawLayers(currentTimeUs);
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();

        // Nulling both makes later pushes no-ops and later addSubLayer calls return null.
        if (frameUploader != null) {
            frameUploader.release();
            frameUploader = null;
        }

        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }

    /**
     * 等待 initFilters 完成初始化并发出通知后才返回.
     */
    @Override
    protected final boolean prepareLayer() {
        // frameReady stays set if initFilters ran before this point. Interrupts are swallowed and
        // the wait continues. The method returns true once it leaves the loop.
        synchronized (frameLock) {
            // Interrupts are swallowed and the wait continues, so this returns only after
            // initFilters signals, and then always returns true.
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        return frameReady;
    }

    @Override
    protected final boolean isRenderable() {
        return true;
    }

    @Override
    protected final void onInit() {
    }

    @Override
    protected final void fixCoordinate() {
        super.fixCoordinate();

        // Sub layers start with fixCoordinate, stop with clearCoordinate and refresh with pending
        // filter ops, each only while a manager exists.
        if (subLayerManager != null) {
            subLayerManager.startLayers();
        }
    }

    @Override
    protected final void clearCoordinate() {
        super.clearCoordinate();

        if (subLayerManager != null) {
            subLayerManager.stopLayers();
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
     * 添加子层到当前Layer上.
     *
     * @return sublayer  如果添加失败, 则返回的sublayer为null;
     */


    public SubLayer addSubLayer() {
        if (subLayerManager != null) {
            return subLayerManager.createLayer();
        } else {
            return null;
        }
    }

    /**
     * useTopFilter is passed through to the manager unchanged.
     */
    public SubLayer addSubLayerUseMainFilter(boolean useTopFilter) {
        if (subLayerManager != null) {
            return subLayerManager.createLayerWithFlag(useTopFilter);
        } else {
            return null;
        }
    }

    /**
     * 移除某一个特定的SubLayer
     *
     * @param layer 要移除的sublayer
     */
    public void removeSubLayer(SubLayer layer) {
        // A null layer is ignored.
        if (layer != null && subLayerManager != null) {
            subLayerManager.removeLayer(layer);
        }
    }

    /**
     * 移除所有的子层
     */
    public void removeAllSubLayer() {
        if (subLayerManager != null) {
            subLayerManager.removeAllLayers();
        }
    }


}
