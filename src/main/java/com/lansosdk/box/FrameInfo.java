/*
 * Holds one frame's timestamp, key-frame flag and stored size, all set once in the constructor.
 */
package com.lansosdk.box;

/*
 * 每帧信息定义.
 */
public final class FrameInfo {
    private long timestamp;// 时间戳.
    private boolean keyFrame;//是否是关键帧.
    private  int size;//该帧的存储大小. 

    public FrameInfo(long timestamp, boolean keyFrame, int size) {
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
        this.size = size;
    }
}
