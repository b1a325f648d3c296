/*
 * Feeds PCM frames queued on a MicLine to its processPcmData while the line's running flag is set.
 * Unless the volume is exactly 1.0 or the data is null, each frame first goes through audio1 with
 * the line's volume. An empty queue is checked again after a 1 ms sleep.
 */
package com.lansosdk.box;

final class MicLineProcessThread extends Thread {
    private MicLine micLine;

    MicLineProcessThread(MicLine micLine) {
        this.micLine = micLine;
    }

    /**
     * The byte argument is ignored. This constructor only delegates to the one-argument
     * constructor.
     */
    MicLineProcessThread(MicLine micLine, byte unused) {
        this(micLine);
    }

    @Override
    public final void run() {
        while(true) {
            while(this.micLine.running) {
                TimedFrame timedFrame;
                if (!this.micLine.dataQueue.isEmpty()) {
                    timedFrame = (TimedFrame)this.micLine.dataQueue.poll();
                    // Without a dataSink, the polled frame is discarded, not put back.
                    if (this.micLine.dataSink == null) {
                        continue;
                    }

                    if (timedFrame.data != null && this.micLine.volume != 1.0F) {
                        byte[] audioFrameBuffer = new byte[timedFrame.data.length];
                        LanSongAudio.audio1(2, timedFrame.data, this.micLine.volume, audioFrameBuffer);
                        this.micLine.processPcmData(audioFrameBuffer);
                        continue;
                    }

                    this.micLine.processPcmData(timedFrame.data);
                    continue;
                }

                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return;
        }
    }
}
