/*
 * Delivers AudioPad progress and completion callbacks on the thread of the given Looper. The
 * target is looked up through its weak reference for each message, so a collected pad just gets a
 * log line.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * AudioPad的消息处理: 601带有一个拆成两个int的时间戳, 603不带参数.
 */
public final class AudioPadHandler extends Handler {

	 /**
	  * owner is held strongly and target weakly. Messages go only to target and are
	  * dropped once it is collected.
	  */
	 public AudioPadHandler(AudioPad owner,AudioPad target, Looper looper) {
		        super(looper);
				pad = owner;
		        weakPad = new WeakReference<AudioPad>(target);
		    }
		    
		    private AudioPad pad;
		    private final WeakReference<AudioPad> weakPad;
		    @Override
	        public void handleMessage(Message msg) {
		        AudioPad target = weakPad.get();
		        if (target == null) {
		            Log.e("AudioPad", "unhandled events");
		            return;
		        }
		        
		        switch (msg.what) {
		        case 601:
		            // arg1 carries the high 32 bits and arg2 the low 32; the mask stops arg2's
		            // sign from spreading, e.g. arg1=1, arg2=-1 gives 0x1FFFFFFFF.
		            long time = (long) msg.arg1 << 32
		                    | ((long) msg.arg2) & (0xffffffffL);
		            target.notifyProgress(time);
		            break;
		        case 603:
		        	target.notifyCompleted();
					break;
		        }
		   }
}
