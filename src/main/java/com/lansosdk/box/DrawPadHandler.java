/*
 * Delivers pad events on the thread of the given Looper, switching on message codes. These cover
 * completion, record completion with a string, run time and progress as 64-bit values split across
 * arg1 and arg2, and errors. Snapshots and output frames arrive as raw pixel buffers and are
 * turned into ARGB_8888 bitmaps. Event targets come from a weak reference, so messages are dropped
 * once that pad is collected, while the out-frame gate reads the strongly held pad.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class DrawPadHandler extends Handler {

	private DrawPad pad;
	private final WeakReference padRef;
	
	public DrawPadHandler(DrawPad  pad ,DrawPad  weakPad,Looper looper ) {
		super(looper);
		this.pad=pad;
		this.padRef=new WeakReference(weakPad);

	}
	
	@Override
	public void handleMessage(Message inputMessage) {
		int what = inputMessage.what;
		DrawPad rt = (DrawPad) padRef.get();
		if (rt == null) {
			LSLog.e(  " unhandled events. error");
			return;
		}

		switch (what) {
			case 304: // completed
				rt.doOnCompletedListener(); 
				break;
			case 311: // record completed
					rt.doOnRecordCompletedListener((String)inputMessage.obj);
				break;
			case 303: // run time
				// arg1 holds the high 32 bits and arg2 the low ones, and masking arg2 stops sign
				// extension. For example, arg1=1 and arg2=-1 give 4294967296 + 4294967295 =
				// 8589934591.
				rt.notifyRunTime(((long) inputMessage.arg1 << 32) | (inputMessage.arg2 & 0xffffffffL));
				break;
			case 310: // progress
				rt.notifyProgress(((long) inputMessage.arg1 << 32) | (inputMessage.arg2 & 0xffffffffL));
				break;
			case 312: // error
				rt.notifyError(inputMessage.arg1);
				break;
				
			case 305: // snapshot
			{
				int width=inputMessage.arg1;
				int height=inputMessage.arg2;
				ByteBuffer obj=(ByteBuffer)inputMessage.obj;
				// copyPixelsFromBuffer needs at least width*height*4 bytes from the buffer's
				// current position.
				Bitmap snapshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				snapshotBitmap.copyPixelsFromBuffer(obj);
				rt.notifySnapShot(snapshotBitmap);
			}	break;
				
			case 308: // out frame
				// Frames are dropped unless a listener is set and output is enabled; a FrameData
				// with neither buffer set is ignored.
				if(pad.outFrameListener!=null && pad.outFrameEnabled){
					FrameData data=(FrameData) inputMessage.obj;
					if(data!=null){
						if(data.byteBuffer!=null){
							ByteBuffer obj=data.byteBuffer;
							Bitmap outFrameBitmap = Bitmap.createBitmap(data.width, data.height,
									Bitmap.Config.ARGB_8888);
							outFrameBitmap.copyPixelsFromBuffer(obj);
							rt.notifyOutFrame(outFrameBitmap,data.timestamp);
						}else if(data.intBuffer!=null){
							IntBuffer obj=data.intBuffer;
							Bitmap outFrameBitmap = Bitmap.createBitmap(data.width, data.height,
									Bitmap.Config.ARGB_8888);
							outFrameBitmap.copyPixelsFromBuffer(obj);
							rt.notifyOutFrame(outFrameBitmap,data.timestamp);
						}
					}
				}
				break;
			case 309: // snapshot
				{
					int width=inputMessage.arg1;
					int height=inputMessage.arg2;
					IntBuffer obj=(IntBuffer)inputMessage.obj;
					Bitmap snapshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					snapshotBitmap.copyPixelsFromBuffer(obj);
					rt.notifySnapShot(snapshotBitmap);
				}
				break;
		}

	}

}
