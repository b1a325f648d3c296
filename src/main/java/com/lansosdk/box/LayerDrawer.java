/*
 * Holds one layer's transform state under the instance lock and turns it into matrices for
 * drawing. getMvpMatrix builds a model matrix from position, rotation about a pivot and a size
 * scale (negated for mirroring), or copies the frozen fixedMatrix. It then multiplies by the
 * caller's projection, and every draw overload passes through it before handing VertexArray's
 * buffers to the renderer. The buffer path instead scales a full-screen quad by the factors,
 * caching the scaled vertices until setScale clears them. Setters and matrix building synchronize
 * on the instance, so state can change between frames without tearing a matrix.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.FloatBuffer;

/**
 * 图层的变换和绘制: 位置(画板像素, y向上), 大小, 旋转角度, 镜像, 它们组成模型矩阵,
 * 乘上调用者给的投影矩阵后, 把VertexArray的四边形画到画板上.
 *
 * 缩放因子(setScale/setScaleFactor/setScaleRatio, 可为负数表示翻转)只用于画到FrameBuffer或离屏缓冲
 * 的那一步(drawToFrameBuffer, renderOes), 那一步用-1到1的四边形, 不用模型矩阵.
 * fixCoordinate后绘制使用当时的矩阵, 直到clearCoordinate.
 */
public class LayerDrawer {

    /**
     * Four corners of the -1 to 1 quad as x,y pairs: bottom-left, bottom-right, top-left,
     * top-right. FULL_TEX_COORDS maps them to 0..1 in the same order.
     */
    private static final float[] FULL_RECTANGLE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final FloatBuffer FULL_VERTICES = GlShaderUtil.toFloatBuffer(FULL_RECTANGLE);
    private static final FloatBuffer FULL_TEX_COORDS = GlShaderUtil.toFloatBuffer(new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private final VertexArray vertexArray;
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] fixedMatrix = new float[16];
    /**
     * Scratch matrix for renderOes, rebuilt from the factors on every call.
     */
    private final float[] bufferMatrix = new float[16];
    /**
     * Cached factor-scaled copy of FULL_RECTANGLE, where null means stale and drawToFrameBuffer
     * rebuilds it. It starts as FULL_VERTICES, which matches the default factors of 1.
     */
    private FloatBuffer bufferVertices;

    private float posX;
    private float posY;
    private float width;
    private float height;
    private float angle;
    /**
     * Rotation pivot relative to the layer centre, in position units; 0,0 rotates about the
     * centre.
     */
    private float pivotX;
    private float pivotY;
    private float factorX = 1.0f;
    private float factorY = 1.0f;
    private boolean mirrorH;
    private boolean mirrorV;
    /**
     * When true, getMvpMatrix uses fixedMatrix instead of the live fields.
     */
    private boolean fixed;
    private final float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

    public LayerDrawer(VertexArray vertexArray) {
        this.vertexArray = vertexArray;
        // fixedMatrix starts as identity, but it is only read after fixCoordinate has filled it.
        Matrix.setIdentityM(fixedMatrix, 0);
        bufferVertices = FULL_VERTICES;
    }

    public synchronized void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setCenter(float x, float y) {
        setPosition(x, y);
    }

    public synchronized float getPositionX() {
        return posX;
    }

    public synchronized float getPositionY() {
        return posY;
    }

    /**
     * 图层的宽高(像素). 对-1到1的四边形(见VertexArray)这是半宽半高.
     */
    public synchronized void setSize(float w, float h) {
        width = w;
        height = h;
    }

    public void setScaledSize(float w, float h) {
        setSize(w, h);
    }

    public synchronized float getScaledWidth() {
        return width;
    }

    public synchronized float getScaledHeight() {
        return height;
    }

    /**
     * 画到缓冲时的缩放因子, 负数为翻转.
     */
    public synchronized void setScale(float x, float y) {
        factorX = x;
        factorY = y;
        // Dropping the cache makes the next drawToFrameBuffer scale the quad with the new factors.
        bufferVertices = null;
    }

    public void setScaleFactor(float x, float y) {
        setScale(x, y);
    }

    public void setScaleRatio(float x, float y) {
        setScale(x, y);
    }

    /**
     * 围绕图层中心旋转, 角度为逆时针.
     */
    public synchronized void setRotation(float angle) {
        this.angle = angle;
        // Resetting the pivot discards any point set by the four-argument overload.
        pivotX = 0;
        pivotY = 0;
    }

