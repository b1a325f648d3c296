package com.lansosdk.box;

public interface onDrawPadOutFrameListener {
    /**
     * Reports one output frame; type 1 means obj is a Bitmap. ptsUs is the frame time in
     * microseconds.
     */
    public void onDrawPadOutFrame(DrawPad v, Object obj, int type, long ptsUs);
}
