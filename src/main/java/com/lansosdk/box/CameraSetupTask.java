/*
 * Runnable that starts the pad's encoder, then calls finishSetup on it with false.
 */
package com.lansosdk.box;

final class CameraSetupTask implements Runnable {

	private DrawPadCameraRunnable pad;

	CameraSetupTask(DrawPadCameraRunnable pad) {
		this.pad = pad;
	}

	@Override
	public void run() {
		pad.startEncoder();
		DrawPadCameraRunnable.finishSetup(pad, false);
	}

}
