package com.lansosdk.box;

import java.util.TimerTask;

final class RenderTimerTask extends TimerTask {
    private RenderThread renderThread; 
    
    RenderTimerTask(RenderThread t) {
        renderThread = t;
    }
    
    @Override
    public void run() {
    	
        if(renderThread.renderHandler!=null && renderThread.drawEnabled){
        	RenderHandler rh = renderThread.renderHandler;
            // Any pending frame message is removed first, so at most one waits in the queue.
            rh.removeMessages(RenderHandler.MSG_RENDER_FRAME);
            rh.sendMessage(rh.obtainMessage(RenderHandler.MSG_RENDER_FRAME));
        }
    }
}
