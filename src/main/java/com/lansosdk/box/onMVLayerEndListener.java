/*
 * Notifies the caller that an MV layer's playback has reached its end.
 */
package com.lansosdk.box;

/**
 * MV图层播放到结尾时的回调, 在创建图层的线程上执行.
 */
public interface onMVLayerEndListener {
    void onMVLayerEnd(Layer layer);
}
