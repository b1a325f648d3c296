package com.lansosdk.box;

/**
 * 画板的刷新模式.
 * ALL_VIDEO_READY: 所有视频图层都有新画面时才刷新; AUTO_FLUSH: 按帧率自动刷新.
 */
public enum DrawPadUpdateMode {
    ALL_VIDEO_READY, AUTO_FLUSH
}
