/*
 * Routes work to a RenderThread through this Handler's message queue. queueLayer, queueEvent,
 * queueRequest and onFrame post messages, and handleMessage dispatches each code to the matching
 * RenderThread method on the Looper thread. As a FrameCallback, it turns each layer frame's
 * timestamp into renderTimeUs on the strongly held thread before requesting a render. Dispatch
 * goes through a weak reference, so messages are dropped once that thread object is collected.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Handler for RenderThread.
 */
public final class RenderHandler extends Handler implements FrameCallback{
	
	private final int MSG_CAPTURE=3;  
	private final int MSG_FRAME_AVAILABLE=4;
	private final int MSG_ADD_LAYER=10; //add Layer
	private final int MSG_RELEASE_LAYER=11; //release Layer;
	/**
	 * Package-visible so RenderTimerTask can remove and post it; this code and MSG_FRAME_AVAILABLE
	 * both lead to renderFrame.
	 */
	static final int MSG_RENDER_FRAME=13; // 渲染一帧  
	private final int MSG_ADD_REQUEST=14; //addRequest
	private final int MSG_UPDATE_LAYER=15; //updateLayer
	private final int MSG_DROP_LAYER=16; //dropLayer
	private final int MSG_EVENT=17; //event
	private final int MSG_START=18; //start
	private final int MSG_STOP=19; //stop
	private final int MSG_SURFACE_CHANGED=20; //surfaceChanged
	private final int MSG_RELEASE=21; //release
	private final int MSG_REMOVE_LAYER=22; //release Layer
	
	private WeakReference renderThreadRef;
	
	private   RenderThread renderThread;
	/**
	 * Base timestamp of the first frame; it stays -1 until a positive timestamp arrives.
	 */
	private long lastTimestamp =-1;
	
	public RenderHandler(RenderThread thread,RenderThread   weakThread) {
		renderThread=thread;
		renderThreadRef=new WeakReference(weakThread);
	}
	
	public void queueLayer(Layer layer){
		sendMessage(obtainMessage(MSG_ADD_LAYER, layer));
	}
	
	public void queueEvent(RenderEvent event){
		sendMessage(obtainMessage(MSG_EVENT, event));
	}
	
	public void queueRequest(RenderRequest request){
		sendMessage(obtainMessage(MSG_ADD_REQUEST, request));
	}

	@Override 
	public void onFrame(Layer layer,long timestamp) {
		if(timestamp>=0){
			// The first positive timestamp becomes the base, unless it is under 0.1 after dividing
			// by 1e9, in which case the base is 0. For example, 50000000 gives 0.05, so the base
			// is 0 and renderTimeUs is 50000000. By contrast, 2000000000 becomes the base, so
			// renderTimeUs is 0.
			if( lastTimestamp==-1 && timestamp>0 ){  //计算第一帧.
				 lastTimestamp = timestamp;					
				 float vv=(float)timestamp /(1000000000.0f); //第一帧时间小于0.1秒时, 从0开始计时.
				 if(vv<0.1){
					 lastTimestamp=0; 
				 }
			}
			renderThread.renderTimeUs=timestamp - lastTimestamp;
		}
		// Negative timestamps skip the timing update but still post a render request.
		sendMessage(obtainMessage(MSG_FRAME_AVAILABLE, layer));
	}
	
	@Override
	public void handleMessage(Message inputMessage) {
		int what = inputMessage.what;
		RenderThread  rt=(RenderThread)renderThreadRef.get(); 
		if(rt==null){
			Log.w(RenderThread.TAG, "RenderHandler.handleMessage: weak ref is null");
			return;
		}
		
		switch (what) {
		case MSG_ADD_LAYER://  add Layer
			rt.queueLayer((Layer) inputMessage.obj);
			break;
		case MSG_RELEASE_LAYER: //release  Layer
			rt.releaseLayer((Layer)inputMessage.obj);
			break;
		case MSG_CAPTURE: //capture
			rt.capture();
			break;
		case MSG_RENDER_FRAME: //draw
			rt.renderFrame();
			break;
		case MSG_FRAME_AVAILABLE: // draw
			rt.renderFrame();
			break;
		case MSG_ADD_REQUEST://addRquest 
			rt.addRequest((RenderRequest)inputMessage.obj);
			break;
		case MSG_UPDATE_LAYER: //updateLayer
			rt.updateLayer((Layer) inputMessage.obj);
			break;
		case MSG_DROP_LAYER: //dropLayer
			rt.dropLayer((Layer) inputMessage.obj);
			break;
		case MSG_EVENT: //event
			rt.handleEvent((RenderEvent)inputMessage.obj);
			break;
		case MSG_START: //start
			rt.startRender();
			break;
		case MSG_STOP: //stop
			rt.stopRender();
			break;
		case MSG_RELEASE: //release...
			rt.release();
			break;
		// Handled the same way as MSG_RELEASE_LAYER.
		case MSG_REMOVE_LAYER: //release...
			rt.releaseLayer((Layer) inputMessage.obj);
			break;
		default:
			Log.e(RenderThread.TAG, "unknown message " + what);
		}
	
	}

}
