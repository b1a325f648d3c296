/*
 * Callback ShakeDetector calls from onSensorChanged when it detects a shake.
 */
package com.lansosdk.box;

public interface ShakeListener {
	void onShake();
}
