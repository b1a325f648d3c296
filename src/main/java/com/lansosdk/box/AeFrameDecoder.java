/*
 * Decodes a media file on a background thread through a BoxDecoder handle into BitmapFrame objects
 * that a consumer takes with nextFrame. start sets up the optional seek, launches the thread and
 * waits up to 2 s for the loop to signal through waitLock. The loop reads the output size,
 * settings and frame-drop timing that configure sets, so setting them before start makes every
 * frame use them. Each kept frame is copied into a Bitmap, rotated, scaled and queued under
 * queueLock. release stops the loop and waits for its last signal.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.lansosdk.LanSongAe.LSOAEVideoSetting;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

public final class AeFrameDecoder implements Runnable {
	private String  filePath;
	/**
	 * Holds BitmapFrame objects. The decode thread offers them and the consumer polls them, both
	 * under queueLock. End of input is marked by a frame with a null bitmap.
	 */
	private Queue   frameQueue;
     
    private boolean running;
    private volatile boolean decoderReady = false;
    private final Object waitLock = new Object();
    private boolean seekDone;
    private boolean ended;
    private boolean stopRequested;
    
	private int width;
    private int height; 
    /**
     * The loop keeps only frames whose timestamp is greater than this, so -1 (no seek) lets every
     * non-negative timestamp through.
     */
    private long  seekTimestamp ;
	
	
    private  MediaInfoReader  mediaInfo;
    
    private  LSOAEVideoSetting settings;
    

    private Object queueLock = new Object();
    private long endTimestamp = -1L;
    private boolean seekPending;
    private long   decoderHandle;
    
    
    private int    outWidth=0;  
    private int    outHeight=0;
    private IntBuffer pixelBuffer;
    
    private long frameIntervalUs=0;
    /**
     * Source frame period in microseconds, e.g. 33333 for 30 fps. It is the tolerance for matching
     * a frame to its target time.
     */
    private long frameDuration=0;
    /**
     * The timestamp the next kept frame should match. 0 means no frame has been kept yet, so the
     * next frame starts the schedule.
     */
    private long nextFrameTime = 0;
    
	public AeFrameDecoder(MediaInfoReader mi) {
		this.mediaInfo = mi; 
		this.filePath = mi.filePath;
		this.width  = mi.vWidth;
		this.height = mi.vHeight;
		this.frameQueue = new LinkedList();
		this.ended = false;
		this.endTimestamp = 0;
		this.running = false;
		// 0 > 0 is always false, so the constructor always sets seekTimestamp to -1. Seeking is
		// configured in start.
		if( 0 > 0) {
			this.seekPending = true;
			this.seekTimestamp =0;
		} else {
			this.seekTimestamp = -1;
		} 
	}
	
    
    /**
     * Sets the output size and settings. Frame dropping takes effect only when frameRate is below
     * the source rate.
     */
    public void configure(int w,int h,int frameRate,LSOAEVideoSetting config) {
        settings=config;
        this.outWidth=w;
        this.outHeight=h;
    	// When the source rate does not exceed the target, frameIntervalUs and frameDuration keep
    	// their current values, which are 0 on a fresh instance, so no frames are dropped.
    	if(this.mediaInfo.vFrameRate<=frameRate){
            return; 
        }
        frameDuration =(long) (1000000.0f/this.mediaInfo.vFrameRate);
    	if(frameRate>0){
    	    // Target frame period in microseconds, rounded up so no target falls before its frame,
    	    // e.g. 15 fps gives 66667. A value of 0 disables dropping.
    	    frameIntervalUs=(1000*1000+frameRate-1)/frameRate;
    	}else {
    		frameIntervalUs=0;
    	}
    }
    
    
	public final boolean start(long startTime,long endTime) {
        if (!this.running) {
        	
         	if (startTime> 0) {
    			this.seekPending = true;
    			this.seekTimestamp =startTime;
    		}else{
    			this.seekTimestamp = -1;
    		}
        	
        	// The condition is always false, so endTimestamp keeps 0 from the constructor or -1
        	// from a finished loop. The end-time test in the loop needs a positive value, so it
        	// never fires either way.
        	if(0>0 && 0> startTime){
        		this.endTimestamp=0;
        	}
        	
            Thread decodeThread = new Thread(this);
            decodeThread.start();
            waitReady();
        } else {
            LSLog.e("start decoder error. is Decodering ...");
        } 
        return this.running;
     }

	/**
	 * Returns the head frame at once if one is queued. Otherwise it sleeps in 1 ms steps while the
	 * loop runs and the queue is empty, then polls again. It returns null only when the loop has
	 * stopped with nothing queued.
	 */
	public BitmapFrame nextFrame() {
		synchronized (this.queueLock) {
			if (this.frameQueue.size() > 0) {
				BitmapFrame frame = (BitmapFrame) this.frameQueue.poll();
				this.ended = frame.keyFrame;
				this.seekDone = frame.keyFrame;
				return frame;
			}
		}

		if (this.running) {
			while (this.running && this.frameQueue.size() == 0) {
				GlHelper.sleepMillis(1);
			}
		}

		BitmapFrame frame = null;
		synchronized (this.queueLock) {
			frame = (BitmapFrame) this.frameQueue.poll();
			if (frame != null)
				this.ended = frame.keyFrame;
		}
		
		return frame;
	} 
	
	
	@Override
	public void run() { 
		try {
	 		decodeLoop();
	 	} catch (Exception e1) {
	 		e1.printStackTrace();
	 		this.running = false;
	 	}  

	 }
	
	private void decodeLoop()
	{

		this.frameQueue.clear();
		this.seekDone = false;
		this.pixelBuffer = IntBuffer.allocate(this.width * this.height); 
		this.decoderHandle = BoxDecoder.decoderInit(this.filePath); 
		nextFrameTime=0;
	 
		this.running = true;
		this.ended=false;
		
		LSLog.d( "decoder start loop...");
		

		// Wakes start's waitReady once the handle exists. decoderReady is set under the lock so
		// waitReady's return sees it.
		synchronized (this.waitLock) {
			this.decoderReady = true;
	        this.waitLock.notify();
	    }
		while (this.running) { 
			long timeStamp = -1L; 
	 
			// A pending seek is used on the first pass only. The other path passes timeStamp,
			// which is still -1 here, where the seek path passes seekTimestamp.
			if (this.seekPending) {
        		
				this.pixelBuffer.position(0);
				timeStamp = BoxDecoder.decoderFrame(this.decoderHandle, this.seekTimestamp, this.pixelBuffer.array());
				
				this.seekPending = false;
			} else {
				this.pixelBuffer.position(0);
				timeStamp = BoxDecoder.decoderFrame(this.decoderHandle, timeStamp, this.pixelBuffer.array());
			}
			
			
			
			
	        // The loop ends when the decoder reports end, or when a timestamp passes a positive
	        // endTimestamp. The queued marker has no bitmap and tells the consumer the input is
	        // done.
	        if (BoxDecoder.decoderIsEnd(this.decoderHandle) || (this.endTimestamp > 0L && timeStamp > this.endTimestamp)) {
				this.running = false;
				this.ended=true;
				enqueueFrame(new BitmapFrame(timeStamp, null, true));
			}else{
                // Frames at or before the seek point are decoded but not queued. For example, with
                // a seek to 2000000, a frame at 1966667 is skipped.
                if(timeStamp > this.seekTimestamp ) {
                	// copyPixelsFromBuffer reads from the buffer's position, so the position is
                	// reset after the native write.
                	this.pixelBuffer.position(0);

                	// drop frames so the output follows the configured frame rate
                	boolean keepFrame;
                	if(frameIntervalUs==0){
        				keepFrame=true;
        			}else if(this.settings!=null && this.settings.isFrameRateSameAsJson==false){
        				keepFrame=true;
        			}else if(this.nextFrameTime==0){
        			    this.nextFrameTime = timeStamp + frameIntervalUs;
        				keepFrame=true;
        			}else { 
        				// Keeps a frame only if it is within one source period of the next target.
        				// Example: 30 fps source, 15 fps target, next target 66667: the frame at
        				// 66667 is kept, while the one at 33333 differs by 33334 and is dropped.
        				keepFrame = Math.abs( timeStamp-this.nextFrameTime )<this.frameDuration;
        				if(keepFrame){
        					this.nextFrameTime+= frameIntervalUs;
        				}
        			} 

        			if(keepFrame){
            			Bitmap bmp=Bitmap.createBitmap(AeFrameDecoder.this.width, AeFrameDecoder.this.height, Bitmap.Config.ARGB_8888);
            			bmp.copyPixelsFromBuffer(this.pixelBuffer);
            			
            			
            			if(bmp!=null){ 
            				float angle=this.mediaInfo.vRotateAngle;
            				boolean rotated=false;
            				if(angle!=0.0f){
            					Matrix rotateMatrix=new Matrix();
            					// Rotates about the bitmap centre into a new bitmap sized to the
            					// rotated bounds. For example, 90 degrees turns 1920x1080 into
            					// 1080x1920.
            					rotateMatrix.setRotate(angle, bmp.getWidth()/2.0f, bmp.getHeight()/2.0f);
            					bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotateMatrix, true);
            					rotated=true;
            				}
        
                            // Scaling stretches each axis separately to the output size. For
                            // example, 1080x1920 to 540x960 uses 0.5 for both axes, while
                            // 1920x1080 to 720x1280 gives 0.375 and about 1.185.
                            if(this.settings==null || this.settings.isSizeSameAsJson){
                            	Matrix m=new Matrix();
                            	int   bmpWidth   =   bmp.getWidth();    
                                int   bmpHeight   =   bmp.getHeight();  
                                
                                if(bmpWidth!=this.outWidth || bmpHeight!=this.outHeight){

                                	float scaleWidth = (float)this.outWidth/bmpWidth; 
                                	float scaleHeight= (float)this.outHeight/bmpHeight; 
                                	
                      		        m.setScale(scaleWidth, scaleHeight);  
                      		        
                      		        Bitmap tmpBit=bmp;
        					        bmp=Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, m, true);
        					        // Only the intermediate rotated bitmap is recycled here.
        					        if(rotated){
        					        	tmpBit.recycle();
        					        }
                                }
                            }
            			} 
    	  
            		
            			enqueueFrame(new BitmapFrame(timeStamp, bmp, false));
        			}
        			
			   } 
				  
			}
		   
			
			// The loop sleeps in 5 ms steps while 5 or more frames are queued. It leaves the wait
			// as soon as running turns false.
			while (this.frameQueue.size() >= 5 && this.running) {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// These resets let a later start begin without a stale seek, end or frame timer.
		BoxDecoder.decoderRelease(this.decoderHandle);
		this.decoderHandle = 0L;
		
        this.endTimestamp = -1L; 
        this.seekPending = false;
        this.nextFrameTime=0;

        // Only release sets stopRequested. This notify ends release's waitReady before the full
        // 2000 ms pass.
        if(this.stopRequested){
            synchronized (this.waitLock) {
            	this.decoderReady = true;
                this.waitLock.notify();
            }
        }
		return;

	}

	@Override
	protected void finalize() throws Throwable{
    	super.finalize();
    	if(this.running){
    		 this.running = false;
    		 waitReady();
    	}
    }
	
	
	/**
	 * Stops the loop and waits for its last signal, then marks the decoder ended. frameQueue is
	 * null afterwards, so this is the last call on the instance.
	 */
	public final void release() {
		this.frameQueue.clear();

		if(this.running){
			this.stopRequested=true;
		   	this.running = false;
		   	waitReady();
        }
		this.ended = true; 
		this.frameQueue = null;
		LSLog.d("AE Decoder released...");
	}
	
	
	
	private void enqueueFrame(BitmapFrame frame) {
		synchronized (this.queueLock) {
			this.frameQueue.offer(frame);
		}
	}
	 
	 
    /**
     * Clears decoderReady before waiting, so only a notify during this wait can make it true. It
     * returns false when the 2000 ms timeout expires first.
     */
    private  boolean waitReady() {
         synchronized(this.waitLock) { 
            this.decoderReady=false;
            try { 
            	this.waitLock.wait(2000);
            } catch (InterruptedException e) { 
            	LSLog.e("wait start time out .... wait(2000)");
            } 
         }
         return this.decoderReady;
    }
}
