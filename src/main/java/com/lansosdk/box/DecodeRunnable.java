package com.lansosdk.box;

import android.util.Log;

final class DecodeRunnable implements Runnable {

	private AudioDecoder mDecode;
	DecodeRunnable(AudioDecoder decoder) {
		mDecode=decoder;
	}

	@Override
	public final void run() {
		mDecode.sink = new CircularByteBuffer();
		mDecode.stretcher = new AudioStretcher(mDecode.sampleRate);
		mDecode.tempBuffer = new byte[mDecode.sampleRate * 10];

		// At the end of the file the thread stays until stop, so a later seekTo can decode again.
		try {
			while (mDecode.decoding) {
				if (mDecode.decodeStep() == 1) {
					Log.d(LSLog.TAG, " audio decoder end..");
					mDecode.ended = true;
				}
			}
		} finally {
			mDecode.decoding = false;
			mDecode.decodeThread = null;
		}
	}
}
