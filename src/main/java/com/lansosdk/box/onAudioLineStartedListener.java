package com.lansosdk.box;

public interface onAudioLineStartedListener {
    /**
     * Called when the audio line has started recording.
     */
    public void onStarted(AudioLine v);
}
