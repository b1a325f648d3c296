package com.lansosdk.box;

final class CameraSetupTask implements Runnable {

	private DrawPadCameraRunnable renderer;

	CameraSetupTask(DrawPadCameraRunnable renderer) {
		this.renderer = renderer;
	}

	@Override
	public void run() {
		// The encoder is started before finishSetup reports setup done.
		renderer.startEncoder();
		DrawPadCameraRunnable.finishSetup(renderer, false);
	}

}
