/*
 * Produces audio samples for the layer pipeline, either decoded from a media file or generated as
 * silence. prepare must run first: it chooses the sample rate and, for a mono file, converts it to
 * a stereo WAV before building the decoder. start then begins decoding, limited to a range when
 * trim points are set. Each readNextChunk sends one buffer through dispatchSamples, and release
 * deletes any temporary WAV and frees the decoder.
 */
package com.lansosdk.box;

/**
 * 文件音频层,用于从文件读音频, 或者生成一段静音音频.
 * 
 *文件可以是mp4文件,m4a文件,mp3文件,wav文件等.
 *单声道的音频会先转换为双声道的wav文件, 再去解码.
 */
public final class FileAudioLayer extends AudioLayer {

	private String path;
	private BoxMediaInfo mediaInfo=null;

	/**
	 * Holds one 4096-byte chunk; in silent mode it stays zeroed and is sent again on every call.
	 */
	private byte[] buffer = new byte[1024*4];
	
	private byte[] scaledBuffer=new byte[1024*4]; //音频缩放用的, 先读到数据,然后在进行缩放.

	
	private long startUs;
	private long endUs;
	
	private boolean silent;
	private float durationSeconds;
	
	private String  wavPath;
	private boolean isVideoInputMode=false;

	/**
	 * 构造函数.
	 * @param path mp4,wav,mp3,m4a等音频或者视频文件.
	 */
	public FileAudioLayer(String path) {
		this.path = path;
	}
	
	/**
	 * 构造函数.
	 * @param path mp4,wav,mp3,m4a等录音或者视频文件.
	 * @param srcStartUs 开始位置,单位:微妙
	 * @param srcEndUs 结束位置,单位:微妙
	 */
	public FileAudioLayer(String path, long srcStartUs,long srcEndUs) {
		this.path = path;
		if(srcStartUs>=0){
			this.startUs=srcStartUs;
		} 
		// An end is kept only if it is after the start or is -1; otherwise endUs stays 0.
		if(srcEndUs>srcStartUs || srcEndUs==-1 ){
			this.endUs=srcEndUs;
		}
		
	}
	
	/**
	 * 设置截取的开始位置,单位:微妙.
	 * @param trimStart
	 */
	protected final void setStartUs(long trimStart){
		this.startUs=trimStart;
	}

	/**
	 * 设置截取的结束位置,单位:微妙. 须大于开始位置, 或者为-1.
	 * @param trimEnd
	 */
	protected final void setEndUs(long trimEnd){ 
		if(trimEnd>startUs || trimEnd==-1 ){
			this.endUs=trimEnd;
		}
	}
	
	
	/**
	 * 生成一个静音音频.
	 * @param duration 时长,单位:秒
	 */
	public FileAudioLayer(float duration,int sampleRate) {
		// With a non-positive duration silent stays false, so the layer is not in silence mode.
		if(duration>0){
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = 0;
			}
			silent=true;
			this.durationSeconds=duration;
		}
		this.path=null;
		this.volume=1.0f;
	}
	

	
	@Override
	public final boolean prepare(int audioRate) {
		
		if(silent){
			// Silence takes the pad's rate when it is positive, and 44100 otherwise.
			if(this.durationSeconds>0){
				if(audioRate>0){
					this.sampleRate = audioRate;
				}else{
					this.sampleRate = 44100;
				}
				return true;
			}
		}else{
			mediaInfo=new BoxMediaInfo(this.path,false);
			if(mediaInfo.prepare() && mediaInfo.isHaveAudio()){
				// The file's own rate is passed to both the WAV converter and the decoder, so the
				// stereo copy keeps that rate.
				this.sampleRate =mediaInfo.aSampleRate; //使用文件的采样率.
				
				if(mediaInfo!=null){
					if(mediaInfo.aChannels==1){
						WavConverter wavConverter=new WavConverter();
						wavPath=wavConverter.convertToWav(this.path, sampleRate);
						decoder =new AudioDecoder(wavPath,this.sampleRate);
					}else{
						decoder =new AudioDecoder(this.path,this.sampleRate);
					}
				}
				return true;
			}
			return false;
		}
	
		return false;
	}
	
	@Override
	public final void start() {
		
		if(decoder!=null && !silent && !isVideoInputMode)
		{
			// The range is used when startUs or endUs is above 0, so an end with a start of 0 also
			// ends the decoding there.
			if(this.startUs>0 || this.endUs>0){
				decoder.startRange(startUs, endUs);
			}else{
				decoder.start();
			}
		}
		
	}
    
	/**
	 * 返回true,表示还在解码中
	 * 如果返回false.表示文件已尽头.
	 */
	public final boolean readNextChunk() {
		if(silent){
			// Each chunk counts as 1024 sample frames (frameCount shifted left by 10), so at 44100
			// Hz chunk 3 is stamped 3072*1e6/44100, about 69659 us.
			long presentationTimeUs=(long) (((frameCount++)<<10)*1E06/this.sampleRate);
			// Chunks continue until 30 ms past the duration, e.g. 2.0 s accepts stamps below
			// 2030000 us.
			if(presentationTimeUs< (long)(this.durationSeconds*1000.0f*1000.0f)+30000){
				dispatchSamples(buffer, presentationTimeUs);
				return true;
			}
		}else{
			return  decodeChunk();
		}
		return false;
	}
	
    private final boolean  decodeChunk() {
    	long timeUs=nextTimestampUs();
    	
    	// While checkFreeze holds, spareTempBuf is written at the current time in place of decoded
    	// data.
    	if(checkFreeze(timeUs-offsetUs)){
    		dispatchSamples(spareTempBuf, timeUs);
    		return true;
    	}else{
    		if(isVideoInputMode){
    			// In video-input mode nothing is decoded: spareTempBuf is sent until the time
    			// passes the file's audio duration plus offsetUs.
    			if(timeUs<= (long) (mediaInfo.aDuration*1000*1000+offsetUs)){
    				dispatchSamples(spareTempBuf, timeUs);
    			   return true;
    			}else{
    				return false;
    			}
    		}else{
    			if(decoder.readSamples(buffer)){
    				// A pending elapsedNs is added to offsetUs once, on the next successful read,
    				// and then cleared.
    				if(elapsedNs!=0){
    					offsetUs=offsetUs+elapsedNs;
    					elapsedNs=0;
    				}
    				// A volume of 1.0 or below zero sends buffer unchanged; any other value is
    				// scaled into scaledBuffer while holding lock.
    				if(volume>=0.0f && volume !=1.0f ){ //音量为1.0f时保持原始音量
    					synchronized (lock) {
    						LanSongAudio.audio1(2,  buffer,volume,  scaledBuffer);
    					}
    					dispatchSamples(scaledBuffer, timeUs);
    				}else{
    					dispatchSamples(buffer, timeUs);
    				}
    				return true;
    			}else{
    				return false;
    			}
    		}
    	}
	}
	
	@Override
	public final void release() {
		// deleteFile skips a null path, so this also works when no WAV was created.
		OutputPaths.deleteFile(wavPath); //wav文件的删除.
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
	}

}
