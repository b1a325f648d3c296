package com.lansosdk.box;

public interface onDrawPadProgressListener {
    /**
     * Reports the pad's progress as a current time in microseconds.
     */
    public void onProgress(DrawPad v, long currentTimeUs);
}
