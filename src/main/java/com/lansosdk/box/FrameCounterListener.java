package com.lansosdk.box;

import android.graphics.SurfaceTexture;

/**
 * Counts preview frames so that hasFrames can report when the preview has warmed up.
 */
final class FrameCounterListener implements SurfaceTexture.OnFrameAvailableListener {
	private CameraPreview owner = null;

	FrameCounterListener(CameraPreview paramCameraTexture) {
		owner = paramCameraTexture;
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture paramSurfaceTexture) {
		owner.frameCount++;
		// keep the counter bounded
		if (owner.frameCount > 50) {
			owner.frameCount = 50;
		}
	}

}
