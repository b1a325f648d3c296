package com.lansosdk.box;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes pushed PCM audio data into an m4a file.
 * <pre>
 *   AudioLine audioline= new AudioLine(2,44100,64000);
 *   audioline.setOnAudioLineStartedListener(callback);
 *   audioline.prepare();
 *   audioline.start();
 *   
 *   audioline.pushAudioData(audioData);
 *   
 *   String outputAudioPath=audioline.stop();
 *   
 *   audioline.release();
 *       
 * </pre>
 */
public class AudioLine {
 
    private static final String TAG = LSLog.TAG;
    private final Object lock = new Object();
    protected long startTimeUs = -1;

    
    private boolean prepared = false;
    private final int bufferSizeInBytes;
    private int sampleRate = 44100;
    private int bitRate    = 64000;
    private int channels = 2;

    private String outputPath;
    private onAudioLineStartedListener startedListener=null;
    
    private float nanosPerFrame;
    long ptsOffsetNs = 0;
    long lastNanoTime;
    
    private long sampleCount = 0;

    private Semaphore semaphore = new Semaphore(1);

    
	volatile AtomicBoolean recording = new AtomicBoolean(false);
	
	LinkedBlockingQueue frameQueue;
	private AudioLineThread thread=null;
    
    AacEncoder encoder;
    
    public int getSampleRate(){
    	return sampleRate;
    }
    public int getBitRate(){
    	return bitRate;
    }
    
    public int getChannels(){
    	return channels;
    }
    
    /**
     * create AudioLine.
     * @param channels  2 for stereo, otherwise mono
     * @param sampleRate  44100
     * @param bitRate     64000
     */
    public AudioLine(int channels,int sampleRate,int bitRate){
    	
    	frameQueue = new LinkedBlockingQueue();
    	
    	// Any channel count other than 2 gets the mono buffer size, but the encoder still receives
    	// channels as given.
    	if(channels==2){
    		// 4096 bytes is 1024 samples at 2 bytes per channel, the same 1024 used in
    		// nanosPerFrame.
    		bufferSizeInBytes=4096;
    	}else{
    		bufferSizeInBytes=2048;
    	}
        
    	this.channels=channels;
    	this.bitRate=bitRate;
    	this.sampleRate=sampleRate;
    }
    
    public void prepare(){
    	synchronized (this) {
    		// Runs once: the output path, encoder and thread are created on the first call only.
    		if(!prepared){
	    		 outputPath=  OutputPaths.newPath("m4a");
	    		 
	    		 encoder= new AacEncoder();
	    		 encoder.configure(sampleRate, channels, bitRate, outputPath);
	    		 encoder.start();
	    		 
	    		 prepared=true;
	    		 Log.i(TAG,"save m4a file is:"+outputPath);
				
	    		 // One 1024-sample frame in ns: 1024 / 44.1 ms * 1e6 = 23219954 ns at 44100.
	    		 nanosPerFrame = (1024.0f / (sampleRate / 1000.0f)) * 1000 * 1000;
	    		 
	    		
	    		 thread=new AudioLineThread(this);
			}
		}
    }

    protected final String getOutputPath(){
    	return outputPath;
    }
    
    public void start(){
    	if (!prepared){
    		prepare();
    	}
    	// A Thread can be started only once, so calling start again after stop throws
    	// IllegalThreadStateException.
    	if(recording.get()==false){
    		
    		sampleCount = 0;
    		
    		// Set before the thread starts, whose loop runs only while recording.
    		recording.set(true);
    		
    		thread.start();
    		
    		if (startedListener != null){
    			startedListener.onStarted(this);
    		}
    	}
    }
    
    public void setOnAudioLineStartedListener(onAudioLineStartedListener l){
    	this.startedListener=l;
    }
    
    /**
     * the sizes of input data.
     * @return
     */
    public int getFrameSize(){
    	return bufferSizeInBytes;
    }
    public boolean isRecording(){
        return recording.get();
    }
    
    protected final void resetSampleCount(){
    	sampleCount = 0;
    }
    /**
     * 获得当前的PTS.
     */
    public long getCurrentPTSNS() {
    	
    	synchronized (lock) {
    		if (sampleCount == 0){
    			return 0;
    		}else{
    		    long  delta = System.nanoTime() - lastNanoTime; 
    		    Log.i(TAG,"delta is---->"+delta);
    		    return  ptsOffsetNs + delta;
    		}
		}
    }
    
    protected final void markStartTime(){
    	lastNanoTime = System.nanoTime();
    }
    
    
    /** 
     * push PCM data; its length must equal getFrameSize().
     * @param frameData
     */
    public void pushAudioData(byte[] frameData){
    	
    	// Set on the first push from wall-clock milliseconds times 1000, even when not recording.
    	if(startTimeUs==-1){
			startTimeUs=(System.currentTimeMillis()*1000);
		}
    	if(isRecording()){
    		// Null frames or frames of the wrong length are dropped without notice. Accepted
    		// frames are copied, so the caller may reuse its buffer.
    		if(frameData!=null && frameData.length==bufferSizeInBytes){
    			long timeStampMs=System.currentTimeMillis();
    			
    			synchronized (lock) {
    				// Assign data of pts offset.
    				sampleCount     += 1;
    				// Counts the frame just pushed: after the first push the offset is one frame
    				// duration.
    				ptsOffsetNs      = (long)(nanosPerFrame * sampleCount);	
    				lastNanoTime     = System .nanoTime();
				}
    			
    			//最后将timedFrame放入到队列中.
		    	byte[] frameClone = new byte[frameData.length];
		        System.arraycopy(frameData, 0, frameClone, 0, frameData.length);
		        frameQueue.add(new TimedFrame(timeStampMs, frameClone));
    		}
    	}
    }
    
	/**
	 * exit the recoding and release resource.
	 */
    public String stop(){
    	
    	// The recording flag is cleared and the semaphore released. The thread is joined, so the
    	// queued frames reach the encoder, before the encoder is drained and released.
    	if(recording.get()){
	    	try {
				recording.set(false);
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				semaphore.release();
			}
    	}
    	if(thread!=null){
    		try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
        if(encoder!=null){
        	encoder.drainOutput();
        	encoder.release();
        	encoder=null;
        }
    	
        sampleCount=0;
        
    	// Returns null if no output file exists.
    	if(OutputPaths.fileExists(outputPath)){
    		return outputPath;
    	}else{
    		return null;
    	}    	
    }
    
    /**
     * Release AudioLine. all resource has release, cannot be use again.
     */
    public void release(){
    	// Stops only while recording; outputPath is cleared in every case.
    	if(recording.get()){
    		stop();
    	}
    	outputPath=null;
    }

    /**
     * A new segment starts: the pts clock counts again from 0.
     */
    protected final void restartRecord(){
    	synchronized (lock) {
    		resetSampleCount();
    		markStartTime();
    	}
    }

    /**
     * Recording goes on after a pause: the pts clock is not advanced by the paused time.
     */
    protected final void resumeRecord(){
    	synchronized (lock) {
    		markStartTime();
    	}
    }
}
