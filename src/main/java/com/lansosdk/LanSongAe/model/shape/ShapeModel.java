/*
 * Lets a shape model build the Content that draws it, given the drawable and layer that own it.
 */
package com.lansosdk.LanSongAe.model.shape;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.model.layer.Layer;
import com.lansosdk.LanSongAe.render.content.Content;

/**
 * AE图层里的一个形状的数据, 由它生成绘制用的Content.
 */
public interface ShapeModel {
    Content createContent(LSOAeDrawable drawable, Layer layer);
}
