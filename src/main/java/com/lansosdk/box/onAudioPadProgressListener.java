package com.lansosdk.box;

public interface onAudioPadProgressListener {
    /**
     * Reports the audio pad's progress as the time encoded so far, in microseconds.
     */
    public void onProgress(AudioPad v, long currentTimeUs);
}
