/*
 * Timer callback that asks the pad's render thread for a redraw, replacing any still-pending
 * refresh so ticks never pile up behind a slow frame.
 */
package com.lansosdk.box;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    private EncodingDrawPad drawPad;

    RefreshTimerTask(EncodingDrawPad pad) {
        drawPad = pad;
    }

    @Override
    public final void run() {
        if (drawPad.renderHandler != null && drawPad.running) {
            RenderHandler2 handler = drawPad.renderHandler;
            handler.removeMessages(RenderHandler2.MSG_REFRESH);
            handler.sendMessage(handler.obtainMessage(RenderHandler2.MSG_REFRESH));
        }
    }
}