    /**
     * 围绕图层内的点(x, y)旋转, x,y从图层左上角算起(像素); range>0时角度限制在[-range, range].
     */
    public synchronized void setRotation(float angle, float x, float y, float range) {
        if (range > 0) {
            // With range 30, an angle of 45 becomes 30 and -50 becomes -30. A range of 0 or less
            // leaves the angle as given.
            angle = Math.max(-range, Math.min(range, angle));
        }
        this.angle = angle;
        // Converts a point measured from the top-left into an offset from the centre. If
        // getHalfExtent returns 1, half is 2, so with a half-width of 100 and x = 30, pivotX = 30
        // - 100 = -70. With half-height 100 and y = 30, pivotY = 70, because y grows downward here
        // but upward in model space.
        float half = vertexArray.getHalfExtent() * 2;
        pivotX = x - width * half / 2;
        pivotY = height * half / 2 - y;
    }

    public synchronized float getRotation() {
        return angle;
    }

    public synchronized void setMirror(boolean flipH, boolean flipV) {
        mirrorH = flipH;
        mirrorV = flipV;
    }

    /**
     * 取消镜像.
     */
    public synchronized void resetCoordinate() {
        // A matrix already fixed keeps its mirroring until fixCoordinate or updateTransformWith
        // recomputes it.
        mirrorH = false;
        mirrorV = false;
    }

    /**
     * 之后的绘制使用现在的矩阵, 其他线程的设置到clearCoordinate后才生效.
     */
    public synchronized void fixCoordinate() {
        // Snapshot without extra flips; updateTransformWith can redo it with flips.
        computeModel(fixedMatrix, false, false);
        fixed = true;
    }

    public synchronized void clearCoordinate() {
        // The next getMvpMatrix goes back to computing from the live fields.
        fixed = false;
    }

    public void updateTransform() {
        updateTransformWith(false, false);
    }

    /**
     * 重新计算固定的矩阵(fixCoordinate之后), flipH/flipV在镜像之外再翻转一次.
     */
    public synchronized void updateTransformWith(boolean flipH, boolean flipV) {
        // Without a prior fixCoordinate this does nothing, so flips passed here never affect
        // unfixed drawing.
        if (fixed) {
            computeModel(fixedMatrix, flipH, flipV);
        }
    }

