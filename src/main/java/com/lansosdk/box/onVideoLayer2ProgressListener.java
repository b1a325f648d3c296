/*
 * Progress callback receiving a layer and its current time value.
 */
package com.lansosdk.box;

public interface onVideoLayer2ProgressListener {
    public void onProgress(Layer videoLayer, long currUs);
}
