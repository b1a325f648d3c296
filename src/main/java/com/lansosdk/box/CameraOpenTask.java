/*
 * Helper-thread body for configure: opens the owner's camera with its current rate and id, then
 * clears owner.openThread.
 */
package com.lansosdk.box;

final class CameraOpenTask implements Runnable {
  private CameraRenderer owner;

  CameraOpenTask(CameraRenderer renderer) {
    this.owner = renderer;
  }

  public final void run() {
    try {
      CameraRenderer.callOpenCamera(this.owner, this.owner.frameRate, this.owner.cameraId);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.owner.openThread = null;
  }
}
