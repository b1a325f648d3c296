package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Static forwarders to GLES20 and LSGLES. Like any GLES call, each one needs a GL context current
 * on the calling thread.
 */
public final class GlUtil extends GLES20 {
    public GlUtil() {
    }

    public static void useProgram(int textureId) {
        LSGLES.useProgram(textureId);
    }

    public static void activeTexture(int buffer) {
        LSGLES.activeTexture(buffer);
    }

    public static void attachShader(int paramId, int value) {
        LSGLES.attachShader(paramId, value);
    }

    public static void bindFramebuffer(int framebufferId, int bufferIndex) {
        LSGLES.bindFramebuffer(36160, bufferIndex);
    }

    public static void linkProgram(int resourceId) {
        LSGLES.linkProgram(resourceId);
    }

    public static void disableVertexAttribArray(int textureId) {
        LSGLES.disableVertexAttribArray(textureId);
    }

    public static void bindRenderbuffer(int attachmentId, int textureId) {
        LSGLES.bindRenderbuffer(36161, textureId);
    }

    public static void bindTexture(int textureUnit, int texture) {
        LSGLES.bindTexture(textureUnit, texture);
    }

    public static int getFramebufferStatus(int textureId) {
        return LSGLES.checkFramebufferStatus(36160);
    }

    public static void clearBuffers(int buffersIdArray) {
        LSGLES.clear(buffersIdArray);
    }

    public static void setClearColor(float red, float green, float blue, float alpha) {
        LSGLES.setClearColor(red, green, blue, alpha);
    }

    public static void compileShader(int featureId) {
        LSGLES.compileShader(featureId);
    }

    public static int createProgram() {
        return LSGLES.createProgram();
    }

    public static int createShader(int textureId) {
        return LSGLES.createShader(textureId);
    }

    public static void deleteShader(int param1) {
        LSGLES.deleteShader(param1);
    }

    public static void drawArrays(int parameter, int offset, int buffer) {
        LSGLES.drawArrays(5, offset, buffer);
    }

    public static void enableVertexAttribArray(int textureId) {
        LSGLES.enableVertexAttribArray(textureId);
    }

    public static void attachDepthBuffer(int textureId, int format, int level, int type) {
        LSGLES.framebufferRenderbuffer(36160, 36096, 36161, type);
    }

    public static void attachColorTexture(int textureId, int format, int target, int framebuffer, int level) {
        LSGLES.framebufferTexture2D(36160, 36064, 3553, framebuffer, 0);
    }

    public static void updateTexture(int textureId, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
        glTexSubImage2D(textureId, level, xoffset, yoffset, width, height, format, type, pixels);
    }

    public static void genRenderbuffer(int renderbufferId, int[] framebuffers, int depthBuffer) {
        glGenRenderbuffers(1, framebuffers, 0);
    }

    public static void allocTexture(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        glTexImage2D('\u0de1', 0, internalFormat, width, height, 0, format, type, pixels);
    }

    /**
     * Always creates exactly one framebuffer, so the array needs room at the given offset.
     */
    public static void genFramebuffer(int target, int[] framebufferId, int size) {
        glGenFramebuffers(1, framebufferId, size);
    }

    public static void genTextures(int c, int[] i, int offset) {
        glGenTextures(c, i, offset);
    }

    public static int getError() {
        return LSGLES.getError();
    }

    public static int getAttribLocation(int location, String name) {
        return glGetAttribLocation(location, name);
    }

    /**
     * pname and index are not used. The status is always written to element 0 of id.
     */
    public static void getProgramLinkStatus(int textureId, int textureUniform, int[] id, int index) {
        glGetProgramiv(textureId, 35714, id, 0);
    }

    public static void getShaderCompileStatus(int shader, int pname, int[] params, int index) {
        glGetShaderiv(shader, 35713, params, 0);
    }

    public static String getShaderInfoLog(int shaderId) {
        return glGetShaderInfoLog(shaderId);
    }

    /**
     * Always queries 7937, whatever name is passed.
     */
    public static String getRendererString(int name) {
        return glGetString(7937);
    }

    public static void setRenderbufferStorage(int target, int internalFormat, int width, int height) {
        glRenderbufferStorage(36161, 33189, width, height);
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
     * Exactly one vector is uploaded from element 0, whatever count and offset say. The same rule
     * holds for the other vector and matrix setters below.
     */
    public static void setUniform2fv(int location, int count, float[] vector, int offset) {
        glUniform2fv(location, 1, vector, 0);
    }

    public static void setUniform4fv(int location, int count, float[] vector, int offset) {
        glUniform4fv(location, 1, vector, 0);
    }

    public static void setUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        glUniformMatrix3fv(location, 1, false, value, 0);
    }

    /**
     * Always one matrix from element 0, with transpose false.
     */
    public static void setUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        glUniformMatrix4fv(location, 1, false, value, 0);
    }

    /**
     * Creates one texture on target 36197 with the four parameters set. The caller owns the
     * returned id.
     */
    public static int createTexture() {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        int textureId = textures[0];
        LSGLES.bindTexture(36197, textureId);
        LSGLES.texParameterf(36197, 10241, 9729.0F);
        LSGLES.texParameterf(36197, 10240, 9729.0F);
        LSGLES.texParameteri(36197, 10242, 33071);
        LSGLES.texParameteri(36197, 10243, 33071);
        return textures[0];
    }
}
