/*
 * Takes samples and drops them, so a pad can have an input that writes nothing.
 */
package com.lansosdk.box;

/**
 * 不做任何处理的音频输入.
 */
public final class NullAudioInput implements IAudioLayerInput {
	/**
	 * 构造函数
	 *
	 */
	public NullAudioInput() { }

	@Override
	public final void samplesInput(byte[] samples, long timestamp) {
	}
}
