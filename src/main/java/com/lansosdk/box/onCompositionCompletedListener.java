/*
 * Callback with no arguments, invoked when a composition has completed.
 */
package com.lansosdk.box;

public interface onCompositionCompletedListener {
	
	public void onCompositionCompleted();
}
