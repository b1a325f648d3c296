/*
 * Reads decoded video frames as ARGB ints into a caller's array, on the calling thread, through
 * native decoder handles opened in the constructor. When a mask path is given, a second handle is
 * opened and frames come from a call that takes both handles. release closes every open handle and
 * zeroes it.
 */
package com.lansosdk.box;

/**
 * 在调用线程上同步读取视频帧(可带一个mask视频)的ARGB像素, 通过BoxDecoder.
 */
final class FileFrameReader {

	private long handle;
	private long maskHandle;

	FileFrameReader(String videoPath, String maskPath) {
		handle = BoxDecoder.decoderInit(videoPath);
		// 0 stands for no mask, and readFrameAt and release both test for it.
		maskHandle = maskPath != null ? BoxDecoder.decoderInit(maskPath) : 0L;
	}

	/**
	 * 读下一帧到pixels, 返回时间戳(微秒).
	 */
	long readNextFrame(int[] pixels) {
		return readFrameAt(pixels, -1L);
	}

	/**
	 * 读timeUs处的一帧到pixels; timeUs为-1时读下一帧.
	 */
	long readFrameAt(int[] pixels, long timeUs) {
		if (maskHandle != 0L) {
			return BoxDecoder.decoderGetFrame(handle, maskHandle, timeUs, pixels, false);
		}
		return BoxDecoder.decoderFrame(handle, timeUs, pixels);
	}

	boolean isEnd() {
		return BoxDecoder.decoderIsEnd(handle);
	}

	void release() {
		BoxDecoder.decoderRelease(handle);
		if (maskHandle != 0L) {
			BoxDecoder.decoderRelease(maskHandle);
		}
		handle = 0L;
		maskHandle = 0L;
	}
}
