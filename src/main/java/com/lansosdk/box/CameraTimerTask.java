package com.lansosdk.box;

import java.util.TimerTask;

final class CameraTimerTask extends TimerTask {

	private DrawPadCameraRunnable pad; 

	CameraTimerTask(DrawPadCameraRunnable pad) {
		this.pad = pad;
	}

	@Override
	public void run() {
		// Ticks hold pad.frameLock, so they never overlap other work under that lock.
		synchronized (pad.frameLock) {
			DrawPadCameraRunnable.onTimerTick(pad, true);
		}
	}

}
