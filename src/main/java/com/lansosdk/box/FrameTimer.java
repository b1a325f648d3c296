package com.lansosdk.box;

/**
 * Accepts frame timestamps that move forward; a frame whose pts is not after the last accepted
 * one is rejected, because the encoder needs rising timestamps.
 */
final class FrameTimer {
    private final String tag;
    private long lastPtsUs = -1;

    FrameTimer(String tag) {
        this.tag = tag;
    }

    /**
     * @param ptsUs the frame time in microseconds
     * @return true if the frame may be drawn
     */
    boolean checkPts(long ptsUs) {
        if (ptsUs <= lastPtsUs) {
            LSLog.w(tag + " frame pts " + ptsUs + " is not after the last " + lastPtsUs);
            return false;
        }
        lastPtsUs = ptsUs;
        return true;
    }
}
