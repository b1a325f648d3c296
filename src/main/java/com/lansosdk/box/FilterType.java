/*
 * Eight constants with no state or behaviour of their own.
 */
package com.lansosdk.box;

/**
 * VertexArray的种类: 选择图层的四边形和纹理坐标的方向.
 */
public enum FilterType {
    DEFAULT, VERTICES, TEXTURE_OES, TEXTURE_2D, VIDEO, VIEW, SECONDARY, PRIMARY
}
