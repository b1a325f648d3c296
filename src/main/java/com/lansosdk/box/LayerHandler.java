/*
 * Handler on the given looper that forwards layer events, chosen by message code, to a weakly held
 * layer. Once that layer is gone, messages are logged and dropped.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class LayerHandler extends Handler 
{
    private Layer layer;
    private final WeakReference layerRef;

    public LayerHandler(Layer layer, Layer mWeakLayer, Looper looper) {
        super(looper);
        this.layer = layer;
        this.layerRef = new WeakReference(mWeakLayer);
    }

    public final void handleMessage(Message message) {
        Layer target = (Layer)this.layerRef.get();
        if(target == null) {
            Log.e("LAY", "mWeakLayer=null");
        } 
        else {
            // Codes 804 and 805 go to static dispatchers on Layer, and 7804 calls the layer's own
            // onTimeChanged.
            switch(message.what) {
            case 804:
                Layer.dispatchAvailable(target);
                break;
            case 805:
                Layer.dispatchMVLayerEnd(target);
                break;
            // The low half is masked so a negative arg2 is not sign-extended: arg1 = 1 and arg2 =
            // -1 give 4294967296 + 4294967295 = 8589934591.
            case 7804:
                // arg1 holds the high 32 bits, arg2 the low 32 bits of the timestamp
                long timestamp = (long)message.arg1 << 32 | (long)message.arg2 & 4294967295L;
                target.onTimeChanged(target, timestamp);
            default:
                break;
            }
        }

    }
}
