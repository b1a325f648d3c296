/*
 * Moves audio frames from a MicRecorder's queue to its encoder's writeAudio, with each frame's
 * millisecond timestamp, while recording is set. It sleeps 5 ms whenever nothing can be written.
 */
package com.lansosdk.box;

final class MicRecorderDispatchThread extends Thread {
    private MicRecorder recorder;

    MicRecorderDispatchThread(MicRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        while (this.recorder.recording.get()) {
            // While encoder is null, frames stay queued. They are written once an encoder is
            // present.
            if (!this.recorder.dataQueue.isEmpty() && this.recorder.encoder != null) {
                TimedFrame timedFrame=(TimedFrame) this.recorder.dataQueue.poll();
                this.recorder.encoder.writeAudio(timedFrame.data, timedFrame.timestampMs);
                continue;
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // drain what is left after recording stopped
        while (!this.recorder.dataQueue.isEmpty() && this.recorder.encoder != null) {
            TimedFrame timedFrame=(TimedFrame) this.recorder.dataQueue.poll();
            this.recorder.encoder.writeAudio(timedFrame.data, timedFrame.timestampMs);
        }

    }
}
