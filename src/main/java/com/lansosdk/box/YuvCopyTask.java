/*
 * Runs from the renderer's task queue on the rotator path. It splits a preview frame into the
 * owner's Y and chroma buffers, uploads both to the rotator, then returns the array to the camera.
 */
package com.lansosdk.box;

import android.hardware.Camera;

final class YuvCopyTask implements Runnable {
  private byte[] data;

  private int bufferlen;

  private Camera camera;

  private CameraRenderer owner;

  YuvCopyTask(CameraRenderer renderer, byte[] data, int len, Camera camera) {
    this.owner = renderer;
    this.data = data;
    this.bufferlen = len;
    this.camera = camera;
  }

  public final void run() {
	  if (this.owner.rotator != null) {
	      // Copy lengths come from the owner's buffers; the chroma copy starts at bufferlen, width
	      // × height, just past the Y plane.
	      System.arraycopy(this.data, 0, this.owner.yBuffer, 0, this.owner.yBuffer.length);
	      System.arraycopy(this.data, this.bufferlen, this.owner.uvBuffer, 0,
	          this.owner.uvBuffer.length);
	
	      this.owner.rotator.uploadUVFrame(this.owner.uvBuffer);
	      this.owner.rotator.uploadYFrame(this.owner.yBuffer);
	    }
    this.camera.addCallbackBuffer(this.data); // 用完尽快加回去
  }
}
