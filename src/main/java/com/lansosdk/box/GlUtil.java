/*
 * Static GL wrappers. Some forward to LSGLES; the rest call methods inherited from GLES20, so the
 * bare glXxx names resolve to GLES20. Many wrappers replace some arguments with fixed values, so
 * whatever a caller passes for those parameters has no effect. The constant used in each case is
 * given at that method.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;

public final class GlUtil extends GLES20 {
    public GlUtil() {
    }

    public static void useProgram(int program) {
        LSGLES.useProgram(program);
    }

    public static void activeTexture(int texture) {
        LSGLES.activeTexture(texture);
    }

    public static void attachShader(int program, int shader) {
        LSGLES.attachShader(program, shader);
    }

    /**
     * target is ignored; GL_FRAMEBUFFER is always the one bound.
     */
    public static void bindFramebuffer(int target, int framebuffer) {
        LSGLES.bindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    }

    public static void linkProgram(int program) {
        LSGLES.linkProgram(program);
    }

    public static void disableVertexAttribArray(int index) {
        LSGLES.disableVertexAttribArray(index);
    }

    /**
     * target is ignored, and GL_RENDERBUFFER is used in its place.
     */
    public static void bindRenderbuffer(int target, int renderbuffer) {
        LSGLES.bindRenderbuffer(GL_RENDERBUFFER, renderbuffer);
    }

    public static void bindTexture(int target, int texture) {
        LSGLES.bindTexture(target, texture);
    }

    /**
     * Always checks GL_FRAMEBUFFER; target is ignored.
     */
    public static int getFramebufferStatus(int target) {
        return LSGLES.checkFramebufferStatus(GL_FRAMEBUFFER);
    }

    public static void clearBuffers(int mask) {
        LSGLES.clear(mask);
    }

    public static void setClearColor(float red, float green, float blue, float alpha) {
        LSGLES.setClearColor(red, green, blue, alpha);
    }

    public static void compileShader(int shader) {
        LSGLES.compileShader(shader);
    }

    public static int createProgram() {
        return LSGLES.createProgram();
    }

    public static int createShader(int type) {
        return LSGLES.createShader(type);
    }

    public static void deleteShader(int shader) {
        LSGLES.deleteShader(shader);
    }

    /**
     * mode is ignored and every draw is a GL_TRIANGLE_STRIP; for example, count 4 draws the two
     * triangles of a quad.
     */
    public static void drawArrays(int mode, int first, int count) {
        LSGLES.drawArrays(GL_TRIANGLE_STRIP, first, count);
    }

    public static void enableVertexAttribArray(int index) {
        LSGLES.enableVertexAttribArray(index);
    }

    /**
     * Only renderbuffer is used. It is always attached as the depth attachment of the bound
     * GL_FRAMEBUFFER.
     */
    public static void attachDepthBuffer(int target, int attachment, int renderbufferTarget, int renderbuffer) {
        LSGLES.framebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderbuffer);
    }

    /**
     * Only texture is used. It is attached as GL_COLOR_ATTACHMENT0, as a GL_TEXTURE_2D at level 0.
     */
    public static void attachColorTexture(int target, int attachment, int textureTarget, int texture, int level) {
        LSGLES.framebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
    }

    /**
     * Passes every argument through unchanged, unlike allocTexture.
     */
    public static void updateTexture(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
        glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
    }

    /**
     * Always generates exactly one renderbuffer into element 0; n and offset are ignored.
     */
    public static void genRenderbuffer(int n, int[] renderbuffers, int offset) {
        glGenRenderbuffers(1, renderbuffers, 0);
    }

    /**
     * target, level and border are fixed to GL_TEXTURE_2D, 0 and 0, and the other arguments pass
     * through. A null pixels allocates storage without uploading anything.
     */
    public static void allocTexture(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, pixels);
    }

    /**
     * Generates one framebuffer. n is ignored, but offset is honoured.
     */
    public static void genFramebuffer(int n, int[] framebuffers, int offset) {
        glGenFramebuffers(1, framebuffers, offset);
    }

    /**
     * Passes n through, unlike genRenderbuffer and genFramebuffer.
     */
    public static void genTextures(int n, int[] textures, int offset) {
        glGenTextures(n, textures, offset);
    }

    public static int getError() {
        return LSGLES.getError();
    }

    public static int getAttribLocation(int program, String name) {
        return glGetAttribLocation(program, name);
    }

    /**
     * pname and offset are not used. The status is always written to element 0 of params.
     */
    public static void getProgramLinkStatus(int program, int pname, int[] params, int offset) {
        glGetProgramiv(program, GL_LINK_STATUS, params, 0);
    }

    /**
     * As with getProgramLinkStatus, pname and offset are ignored and the status lands in element
     * 0.
     */
    public static void getShaderCompileStatus(int shader, int pname, int[] params, int offset) {
        glGetShaderiv(shader, GL_COMPILE_STATUS, params, 0);
    }

    public static String getShaderInfoLog(int shaderId) {
        return glGetShaderInfoLog(shaderId);
    }

    /**
     * Always queries GL_RENDERER, whatever name is passed.
     */
    public static String getRendererString(int name) {
        return glGetString(GL_RENDERER);
    }

    /**
     * Always allocates GL_DEPTH_COMPONENT16 storage on GL_RENDERBUFFER; target and internalFormat
     * are ignored.
     */
    public static void setRenderbufferStorage(int target, int internalFormat, int width, int height) {
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
    }

    public static void setTexParameterf(int target, int param, float value) {
        LSGLES.texParameterf(target, param, value);
    }

    public static void setTexParameteri(int target, int param, int value) {
        LSGLES.texParameteri(target, param, value);
    }

    public static void setUniform1f(int location, float value0) {
        glUniform1f(location, value0);
    }

    public static void setUniform1i(int location, int value0) {
        GLES20.glUniform1i(location, value0);
    }

    public static void setUniform2f(int location, float value0, float value1) {
        glUniform2f(location, value0, value1);
    }

    /**
     * count is forced to 1 and offset to 0, so only the first two floats of vector are sent.
     */
    public static void setUniform2fv(int location, int count, float[] vector, int offset) {
        glUniform2fv(location, 1, vector, 0);
    }

    /**
     * Sends only the first four floats of vector; count and offset are ignored.
     */
    public static void setUniform4fv(int location, int count, float[] vector, int offset) {
        glUniform4fv(location, 1, vector, 0);
    }

    /**
     * Sends one untransposed 3x3 matrix starting at element 0; count, transpose and offset are
     * ignored.
     */
    public static void setUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        glUniformMatrix3fv(location, 1, false, value, 0);
    }

    /**
     * Sends one untransposed 4x4 matrix from the first 16 floats; count, transpose and offset are
     * ignored.
     */
    public static void setUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        glUniformMatrix4fv(location, 1, false, value, 0);
    }

    /**
     * Creates one texture on target GL_TEXTURE_EXTERNAL_OES with the four parameters set. The caller owns the
     * returned id.
     */
    public static int createTexture() {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        int textureId = textures[0];
        LSGLES.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        LSGLES.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        LSGLES.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        LSGLES.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        LSGLES.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
