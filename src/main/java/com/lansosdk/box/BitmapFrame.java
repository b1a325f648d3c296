/*
 * Pairs a Bitmap with a timestamp in microseconds and a key-frame flag, all set by the
 * constructor.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * 带时间戳的Bitmap帧.
 */
public final class  BitmapFrame {
	/**
	 * Bitmap的时间戳
	 */
	private long timestampUs;
	
	/**
	 * 传递过来的Bitmap.
	 */
	public Bitmap bitmap;
	
	/**
	 * 传递过来的Bitmap是否为关键帧.
	 */
	public boolean keyFrame;
	
	private int refCount = 1;
	
	public BitmapFrame(long timestampUs ,Bitmap bmp,boolean keyFrame){
		 this.timestampUs = timestampUs;
		 this.bitmap=bmp;
		 this.keyFrame=keyFrame;
	}
	
}
