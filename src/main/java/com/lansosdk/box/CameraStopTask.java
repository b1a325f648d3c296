package com.lansosdk.box;

final class CameraStopTask implements Runnable {

    private DrawPadCameraRunnable renderer;

    CameraStopTask(DrawPadCameraRunnable renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        // The encoder stops before waiters are signalled and the stop is finished.
        renderer.stopEncoder();
        renderer.notifySignal();
        DrawPadCameraRunnable.finishStop(renderer, false);
    }
}
