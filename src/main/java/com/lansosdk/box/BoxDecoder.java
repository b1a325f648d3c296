package com.lansosdk.box;

/**
 * box压缩文件的解码接口.
 */
public class BoxDecoder {
	
	/**
	 * 初始化一个 解码引擎, 返回句柄
	 * @param path
	 * @return
	 */
	public  static native  long decoderInit(String path);
	
	/**
	 * 得到一帧数据.
	 * @param decoderValue
	 * @param timeMs
	 * @param outLen
	 * @param outParams
	 * @param isGetRGB
	 * @return
	 */
	public  static native  long decoderGetFrame(long decoderValue,long timeMs,long outLen,int[] outParams,boolean isGetRGB);
	/**
	 * 返回当前帧.
	 * @param decoderValue
	 * @param outLen
	 * @param outParams
	 * @return
	 */
	public  static native  long decoderFrame(long decoderValue,long outLen,int[] outParams);
	/**
	 * 释放解码引擎;
	 * @param decoderValue
	 * @return
	 */
	public  static native  int decoderRelease(long decoderValue);
	
	/**
	 * Takes the handle returned by decoderInit, like the other methods with a decoderValue
	 * parameter.
	 */
	public  static native  boolean decoderIsEnd(long decoderValue);
	
	public  static native  String decoderValue1();
	public  static native  String decoderValue2();
}
