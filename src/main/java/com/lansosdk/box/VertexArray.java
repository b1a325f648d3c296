/*
 * Builds, once per instance, the vertex and texture-coordinate buffers of a quad for a FilterType.
 * It also reports the vertex count, components and byte strides a drawer needs to bind and draw
 * them.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

/**
 * 图层的四边形: 4个顶点的三角形带, 每个顶点2个float, 加上纹理坐标.
 *
 * TEXTURE_OES, VIEW和SECONDARY用-1到1的四边形(图层给出的是半宽半高), 其他用-0.5到0.5的单位四边形.
 * VIDEO, TEXTURE_OES, VIEW, SECONDARY和PRIMARY的纹理是GL方向(第一行在下面), 其他是图片方向
 * (Bitmap等上传的纹理, 第一行在上面), 它们的纹理坐标上下翻转.
 */
public class VertexArray {

    /**
     * Vertex order is bottom left, bottom right, top left, top right, which a triangle strip turns
     * into two triangles covering the quad.
     */
    private static final float[] RECTANGLE = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] FULL_RECTANGLE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Same corners as TEX_COORDS, with each v replaced by 1 - v.
     */
    private static final float[] TEX_COORDS_FLIPPED = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private static final int COORDS_PER_VERTEX = 2;
    private static final int SIZEOF_FLOAT = 4;

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    /**
     * Refers to the shared static table, not a copy, so it must not be written.
     */
    private final float[] vertices;

    public VertexArray(FilterType type) {
        switch (type) {
            case TEXTURE_OES:
            case VIEW:
            case SECONDARY:
                vertices = FULL_RECTANGLE;
                break;
            default:
                vertices = RECTANGLE;
                break;
        }
        switch (type) {
            case VIDEO:
            case TEXTURE_OES:
            case VIEW:
            case SECONDARY:
            case PRIMARY:
                texCoordArray = GlShaderUtil.toFloatBuffer(TEX_COORDS);
                break;
            default:
                texCoordArray = GlShaderUtil.toFloatBuffer(TEX_COORDS_FLIPPED);
                break;
        }
        vertexArray = GlShaderUtil.toFloatBuffer(vertices);
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    /**
     * 四边形的半宽(0.5或1), 以四边形的单位计.
     */
    public float getHalfExtent() {
        // Index 2 is the x of the bottom-right vertex: 0.5 for RECTANGLE, 1.0 for FULL_RECTANGLE.
        return vertices[2];
    }

    public int getVertexCount() {
        return vertices.length / COORDS_PER_VERTEX;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        // 2 floats of 4 bytes each make 8 bytes per vertex; texture coordinates use the same
        // layout.
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    public int getTexCoordStride() {
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }
}
