/*
 * Stops the pad's encoder, calls notifySignal, then calls finishStop on the pad with false.
 */
package com.lansosdk.box;

final class CameraStopTask implements Runnable {

    private DrawPadCameraRunnable pad;

    CameraStopTask(DrawPadCameraRunnable pad) {
        this.pad = pad;
    }

    @Override
    public void run() {
        pad.stopEncoder();
        pad.notifySignal();
        DrawPadCameraRunnable.finishStop(pad, false);
    }
}
