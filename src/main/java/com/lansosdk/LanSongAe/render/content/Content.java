/*
 * Draws one shape onto a canvas at a layer-local frame.
 */
package com.lansosdk.LanSongAe.render.content;

import android.graphics.Canvas;

/**
 * 一个可以绘制的形状内容. frame是图层自己的帧(已减去图层的开始时间).
 */
public interface Content {
    void draw(Canvas canvas, float frame);
}
