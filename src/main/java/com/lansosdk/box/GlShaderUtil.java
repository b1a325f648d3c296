/*
 * Static helpers that build GL programs, upload bitmaps to 2D textures and copy float arrays into
 * direct buffers. createProgram compiles both shaders through compileShader and then links them.
 * It returns 0 when any stage fails, so callers check for 0 rather than catch exceptions. The
 * static block fills IDENTITY once.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlShaderUtil {
    private static String TAG = LSLog.TAG;
    public static final float[] IDENTITY = new float[16];

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if(vertexShader == 0) {
            return 0;
        } else {
            int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if(fragmentShader == 0) {
                return 0;
            } else {
                int programId = GlUtil.createProgram();
                if(programId == 0) {
                    Log.e(TAG, "Could not create program");
                }

                GlUtil.attachShader(programId, vertexShader);
                GlUtil.attachShader(programId, fragmentShader);
                GlUtil.linkProgram(programId);
                int[] linkStatus = new int[1];
                GlUtil.getProgramLinkStatus(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
                // When the link fails, the program is deleted and 0 is returned. The status is
                // read from element 0 because GlUtil.getProgramLinkStatus always writes there.
                if(linkStatus[0] != 1) {
                    Log.e(TAG, "Could not link program: ");
                    Log.e(TAG, GlUtil.glGetProgramInfoLog(programId));
                    GlUtil.glDeleteProgram(programId);
                    programId = 0;
                }

                return programId;
            }
        }
    }

    private static int compileShader(int shaderType, String source) {
        int shaderId = GlUtil.createShader(shaderType);
        GlUtil.glShaderSource(shaderId, source);
        GlUtil.compileShader(shaderId);
        int[] compileStatus = new int[1];
        GlUtil.getShaderCompileStatus(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // A status of 0 means the compile failed. The info log is printed before the shader is
        // deleted, because the log goes away with the shader.
        if(compileStatus[0] == 0) {
            Log.e(TAG, "Could not compile shader " + shaderType + ":");
            Log.e(TAG, " " + GlUtil.getShaderInfoLog(shaderId));
            GlUtil.deleteShader(shaderId);
            shaderId = 0;
        }

        return shaderId;
    }

    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycleBitmap) {
        int[] textureArray = new int[1];
        int resultId;
        // A textureId of -1 asks for a new texture with linear filtering, edge clamping and a full
        // texImage2D sized to the bitmap. Any other id is reused and only its pixels are replaced,
        // with texSubImage2D from (0, 0), so the bitmap must fit inside the texture allocated
        // earlier.
        if(textureId == -1) {
            GlUtil.genTextures(1, textureArray, 0);
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureArray[0]);
            GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
            android.opengl.GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            resultId = textureId;
            textureArray[0] = resultId;
        }

        resultId = textureArray[0];
        // Recycling waits until after the upload, because texImage2D and texSubImage2D read the
        // bitmap's pixels.
        if(recycleBitmap) {
            bitmap.recycle();
        }

        return resultId;
    }

    public static FloatBuffer toFloatBuffer(float[] array) {
        // Four bytes per float, so 8 floats take 32 bytes. Native order and position 0 let GL read
        // the buffer as floats from its start.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length << 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        floatBuffer.position(0);
        return floatBuffer;
    }

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }
}
