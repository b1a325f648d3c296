/*
 * Single-method callback that receives a layer and a frame timestamp.
 */
package com.lansosdk.box;

public interface FrameCallback {
    void onFrame(Layer layer, long timestampUs);
}
