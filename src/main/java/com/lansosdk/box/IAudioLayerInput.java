package com.lansosdk.box;

/**
 * 音频层的输入: 上一个音频层把每一块PCM数据和它的时间戳(微秒)送到这里.
 */
public interface IAudioLayerInput {
    /**
     * Receives one block of 16-bit PCM samples; a null block marks the end of the input.
     */
    public void samplesInput(byte[] samples, long timestampUs);
}
