/*
 * Pairs a timestamp with a byte array; the array is stored as passed, not copied.
 */
package com.lansosdk.box;

public final class TimedFrame {
    long timestampMs;
    byte[] data;

    public TimedFrame(long ts, byte[] data) {
        timestampMs = ts;
        this.data = data;
    }
}
