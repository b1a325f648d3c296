/*
 * Subclasses implement run, which gets the layer and the current frame time.
 */
package com.lansosdk.box;

/**
 * 图层动画的基类. Layer在每一帧的updateAnimations中调用run.
 */
public abstract class Animation {
    /**
     * 为true时, 动画运行期间把图层设为可见.
     */
    protected boolean show = false;

    public abstract void run(Layer layer, long currentTimeUs);
}
