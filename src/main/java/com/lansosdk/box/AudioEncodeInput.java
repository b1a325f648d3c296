package com.lansosdk.box;

/**
 * 音频的编码,直接编码到输出的路径
 */
public final class AudioEncodeInput implements  IAudioLayerInput {
	  AacEncoder encoder;
	private String outputPath;
	private long lastTimestamp;
	private int sampleRate;
	private int bitRate;
	private int channelCount;
	
	/**
	 * 构造函数
	 * @param path 音频输出到的路径
	 *
	 */
	protected AudioEncodeInput(String path) {
		lastTimestamp=0;
	    sampleRate=44100;
	    bitRate=128 * 1024;
	    channelCount=2;  //编码的声道默认为2
		outputPath=path;
	}
	
	/**
	 * Only the sample rate is set here; channels stay 2 and the bit rate stays 128 * 1024.
	 */
	protected final void startEncoding(int sampleRate) {
		
		encoder = new AacEncoder();
		this.sampleRate=sampleRate;
		encoder.configure(sampleRate, channelCount, bitRate, outputPath);
		encoder.start();
	}

	@Override
	public final void samplesInput(byte[] data, long timestamp) {
		if(encoder!=null){
			// The timestamp is recorded even for the final null input. A null input is queued and
			// then drains the encoder.
			lastTimestamp= timestamp; //更新音频的时间戳
			encoder.queueInput(data);
			if(data==null){ //data为空时,表示输入结束了.
				encoder.drainOutput();
			}
		}
	}
	
	/**
	 * 获取当前插入到音频的时间戳,单位微妙
	 * @return
	 */
	protected final long getTimestamp(){
		return lastTimestamp;
	}
}
