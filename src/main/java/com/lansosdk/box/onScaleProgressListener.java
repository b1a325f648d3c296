/*
 * Progress callback receiving an ErrorNotifyTask and current time in microseconds.
 */
package com.lansosdk.box;

public interface onScaleProgressListener {
	
	public void onProgress(ErrorNotifyTask t, long currentTimeUs);

}
