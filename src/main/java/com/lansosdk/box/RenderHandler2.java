/*
 * Handler on the draw pad's render-thread Looper that carries every GL-touching request there:
 * layer adds, removals and reordering, encoder start and stop, refreshes and quit. It also serves
 * as the frame callback given to video layers, where onFrame normalizes each timestamp into the
 * pad's videoTimestampNs and queues a render. Messages are dispatched through a weak reference to
 * the pad and dropped with a warning when it is empty.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class RenderHandler2 extends Handler implements FrameCallback {
    static final int MSG_QUIT = 3;
    /**
     * Private because only onFrame sends it; it is handled exactly like MSG_REFRESH.
     */
    private final int MSG_RENDER = 4;


    private final int MSG_ADD_LAYER = 10;
    static final int MSG_REMOVE_LAYER = 11;
    static final int MSG_REFRESH = 13;
    static final int MSG_BRING_TO_FRONT = 15;
    static final int MSG_BRING_TO_BACK = 16;
    private final int MSG_CHANGE_POSITION = 17;
    static final int MSG_START_ENCODER = 18;
    static final int MSG_STOP_ENCODER = 19;
    static final int MSG_REMOVE_ALL = 21;

    private EncodingDrawPad drawPad;
    private WeakReference drawPadRef;
    /**
     * -1 means no starting offset has been chosen yet.
     */
    private long lastTimestamp = -1;

    public RenderHandler2(EncodingDrawPad pad, EncodingDrawPad weakPad) {
        drawPad = pad;
        drawPadRef = new WeakReference<>(weakPad);
    }

    public final void addLayer(Layer layer) {
        sendMessage(obtainMessage(MSG_ADD_LAYER, layer));
    }


    public final void changeLayerOrder(LayerReorder reorder) {
        sendMessage(obtainMessage(MSG_CHANGE_POSITION, reorder));
    }


    /**
     * The first positive timestamp becomes the offset unless it is under 0.1 s, in which case the
     * offset is 0; with a first pts of 2,000,000,000 ns, a later 2,040,000,000 is stored as
     * 40,000,000. A negative timestamp leaves videoTimestampNs alone but still triggers a render.
     */
    @Override
    public final void onFrame(Layer layer, long timestamp) {
        if (timestamp >= 0) {
            if (lastTimestamp == -1 && timestamp > 0) {
                lastTimestamp = timestamp;
                float timeSeconds = timestamp / 1.0E9f;
                if (timeSeconds < 0.1) {
                    lastTimestamp = 0;
                }
            }
            timestamp = timestamp - lastTimestamp;
            drawPad.videoTimestampNs = timestamp;
        }

        sendMessage(obtainMessage(MSG_RENDER, layer));
    }


    public final void handleMessage(Message msg) {
        EncodingDrawPad encodingDrawPad;
        // MSG_QUIT ends Looper.loop in run, which then proceeds to teardown; render and refresh
        // messages both compose a frame through refreshFrame.
        int what = msg.what;
        encodingDrawPad = (EncodingDrawPad) drawPadRef.get();
        if (encodingDrawPad == null) {
            Log.w(EncodingDrawPad.LOG_TAG, "RenderHandler.handleMessage: weak ref is null");
            return;
        }
        Layer layer;

        switch (what) {
            case MSG_QUIT:
                Looper.myLooper().quit();
                break;
            case MSG_RENDER:
            case MSG_REFRESH:
                encodingDrawPad.refreshFrame();
                break;

            case MSG_ADD_LAYER:
                layer = (Layer) msg.obj;
                encodingDrawPad.attachLayer(layer);
                break;
            case MSG_REMOVE_LAYER:
                layer = (Layer) msg.obj;
                encodingDrawPad.detachAndReleaseLayer(layer);
                break;
            case MSG_BRING_TO_FRONT:
                layer = (Layer) msg.obj;
                if (layer != null) {
                    encodingDrawPad.moveLayerToTop(layer);
                }
                break;

            case MSG_BRING_TO_BACK:
                layer = (Layer) msg.obj;
                if (layer != null) {
                    encodingDrawPad.moveLayerToBottom(layer);
                }
                break;

            case MSG_CHANGE_POSITION:
                encodingDrawPad.changeLayerPosition2((LayerReorder) msg.obj);
                break;
            case MSG_START_ENCODER:
                encodingDrawPad.startEncoder();
                break;
            case MSG_STOP_ENCODER:
                encodingDrawPad.stopEncoder();
                break;

            case MSG_REMOVE_ALL:
                encodingDrawPad.releaseAllLayers();
                break;
            default:
                Log.e(EncodingDrawPad.LOG_TAG, "unknown message " + what);
                break;
        }
    }
}
