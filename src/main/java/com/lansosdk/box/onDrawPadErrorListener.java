package com.lansosdk.box;

public interface onDrawPadErrorListener {
    /**
     * Reports an error code, one of DrawPad.ERROR_*.
     */
    public void onError(DrawPad v, int what);
}
