package com.lansosdk.box;

/**
 * LayerRenderer2的另一个名字, 用于BitmapLayer等的图层变换.
 */
public class LayerTransform extends LayerRenderer2 {

    public LayerTransform(VertexArray vertexArray) {
        super(vertexArray);
    }
}
