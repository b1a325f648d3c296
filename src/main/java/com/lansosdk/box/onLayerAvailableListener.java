/*
 * Notifies the caller that a Layer has become usable.
 */
package com.lansosdk.box;

/**
 * 图层可用(例如第一帧已准备好)时的回调, 在创建图层的线程上执行.
 */
public interface onLayerAvailableListener {
    void onAvailable(Layer layer);
}
