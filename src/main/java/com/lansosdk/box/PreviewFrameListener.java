/*
 * Registered on the renderer's SurfaceTexture but does nothing per frame; frames are taken from
 * onPreviewFrame instead.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

final class PreviewFrameListener implements SurfaceTexture.OnFrameAvailableListener {
  private CameraRenderer owner;

  PreviewFrameListener(CameraRenderer renderer) {
    this.owner = renderer;
  }

  public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
  }
}
