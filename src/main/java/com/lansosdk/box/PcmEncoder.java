/*
 * Feeds a raw PCM file to AacEncoder in fixed 4096-byte chunks, then drains and releases the
 * encoder whether or not reading failed.
 */
package com.lansosdk.box;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 双声道16位的PCM文件编码为AAC的m4a文件.
 */
public class PcmEncoder {

	private static final String TAG = LSLog.TAG;

	/**
	 * 编码pcmPath到m4aPath; 最后不足一帧的数据补静音.
	 *
	 * @return 读文件出错时返回false.
	 */
	public boolean encodeToAac(String pcmPath, String m4aPath, int sampleRate, int bitRate) {
		AacEncoder encoder = new AacEncoder();
		encoder.configure(sampleRate, 2, bitRate, m4aPath);
		encoder.start();
		boolean ret = true;
		try {
			FileInputStream in = new FileInputStream(pcmPath);
			byte[] frame = new byte[4096];
			int n;
			while ((n = in.read(frame)) > 0) {
				// A read may return fewer bytes than asked, so the chunk is topped up and
				// zero-padded at end of file. For example, a 10,000-byte file gives chunks of
				// 4096, 4096, and 1808 bytes plus 2288 zeros.
				while (n < frame.length) {
					int r = in.read(frame, n, frame.length - n);
					if (r <= 0) {
						Arrays.fill(frame, n, frame.length, (byte) 0);
						break;
					}
					n += r;
				}
				encoder.queueInput(frame);
			}
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "pcm encode error:" + e.toString());
			ret = false;
		}
		// Loops until drainOutput returns -2, queuing null on each round, and stops after at most
		// 100 rounds so the loop always ends.
		for (int i = 0; i < 100 && encoder.drainOutput() != -2; i++) {
			encoder.queueInput(null);
		}
		encoder.release();
		return ret;
	}
}
