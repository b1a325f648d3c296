package com.lansosdk.box;

import android.util.Log;

/**
 * 把一个mp3文件解码成PCM, 按播放的速度推送到AudioLine中.
 * <p>
 * Frames of AudioLine.getFrameSize() bytes are pushed only while the line is recording and the
 * player is not paused. At the end of the file isRunning() turns false.
 */
public class AudioPlayer implements Runnable {
	private static final String TAG = LSLog.TAG;
	private final String path;
	private final AudioLine audioLine;
	private Thread thread = null;
	private volatile boolean running = false;
	private volatile boolean paused = false;

	public AudioPlayer(String mp3Path, AudioLine line) {
		this.path = mp3Path;
		this.audioLine = line;
	}

	public void start() {
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * Stops the thread and waits for it to end.
	 */
	public void stop() {
		running = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		AudioDecoder decoder = new AudioDecoder(path, audioLine.getSampleRate());
		if (!decoder.start()) {
			Log.e(TAG, "AudioPlayer cannot decode " + path);
			running = false;
			return;
		}
		byte[] frame = new byte[audioLine.getFrameSize()];
		// 1024 samples per frame, the same frame AudioLine encodes.
		long frameUs = 1024 * 1000000L / audioLine.getSampleRate();
		long nextUs = -1;
		while (running) {
			if (paused || !audioLine.isRecording()) {
				nextUs = -1;
				GlHelper.sleepMillis(5);
				continue;
			}
			if (!decoder.readSamples(frame)) {
				break; // 文件结束.
			}
			audioLine.pushAudioData(frame);

			long nowUs = System.nanoTime() / 1000;
			if (nextUs < 0) {
				nextUs = nowUs;
			}
			nextUs += frameUs;
			if (nextUs > nowUs) {
				GlHelper.sleepMillis((int) ((nextUs - nowUs) / 1000));
			}
		}
		decoder.release();
		running = false;
	}
}
