/*
 * Creates a framebuffer with a width x height RGBA color texture and no depth attachment, and
 * leaves both unbound when the constructor returns. begin binds the framebuffer, clears it to
 * transparent black and sets a width x height viewport. end binds the default framebuffer and sets
 * the viewport to outWidth x outHeight, so draws made between the two calls land in the texture.
 * release calls end first and then deletes the framebuffer and texture, after which begin throws
 * on the null array.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.util.Log;

public final class OffscreenBuffer2 {

    private int width;
    private int height;
    private int outWidth;
    private int outHeight;

    private int[] framebuffers;
    private int[] textures;
    private static final String logTag = LSLog.TAG;

    protected OffscreenBuffer2(int width, int height,int outWidth,int outHeight) {

        this.width = width;
        this.height = height;
        this.outWidth=outWidth;
        this.outHeight=outHeight;

        if (framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtil.glDeleteTextures(1, this.textures, 0);
            this.textures = null;
        }

        this.framebuffers = new int[1];
        this.textures = new int[1];

        GlUtil.genFramebuffer(1, this.framebuffers, 0);
        // The texture is set up on unit 3, which stays the active unit after the constructor.
        GlUtil.activeTexture(GLES20.GL_TEXTURE3);
        GlUtil.genTextures(1, this.textures, 0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);
        GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
        GlUtil.attachColorTexture(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[0], 0);
        int status = 0;
        // An incomplete framebuffer is only logged, and construction goes on.
        if ((status = GlUtil.getFramebufferStatus(GLES20.GL_FRAMEBUFFER)) != GLES20.GL_FRAMEBUFFER_COMPLETE){
            Log.e(logTag, ": Failed to set up render buffer with status " + status + " and OpenGLES error " + GlUtil.getError());
        }

        // The constructor unbinds the texture and framebuffer so that later GL calls do not write
        // into them by accident.
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    protected final void begin() {
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
        GlUtil.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The viewport switches to the buffer size; end switches it back to the output size, so
        // the two calls must be paired.
        GlHelper.setViewport(this.width, this.height);
    }

    protected final void end() {
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlHelper.setViewport(this.outWidth,this.outHeight);
    }

    protected final void release() {
        // end runs even when begin was never called, so release always leaves the default
        // framebuffer bound with an outWidth x outHeight viewport.
        end();
        if (this.framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtil.glDeleteTextures(1, this.textures, 0);
            this.textures = null;
        }

    }

}
