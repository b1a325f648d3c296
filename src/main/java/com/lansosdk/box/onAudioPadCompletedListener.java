package com.lansosdk.box;

public interface onAudioPadCompletedListener {
    /**
     * Called when the audio pad has finished its work.
     */
    public void onCompleted(AudioPad v);
}
