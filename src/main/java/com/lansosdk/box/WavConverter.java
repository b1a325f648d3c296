/*
 * Converts an audio or video file to a two-channel WAV. It builds a command-line argument list and
 * runs it through BoxVideoEditor, which is given this object as its progress callback.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频转换到wav.
 *
 */
public class  WavConverter implements EditorCallback{
	
	private ValueSupplier listener=null;
	private BoxVideoEditor editor;
	public WavConverter() {
		editor = new BoxVideoEditor();
		editor.setOnProgessListener(this);
	}
	
	/**
	 * 把srcPath 转换为双声道的wav格式,并设置采样率为audioRate.
	 * 
	 * @param srcPath  输入的音频或视频文件.
	 * @param audioRate 采样率, 小于等于0时不设置.
	 * @return 输出的wav路径, null ,表示出错,
	 */
	public String convertToWav(String srcPath,int audioRate){
		String ret=null;
		if(OutputPaths.fileExists(srcPath)){
			ret=OutputPaths.newWavPath();
			List<String> command = new ArrayList<String>();
			command.add("-i");
			command.add(srcPath);
			// -vn drops video, -ac 2 forces two channels, -ar is added only for a positive rate,
			// and -y overwrites the target.
			command.add("-vn");
			command.add("-ac");
			command.add("2"); 
			if(audioRate>0){
				command.add("-ar");
				command.add(String.valueOf(audioRate)); 
			}
			command.add("-y");
			command.add(ret); 
			String commandConverted[] = new String[command.size()];
			for (int i = 0; i < command.size(); i++) {
				commandConverted[i] = command.get(i);
			}
			// Any nonzero result is treated as failure and null is returned; a missing source also
			// returns null without running the editor.
			if(editor.executeVideoEditor(commandConverted)!=0){
				LSLog.e("executeConvertToWav 失败, 请查看打印信息");
				ret=null;
			}
		}else{
			LSLog.e("executeConvertToWav 执行失败, 文件不存在");
		}
		return ret;
	}
}
