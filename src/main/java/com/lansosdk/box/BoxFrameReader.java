/*
 * Wraps a FrameDecoder for either one video or a color video paired with an alpha video. prepare
 * probes the source with BoxMediaInfo for its width and height, then builds and starts a decoder
 * at that size. getBitmap, getTimestamp and getBuffer forward straight to the decoder, so they
 * need a prepare that built one. getCurrentTimestamp and isEnd instead return 0 and false when
 * there is no decoder. release stops the decoder thread and drops both references, and finalize
 * calls it too.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public final class BoxFrameReader {
	
	private  String singlePath;
	private  String colorPath;
	private  String alphaPath;
	
	protected BoxMediaInfo mediaInfo;
	private FrameDecoder frameDecoder;
	private long timer = 0;
	private boolean isPlaying = true;

	private boolean hasFrame = false;

	public BoxFrameReader(String path)
	{
		this.singlePath=path;
		this.colorPath=null;
		this.alphaPath=null;
	}
	
	public BoxFrameReader(String colorPath,String alphaPath){
		this.singlePath=null;
		this.colorPath=colorPath;
		this.alphaPath=alphaPath;
	}
	
	
	/**
	 * Returns false when both paths are null or the probe fails, and otherwise returns start's
	 * result. In the pair case only the color file is probed, so the alpha video is decoded at the
	 * color video's width and height.
	 */
	public final boolean prepare()
	{
		if (this.singlePath != null){
			this.mediaInfo = new BoxMediaInfo(this.singlePath, false);
			if (this.mediaInfo.prepare())
			{
				this.frameDecoder = new FrameDecoder(this.singlePath,this.mediaInfo.vWidth,	this.mediaInfo.vHeight);
				return this.frameDecoder.start();
			}
		}else if(this.colorPath!=null){
			this.mediaInfo = new BoxMediaInfo(this.colorPath, false);
			if (this.mediaInfo.prepare()){
				this.frameDecoder = new FrameDecoder(this.colorPath,this.alphaPath, this.mediaInfo.vWidth,	this.mediaInfo.vHeight);
				return this.frameDecoder.start();
			}
		}
		
		return false;
	}
	
	public final Bitmap getBitmap(boolean lastBitmap)
	{
		return this.frameDecoder.getBitmap(lastBitmap);
	}

	public final long getTimestamp() {
		return this.frameDecoder.getFrameTimestamp();
	}

	public final IntBuffer getBuffer() {
		return this.frameDecoder.getBuffer();
	}

	
	public final long getCurrentTimestamp(){
		if(frameDecoder!=null){
			return frameDecoder.getCurrentFrameTimestamp();
		}
		return 0;
	}
	
	 /**
     * 判断是否播放完成.
     */
    public final boolean isEnd(){
    	if(this.frameDecoder!=null){
    		return this.frameDecoder.endReached;
    	}
    	return false;
    }

	/**
	 * A second call finds frameDecoder null and only clears mediaInfo again.
	 */
	protected final void release()
	{
		if (this.frameDecoder != null)
		{
			this.frameDecoder.stop();
			this.frameDecoder = null;
		}
		this.mediaInfo = null;
	}

	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
		release();
	}
	
	
}
