/*
 * Copies pushed NV21 frames into private buffers under frameLock. On the GL thread, render uploads
 * the latest frame and draws it into a pad-sized offscreen buffer whose texture callers read. Only
 * one frame is kept, so an upload that arrives before render replaces the earlier one.
 */
package com.lansosdk.box;

import android.content.Context;

/**
 * 把推入的NV21画面转成一个画板大小的RGBA纹理.
 *
 * uploadFrame可在任何线程调用, 它只复制数据; render在GL线程把最新的一帧上传给YuvTextureDrawer,
 * 再画进离屏缓冲, getTextureId返回那个缓冲的纹理.
 */
public class YuvFrameBuffer {

    private final Context context;
    private final int srcWidth;
    private final int srcHeight;
    private final OffscreenBuffer offscreen;
    private YuvTextureDrawer drawer;
    private boolean drawerMirror;
    private boolean drawerRotate;

    private final Object frameLock = new Object();
    private byte[] yData;
    private byte[] uvData;
    private boolean frameReady;
    private boolean mirror;
    private boolean rotate;

    public YuvFrameBuffer(Context context, int padWidth, int padHeight, int srcWidth, int srcHeight) {
        this.context = context;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.offscreen = new OffscreenBuffer(padWidth, padHeight);
        // NV21 layout is a full Y plane followed by interleaved chroma at half that size; for
        // example, 640x480 gives 307200 and 153600 bytes.
        this.yData = new byte[srcWidth * srcHeight];
        this.uvData = new byte[srcWidth * srcHeight / 2];
    }

    /**
     * @param data NV21数据
     * @param size 有效的字节数, 至少是宽*高*3/2
     * @param mirror 是否左右镜像
     * @param rotate 是否旋转90度
     */
    public void uploadFrame(byte[] data, int size, boolean mirror, boolean rotate) {
        // A frame smaller than both planes, or a size beyond the array, is dropped without notice.
        if (data == null || size < yData.length + uvData.length || data.length < size) {
            return;
        }
        synchronized (frameLock) {
            System.arraycopy(data, 0, yData, 0, yData.length);
            System.arraycopy(data, yData.length, uvData, 0, uvData.length);
            this.mirror = mirror;
            this.rotate = rotate;
            frameReady = true;
        }
    }

    /**
     * 在GL线程调用. 没有新的画面时, 纹理保持上一帧.
     */
    public void render() {
        synchronized (frameLock) {
            if (!frameReady) {
                return;
            }
            // A change of mirror or rotate since the last drawer builds a new one, passing rotate
            // as 90 or 0 degrees and the inverse of mirror.
            if (drawer == null || drawerMirror != mirror || drawerRotate != rotate) {
                drawer = new YuvTextureDrawer(context, srcWidth, srcHeight, rotate ? 90 : 0, !mirror);
                drawerMirror = mirror;
                drawerRotate = rotate;
            }
            drawer.uploadYFrame(yData);
            drawer.uploadUVFrame(uvData);
            frameReady = false;
        }
        // Drawing runs outside frameLock, so uploads from other threads are not held up during the
        // GL draw.
        offscreen.bind();
        drawer.draw();
        OffscreenBuffer.unbind();
    }

    public int getTextureId() {
        return offscreen.getTextureId();
    }

    public void release() {
        offscreen.release();
        // Clearing drawer makes the next render build a fresh one.
        drawer = null;
    }
}
