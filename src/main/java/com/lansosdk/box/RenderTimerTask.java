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
            // Any pending 13 is removed first, so at most one waits in the queue. 13 is
            // MSG_RENDER_FRAME in RenderHandler.
            rh.removeMessages(13);
            rh.sendMessage(rh.obtainMessage(13));
        }
    }
}
