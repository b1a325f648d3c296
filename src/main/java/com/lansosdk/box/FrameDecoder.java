/*
 * Runs a native decoder on its own thread and hands frames to callers through a queue guarded by
 * queueLock. start spawns the thread, which opens one decoder handle, or two with an alpha file,
 * decodes five frames and then notifies waitLock. Afterwards the thread keeps the queue near five
 * slots, and getBitmap and getBuffer take slots from its head through takeFrame. At end of stream
 * a slot with no pixels is queued. In LOOP mode decoding goes on; otherwise state becomes 2, and
 * the thread exits once the consumer drains the queue. stop clears decoding and waits for the
 * thread's last notify, which follows the native release.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

// 在独立线程中解码视频帧, 提供 Bitmap 和 IntBuffer.
public final class FrameDecoder implements Runnable {
    // 解码buffer的当前数目
    private int queuedCount = 0;
    /**
     * Keeps run's loop going. The decode thread sets it; stop clears it, and so does takeFrame
     * once the queue is empty and state is 2.
     */
    private boolean decoding;
    private long decoderHandle;
    private long alphaDecoderHandle;
    private Queue frameQueue;
    // 0: 未开始, 1: 解码中, 2: 已到结尾
    private int state;
    /**
     * Guards frameQueue and queuedCount together in pollFrame and enqueue, so the two counts move
     * in step.
     */
    private Object queueLock ;

    private String filePath;
    private String alphaFilePath;

    private Bitmap lastBitmap ;
    private IntBuffer lastBuffer ;
    private int width;
    private int height;

    /**
     * signaled and waitLock form the handshake between the decode thread and start or stop.
     */
    private final Object waitLock = new Object();
    private volatile boolean signaled = false;
    /**
     * Set true by run right after the decoder handles are opened, before any frame is decoded, and
     * false again after they are released.
     */
    private boolean ready = false;

    public FrameDecoder(String filePath, String alphaFilePath, int width, int height)
    {
        lastBitmap = null;
        lastBuffer = null;
        this.queueLock  = new Object();
        this.filePath = filePath;
        this.alphaFilePath = alphaFilePath;
        this.width = width;
        this.height = height;
        state = 0;
        frameQueue = new LinkedList();
    }

    public FrameDecoder(String filePath, int width, int height) {
        lastBitmap = null;
        lastBuffer = null;
        this.queueLock  = new Object();

        this.filePath = filePath;
        this.alphaFilePath=null;
        this.width = width;
        this.height = height;
        this.state = 0;
        this.frameQueue = new LinkedList();
    }
    
    /**
     * A second call while decoding returns ready without making another thread. The wait is capped
     * at 300 ms: with five frames at 80 ms each (400 ms), start returns after 300 ms with ready
     * already true while the fourth frame is still decoding.
     */
    public final boolean start()
    {
        if (decoding)
            return ready;
        
        Thread decodeThread = new Thread(this);
        decodeThread.start();
        waitSignal();
        return ready;
    }


    /**
     * Busy-waits in 1 ms steps until a frame is queued. In LOOP mode the frames from the start
     * follow the end marker; in any other mode, once the end marker has been taken, this returns
     * null at once. When the queue is empty and state is 2, it ends decoding so the thread can exit.
     */
    private BufferSlot takeFrame() {
        if (endReached && endMode != MVLayerENDMode.LOOP)
            return null;
        
        BufferSlot queueBufferSlot = pollFrame();
        while (queueBufferSlot == null) 
        {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            queueBufferSlot = pollFrame();
            if ((state == 2) && (endReached))
            	break;
        }
        if ((frameQueue.size() == 0) && (state == 2)) {
            decoding = false;
            state = 0;
        }
        return queueBufferSlot;
    }

    /**
     * Every slot, even null or the end marker, becomes currentFrame, so after the marker
     * getCurrentFrameTimestamp reports the marker's time. Pixels go into a new ARGB_8888 bitmap;
     * width*height ints match its 4 bytes per pixel.
     */
    public final Bitmap getBitmap(boolean needLastFrame) {
        BufferSlot bufferSlot = takeFrame();
        currentFrame=bufferSlot;

        if ((bufferSlot != null) && (bufferSlot.buffer != null))
        {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(bufferSlot.buffer);
            // copyPixelsFromBuffer advances the position, so it is reset and later reads of the
            // same buffer start at the first pixel.
            bufferSlot.buffer.position(0);
            lastBitmap =bitmap;
            return bitmap;
        }

        // Without a new frame, true returns the previous bitmap, which is null if none was ever
        // made or stop has run.
        if(needLastFrame)
            return lastBitmap;
        else
            return null;
    }


    public final long getFrameTimestamp() {
        return getCurrentFrameTimestamp();
    }

    /**
     * Gives 0 before any frame has been taken, or after getBitmap took a null slot.
     */
    protected final long getCurrentFrameTimestamp() {
       if(currentFrame!=null){
            return currentFrame.timestamp;
       }
       return 0;
    }

    /**
     * Returns the slot's own IntBuffer. When no frame comes back, or at the end marker, which has
     * no pixels, the previous buffer is returned again.
     */
    public final IntBuffer getBuffer() {
        BufferSlot bufferSlot = takeFrame();
        if (bufferSlot != null && bufferSlot.buffer != null) {
            currentFrame = bufferSlot;
            lastBuffer = bufferSlot.buffer;
            return bufferSlot.buffer;
        }
        return lastBuffer;
    }

    private BufferSlot pollFrame() {
        synchronized (this.queueLock) {
            if ((this.frameQueue.size() > 0) && (this.queuedCount > 0)) {
                this.queuedCount -= 1;
                BufferSlot queueBufferSlot = (BufferSlot) this.frameQueue.poll();
                // endMarker is true only on the marker queued by decodeStep. endReached therefore
                // turns true as soon as that marker is polled.
                endReached = queueBufferSlot.endMarker;
                return queueBufferSlot;
            }
            return null;
        }
    }

    /**
     * Clears signaled and waits at most 300 ms; it returns true only when notified within that
     * time, and an interrupt just ends the wait early.
     */
    private boolean waitSignal() {
        synchronized (this.waitLock) {
            this.signaled = false;
            try {
                this.waitLock.wait(300L);
            } catch (InterruptedException e) {
            }
            return this.signaled;
        }
    }

    @Override
    public final void run()
    {
        this.decoderHandle = BoxDecoder.decoderInit(filePath);

        if(alphaFilePath!=null){
            this.alphaDecoderHandle=BoxDecoder.decoderInit(alphaFilePath);
        }

        this.ready = true;
        this.decoding = true;
        this.state = 1;
        // Five frames are decoded before start is released. This matches the queue limit of 5 in
        // decodeStep.
        for (int i = 0; i < 5; i++) {
            decodeStep();
        }
        synchronized (this.waitLock) {
            this.signaled = true;
            this.waitLock.notify();
        }

        while (this.decoding){
            decodeStep();
        }

        // Reached only after decoding turns false. Clearing the queue drops frames not yet taken,
        // and the notify that follows releases a stop waiting in waitSignal.
        BoxDecoder.decoderRelease(this.decoderHandle);
        BoxDecoder.decoderRelease(this.alphaDecoderHandle);
        this.decoderHandle = 0L;
        this.alphaDecoderHandle = 0L;
        this.ready = false;
        this.frameQueue.clear();

        synchronized (this.waitLock) {
            this.signaled = true;
            this.waitLock.notify();
        }
    }

    /**
     * Each decoded frame gets a fresh IntBuffer, so slots never share pixels; at 1280x720 that is
     * 921,600 ints, about 3.7 MB a frame. A frame with a negative timestamp that is not the end is
     * dropped. After queuing, it waits in 5 ms steps while five or more slots are queued. A step
     * that starts with 4 slots can add the marker and the first looped frame, so the queue can
     * reach 6. In any state other than 1 it just sleeps 1 ms, so run idles until decoding is
     * cleared.
     */
    private void decodeStep() {
        if (this.state == 1) {
            IntBuffer pixels = IntBuffer.allocate(this.width * this.height);

            long timestamp=0;
            if(alphaFilePath!=null){
                timestamp=BoxDecoder.decoderGetFrame(this.decoderHandle,this.alphaDecoderHandle,-1,pixels.array(),false);
            }else{
                timestamp = BoxDecoder.decoderFrame(this.decoderHandle, -1L, pixels.array());
            }

            if (BoxDecoder.decoderIsEnd(this.decoderHandle)) {
                // The marker keeps the end timestamp but carries no pixels, so getBitmap and
                // getBuffer fall back to their last results.
                enqueue(new BufferSlot(timestamp, null, true));
                if (this.endMode == MVLayerENDMode.LOOP)
                {
                    // The buffer from the call that hit the end is reused for the first frame
                    // decoded after the marker.
                    pixels.position(0);
                    long startTime;
                    if(alphaFilePath!=null){
                        startTime=BoxDecoder.decoderGetFrame(this.decoderHandle,this.alphaDecoderHandle,-1L,pixels.array(),false);
                    }else{
                        startTime=BoxDecoder.decoderFrame(this.decoderHandle,-1L,pixels.array());
                    }
                    enqueue(new BufferSlot(startTime, pixels, false));
                }else {
                    // No more frames are decoded once state is 2; takeFrame ends the loop after
                    // the consumer empties the queue.
                    this.state = 2;
                }
            } else if (timestamp >= 0L) {
                enqueue(new BufferSlot(timestamp, pixels, false));
            }
            
            while ((this.frameQueue.size() >= 5) && (this.decoding)) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
        }
        else {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

	private void enqueue(BufferSlot slot)
	{
		synchronized (this.queueLock)
		{
			this.frameQueue.offer(slot);
			this.queuedCount += 1;
		}
	}

	/**
	 * Does nothing unless ready is true. Clearing both last results makes getBitmap(true) and
	 * getBuffer return null until a new frame arrives. It returns after the thread's signal or
	 * after 300 ms, whichever comes first.
	 */
	public final void stop()
	{
		if (ready)
		{
			this.decoding = false;
			lastBitmap = null;
			lastBuffer = null;
			waitSignal();
		}
	}

	//default mode is MVLayerENDMode.LOOP; 
	private MVLayerENDMode endMode=MVLayerENDMode.LOOP;

	/**
	 * Set by getBitmap on every call, but by getBuffer only when a slot with pixels comes back.
	 */
	private BufferSlot currentFrame;
	/**
	 * Read by BoxFrameReader.isEnd. It mirrors the last polled slot, so in LOOP mode it is true
	 * only until the next frame is polled.
	 */
	boolean endReached=false;
}
