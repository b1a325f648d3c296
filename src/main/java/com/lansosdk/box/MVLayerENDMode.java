package com.lansosdk.box;

/**
 * MV图层播放到结尾时的处理方式.
 */
public enum MVLayerENDMode {
	/** 从头循环播放 */
	LOOP,
	/** 图层不可见 */
	INVISIBLE
}
