/*
 * Feeds decoded audio from a file into a stream of incoming sample buffers. prepare probes the
 * file with BoxMediaInfo and builds an AudioDecoder, first converting to WAV at the target rate
 * when the rate or channel count differs. start either starts decoding at once or defers it until
 * samplesInput sees a pts at or past skipUs. Each samplesInput call reads one decoded chunk,
 * passes it with the input and volume to LanSongAudio.sampleLS3 into outBuf, and dispatches
 * outBuf; release deletes any temp WAV and stops the decoder.
 */
package com.lansosdk.box;

import android.util.Log;

/**
 * 
 * (包装了AudioDecoder的层,实现对某个音频文件的拷贝/截取等)
 * 
 * 
 *
 */
public final class AudioDecodeLayer extends AudioLayer implements IAudioLayerInput{

	private String path;
	private BoxMediaInfo mediaInfo =null;
	
	/**
	 * readSamples succeeds only when it fills the whole buffer, so each input call takes exactly
	 * 4096 decoded bytes.
	 */
	private byte[] decodeBuf = new byte[4096];
	private byte[] outBuf = new byte[4096];
	private byte[] currentInput=null;
	private long skipUs=0;
	private boolean pendingDecode=false;
	
	private long startUs=0;
	private long endUs=0;
	private String tempPath;
	
	protected AudioDecodeLayer(String videoPath){
		path = videoPath;
	}

	protected AudioDecodeLayer(String videoPath,long startSkipUs,long decStartTimeUs, long decEndTimeUs) {
		path = videoPath;
		skipUs=startSkipUs;
		endUs=decEndTimeUs;
		startUs=decStartTimeUs;
	}
	
	@Override
	protected final boolean prepare(int inSampleRate) {
		
		mediaInfo = new BoxMediaInfo(path,false);
		
		sampleRate = inSampleRate;
		if (!mediaInfo.prepare() || !mediaInfo.isHaveAudio()) {
			return false;
		}
		// A 48000 Hz source for a 44100 layer, or a mono file, goes through WavConverter, and the
		// decoder then reads tempPath.
		if (mediaInfo.aSampleRate != inSampleRate || mediaInfo.aChannels!=2) {
			WavConverter cvt = new WavConverter();
			tempPath = cvt.convertToWav(path, inSampleRate);
			decoder = new AudioDecoder(tempPath, inSampleRate);
		} else
			decoder = new AudioDecoder(path, inSampleRate);

		return true;
	}

	@Override
	protected final void start() {
		if (decoder != null) {
			if(skipUs>0){
				pendingDecode=true;
			}else{
				startDecoding();
			}
		}
	}

	private void startDecoding(){
		if(decoder !=null){
			// Range decoding is used when startUs is positive or endUs is set; otherwise the whole
			// file is decoded.
			if(startUs>0 || endUs!=0){
				decoder.startRange(startUs, endUs);
			}else{
				decoder.start();
			}
			pendingDecode=false;
		}else{
			Log.e("lansosdk", "start audio decoder error. decode is null");
		}
	}
	
	
	
	/**
	 * When muted, or before skipUs, input passes through unchanged. Once the decoder has no
	 * more data it is stopped and dropped, and input passes through from then on.
	 */
	@Override
	public final void samplesInput(byte[] buffer, long samplePts) {
		
		currentInput=buffer;
		
		long pts=nextTimestampUs()+startUs; 
		// The deferred decoder starts on the first buffer whose pts reaches skipUs.
		if(pendingDecode && samplePts>=skipUs){
			startDecoding();
			pendingDecode=false;
		}
		
		if (muted){
			dispatchSamples(currentInput, samplePts);
		}else{
			//跳过时间之前,只是通道处理;
			if(samplePts>=skipUs){
				if(checkFreeze(pts-this.offsetUs)){
					dispatchSamples(spareTempBuf, samplePts);
				}else{ //正常走解码这里.
					boolean ret=false;
					if(decoder !=null){
						ret=decoder.readSamples(decodeBuf);
					}
					if(ret){
						
						if(elapsedNs !=0){ //如果有结余了,那就走顶端
							this.offsetUs+=elapsedNs;
							elapsedNs=0;
						}
						synchronized (lock) {
							LanSongAudio.sampleLS3(decodeBuf, currentInput, volume, outBuf);
						}
						dispatchSamples(outBuf, samplePts);
					}else{
						// A failed read means the decoded data has run out, so the decoder is
						// stopped and dropped, and later calls find it null and pass input
						// through.
						if(decoder !=null){
							decoder.stop();
							decoder=null;
						}
						dispatchSamples(currentInput, samplePts); //解码失败了只能是没有解码数据了,直接用原始数据了.
					}
				}
			}else{
				dispatchSamples(currentInput, samplePts);
			}
		}
	}

	@Override
	public final void release() {
		super.release();
		OutputPaths.deleteFile(tempPath);
		if (decoder != null) {
			decoder.stop();
			decoder = null;
		}
	}
}
