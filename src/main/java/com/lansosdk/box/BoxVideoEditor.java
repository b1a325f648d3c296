/*
 * Builds ffmpeg-style argument arrays for audio concatenation and raw PCM conversion, hands them
 * to the native execute, and returns its result code.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 以ffmpeg命令行的形式执行音视频的提取, 合并, 拼接和转换; 命令在native层执行, 返回0表示成功.
 */
public class BoxVideoEditor {

	public static String TAG = LSLog.TAG;

	private EditorHandler handler = null;
	private EditorCallback progressListener = null;

	public BoxVideoEditor() {
		// Progress messages go to the constructing thread's looper, or to the main looper.
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		if (looper != null) {
			handler = new EditorHandler(this, this, looper);
		}
	}

	public void setOnProgessListener(EditorCallback l) {
		progressListener = l;
	}

	/**
	 * 进度, 由EditorHandler在创建线程上调用.
	 */
	void doOnProgressListener(int percent) {
		if (progressListener != null) {
			Log.d(TAG, "video editor progress:" + percent);
		}
	}

	/**
	 * 执行一条命令, 参数同ffmpeg程序的参数(不含程序名).
	 *
	 * @return 0表示成功, 其他为出错.
	 */
	public int executeVideoEditor(String[] cmdArray) {
		return execute(cmdArray);
	}

	/**
	 * 拼接编码格式和采样率都相同的音频文件, 不重新编码.
	 */
	public int concatAudio(String[] inFiles, String outPath) {
		// The concat demuxer reads its inputs from a temporary text list, one file line per input.
		// The list is deleted once the command returns.
		String listPath = OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(), ".txt");
		try {
			FileWriter writer = new FileWriter(listPath);
			for (String file : inFiles) {
				// A single quote inside a path is closed, escaped and reopened, so it's.mp3 is
				// written as 'it'\''s.mp3'.
				writer.write("file '" + file.replace("'", "'\\''") + "'\n");
			}
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "concat audio list error:" + e.toString());
			// If the list cannot be written, the method returns -1 before any command runs.
			return -1;
		}
		// -safe 0 accepts absolute paths in the list, -vn drops video, and -acodec copy keeps the
		// audio stream data unchanged.
		int ret = executeVideoEditor(new String[] { "-f", "concat", "-safe", "0", "-i", listPath, "-vn", "-acodec", "copy", "-y", outPath });
		OutputPaths.deleteFile(listPath);
		return ret;
	}

	/**
	 * 16位的单声道PCM转换为双声道PCM, 每个样点复制到两个声道.
	 */
	public int executePcmMonoToStero(String srcPcm, int sampleRate, String dstPcm) {
		return executeVideoEditor(new String[] { "-f", "s16le", "-ar", String.valueOf(sampleRate), "-ac", "1", "-i", srcPcm,
				"-af", "pan=stereo|c0=c0|c1=c0", "-f", "s16le", "-y", dstPcm });
	}

	/**
	 * 16位的PCM转换采样率, 声道数不变.
	 */
	public int executePcmConvertSamplerate(String srcPcm, int srcSampleRate, int channels, String dstPcm, int dstSampleRate) {
		// The first -ar and -ac describe the headerless input and the second pair sets the output.
		// So converting 44100 to 16000 resamples the audio while keeping the channel count.
		return executeVideoEditor(new String[] { "-f", "s16le", "-ar", String.valueOf(srcSampleRate), "-ac", String.valueOf(channels), "-i", srcPcm,
				"-ar", String.valueOf(dstSampleRate), "-ac", String.valueOf(channels), "-f", "s16le", "-y", dstPcm });
	}

	private native int execute(String[] cmdArray);
}
