package com.lansosdk.box;

public interface onDrawPadRunTimeListener {
    /**
     * Reports how long the pad has been running, in microseconds.
     */
    public void onRunTime(DrawPad v, long runTimeUs);
}
