package com.lansosdk.box;

public interface onMicDataListener {
    /**
     * Receives each block of microphone PCM (stereo, 16-bit). The returned block is used in its
     * place; returning null drops the block.
     */
    public byte[] onMicData(byte[] pcm);
}
