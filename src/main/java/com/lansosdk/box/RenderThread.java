/*
 * Runs a Looper whose RenderHandler is created on this thread, and forwards layer add, remove,
 * update and capture work to the owning DrawPad. startRender sets drawEnabled and schedules a
 * RenderTimerTask every 40 ms. renderFrame runs and clears the queued requests, renders the pad's
 * layers and, when LayerShader.buildLayer succeeds, draws the pad's frame. When the loop ends,
 * rendering stops and the pad releases all layers.
 */
package com.lansosdk.box;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Looper thread behind RenderHandler. It draws the layers of the pad that owns it, on a frame
 * callback or on each RenderTimerTask tick while drawing is enabled.
 */
final class RenderThread extends Thread {
    static final String TAG = LSLog.TAG;

    RenderHandler renderHandler;
    volatile boolean drawEnabled = false;
    /**
     * Set by RenderHandler.onFrame: time of the last frame since the first one.
     */
    long renderTimeUs = 0;

    private final DrawPad pad;
    /**
     * Drained by renderFrame in the order added, then cleared.
     */
    private final ArrayList<RenderRequest> requests = new ArrayList<>();
    private Timer renderTimer = null;
    /**
     * 40 ms between ticks, which is 25 frames a second.
     */
    private static final long FRAME_INTERVAL_MS = 40;

    RenderThread(DrawPad pad) {
        this.pad = pad;
    }

    @Override
    public void run() {
        Looper.prepare();
        renderHandler = new RenderHandler(this, this);
        // loop() blocks until the looper quits, and the cleanup after it runs on this thread.
        Looper.loop();
        stopRender();
        pad.releaseAllLayers();
    }

    void queueLayer(Layer layer) {
        // Filters are set up before the pad can draw the layer.
        layer.initFilters();
        pad.addLayer(layer);
    }

    void releaseLayer(Layer layer) {
        // Detaching first stops the pad from drawing the layer before its resources are released.
        pad.detachLayer(layer);
        layer.releaseResources();
    }

    void updateLayer(Layer layer) {
        layer.onInit();
    }

    void dropLayer(Layer layer) {
        pad.detachLayer(layer);
    }

    void capture() {
        pad.captureSnapShot();
    }

    void addRequest(RenderRequest request) {
        requests.add(request);
    }

    void handleEvent(RenderEvent event) {
        event.run();
    }

    void renderFrame() {
        // Requests queued while drawing is off stay queued until a frame is drawn.
        if (!drawEnabled) {
            return;
        }
        for (RenderRequest request : requests) {
            request.run();
        }
        requests.clear();
        pad.renderLayers();
        // The frame is drawn only if buildLayer succeeds, and destoryLayer is called only in that
        // case.
        if (LayerShader.buildLayer(0f, 0f, 0f, 0f, 2)) {
            pad.drawFrame();
            LayerShader.destoryLayer();
        }
    }

    void startRender() {
        drawEnabled = true;
        // A repeated start only re-enables drawing, because the timer already exists.
        if (renderTimer == null) {
            renderTimer = new Timer();
            renderTimer.schedule(new RenderTimerTask(this), 0, FRAME_INTERVAL_MS);
        }
    }

    void stopRender() {
        drawEnabled = false;
        if (renderTimer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and the next startRender
            // creates a new one.
            renderTimer.cancel();
            renderTimer = null;
        }
    }

    void release() {
        stopRender();
        // Must be called on this thread, since myLooper returns the looper of the calling thread.
        Looper.myLooper().quit();
    }
}
