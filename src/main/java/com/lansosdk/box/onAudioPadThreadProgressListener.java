package com.lansosdk.box;

public interface onAudioPadThreadProgressListener {
    /**
     * Called on the audio pad's own thread with the current time in microseconds.
     */
    public void onThreadProgress(AudioPad v, long currentTimeUs);
}