    /**
     * 平面着色的颜色, 纹理绘制不使用.
     */
    public synchronized void setColor(float r, float g, float b) {
        // Only the RGB entries change; the alpha entry keeps its initial 1.
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    private void computeModel(float[] m, boolean flipH, boolean flipV) {
        // translateM, rotateM and scaleM post-multiply, so the quad is scaled first, then rotated
        // about the pivot, then moved to the position.
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, posX, posY, 0.0f);
        // The pivot translations are skipped when there is no rotation, since they would cancel
        // out.
        if (angle != 0.0f) {
            Matrix.translateM(m, 0, pivotX, pivotY, 0.0f);
            Matrix.rotateM(m, 0, angle, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(m, 0, -pivotX, -pivotY, 0.0f);
        }
        // XOR means a flip request on a mirrored axis cancels the mirror; for example, mirrorH
        // true with flipH true draws unflipped.
        float sx = (mirrorH ^ flipH) ? -width : width;
        float sy = (mirrorV ^ flipV) ? -height : height;
        Matrix.scaleM(m, 0, sx, sy, 1.0f);
    }

    /**
     * 投影矩阵乘模型矩阵.
     */
    protected synchronized float[] getMvpMatrix(float[] projectionMatrix) {
        // The returned array is the shared mvpMatrix, overwritten by the next call, so callers use
        // it right away.
        if (fixed) {
            System.arraycopy(fixedMatrix, 0, modelMatrix, 0, 16);
        } else {
            computeModel(modelMatrix, false, false);
        }
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        return mvpMatrix;
    }

    /**
     * 画二维纹理到画板.
     */
    public void draw(EffectParams effect, float[] projectionMatrix, int textureId, LanSongFilter filter) {
        draw(effect, textureId, projectionMatrix, GlShaderUtil.IDENTITY, filter);
    }

    public void drawTexture(EffectParams effect, float[] projectionMatrix, int textureId, LanSongFilter filter) {
        draw(effect, textureId, projectionMatrix, GlShaderUtil.IDENTITY, filter);
    }

    public void drawFrame(EffectParams effect, float[] projectionMatrix, int textureId, LanSongFilter filter) {
        draw(effect, textureId, projectionMatrix, GlShaderUtil.IDENTITY, filter);
    }

    /**
     * 画二维纹理到画板, 纹理坐标乘texMatrix.
     */
    public void draw(EffectParams effect, int textureId, float[] projectionMatrix, float[] texMatrix, LanSongFilter filter) {
        // A null effect draws nothing and skips the matrix work.
        if (effect == null) {
            return;
        }
        float[] mvp = getMvpMatrix(projectionMatrix);
        // Vertex data starts at offset 0 and covers all of VertexArray's vertices.
        effect.draw(mvp, vertexArray.getVertexArray(), 0, vertexArray.getVertexCount(),
                vertexArray.getCoordsPerVertex(), vertexArray.getVertexStride(), texMatrix,
                vertexArray.getTexCoordArray(), textureId, vertexArray.getTexCoordStride(), filter);
    }

    public void drawWithMatrix(EffectParams effect, int textureId, float[] projectionMatrix, float[] texMatrix, LanSongFilter filter) {
        draw(effect, textureId, projectionMatrix, texMatrix, filter);
    }

    public void drawExternal(EffectParams effect, int textureId, float[] projectionMatrix, float[] texMatrix, LanSongFilter filter) {
        draw(effect, textureId, projectionMatrix, texMatrix, filter);
    }

    public void drawExternalTexture(EffectParams effect, int textureId, float[] projectionMatrix, float[] texMatrix, LanSongFilter filter) {
        draw(effect, textureId, projectionMatrix, texMatrix, filter);
    }

    /**
     * 用MV图层的程序画到画板.
     */
    public void draw(Texture2dDrawer renderer, float[] projectionMatrix, int textureId) {
        if (renderer == null) {
            return;
        }
        float[] mvp = getMvpMatrix(projectionMatrix);
        renderer.draw(mvp, vertexArray.getVertexArray(), 0, vertexArray.getVertexCount(),
                vertexArray.getCoordsPerVertex(), vertexArray.getVertexStride(), GlShaderUtil.IDENTITY,
                vertexArray.getTexCoordArray(), textureId, vertexArray.getTexCoordStride());
    }

    /**
     * 把OES纹理画进FrameBuffer, 用-1到1的四边形乘缩放因子.
     */
    public void drawToFrameBuffer(FrameBuffer frameBuffer, int oesTextureId) {
        if (frameBuffer == null) {
            return;
        }
        FloatBuffer vertices;
        // The lock covers only the factors and the cache; the GL draw below runs outside it.
        synchronized (this) {
            if (bufferVertices == null) {
                float[] v = new float[FULL_RECTANGLE.length];
                for (int i = 0; i < v.length; i += 2) {
                    // For example, factors -1, 1 negate every x, so the corner -1,-1 becomes 1,-1
                    // and the image is mirrored horizontally.
                    v[i] = FULL_RECTANGLE[i] * factorX;
                    v[i + 1] = FULL_RECTANGLE[i + 1] * factorY;
                }
                bufferVertices = GlShaderUtil.toFloatBuffer(v);
            }
            vertices = bufferVertices;
        }
        // Four vertices of 2 floats each, with a stride of 8 bytes for both positions and texture
        // coordinates.
        frameBuffer.draw(vertices, 0, 4, 2, 8, FULL_TEX_COORDS, oesTextureId, 8);
    }

    public void renderToBuffer(FrameBuffer frameBuffer, int oesTextureId) {
        drawToFrameBuffer(frameBuffer, oesTextureId);
    }

    /**
     * 把OES纹理画进调用者已绑定的离屏缓冲, 用-1到1的四边形乘缩放因子.
     */
    public void renderOes(OesTextureDrawer renderer, int oesTextureId, float[] texMatrix, LanSongFilter filter) {
        if (renderer == null) {
            return;
        }
        synchronized (this) {
            // Here the factors go into the matrix rather than the vertices, so the quad stays
            // FULL_VERTICES.
            Matrix.setIdentityM(bufferMatrix, 0);
            Matrix.scaleM(bufferMatrix, 0, factorX, factorY, 1.0f);
        }
        renderer.draw(bufferMatrix, FULL_VERTICES, 0, 4, 2, 8, texMatrix,
                FULL_TEX_COORDS, oesTextureId, 8, filter);
    }
}
