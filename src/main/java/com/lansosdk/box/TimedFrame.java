package com.lansosdk.box;

/**
 * One frame's bytes and timestamp. The array is stored as passed, not copied.
 */
public final class TimedFrame {
    long timestampUs;
    byte[] data;

    public TimedFrame(long ts, byte[] data) {
        timestampUs = ts;
        this.data = data;
    }
}
