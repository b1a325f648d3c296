/*
 * Static bridge to native graphics code: mostly native methods taking int handles, texture ids or
 * pixel arrays, plus a few Java helpers. buildLayer turns layers1's int status into a boolean,
 * destoryLayer forwards to layers2, and runLayer passes its two ints to layers3. setEditMode sets
 * a Java flag and calls a native setter, and getEditModeValue reads the native value back.
 * initLayer and releaseLayer have empty bodies.
 */
package com.lansosdk.box;

public class LayerShader {

    /**
     * Returns an int handle; the getters below and releaseProgramHandler each take an int named
     * handler.
     */
    public static native int createProgramHandler(int type);

    public static native int switchFilterShader(String shader);

    public static native void releaseProgramHandler(int handler);

    public static native int getPostion(int handler);

    public static native int getTexCoord(int handler);

    public static native int getPMatrix(int handler);

    public static native int getTMatrix(int handler);

    public static native int getAlphaHandler(int handler);

    public static native int getRedHandler(int handler);

    public static native int getGreenHandler(int handler);

    public static native int getBlueHandler(int handler);

    public static native int cen1(int handler);

    public static native int cen2(int handler);

    public static native int cen3(int handler);

    public static native int cen4(int handler);

    public static native int cen5(int handler);

    public static native int cen6(int handler);

    public static native int cen7(int handler);

    public static native int cen8(int handler);

    public static native int cen9(int handler);

    public static native int cen10(int handler);

    public static native int cen11(int handler);

    public static native int cen12(int handler);

    public static native int cen13(int handler);

    public static native int cen14(int handler);

    public static native int cen15(int handler);

    public static native int cen16(int handler);

    /**
     * Takes four float ratios and an input texture id and returns an int status, which buildLayer
     * counts as success only when it is 0.
     */
    public static native int layers1(float widthRatio, float heightRatio, float centerXRatio, float centerYRatio, int inputTextureId);

    public static native void layers2();

    public static native void layers3(int outputTextureId, int inputTextureId);

    /**
     * Empty body, so calling it has no effect; the same holds for releaseLayer.
     */
    public static void initLayer() {
    }

    public static void releaseLayer() {
    }

    public static native void High30();

    public static native void High31();

    /**
     * Passes straight to layers3 with the first vertex first and the vertex count second.
     */
    public static void runLayer(int first, int count) {
        layers3(first, count);
    }

    /**
     * 在OpenGL环境中, 该函数必须在渲染线程中运行.
     *
     * @param x
     * @param y
     * @param w
     * @param h
     * @param type
     * @return 成功返回true
     */
    public static boolean buildLayer(float x, float y, float w, float h, int type) {

        // x, y, w and h go in that order to layers1's widthRatio, heightRatio, centerXRatio and
        // centerYRatio, and type to inputTextureId. A result of 0 gives true and any other value
        // false.
        if (layers1(x, y, w, h, type) == 0) return true;
        return false;
    }

    /**
     * 在OpenGL环境中, 该函数必须在渲染线程中运行.
     */
    public static void destoryLayer() {
        // Takes no arguments and returns nothing, so the caller gets no status.
        layers2();
    }

    protected static native void gio2(int cPtr);

    protected static native void gio3();

    protected static native void gxo1();

    protected static native void gxo2(int texId, int antiSwizzle);

    //绑定rgbatexid.
    protected static native void gxo5(int uKNV, int vKNV, int uKLU, int vKLU, int yKLU, int aKNV);

    protected static native void gio1(int texId, int texIdU, int texIdV, int antiSwizzle);

    protected static native int gxo8();

    protected static native int gxo3(int texId);

    protected static native int gxo4(int texId);

    protected static native int gxo6(int a0);

    protected static native int gxo7(byte[] imagePlaneA, byte[] imagePlaneB, int byteCount);

    public static native void jniA2(byte[] data, int width, int height, int[] result);

    public static native void jniA1(byte[] data, int width, int height, int[] result);


    public static native void three1(byte[] pixels, int width, int height, int length);

    public static native void three2();

    protected static native int uxo1(int png);

    protected static native int uxo2(int png);

    protected static native int uxo3(int png);

    protected static native int uxo4(int png);

    protected static native int uxo5(int png);

    protected static native int uxo6(int png);

    protected static native int uxo7(int png);

    protected static native int uxo8(int png);

    protected static native int vxo1();

    protected static native int vxo2();



    /**
     * Sets the Java flag before the native setter; nothing in this class sets the flag back to
     * false.
     */
    public static void setEditMode(){
        editMode=true;

        setAo10();
    }

    /**
     * Reads the native value, not the editMode field.
     */
    public static int getEditModeValue(){
        return  getAo10();
    }

    /**
     * Static, so it is shared across the whole process.
     */
    protected static boolean editMode=false;
    private native static void setAo10();
    private native static int getAo10();


    /**
     * st1 returns a long, and st2 and st3 each take a long as their first argument.
     */
    protected static native long st1();

    protected static native int st2(long value, byte[] image, float cx, float cy, int range, int order, int id, int range1);

    protected static native int st3(long value);
}
