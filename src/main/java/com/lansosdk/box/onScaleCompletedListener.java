/*
 * Completion callback receiving an ErrorNotifyTask and the new file path.
 */
package com.lansosdk.box;

public interface onScaleCompletedListener {

	public void onCompleted(ErrorNotifyTask t, String newPath);

}
