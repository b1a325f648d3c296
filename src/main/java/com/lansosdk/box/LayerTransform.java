/*
 * Adds nothing to LayerDrawer; it only passes the VertexArray to the parent constructor.
 */
package com.lansosdk.box;

/**
 * LayerDrawer的另一个名字, 用于BitmapLayer等的图层变换.
 */
public class LayerTransform extends LayerDrawer {

    public LayerTransform(VertexArray vertexArray) {
        super(vertexArray);
    }
}
