package com.lansosdk.box;

import java.util.TimerTask;

final class CameraTimerTask extends TimerTask {

	private DrawPadCameraRunnable renderer; 

	CameraTimerTask(DrawPadCameraRunnable t) {
		this.renderer = t;
	}

	@Override
	public void run() {
		// Ticks hold renderer.frameLock, so they never overlap other work under that lock.
		synchronized (renderer.frameLock) {
			DrawPadCameraRunnable.onTimerTick(renderer, true);
		}
	}

}
