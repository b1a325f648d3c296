/*
 * Counts frames that reach CameraPreview's SurfaceTexture, so hasFrames can tell when more than 10
 * have arrived.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

final class FrameCounterListener implements SurfaceTexture.OnFrameAvailableListener {
	private CameraPreview owner = null;

	FrameCounterListener(CameraPreview preview) {
		owner = preview;
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		owner.frameCount++;
		// keep the counter bounded
		if (owner.frameCount > 50) {
			owner.frameCount = 50;
		}
	}

}
