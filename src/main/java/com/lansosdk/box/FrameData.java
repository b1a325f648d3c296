/*
 * Holds one output frame's width, height, timestamp and pixels in either a ByteBuffer or an
 * IntBuffer. Each constructor fills one buffer and nulls the other, and DrawPadHandler reads
 * byteBuffer first, then intBuffer.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * @hide
 * 输出帧的数据.
 *
 */
public final class FrameData {
    int width;
    int height;
    private int bufferType=0 ;

    ByteBuffer  byteBuffer;
    IntBuffer intBuffer;
    
    long timestamp=-1;
    
    public FrameData(int w, int h, ByteBuffer data, int mode,long timestamp) {
        width = w;
        height = h;
        bufferType=1;
        byteBuffer=data;
        this.timestamp=timestamp;
        this.intBuffer=null;
    }
    
    public FrameData(int w, int h, IntBuffer data, int mode,long timestamp) {
        width = w;
        height = h;
        bufferType=1;
        byteBuffer=null;
        this.intBuffer=data;
        this.timestamp=timestamp;
    }
}
