/*
 * GifLayer shows an animated GIF as a DrawPad layer. The constructor opens a native decoder and
 * decodes the first frame into an int pixel buffer, and initFilters builds the projection and
 * on-pad size once. Then isRenderable or advanceFrame decide when the next frame is due, upload
 * the buffer into one reused GL texture and start decoding the following frame. isRenderable hands
 * decoding to frameTask on a one-thread executor, while advanceFrame decodes inline. decoderLock
 * guards the buffer and decoder handle across upload, decode and release, and frameLock lets
 * prepareLayer block until initFilters has run.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;

import com.lansosdk.LanSongAe.utils.LanSongFileUtil;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.IntBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

public class GifLayer extends Layer{
    private static final String logTag = LSLog.TAG;

    /**
     * Geometry handed to the LayerDrawer that initFilters creates; drawLayer draws through that
     * drawer.
     */
    private final VertexArray geometry = new VertexArray(FilterType.DEFAULT);
    private final Object frameLock = new Object();

    /**
     * A single worker thread, so decodes scheduled by isRenderable run one after another, never in
     * parallel.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private GifFrameTask frameTask = new GifFrameTask(this);
    private ScheduledFuture scheduledTask;

    /**
     * Orthographic projection filled once in initFilters and passed to every draw call.
     */
    private float[] matrix = new float[16];

    /**
     * -1 means no texture exists yet; uploadTexture creates one on the first upload and returns
     * the same name afterwards.
     */
    private int textureId = -1;

    /**
     * Its vDuration, in seconds, sets how far loopOffset moves each time the GIF wraps around.
     */
    BoxMediaInfo mediaInfo;
    /**
     * Set only by the resource-id constructor, whose file is deleted in releaseResources; the path
     * constructor leaves it null so the caller's file is kept.
     */
    private String filePath = null;

    private boolean matrixReady = false;
    private boolean firstFrame = true;
    /**
     * lastRenderTimeUs and lastPtsUs pace isRenderable against the system clock; a
     * lastRenderTimeUs of 0 means no frame has been shown yet.
     */
    private long lastRenderTimeUs = 0;
    private long lastPtsUs = 0;
    /**
     * lastSyncTimeUs and accumulatedTimeUs pace advanceFrame against the layer's currentTimeUs; -1
     * means not started.
     */
    private long lastSyncTimeUs = -1;
    private long accumulatedTimeUs = 0;

    /**
     * Indicates that initFilters has finished.
     */
    private volatile boolean frameReady = false;

    /**
     * 0 means the decoder was never opened (prepare failed) or has been released; advanceFrame
     * skips decoding then.
     */
    long decoderHandle;
    /**
     * One int per pixel, layerWidth*layerHeight long, filled by decoderFrame and uploaded as RGBA
     * bytes; stays null if media info could not be prepared.
     */
    IntBuffer frameBuffer = null;
    /**
     * currentPts = lastFramePts + loopOffset. Each time the decoder reaches its end, the GIF's
     * length is added to loopOffset, so currentPts keeps rising across loops. With a GIF of
     * 1000000 µs, the restarted frames get 1000000 added.
     */
    long currentPts = 0, loopOffset = 0, lastFramePts = 0;

    /**
     * Set before a decode starts so a second one is not queued while the first is pending.
     */
    boolean decoding;
    Object decoderLock = new Object();

    /**
     * On success the layer size becomes the GIF's own size, replacing the width and height passed
     * in, and currentPts holds the first frame's time. On failure only an error is logged, so
     * frameBuffer stays null and isRenderable logs instead of uploading.
     */
    public GifLayer(Context context,int assets_gifResId,int width,int height,LanSongFilter extraFilter,DrawPadUpdateMode drawPadUpdateMode){
        super(width,height, extraFilter,drawPadUpdateMode);
        filePath = LanSongFileUtil.getFilePath(context,assets_gifResId);
        mediaInfo = new BoxMediaInfo(filePath);
        if(mediaInfo.prepare()){
            this.layerWidth = mediaInfo.vWidth;
            this.layerHeight= mediaInfo.vHeight;
            frameBuffer = IntBuffer.allocate(layerWidth*layerHeight);
            decoderHandle = BoxDecoder.decoderInit(filePath);
            currentPts = BoxDecoder.decoderFrame(decoderHandle, -1, frameBuffer.array());
        }else{
            Log.e(logTag,"GifLayer::  res File is error , info:"+mediaInfo.toString());
        }
    }
    /**
     * Same setup as the resource constructor, but nothing is logged on failure.
     */
    public GifLayer(String gifPath,int width,int height,LanSongFilter extraFilter,DrawPadUpdateMode drawPadUpdateMode){
        super(width,height, extraFilter,drawPadUpdateMode);
        filePath=null;
        mediaInfo = new BoxMediaInfo(gifPath);
        if(mediaInfo.prepare()){
            this.layerWidth = mediaInfo.vWidth;
            this.layerHeight= mediaInfo.vHeight;
            frameBuffer = IntBuffer.allocate(this.layerWidth*this.layerHeight);
            decoderHandle = BoxDecoder.decoderInit(gifPath);
            currentPts = BoxDecoder.decoderFrame(decoderHandle, -1, frameBuffer.array());
        }
    }

    @Override
    protected final void onInit() {

    }

    @Override
    protected final void applyPendingFilterOps(){
        super.applyPendingFilterOps();

    }
    /**
     * Builds the drawer, sets the projection and sizing while both sizes are known, then wakes
     * prepareLayer.
     */
    @Override
    protected final int initFilters() {
        super.initFilters();
        this.layerTransform=new LayerDrawer(geometry);
        // Runs at most once, and only when both the DrawPad and GIF sizes are positive. Until then
        // drawLayer draws nothing and setScale has no effect.
        if (!matrixReady && padWidth > 0 && padHeight > 0 && layerWidth>0 && layerHeight>0) {
            // Maps pad pixels 0..padWidth and 0..padHeight to clip space with the origin at the
            // bottom left, so the position set next is the pad centre.
            Matrix.orthoM(matrix, 0, 0, padWidth, 0, padHeight, -1, 1);
            matrixReady=true;

            layerTransform.setPosition((float) padWidth / 2, (float) padHeight / 2);
            layerTransform.setSize(layerWidth, layerHeight);

            // Scale comes from the aspect ratio: a 300x200 GIF gives factor 0.667 and scale (1.0,
            // 1.333); a 200x400 GIF gives factor 0.5 and scale (1.0, 1.0).
            if (layerWidth > layerHeight) {
                float factor = (float) layerHeight / (float) layerWidth;
                layerTransform.setScale(1.0f, factor * 2);
            } else {
                float factor = (float) layerWidth / (float) layerHeight;
                layerTransform.setScale(factor * 2, 1.0f);
            }
        }
        renderEffects();
        // Set only after renderEffects, so prepareLayer returns once initialisation is complete.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final void updateAnimations() {
        // Runs the filter chain on the latest uploaded texture before the base class updates;
        // drawLayer then draws getFilterOutput.
        applyFilterChain(textureId);
        super.updateAnimations();
    }

    @Override
    protected final void releaseResources() {
        // Teardown order: delete the copied file, stop further decodes, free the texture, then
        // release the decoder under decoderLock so it is not freed while a holder of that lock is
        // decoding or uploading.
        super.releaseResources();
        if (filePath!=null){
            OutputPaths.deleteFile(filePath);
            filePath = null;
        }
        if (scheduledTask!=null){
            // false lets a decode already running finish rather than interrupting it.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        executor.shutdown();
        if (textureId!=-1){
            GlUtil.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        synchronized (decoderLock) {
            if (decoderHandle!=0) {
                BoxDecoder.decoderRelease(decoderHandle);
                decoderHandle = 0;
            }
        }
    }
    @Override
    protected final boolean isAvailable() {
        // Reports the layer as available unconditionally.
        return true;
    }
    @Override
    protected final void drawLayer() {
        // Draws nothing until the projection exists and at least one frame has been uploaded.
        if(isVisibleNow() && matrixReady && textureId!=-1){
            layerTransform.draw(effectParams, this.matrix, getFilterOutput(), null);
        }
    }

    /**
     * 在此等待, 直到initFilters完成.
     */
    @Override
    protected final boolean prepareLayer() {

        // A signal from initFilters before this point is kept. Interrupts are swallowed and the
        // wait continues.
        synchronized (frameLock) {
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {}
            }
        }

        return frameReady;
    }

    /**
     * 按GIF帧时间与系统时间同步, 到时则上传当前帧并安排解码下一帧.
     *
     * @return 总是返回true.
     */
    @Override
    protected final boolean isRenderable() {
        // While hidden nothing is uploaded or decoded and the pacing fields stay as they were.
        if(!isVisibleNow()){
            return true;
        }

        boolean renderable = false;
        long pts = this.currentPts;
        // The first visible call renders at once and records the baseline wall time and pts.
        if (lastRenderTimeUs != 0) {
            long stepUs = (pts - lastPtsUs);
            // The frame step is clamped: negative to 0, over 10 s to 5 s. A step of 100000 µs
            // makes the next frame due 100 ms after the last render.
            stepUs = (stepUs < 0 ? 0 : (stepUs==0 ? stepUs : (stepUs > 0 && stepUs<=10000000) ? stepUs : 5000000));
            long scheduledTime = lastRenderTimeUs + stepUs;
            long sysTime = System.nanoTime() / 1000L;
            // A 100 µs tolerance: a frame due at 5000000 µs is shown once the clock reads 4999900
            // µs or later.
            if (sysTime < scheduledTime - 100) {
                renderable = false;
            } else {
                // The baseline restarts at the real render time, so a late frame delays every
                // later frame instead of letting them catch up.
                lastRenderTimeUs = System.nanoTime() / 1000L;
                lastPtsUs = pts;
                renderable = true;
            }
        } else {
            lastRenderTimeUs = System.nanoTime() / 1000L;
            lastPtsUs = pts;
            renderable = true;
        }

        if(renderable){
            if (frameBuffer != null) {
                // Uploading under decoderLock keeps a concurrent decode from rewriting the buffer
                // mid-upload; notifyAvailable fires only for the first uploaded frame.
                synchronized (decoderLock) {
                    textureId = uploadTexture(frameBuffer, this.layerWidth, this.layerHeight, textureId);
                    if (firstFrame) {
                        notifyAvailable();
                        firstFrame = false;
                    }
                }
            } else {
                Log.e(logTag,"GifLayer framebuffer===null");
            }

            if(!decoding){
                // Drops any queued copy of frameTask that has not started before scheduling a new
                // one with zero delay.
                executor.remove(frameTask);
                decoding = true;
                scheduledTask = executor.schedule(frameTask, 0, TimeUnit.MILLISECONDS);
            }
        }
        return true;
    }

    /**
     * 按图层当前时间同步GIF帧, 需要时在本线程直接解码下一帧.
     */
    protected final void advanceFrame() {
        if(!isVisibleNow()){
            return ;
        }

        boolean renderable = false;
        long pts = this.currentPts;
        // The first visible call renders at once and takes the current layer time as the sync
        // point.
        if (lastSyncTimeUs == -1) {
            lastSyncTimeUs = currentTimeUs;
            renderable = true;
        } else {
            // The step is measured from the sum of steps already taken, not from the last pts, and
            // clamped to 0 when negative and to 1 s when over 10 s. With pts 300000 and
            // accumulatedTimeUs 200000 the step is 100000; 120000 µs of layer time since the last
            // sync renders, and accumulatedTimeUs becomes 300000.
            long stepUs = (pts - accumulatedTimeUs);
            stepUs = (stepUs < 0 ? 0 : (stepUs==0 ? stepUs : (stepUs > 0 && stepUs<=10000000) ? stepUs : 1000 * 1000));
            long elapsedUs = (currentTimeUs - lastSyncTimeUs);
            if (elapsedUs > stepUs) {
                lastSyncTimeUs = currentTimeUs;
                accumulatedTimeUs += stepUs;
                renderable = true;
            } else if (Math.abs(stepUs - elapsedUs) < 1000) {
                lastSyncTimeUs = currentTimeUs;
                accumulatedTimeUs += stepUs;
                renderable = true;
            }
        }

        if(renderable){
            if (frameBuffer != null) {
                synchronized (decoderLock) {
                    textureId = uploadTexture(frameBuffer, this.layerWidth, this.layerHeight, textureId);
                    if (firstFrame) {
                        notifyAvailable();
                        firstFrame = false;
                    }
                }
            } else {
                Log.e(logTag,"GifLayer framebuffer===null");
            }
            if(!decoding){
                // Decodes inline on this thread, so the flag is cleared again before returning;
                // with a zero handle it stays set and later calls do not decode.
                decoding = true;
                if (decoderHandle!=0) {
                    synchronized (decoderLock) {
                        long pts2 = BoxDecoder.decoderFrame(decoderHandle, -1, frameBuffer.array());
                        // On end of stream the decoder is called with 0 and one GIF length is
                        // added to loopOffset: a vDuration of 2.5 s adds 2500000 µs.
                        if (BoxDecoder.decoderIsEnd(decoderHandle)) {
                            pts2 = BoxDecoder.decoderFrame(decoderHandle, 0, frameBuffer.array());
                            loopOffset += (long) (mediaInfo.vDuration * 1000000);
                        }
                        lastFramePts = pts2;
                        currentPts = lastFramePts+loopOffset;
                        decoding=false;
                    }
                }
            }
        }
    }

    /**
     * 首次创建纹理并上传数据, 之后只更新已有的纹理.
     */
    private static int uploadTexture(IntBuffer data, int width, int height, int textureId) {
        // Returns a newly generated texture name when textureId is -1, otherwise the one passed
        // in.
        int[] texture = new int[1];
        if (textureId == -1) {
            GlUtil.genTextures(1, texture, 0);
            GlUtil.bindTexture(GL_TEXTURE_2D, texture[0]);
            GlUtil.setTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            GlUtil.setTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            GlUtil.setTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GlUtil.setTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // Defines storage of width x height RGBA texels from the buffer; later calls replace
            // that same rectangle, so the size must not change between uploads.
            GlUtil.allocTexture(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, data);
        } else {
            GlUtil.bindTexture(GL_TEXTURE_2D, textureId);
            GlUtil.updateTexture(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, data);
            texture[0] = textureId;
        }
        return texture[0];
    }

    @Override
    public void setScale(float newScale) {
        // Ignored until initFilters has set up the drawer. The on-pad size is the GIF size times
        // the factor: 320x240 with 0.5 gives 160x120.
        if(matrixReady){
            float scaledWidth = layerWidth* newScale;
            float scaledHeight= layerHeight* newScale;
            layerTransform.setSize(scaledWidth, scaledHeight);
        }
    }
    @Override
    public void setScale(float xScale, float yScale) {
        if(matrixReady){
            // Each axis is scaled separately: 320x240 with (2, 0.5) gives 640x120.
            float scaledWidth = layerWidth* xScale;
            float scaledHeight= layerHeight* yScale;
            layerTransform.setSize(scaledWidth, scaledHeight);
        }
    }
}
