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
	  * view is held strongly and concatAudio weakly. Messages go only to concatAudio and are
	  * dropped once it is collected.
	  */
	 public AudioPadHandler(AudioPad view,AudioPad concatAudio, Looper looper) {
		        super(looper);
				pad = view;
		        mWeakTextureView = new WeakReference<AudioPad>(concatAudio);
		    }
		    
		    private AudioPad pad;
		    private final WeakReference<AudioPad> mWeakTextureView;
		    @Override
	        public void handleMessage(Message msg) {
		        AudioPad textureView = mWeakTextureView.get();
		        if (textureView == null) {
		            Log.e("AudioPad", "unhandled events");
		            return;
		        }
		        
		        switch (msg.what) {
		        case 601:
		            // arg1 carries the high 32 bits and arg2 the low 32. The mask stops sign
		            // extension, so arg1=1 and arg2=-1 give 0x1FFFFFFFF.
		            long time = (long) msg.arg1 << 32
		                    | ((long) msg.arg2) & (0xffffffffL);
		            textureView.notifyProgress(time);
		            break;
		        case 603:
		        	textureView.notifyCompleted();
					break;
		        }
		   }
}
