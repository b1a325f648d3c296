/*
 * Reads a video's media info on construction and copies its size, rotation, frame rate, durations
 * and audio presence into public fields. It throws IOException when the info cannot be prepared,
 * there is no video stream, or the video lasts under 0.5 s.
 */
package com.lansosdk.box;

import java.io.IOException;

/**
 * 用于短视频编辑中,导入一个视频时用.
 *
 */
public class LSOVideoBody {	
	/**
	 * 这个视频的路径
	 */
	public String videoPath;
	
	public int width;	//视频的宽.  
	
	public int height;	//视频的高.  
	
	public float rotateAngle; //获取视频中记录的旋转角度.
	
	public int  frameRate; //视频的帧率.
	
    public float vDurationS;  		//视频帧的持续时间
    
    public float aDurationS;		//视频中音乐帧的持续时间
    
    public boolean hasAudio;
    
	public BoxMediaInfo info=null;
    
    private long startTime=0;   //! 开始的时间
	
	public LSOVideoBody(String path) throws IOException {
		info = new BoxMediaInfo(path);
		if(info.prepare() && info.isHaveVideo()){
			if(info.vDuration<0.5f  ){
				 throw new IOException("video path error. "+path);
			}else{
				this.videoPath=path;	
				
				this.width= info.getWidth();
				this.height=info.getHeight();
				this.rotateAngle=info.vRotateAngle;
				this.vDurationS=info.vDuration;
				this.hasAudio = info.isHaveAudio(); 
				// Rounded to the nearest integer: 29.97 becomes 30; getFrameRate returns the
				// unrounded value.
				this.frameRate = (int)(info.vFrameRate+0.5f);
				
				// aDurationS stays 0 when the file has no audio.
				if(hasAudio){
					aDurationS =info.aDuration;
				}
			}
		}else{
			 throw new IOException("video path error. "+path);
		}
	}	
	
	public void loading(){
		
	}
	
	/**
	 * 微视频显示时间.
	 * @return  适用于显示的持续时间
	 */
	public float getDurationS(){
		return this.vDurationS;
	}
	
	public float getFrameRate(){
		return this.info.vFrameRate;
	}

}
