/*
 * Holds a media file's video and audio properties, which nativePrepare fills in when prepare()
 * succeeds. Before that the numeric fields are zero, so both isHave checks report false.
 */
package com.lansosdk.box;

import android.util.Log;

import java.io.File;

/**
 * 音视频文件的信息: prepare()后读取各字段. 时长单位是秒, 角度是顺时针的度数.
 * 字段由本库的native方法读文件得到, 视频, 音频和GIF都可以.
 */
public class BoxMediaInfo {

	public final String filePath;
	public String fileSuffix;	//文件后缀, 不带点, 如 mp4

	public int vWidth;	//显示的宽高, 旋转90/270度时是编码宽高对调后的值.
	public int vHeight;
	public int vCodecWidth;	//编码的宽高.
	public int vCodecHeight;
	public float vRotateAngle;
	public float vDuration;
	public float vFrameRate;
	public int vBitRate;

	public int aSampleRate;
	public int aChannels;
	public int aBitRate;
	public float aDuration;
	public String aCodecName;

	private final boolean printInfo;
	private boolean prepared = false;

	public BoxMediaInfo(String path) {
		this(path, false);
	}

	/**
	 * @param path 文件路径
	 * @param printInfo prepare成功后是否打印信息.
	 */
	public BoxMediaInfo(String path, boolean printInfo) {
		this.filePath = path;
		this.printInfo = printInfo;
		if (path != null) {
			int dot = path.lastIndexOf('.');
			// A dot counts only if it comes after the last slash. So /sdcard/clip.mp4 gives mp4,
			// while /sdcard/v1.0/clip gives no suffix and fileSuffix stays null.
			if (dot >= 0 && dot > path.lastIndexOf('/')) {
				fileSuffix = path.substring(dot + 1);
			}
		}
	}

	/**
	 * 读取文件信息; 文件不存在, 或既无视频又无音频时返回false.
	 */
	public boolean prepare() {
		// After one success, later calls return true without reading the file again. A failed
		// attempt is retried on the next call.
		if (!prepared && LanSoEditorBox.fileExist(filePath)) {
			prepared = nativePrepare(filePath) >= 0 && (isHaveVideo() || isHaveAudio());
			if (prepared && printInfo) {
				Log.i(LSLog.TAG, toString());
			}
		}
		return prepared;
	}

	public boolean isHaveVideo() {
		// Video presence is judged from the coded size, audio presence from the sample rate and
		// channel count.
		return vCodecWidth > 0 && vCodecHeight > 0;
	}

	public boolean isHaveAudio() {
		return aSampleRate > 0 && aChannels > 0;
	}

	public int getWidth() {
		return vWidth;
	}

	public int getHeight() {
		return vHeight;
	}

	@Override
	public String toString() {
		return "file:" + filePath + " video:" + vCodecWidth + "x" + vCodecHeight + " rotate:" + vRotateAngle
				+ " duration:" + vDuration + " fps:" + vFrameRate + " bitrate:" + vBitRate + "; audio:" + aCodecName
				+ " " + aSampleRate + "Hz " + aChannels + "ch bitrate:" + aBitRate + " duration:" + aDuration;
	}

	/**
	 * 打开文件, 把各字段写进本对象; 返回0成功, 小于0失败.
	 */
	private native int nativePrepare(String path);
}
