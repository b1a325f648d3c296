/*
 * Callback receiving each camera preview frame's bytes and its Camera.
 */
package com.lansosdk.box;

import android.hardware.Camera;

public interface onCameraLayerPreviewListener {

	public void onCameraLayerFrame(byte[] data,Camera camera);
}
