/*
 * Screen-blends a second texture over the input, each channel becoming 1 - (1 - a)(1 - b), so two
 * 0.5 channels give 0.75. The second texture id and its coordinate buffer are guarded by this
 * object's lock. setSecondTextureId and setRotation may be called from any thread, and
 * onDrawArraysPre reads both under the lock before binding them on texture unit 3. setBitmap
 * defers the upload to the GL thread through the base class's task queue, and the texture created
 * there is the only one onDestroy deletes.
 */
package com.lansosdk.LanSongFilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 滤色(screen)混合: 第二个纹理叠加在输入纹理上.
 *
 * 第二个纹理来自setSecondTextureId, 或setBitmap(在GL线程上传). -1表示没有第二个纹理, 原样输出.
 * setRotation设置第二个纹理的旋转和翻转.
 */
public class LanSongScreenBlendFilter extends LanSongFilter {

    /**
     * Passes a second set of texture coordinates through, so the second texture can be rotated or
     * flipped apart from the input.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}";
    /**
     * blendEnabled is 0 or 1, so mix returns either the input colour unchanged or the full screen
     * result.
     */
    private static final String FRAGMENT_SHADER = "varying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture2;\nuniform float blendEnabled;\n"
            + "void main()\n{\n"
            + "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    vec4 whiteColor = vec4(1.0);\n"
            + "    vec4 screen = whiteColor - ((whiteColor - textureColor2) * (whiteColor - textureColor));\n"
            + "    gl_FragColor = mix(textureColor, screen, blendEnabled);\n}";

    private static final float[] TEXTURE_NO_ROTATION = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEXTURE_ROTATED_90 = {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    private static final float[] TEXTURE_ROTATED_180 = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    private static final float[] TEXTURE_ROTATED_270 = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    private int texCoordAttribute2;
    private int textureUniform2;
    private int enabledUniform;
    /**
     * -1 means there is no second texture: blending is switched off and nothing is bound for it.
     */
    private int secondTextureId = -1;
    private int bitmapTextureId = -1;
    private Bitmap bitmap;
    private FloatBuffer texCoordBuffer2;

    public LanSongScreenBlendFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        // Fills texCoordBuffer2 at construction, so onDrawArraysPre always finds a buffer.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int program) {
        super.onInit(program);
        findSecondLocations();
    }

    @Override
    public void onInit() {
        super.onInit();
        findSecondLocations();
    }

    private void findSecondLocations() {
        texCoordAttribute2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        textureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        enabledUniform = GLES20.glGetUniformLocation(getProgram(), "blendEnabled");
    }

    /**
     * 第二个纹理, -1表示关闭混合.
     */
    public void setSecondTextureId(int textureId) {
        synchronized (this) {
            secondTextureId = textureId;
        }
    }

    /**
     * 用图片作为第二个纹理, 下一次绘制时上传.
     */
    public void setBitmap(final Bitmap bmp) {
        // A null or recycled bitmap is ignored and leaves any earlier second texture in place.
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        bitmap = bmp;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread inside runPendingOnDrawTasks, after glUseProgram; the
                // recycled check repeats because the bitmap can be recycled between setBitmap and
                // the next draw.
                if (bitmapTextureId == -1 && bitmap != null && !bitmap.isRecycled()) {
                    int[] textures = new int[1];
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    GLES20.glGenTextures(1, textures, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    // Uploads the bitmap at level 0 into the texture bound just above; linear
                    // filtering with edge clamping needs no other levels.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    bitmapTextureId = textures[0];
                    // Makes the uploaded texture the blend source for the draw already running,
                    // since onDrawArraysPre reads the id after the queue has run.
                    setSecondTextureId(bitmapTextureId);
                }
            }
        });
    }

    /**
     * 第二个纹理的旋转和翻转.
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (rotation) {
            case ROTATION_90:
                coords = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                coords = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                coords = TEXTURE_ROTATED_270;
                break;
            default:
                coords = TEXTURE_NO_ROTATION;
                break;
        }
        // The tables are shared statics, so flipping works on a copy.
        coords = coords.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                // A flip mirrors each coordinate as 1 minus itself, so 0 becomes 1 and 1 becomes
                // 0.
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        // A direct buffer in native byte order is used because glVertexAttribPointer reads client
        // memory straight from it.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        synchronized (this) {
            texCoordBuffer2 = buffer;
        }
    }

    @Override
    public void onDrawArraysPre() {
        int texId;
        FloatBuffer coords;
        // The id and buffer are read together under the lock, so one draw always uses a matching
        // pair.
        synchronized (this) {
            texId = secondTextureId;
            coords = texCoordBuffer2;
        }
        GLES20.glUniform1f(enabledUniform, texId == -1 ? 0.0f : 1.0f);
        if (texId != -1) {
            GLES20.glEnableVertexAttribArray(texCoordAttribute2);
            coords.position(0);
            GLES20.glVertexAttribPointer(texCoordAttribute2, 2, GLES20.GL_FLOAT, false, 0, coords);
            // Unit 3 keeps the second texture off unit 0, where onDraw bound the input.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GLES20.glUniform1i(textureUniform2, 3);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a texture this filter created from a bitmap is deleted; an id passed to
        // setSecondTextureId belongs to the caller.
        if (bitmapTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{bitmapTextureId}, 0);
            bitmapTextureId = -1;
        }
    }
}
