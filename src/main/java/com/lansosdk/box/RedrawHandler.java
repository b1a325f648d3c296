/*
 * Drives a redraw loop: each handled message invalidates the layout and queues another empty
 * message on its redrawHandler 25 ms later.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Message;

final class RedrawHandler extends Handler {
	private ViewLayerRelativeLayout layout;

	RedrawHandler(ViewLayerRelativeLayout v) {
		super();
		layout = v;
	}

	@Override
	public final void dispatchMessage(final Message msg) {
		super.dispatchMessage(msg);
		layout.postInvalidate();
		layout.redrawHandler.sendEmptyMessageDelayed(0, 25);  
	}
}
