/*
 * Turns an audio file, or an existing PCM file, into a 16-bit stereo 44100 Hz PCM file that can be
 * mixed onto a video, with optional trimming. probe fills in the sample rate, channels and
 * duration, either from the media file or from the PCM file's size. prepareSource then runs
 * extract, mono-to-stereo, resample and trim in that order. Each step writes a new temp file,
 * deletes the previous file only if it was a temp file, and moves path forward. release deletes
 * files according to needReleaseSource and tempCreated.
 */
package com.lansosdk.box;

import android.util.Log;

import java.io.File;

/**
 * 音频资源,
 * 是要合成在视频图层上的音频文件;---比如说把MP3文件合成在MP4视频上
 *
 */
public final class AudioSource{
	private static final String logTag = LSLog.TAG;

	/**
	 * Path of the current PCM data; for an object made from a source file, it stays null until
	 * prepareSource runs.
	 */
	public String path=null;


	/**
	 * trimStart,trimEnd在prepareSource函数里生效,他是对音频文件进行一次裁剪处理,得到一个新的文件.
	 */
	public long trimStart=0;	//ms
	public long trimEnd=0;		//ms	可以等于0
	
	protected int sampleRate;
	private   int channels;
	
	private long durationMs;
	protected String codecName;
	protected String fileSuffix;
	protected String sourcePath;

	private boolean   needReleaseSource;//release时是否删除path上的文件.
	
	private boolean   tempCreated;//是否内部转换了文件,转换了一个临时文件.比如从mp3转换到pcm;用于release时销毁. 
	/**
	 * 直接通过一个音频文件路径生成一个音频对象.
	 * 
	 * @param path
	 */
	public AudioSource(final String path){
		// path stays null, so probe reads the media file and prepareSource extracts its audio.
		sourcePath=path;
		needReleaseSource=false;
		this.path=null;
	}
	/**
	 * 内部使用
	 * @param path
	 * @param sampleRate
	 * @param channels
	 * @param duration
	 */
	public AudioSource(final String path,final int sampleRate,final int channels,final long duration,boolean cleanAfterUse){
		// sourcePath stays null, so probe estimates from the PCM size and prepareSource skips
		// extraction.
		this.path=path;
		this.sampleRate=sampleRate;
		this.channels=channels;
		this.durationMs=duration;
		this.needReleaseSource=cleanAfterUse;
	}
	
	/**
	 * 内部:设置音频变量,包括采样率,声道数,时长
	 */
	public final boolean probe(){
		boolean ret=false;
		if(this.sourcePath!=null){
	    	BoxMediaInfo mediaInfo=new BoxMediaInfo(this.sourcePath,false);
			if(mediaInfo.prepare()){
				 sampleRate=mediaInfo.aSampleRate;
				 channels=mediaInfo.aChannels;
				 codecName=mediaInfo.aCodecName;
				 // aDuration is in seconds; it is stored here in milliseconds.
				 durationMs=(long)(mediaInfo.aDuration*1000);
				 fileSuffix=mediaInfo.fileSuffix;
				 
				 // A source is valid only with a codec name, a positive rate, one or two channels
				 // and a positive duration.
				 if( codecName!=null && sampleRate>0 && (channels==1 || channels==2) && durationMs>0){
					 ret=true;
				 }else{
					 ret=false;
				 }
			}else{
				Log.e(logTag,"Audio file insert error, info:"+mediaInfo);
				ret=false;
			}

		}else if(this.path!=null){ //如果音频流引用的PCM,则直接根据PCM长度估算.
			
			 File pcm = new File(this.path);
        	 long size=pcm.length();
        	 if(size>0){
        		 
        		// Duration is bytes ÷ rate ÷ channels ÷ 2 bytes per sample: 176400 bytes at 44100
        		// Hz stereo gives 4, then 2, then 1 s, so 1000 ms.
        		float seconds=(float)size/this.sampleRate;
                seconds=seconds/this.channels;
                seconds=seconds/2;
                this.durationMs=(long)(seconds * 1000.f);
     
        		ret=true;
        	 }else{
        		ret=false;
        	}
		}
 
 		return ret;
	}
	
	/**
	 * 处理相关的音频数据;当前函数三个功能:
	 * 
	 * 1  取出本文件的音频数据,转换成pcm
	 * 2  转换成双声道,44100采样率
	 * 3  处理trim(trimStart,trimEnd)
	 *  
	 *  [内部函数]
	 */
	protected  final void  prepareSource(){
		// Audio is extracted only when path is null, that is, for an object built from a source
		// file. A PCM path that was given directly is converted and trimmed too, but not deleted.
		if(path==null){
			path=OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
			ColorGradient.extractAudio(this.sourcePath ,path);
			
			// Marks path as a temp file this object owns and may delete.
			tempCreated=true;
		}
			BoxVideoEditor editor;	
			if(this.channels==1){
				String outpcm=OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
				editor=new BoxVideoEditor();
				editor.executePcmMonoToStero(path, this.sampleRate, outpcm);
				// The previous file is deleted only if it was a temp file, so a PCM file given by
				// the caller is kept.
				if(tempCreated) OutputPaths.deleteFile(path);
				path=outpcm;
				tempCreated=true;
				channels=2;
			}
			if(sampleRate !=44100){
				String outpcm=OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
				editor=new BoxVideoEditor();
				// The channel count is passed as 2 because the mono step above already made the
				// data stereo.
				editor.executePcmConvertSamplerate(path,sampleRate,2,outpcm,44100);
				if(tempCreated) OutputPaths.deleteFile(path);
				path=outpcm;
				tempCreated=true;
				sampleRate=44100;
			}
			// Trimming needs trimEnd above 0 and above trimStart; trimStart may be 0.
			if(this.trimEnd >0 && this.trimStart >=0 && this.trimStart < this.trimEnd){
				
				File pcm = new File(path);
				{
					String outpcm=OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
					
				    // At 44100 Hz stereo this is 176400 bytes per second; trimStart 3 ms gives 529
				    // bytes, which is rounded up to 532 so the cut keeps each 4-byte stereo frame
				    // whole.
				    long bytePerSecond = sampleRate * channels * 2; 
				    // 起点和终点的字节位置,都对齐到4字节
				    long left  = GlHelper.alignTo4(trimStart * bytePerSecond / 1000);
				    long right = GlHelper.alignTo4(trimEnd * bytePerSecond / 1000);
					
					// copyFile copies right - left bytes starting at left, caps the length at the
					// file size, and copies nothing when left is at or past the end of the file.
					GlHelper.copyFile(path, left, right - left, outpcm);
					if(tempCreated) OutputPaths.deleteFile(path);
					path=outpcm;
					tempCreated=true;
				}
			}
	}

	/**
	 * 释放后不能再使用.
	 * 
	 * 如果是内部生成的临时文件,则直接删除;
	 * 如果是用户传入进来的文件,则只有needReleaseSource为true时才删除.
	 */
	public final void release(){
		Log.d(logTag,"release Audio AeLayer.path:"+path+" needReleaseSource:"+needReleaseSource);
		// needReleaseSource comes from cleanAfterUse in the internal constructor and is false for
		// objects made from a source file.
		if(needReleaseSource && OutputPaths.fileExists(path)){
			OutputPaths.deleteFile(path);
			path=null;
		}
		
		if(sourcePath!=null){
			OutputPaths.deleteFile(path);
			path=null;
		}
		
		if(this.tempCreated){
			OutputPaths.deleteFile(path);
		}
	}
        

}
