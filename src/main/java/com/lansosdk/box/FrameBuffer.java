/*
 * Builds an offscreen framebuffer with an RGBA color texture and a 16-bit depth renderbuffer of
 * the given size, plus a pass-through program that samples an external OES texture. draw copies
 * such an OES texture, for example one from createOesTexture, into the color texture. getTextureId
 * then exposes that texture as an ordinary 2D texture. Every method issues GL calls, so each needs
 * a current GL context on the calling thread. After release the arrays are null, so draw and
 * getTextureId throw.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

public final class FrameBuffer
{
    private static final String logTag = LSLog.TAG;
    private int[] framebuffers;
    private int[] renderbuffers;
    private int[] textures;
    private int program;
    private int positionAttrib;
    private int texCoordAttrib;
    /**
     * Only used to unbind the OES target at the end of draw.
     */
    private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    public FrameBuffer(int width, int height)
    {
        // The vertex shader passes through only the xy of the texture coordinate, and the fragment
        // shader needs the GL_OES_EGL_image_external extension to sample the external texture.
        this.program = GlShaderUtil.createProgram(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "void main() {\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = (inputTextureCoordinate).xy;\n" +
                        "}\n"
                ,
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform samplerExternalOES inputImageTexture;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}\n");

        // Looked up once here and reused by every draw; a name missing from the shader gives -1.
        this.positionAttrib = GlUtil.getAttribLocation(this.program, "position");
        this.texCoordAttrib = GlUtil.getAttribLocation(this.program, "inputTextureCoordinate");

        if (this.framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtil.glDeleteTextures(1, this.textures, 0);
            this.textures = null;
        }

        if (this.renderbuffers != null) {
            GlUtil.glDeleteRenderbuffers(1, this.renderbuffers, 0);
            this.renderbuffers = null;
        }
        this.framebuffers = new int[1];
        this.textures = new int[1];
        this.renderbuffers = new int[1];

        GlUtil.genFramebuffer(1, this.framebuffers, 0);
        GlUtil.genRenderbuffer(1, this.renderbuffers, 0);

        GlUtil.genTextures(1, this.textures, 0);
        // From here the constructor leaves this framebuffer, its texture (on unit 0) and the
        // renderbuffer bound when it returns.
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);

        // The null pixel pointer allocates storage without data, so the contents stay undefined
        // until the first draw clears them.
        GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.attachColorTexture(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[0], 0);
        GlUtil.bindRenderbuffer(GLES20.GL_RENDERBUFFER, this.renderbuffers[0]);
        // The depth storage matches the color size, because OpenGL ES 2.0 needs all attachments of
        // a complete framebuffer to have the same dimensions.
        GlUtil.setRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GlUtil.attachDepthBuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.renderbuffers[0]);
        int status = 0;
        // An incomplete framebuffer is only logged; the object is still built and later draws
        // target it anyway.
        if ((status = GlUtil.getFramebufferStatus(GLES20.GL_FRAMEBUFFER)) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(logTag, ": Failed to set up render buffer with status " + status + " and error " + GlUtil.getError());
        }

    }

    /**
     * Needs no instance. It returns a new texture name that is left bound to the external target,
     * with nearest minification, linear magnification and edge clamping. External textures have no
     * mipmaps, so the min filter must not be a mipmap mode.
     */
    public static int createOesTexture()
    {
        int[] tex=new int[1];
        GlUtil.genTextures(1, tex, 0);
        int texture = tex[0];

        GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GlUtil.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return texture;
    }

    /**
     * Clears color and depth to transparent black and then draws vertexCount vertices as a
     * triangle strip, so four vertices fill a quad. It sets no viewport, so the output covers
     * whatever viewport is current. It ends by unbinding the texture, the program and the
     * framebuffer, which leaves the default framebuffer bound.
     */
    public final void draw(FloatBuffer vertexBuffer, int offset, int vertexCount, int coordsPerVertex, int vertexStride, FloatBuffer texCoordBuffer, int texId, int texCoordStride) {

        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
        GlUtil.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GlUtil.useProgram(this.program);
        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GlUtil.enableVertexAttribArray(this.positionAttrib);
        GlUtil.glVertexAttribPointer(this.positionAttrib, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GlUtil.enableVertexAttribArray(this.texCoordAttrib);
        // The texture coordinate is read as 4 floats per vertex whatever coordsPerVertex is. A
        // tightly packed layout is therefore 16 bytes per vertex, and the shader keeps only the
        // first two values.
        GlUtil.glVertexAttribPointer(this.texCoordAttrib, 4, GLES20.GL_FLOAT, false, texCoordStride, texCoordBuffer);
        GlUtil.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.disableVertexAttribArray(this.positionAttrib);
        GlUtil.disableVertexAttribArray(this.texCoordAttrib);
        GlUtil.bindTexture(this.textureTarget, 0);
        GlUtil.useProgram(0);
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public final int getTextureId()
    {
        return this.textures[0];
    }

    public final void release()
    {
        // The program goes first and is marked -1, and each GL array is deleted only while it is
        // still non-null.
        GlUtil.glDeleteProgram(this.program);
        this.program = -1;
        if (this.framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtil.glDeleteTextures(1, this.textures, 0);
            this.textures = null;
        }

        if (this.renderbuffers != null) {
            GlUtil.glDeleteRenderbuffers(1, this.renderbuffers, 0);
            this.renderbuffers = null;
        }

    }
}
