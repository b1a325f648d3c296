package com.lansosdk.box;

public class BoxEncoder {
	
	/**
	 * 编码引擎的句柄.不为0代表正常
	 */
	private long handle = 0;

	/**
	 * 创建编码引擎, 使用2声道, 44100采样率, 64000码率的音频参数.
	 * 宽, 高和时长参数目前没有使用.
	 * @param dstPath   生成文件的路径. 如: /mnt/sdcard/pictureToVideo.mp4;
     * @param picWidth
     * @param picHeight
     * @param duration
	 * @return
	 */
	public final boolean start(String dstPath, int picWidth, int picHeight,int duration) {

		handle = encoderInit(dstPath,
				0,
				0,
				0, 0, 2, 44100, 64000);//添加音频参数.

		// A zero handle also makes writeAudio and release do nothing.
		if (handle != 0) {// 表示创建成功;
			return true;
		} else{ 
			return false;
		}

	}

	public final void writeAudio(byte[] buffer,long pts) {
		if(handle!=0){
			encoderWriteAudioFrame(handle,buffer, pts);
		}
	}

	public final void release() {
		if (handle != 0) {
			encoderRelease(handle);
		}
		// Zeroed even when already 0, so a second release never reaches encoderRelease.
		handle=0;
	}
	
	// 返回创建的句柄
	private native long encoderInit(String dstPath, int picWidth,int picHeight,int duration,int contentType,int numChannels, int sampleRate,int audioBitrate ); 
	private native long encoderRelease(long handle);
	private native int encoderWriteVideoFrame(long handle,byte[] bitmap, long pts);
	private native int encoderWriteAudioFrame(long handle,byte[] buffer, long pts);

}
