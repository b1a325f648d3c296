/*
 * Handler bound to the given looper that turns messages into calls on an ExtractVideoFrame. It
 * holds that frame only weakly, so queued messages never keep it alive.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

final class ExtractHandler extends  Handler	{
	private ExtractVideoFrame owner;
	private final WeakReference ownerRef;

	public ExtractHandler(ExtractVideoFrame owner,ExtractVideoFrame weakOwner, Looper looper) {
		super(looper);
		this.owner=owner;
		ownerRef = new WeakReference(weakOwner);
	}

	public final void handleMessage(Message msg)  {
	   // Once the frame has been collected, pending messages are logged and ignored instead of
	   // acted on.
	   ExtractVideoFrame frame = (ExtractVideoFrame) ownerRef.get();
	   if (frame == null) {
		   Log.e(ExtractVideoFrame.TAG, "VideoExtractBitmap went away with unhandled events");
		   return;
	   }
	   switch (msg.what) {
        case 2: {
            // Rebuilds the 64-bit pts: arg1 holds the high 32 bits and arg2 the low 32, masked
            // against sign extension; 5000000000 arrives as 1 and 705032704.
            long pts = ((long)msg.arg1 << 32) | ((long)msg.arg2 & 0xffffffffL);
            frame.onReceiveBitmap((Bitmap) msg.obj,pts);
            break;
        }
        case 3: 
        	 frame.onCompleted();
           break;
        
       case 4:{
           frame.receivedLastBitmap();
           break;
       }
        default:
           break;
	   }
	}
}
