/*
 * Base for one audio source in a chain: subclasses implement prepare and start, and
 * dispatchSamples hands each buffer with its timestamp to every input added by addInput.
 * nextTimestampUs derives timestamps from a frame counter, checkFreeze tracks freeze ranges and
 * counts frozen time into elapsedNs, and repeat, stretch, looping and seek settings go to the
 * decoder.
 */
package com.lansosdk.box;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AudioLayer {
	protected int sampleRate = 44100;
	protected long currentTimeUs =0;

	protected long elapsedNs = 0;
	protected long offsetUs = 0; // 已经生效的冻结时长, elapsedNs在读到数据后加到这里.
	protected byte[]spareTempBuf= new byte[4096];
	
	protected float volume=1.0f;
	protected boolean muted=false;
	
	protected Object lock=new Object();
	protected AudioDecoder decoder = null;
	
    abstract boolean prepare(int sampleRate);
    abstract void start();

	int frameCount = 0;
	private List inputs;
	private Object inputLock=new Object();
	private ArrayList timeRanges = new ArrayList();

    public AudioLayer()
    {
        inputs = new ArrayList();

        // ensure we start at sample 0;
        frameCount = 0;

        for (int i = 0; i < spareTempBuf.length; i++)
        {
        	spareTempBuf[i]=0;
        }
    }
    
    protected final long nextTimestampUs()
    {
        // frameCount counts frames, and << 10 turns a frame index into a sample count. Frame 1 at
        // 44100 Hz gives 1000000*1024/44100 = 23219 us. The int shift overflows after 2^21 frames.
        return (long)(1000000.0 * ((frameCount++) << 10) / sampleRate);
    }
    
    protected void resetFrameCount(){
    	frameCount=0;
    }

    public void setVolume(float value){
    	// Negative values and a value equal to the current volume are ignored.
    	if(value!=volume && value>=0){
    		synchronized (lock) {
    			volume=value;
			}
    	}
    }
    
    public void setDisabled(boolean value){
    	muted=value;
    }
    
	public void setMute(boolean mute){
		 this.muted=mute;
	}

	public void setLooping(boolean isLoop){
		// Looping can only be switched on; a false argument or a null decoder only logs.
		if(isLoop && decoder!=null){
		  	 decoder.setLoop(isLoop);
		 }else{
			 Log.e("aSource", "decoder maybe null;");
		 }
	}
	public boolean seek(long timeUS){
		if(this.decoder!=null){
			return this.decoder.seekTo(timeUS);
		}else{
			return false;
		}
	}
	
	public void addTimeFreeze(long startTimeUS,long endTimeUS){
		timeRanges.add(new TimeRange(startTimeUS,endTimeUS));
    }
	/**
	 * 
	 * @param startTimeUS
	 * @param endTimeUS
	 * @param repeatCount
	 */
	public void addTimeRepeat(long startTimeUS,long endTimeUS , int repeatCount){
		synchronized (lock) {
			if(decoder!=null){
				decoder.addRateSegment(startTimeUS, endTimeUS, repeatCount);
			}
		}
	}
	/**
	 * 时间拉伸
	 * @param startTimeUS
	 * @param endTimeUS
	 * @param rate
	 */
	public void addTimeStretch(long startTimeUS , long endTimeUS,float rate){
		// Rates outside 0.5 to 2.0 are ignored without a log; a null decoder logs.
		if(rate>=0.5 && rate<=2.0){
        	synchronized (lock) {
				if(decoder!=null){
					decoder.addTimeRange(rate,startTimeUS,endTimeUS,false);
				}else{
					Log.i("lansongsdk", " ADS ERROR CODE 12548");
				}
			}	
		}
	}
	/**
	 * 检查当前的时间戳,是否在时间冻结的区域,如果在,则返回true,说明可以回调i下.
	 * 否则返回false;
	 * 同时在false的情况下,把已经经过的时间戳以后的区域置为失效的,
	 * @param currentTs
	 * @return
	 */
	protected final boolean checkFreeze(long currentTs) {

		// Ranges are checked in the order added. The first enabled range containing currentTs adds
		// 1024000000/sampleRate, 23219 at 44100 Hz, to elapsedNs and returns true. A range whose
		// end lies before currentTs is disabled here, so timestamps passed in are expected to
		// rise.
		if (timeRanges.size() == 0)
			return false;

		Iterator<TimeRange> iterator = timeRanges.iterator();
		while (iterator.hasNext()) {
			TimeRange timeRange = iterator.next();
			if (timeRange.enabled && (currentTs >= timeRange.startUs && currentTs <= timeRange.endUs)) {
				elapsedNs += (long) (1024000000.0 / sampleRate);
				return true;
			} else {
				if (currentTs > timeRange.endUs) {
					timeRange.enabled = false;
				}
			}
		}
		return false;
	}
	
    /**
     * 释放时断开所有的输入.
     */
    public void release(){
    	// Clearing under inputLock keeps it from running during a dispatch.
    	synchronized (inputLock) {
    		inputs.clear();
    	}
    }

    protected final synchronized void addInput(IAudioLayerInput input){
        synchronized (inputLock) {
            inputs.add(input);
		}
    }

    /**
     * Both methods lock this object and inputLock; inputs are called in the order they were added,
     * on the caller's thread.
     */
    protected final synchronized void dispatchSamples(byte[] samples,long timestampUs  )
    {
    	synchronized (inputLock) {
			Iterator iterator=inputs.iterator();
			while(iterator.hasNext() ){
				IAudioLayerInput input = (IAudioLayerInput)iterator.next();
				input.samplesInput(samples, timestampUs);
			}
		}
    }
}
