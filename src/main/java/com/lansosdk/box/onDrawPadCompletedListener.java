package com.lansosdk.box;

public interface onDrawPadCompletedListener {
    /**
     * Called when the pad has finished its work.
     */
    public void onCompleted(DrawPad v);
}
