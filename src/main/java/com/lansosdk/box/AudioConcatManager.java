/*
 * Joins probed audio sources into one output file. addAudio and addAudioPCM collect the sources,
 * and executeConcat picks a path: when every source shares the first one's codec name and sample
 * rate, the source paths go straight to BoxVideoEditor.concatAudio. Otherwise each source is
 * prepared, their files are appended into one temporary PCM file, and that file is encoded to an
 * m4a and then deleted. release releases each collected source.
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class AudioConcatManager   {

	private static final String TAG = LSLog.TAG;
	private ArrayList audioList;
	private Context context;
	
	public AudioConcatManager(Context context){
		this.context=context;
		audioList=new ArrayList();
	}
	
	public boolean addAudio(String pathStr){
		AudioSource audio=new AudioSource(pathStr);
		if(audio.probe()){
			synchronized (audioList) {
				audioList.add(audio);
			}
			return true;
		}else{
			return false;
		}
	}
	
	public boolean addAudioPCM(String pcmPath, int channels,int sampleRate, long trimStart, long trimEnd,boolean cleanAfterUse){
		// trimEnd must be positive and is also handed to AudioSource; a failed check logs and
		// returns false without probing.
		if(channels>0 && trimEnd>0 && (trimStart>=0) && (trimEnd>=0)){
			AudioSource audio=new AudioSource(pcmPath,sampleRate,channels,trimEnd,cleanAfterUse);
			if(audio.probe()){
				
				audio.trimStart=trimStart;
				audio.trimEnd=trimEnd;				
				synchronized (audioList) {
					audioList.add(audio);
				}
				return true;
			}else{
				return false;
			}	
		}else{
			Log.e(TAG, "main pcm AeLayer is null. cannot push sub audio pcm");
			return false;
		}
	}
	
	public String executeConcat(){
		String ret=null;
		// With no sources nothing is written and null is returned.
		if(audioList.size()>0){
			boolean codecNameAndSampleRateSame=true;
			
			AudioSource audio1=(AudioSource)audioList.get(0);
			for(int i=1;i<audioList.size();i++){
				AudioSource audio2=(AudioSource)audioList.get(i);
				// With a single source this loop does not run, so the direct concat path is taken;
				// a null codec name on the first source sends two or more sources to the PCM path.
				if(audio1.codecName==null || !audio1.codecName.equals(audio2.codecName)){
					codecNameAndSampleRateSame=false;
					break;
				}
				if(audio1.sampleRate!=audio2.sampleRate){
					codecNameAndSampleRateSame=false;
					break;
				}
			}
			if(codecNameAndSampleRateSame){
				
				AudioSource audio=(AudioSource)audioList.get(0);
				
				// The output takes the first source's fileSuffix.
				String outputPath=OutputPaths.newPath(audio.fileSuffix);
                
				BoxVideoEditor audioCat=new BoxVideoEditor();
				
				String[] fileList=new String[audioList.size()];
				for(int i=0;i<audioList.size();i++){
					AudioSource audioN = (AudioSource) audioList.get(i);
					fileList[i]=audioN.sourcePath;
				}
				
				audioCat.concatAudio(fileList, outputPath);
				ret=outputPath;
	            
			}else{
				//每个音频都需要先编码成PCM.
				
				Iterator iterator = audioList.iterator();
				while (iterator.hasNext()) {
					AudioSource audioSource = (AudioSource) iterator.next();
					audioSource.prepareSource();
				}
				
				String cached_audio=OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
				
				try {
					FileOutputStream ostream = new FileOutputStream(new File(cached_audio));
					// Each source's path file is appended in list order; an IOException is only
					// printed, and encoding still runs on whatever was written.
					iterator=audioList.iterator();
					while(iterator.hasNext()){
						AudioSource audioSource = (AudioSource) iterator.next();
						FileInputStream istream = new FileInputStream(new File(audioSource.path));
						GlHelper.copyStream(istream, 0,-1, ostream);
						istream.close();
					}
					ostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// 再将pcm转成AAC.
				 
				 String m4a= OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(),".m4a");
				 
				 PcmEncoder encoder= new PcmEncoder();
				 // The fixed values 44100 and 64000 are used whatever the sources' own rates were.
				 encoder.encodeToAac(cached_audio, m4a, 44100, 64000);
				 
				 //删除中间文件。
				 OutputPaths.deleteFile(cached_audio);
				 
				 return m4a;
			}
		}
		return ret;
	}

	public void release() {
		Iterator<AudioSource> iterator=audioList.iterator();
		while(iterator.hasNext()){
			AudioSource audio = iterator.next();
			audio.release();
		}
	}
}
