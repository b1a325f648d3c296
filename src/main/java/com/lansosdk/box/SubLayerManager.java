/*
 * Keeps the sub-layers of one parent layer and draws them over it with the parent's texture each
 * frame. createLayerWithFlag, removeLayer and removeAllLayers only queue work in addList,
 * removeList and removeAll, all guarded by the lock on layers. refreshLayers runs on the GL
 * thread: it drains those queues, gives each new layer a drawer built from kind and the current
 * size, and releases removed layers. Each frame, setTextures must come before drawLayers, which
 * draws nothing while no raw texture has been set.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * 管理一个图层的子图层(SubLayer): 创建, 每帧把父图层的纹理交给它们并画出来, 以及删除.
 *
 * kind是父图层的种类: 1视频, 2摄像头, 3图片/纹理, 5Canvas, 7数据, 8YUV, 它决定子图层的VertexArray.
 * 子图层用isKeepContent选择父图层滤镜后的纹理(true)或原始纹理(false).
 * 新建和删除先排队, 在refreshLayers(GL线程)中执行.
 */
public class SubLayerManager {

    private final int padWidth;
    private final int padHeight;
    /**
     * Only 1, 2, 3 and 7 get their own VertexArray type; 5, 8 and any other value fall to
     * FilterType.DEFAULT.
     */
    private final int kind;
    /**
     * Read only in refreshLayers when a queued layer is initialised, so setSize does not resize
     * layers already in the list.
     */
    private int layerWidth;
    private int layerHeight;
    /**
     * -1 means no frame yet; drawLayers returns early until setTextures gives a real id.
     */
    private int rawTextureId = -1;
    private int filteredTextureId = -1;
    /**
     * Also serves as the monitor for addList, removeList and removeAll.
     */
    private final ArrayList<SubLayer> layers = new ArrayList<SubLayer>();
    private final ArrayList<SubLayer> addList = new ArrayList<SubLayer>();
    private final ArrayList<SubLayer> removeList = new ArrayList<SubLayer>();
    private boolean removeAll = false;

    public SubLayerManager(int padWidth, int padHeight, int kind) {
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        this.kind = kind;
    }

    /**
     * 子图层的大小, 一般是父图层的大小.
     */
    public void setSize(int width, int height) {
        layerWidth = width;
        layerHeight = height;
    }

    private VertexArray newVertexArray() {
        switch (kind) {
            case 1:
                return new VertexArray(FilterType.VIDEO);
            case 2:
                return new VertexArray(FilterType.TEXTURE_OES);
            case 3:
                return new VertexArray(FilterType.VERTICES);
            case 7:
                return new VertexArray(FilterType.TEXTURE_2D);
            default:
                return new VertexArray(FilterType.DEFAULT);
        }
    }

    public SubLayer createLayer() {
        return createLayerWithFlag(false);
    }

    /**
     * @param useMainFilter true时子图层显示父图层滤镜后的画面
     */
    public SubLayer createLayerWithFlag(boolean useMainFilter) {
        SubLayer layer = new SubLayer(padWidth, padHeight, useMainFilter);
        synchronized (layers) {
            addList.add(layer);
        }
        // 等待GL线程在refreshLayers中初始化它(最多1秒).
        layer.prepareLayer();
        return layer;
    }

    /**
     * 删除一个子图层(排队, 在refreshLayers中执行).
     */
    public void removeLayer(SubLayer layer) {
        synchronized (layers) {
            // A layer still waiting in addList can be queued here; refreshLayers then adds it,
            // removes it and releases it in the same pass.
            if (layer != null && !removeList.contains(layer)) {
                removeList.add(layer);
            }
        }
    }

    /**
     * 删除所有子图层(排队, 在refreshLayers中执行).
     */
    public void removeAllLayers() {
        synchronized (layers) {
            // refreshLayers moves addList into layers before it reads this flag, so layers created
            // before the next refresh are removed too.
            removeAll = true;
        }
    }

    public int getLayerCount() {
        synchronized (layers) {
            return layers.size();
        }
    }

    /**
     * 在GL线程初始化新建的子图层, 执行排队的删除, 并让子图层执行各自排队的滤镜切换.
     */
    public void refreshLayers() {
        synchronized (layers) {
            for (SubLayer layer : addList) {
                layer.initDrawer(newVertexArray());
                layer.setViewSize(layerWidth, layerHeight);
                layers.add(layer);
            }
            addList.clear();
            if (removeAll) {
                removeList.addAll(layers);
                removeAll = false;
            }
            for (SubLayer layer : removeList) {
                // remove returns false for a layer that is not in the list, so each layer is
                // released at most once.
                if (layers.remove(layer)) {
                    layer.markReleased();
                    layer.releaseResources();
                }
            }
            removeList.clear();
            // Runs after the removals, so released layers never apply filter changes.
            for (SubLayer layer : layers) {
                layer.applyPendingFilterOps();
            }
        }
    }

    /**
     * 父图层这一帧的原始纹理和滤镜后的纹理.
     */
    public void setTextures(int rawTexture, int filteredTexture) {
        rawTextureId = rawTexture;
        filteredTextureId = filteredTexture;
    }

    /**
     * 每帧在父图层画完后调用: 子图层按父图层的时间更新(滤镜, 动画)后画出来.
     */
    public void drawLayers(long timeUs) {
        synchronized (layers) {
            if (rawTextureId == -1) {
                return;
            }
            for (SubLayer layer : layers) {
                // Each layer picks its own texture, so layers with and without isKeepContent can
                // share one frame.
                layer.textureId = layer.isKeepContent() ? filteredTextureId : rawTextureId;
                layer.setTimeUs(timeUs);
                layer.updateAnimations();
                layer.drawLayer();
            }
        }
    }

    public void startLayers() {
        synchronized (layers) {
            for (SubLayer layer : layers) {
                layer.fixCoordinate();
            }
        }
    }

    public void stopLayers() {
        synchronized (layers) {
            for (SubLayer layer : layers) {
                layer.clearCoordinate();
            }
        }
    }

    public void resetLayers() {
        stopLayers();
    }

    public void release() {
        synchronized (layers) {
            // Only layers already moved in by refreshLayers are released here; queued adds and
            // removals are just cleared.
            for (SubLayer layer : layers) {
                layer.markReleased();
                layer.releaseResources();
            }
            layers.clear();
            addList.clear();
            removeList.clear();
        }
    }
}
