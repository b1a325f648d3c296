package com.lansosdk.box;

import android.graphics.Canvas;

/**
 * CanvasLayer每画一帧调用一次, 在画板的线程上执行.
 */
public interface CanvasRunnable {
    /**
     * @param layer 当前的CanvasLayer
     * @param canvas 要画的Canvas
     * @param currentTimeUs 当前帧的时间(微秒)
     */
    void onDrawCanvas(CanvasLayer layer, Canvas canvas, long currentTimeUs);
}
