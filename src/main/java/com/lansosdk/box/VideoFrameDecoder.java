/*
 * Decodes a video together with a mask video on a background thread, each through its own
 * BoxDecoder handle. Every frame is queued as a BufferSlot for pollFrame, with a fresh
 * width*height int buffer. When the source ends, an end marker with no buffer is queued. In LOOP
 * mode decoding then continues with a frame requested at timestamp 0. The thread waits while 10 or
 * more slots are queued. stop ends the loop once prepared is set, and both handles are then
 * released.
 */
package com.lansosdk.box;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

public final class VideoFrameDecoder implements Runnable {

    private boolean   prepared = false;
    private boolean   isRunning;
    private long      sourceHandle;
    private long      maskHandle;
    private Queue     frameQueue;
    /**
     * Counts queued slots and changes only under queueLock together with the queue. pollFrame
     * checks both before polling.
     */
    private int       availableFrames = 0;
    private MVLayerENDMode endMode = MVLayerENDMode.LOOP;

    private String    filePath;
    private String    maskPath;
    private int       width;
    private int       height;

    private Object queueLock = new Object();

    public VideoFrameDecoder(String videoPath, String maskPath, int width, int height) {
        this.filePath = videoPath;
        this.maskPath = maskPath;
        this.width = width;
        this.height = height;
        this.frameQueue = new LinkedList();
    }

    /**
     * prepared is set by the decode thread, so the value returned reflects only what that thread
     * has reached by the time this returns. isRunning is set here before the thread starts, so a
     * call made before the thread has prepared starts no second thread.
     */
    public final boolean start() {
        if (!isRunning) {
            isRunning = true;
            Thread t = new Thread(this);
            t.start();
        }

        return prepared;
    }

    public final BufferSlot pollFrame() {
        synchronized (this.queueLock) {
            // Returns null when nothing is queued instead of waiting.
            if (this.frameQueue.size() > 0 && this.availableFrames > 0) {
                --this.availableFrames;
                return (BufferSlot) this.frameQueue.poll();
            }
        }
        return null;
    }

    @Override
    public final void run() {
        // If the file cannot be probed or has no video, prepared stays false and the thread ends
        // without creating handles.
        BoxMediaInfo info=new BoxMediaInfo(this.filePath);
        if(info.prepare()){
            if(info.isHaveVideo()){
                this.sourceHandle = BoxDecoder.decoderInit(this.filePath);
                this.maskHandle = BoxDecoder.decoderInit(this.maskPath);

                this.prepared = true;
                this.isRunning = true;
                while (this.isRunning) {
                    // Each frame gets a new buffer because its queued slot keeps that buffer.
                    // Reusing one would overwrite frames still waiting in the queue.
                    IntBuffer buffer = IntBuffer.allocate(this.width * this.height);
                    long timeStamp = BoxDecoder.decoderGetFrame(sourceHandle, maskHandle,
                            -1L, buffer.array(), false);

                    if (BoxDecoder.decoderIsEnd(sourceHandle)) {
                        enqueueFrame(new BufferSlot(timeStamp, null, true));
                        // In LOOP mode the end marker is followed by a frame decoded with
                        // timestamp 0 instead of -1, reusing this pass's buffer. Consumers
                        // therefore see the marker first and then the restart.
                        if (this.endMode == MVLayerENDMode.LOOP) {
                            buffer.position(0);
                            long loopTimeStamp =
                                    BoxDecoder.decoderGetFrame(sourceHandle, maskHandle,
                                            0L, buffer.array(), false);
                            enqueueFrame(new BufferSlot(loopTimeStamp, buffer, false));
                        }
                    } else {
                        enqueueFrame(new BufferSlot(timeStamp, buffer, false));
                    }

                    // Waits in 5 ms steps while 10 or more slots are queued, and leaves early once
                    // stop has been called.
                    while (this.frameQueue.size() >= 10 && this.isRunning) {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                BoxDecoder.decoderRelease(sourceHandle);
                BoxDecoder.decoderRelease(maskHandle);
                sourceHandle = 0L;
                maskHandle = 0L;
                // Leftover slots are dropped after the handles are freed.
                prepared = false;
                this.frameQueue.clear();
            }else {
                this.prepared = false;
            }
        }else {
            this.prepared = false;
        }
    }

    private void enqueueFrame(BufferSlot frame) {
        synchronized (this.queueLock) {
            this.frameQueue.offer(frame);
            ++this.availableFrames;
        }
    }

    public final void setEndMode(MVLayerENDMode mode) {
        synchronized (this) {
            this.endMode = mode;
        }
    }

    /**
     * Before the thread sets prepared, this call has no effect and decoding goes on.
     */
    public final void stop() {
        if (this.prepared) {
            this.isRunning = false;
        }

    }
}
