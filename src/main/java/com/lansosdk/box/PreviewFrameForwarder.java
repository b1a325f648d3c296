/*
 * Relays raw preview bytes from the camera to CameraPreview's current listener.
 */
package com.lansosdk.box;

import android.hardware.Camera;

final class PreviewFrameForwarder
  implements Camera.PreviewCallback
{
  private CameraPreview owner;
  
  PreviewFrameForwarder(CameraPreview _owner)
  {
    this.owner = _owner;
  }
  
  public final void onPreviewFrame(byte[] data, Camera camera)
  {
    // Read anew on each frame, so setPreviewListener changes apply at once; a null listener drops
    // the frame.
    onCameraLayerPreviewListener listener = this.owner.previewListener;
    if (listener != null) {
      listener.onCameraLayerFrame(data, camera);
    }
  }
}
