package com.lansosdk.box;

public interface onDrawPadThreadProgressListener {
    /**
     * Called on the pad's own thread with the current time in microseconds.
     */
    public void onThreadProgress(DrawPad v, long currentTimeUs);
}
