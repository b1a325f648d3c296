/*
 * Decodes two local videos together and returns each combined frame as a Bitmap. prepare checks
 * that both files parse and have video, opens one native decoder per path, and sizes an int pixel
 * buffer from the first video's width and height. getMVFrame calls prepare lazily, has the native
 * side fill that buffer for a position, and copies the pixels into a new ARGB_8888 bitmap. The pts
 * of the last decoded frame and an end flag persist between calls, and release frees both
 * decoders; finalize also calls it.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

/**
 *
 * 从本地的2个视频(比如mv的2个视频中), 获取拼接后的bitmap.
 */
public class LanSongGetMVFrame 
{
	private long firstDecoder; 
	private long secondDecoder; 

	private String firstPath;
	private String secondPath;
	
	/**
	 * Set only by prepare; while false, each getMVFrame call tries prepare again.
	 */
	private boolean prepared;
	
	private long currentFramePts=0;
	
    private IntBuffer       pixelBuffer;
    
    private int frameWidth;

    private int frameHeight;
    
    public BoxMediaInfo mediaInfo;
    
    private boolean ended=false;
    
	public LanSongGetMVFrame(String pathA,String pathB)
	{
		firstPath=pathA;
		secondPath=pathB;
	}
	
	
	public  boolean prepare() {
		BoxMediaInfo firstInfo=new BoxMediaInfo(firstPath, false);
		BoxMediaInfo secondInfo=new BoxMediaInfo(secondPath, false);
		
		// If either file fails to parse or has no video, no decoder is opened and prepared stays
		// false.
		if(firstInfo.prepare() && firstInfo.isHaveVideo() && secondInfo.prepare() && secondInfo.isHaveVideo()){
			firstDecoder = BoxDecoder.decoderInit(firstPath);
			secondDecoder = BoxDecoder.decoderInit(secondPath);
			
			frameWidth=firstInfo.vWidth;
			frameHeight=firstInfo.vHeight;
			
			// One int per pixel, e.g. 720x1280 gives 921600 ints; the same buffer is reused for
			// every frame.
			pixelBuffer = IntBuffer.allocate(frameWidth * frameHeight);
			
			prepared=true;

			return true;
		}else{
			prepared=false;
			return false;
		}
	}
	/**
	 * 获取一帧图片
	 * @param currentPosUs 要获取一帧图片的位置(单位为:us,1毫秒=1000us)
	 * @return
	 */
	public Bitmap getMVFrame(long currentPosUs) 
    {
    	if(!prepared){
    		prepare();
    	}
    	if(prepared){
    		  currentFramePts=  BoxDecoder.decoderGetFrame( firstDecoder, secondDecoder, currentPosUs, pixelBuffer.array(), false);
    		  // Only the first decoder's end state decides whether a frame is returned or ended is
    		  // set.
    		  if(!BoxDecoder.decoderIsEnd(firstDecoder))
    		  {    			  
    			  Bitmap outputFrame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        		  // rewind sets the position to 0 so copyPixelsFromBuffer reads from the first
        		  // pixel.
        		  pixelBuffer.rewind();
        		  outputFrame.copyPixelsFromBuffer(pixelBuffer);
        		  ended=false;
        		  return outputFrame;
    		  }else{
    			  ended=true;
    			  return null;
    		  }
    	}else{
    		return null;
    	}
    }
	
	/**
	 * 获取下一帧最新的图片
	 * 
	 * 因为当前帧的位置是内部记录的, 所以函数会自动计算.
	 * 
	 * @return
	 */
	public Bitmap getMVFrame() 
    {
		return getMVFrame(-1);
    }
	
	/**
	 * 获取当前刚解析的一帧图片的pts位置. 单位us.
	 *  
	 * @return
	 */
	public long getCurrentFramePts(){
		return currentFramePts;
	}
	
	/**
	 *  是否结束了.
	 */
	public boolean isEnd(){
		return ended;
	}
	
	public void release() 
	{
		// Handles go back to 0 so a second release, such as the one from finalize, frees nothing
		// twice.
		if(firstDecoder!=0){
			BoxDecoder.decoderRelease(firstDecoder);
			firstDecoder = 0;
		}
		if(secondDecoder!=0){
			BoxDecoder.decoderRelease(secondDecoder);
			secondDecoder=0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		release();
	}
}
