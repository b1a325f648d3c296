/*
 * Captures microphone audio for a MicRecorder while its atomic recording flag is set. It reads up
 * to 2048 bytes per call and converts each read into a buffer twice as long. That buffer goes to a
 * PCM file when pcmOnly is set, and is otherwise queued with the current millisecond time. When
 * the flag clears, the recorder is stopped and released and any PCM file is closed.
 */
package com.lansosdk.box;

import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

final class MicRecorderRecordThread extends Thread {
	private MicRecorder recorder;
	private int counter = 0;

	MicRecorderRecordThread(MicRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int bufsize = AudioRecord.getMinBufferSize(44100, 16, 2);
		if (bufsize <= 6114) {
			bufsize = 6114;
		}

		this.recorder.audioRecord = new AudioRecord(1, 44100, 2, 2, bufsize);

		// The state is uninitialized when the microphone is not permitted or is busy. The state
		// does not change after construction, so the recorder is released and the thread ends.
		if (this.recorder.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			this.recorder.audioRecord.release();
			this.recorder.audioRecord = null;
			return;
		}

		ByteBuffer buffer = ByteBuffer.allocate(bufsize);
		this.recorder.audioRecord.startRecording();
		if (this.recorder.pcmOnly) {
			this.recorder.openPcmFile(new File(this.recorder.pcmPath));
		}

		while (this.recorder.recording.get()) {
			// This wait checks only paused. Clearing recording while paused keeps the thread here
			// until paused also clears.
			while (this.recorder.paused) {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			buffer.position(0).limit(0);
			int ret = this.recorder.audioRecord.read(buffer.array(), 0, 2048);
			++this.recorder.firstSampleTime;
			this.recorder.lastSampleTime = System.nanoTime();
			// Negative read results are logged with their value and skipped.
			if (ret >= 0 && ret < bufsize) {
				buffer.limit(ret);
				long time = System.currentTimeMillis();
				byte[] pcmBuf = new byte[ret << 1];
				this.recorder.convertPcm(buffer.array(), pcmBuf, ret);
				if (this.recorder.pcmOnly) {
					this.recorder.writePcmFile(pcmBuf);

				} else {
					this.recorder.dataQueue.add(new TimedFrame(time, pcmBuf));
				}
			} else {
				Log.e(MicRecorder.logTag, "MicRecorder read data result lenth error :length is:" + ret);
			}

		}

		// Stop runs before release. An exception here is printed, and the PCM file is still closed
		// afterwards.
		if (this.recorder.audioRecord != null) {
			try {
				this.recorder.audioRecord.stop();
				this.recorder.audioRecord.release();
				this.recorder.audioRecord = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (this.recorder.pcmOnly) {
			this.recorder.closePcmFile();
		}

	}
}
