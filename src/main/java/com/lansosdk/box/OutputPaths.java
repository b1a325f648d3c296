/*
 * Builds output file paths under a configurable root directory and provides small file checks that
 * accept null. A name is the prefix, the time fields, the suffix and an extension. Generation
 * holds a shared lock and sleeps 1 ms, so each later call reads a later clock.
 */
package com.lansosdk.box;

import java.io.File;
import java.util.Calendar;

/**
 * 输出文件路径的生成, 以及文件的判断和删除.
 */
public final class OutputPaths {
	private static final String TAG = LSLog.TAG;
	private static final Object LOCK= new Object();
	private static String rootDir ="/sdcard/mediaBox/";
	private static String suffix = "";
	private static String prefix =  "";
	public static void configure(String outputDir, String fileNamePrefix,
                                 String fileNameSuffix) {
		rootDir = outputDir;
		suffix = fileNameSuffix;
		prefix = fileNamePrefix;
	}
	public static void setRootDir(String rootDir){
		OutputPaths.rootDir=rootDir;	
	}

	/**
	 * 得到输出的根目录, 如果之前没有设置过, 返回默认值
	 * 
	 * @return
	 */
	public static String getRootDir() {
		// A null or empty root falls back to the default, a trailing slash is added, and a missing
		// directory is created, so callers can append a file name directly.
		if (rootDir == null || rootDir.isEmpty()) {
			rootDir = "/sdcard/mediaBox/";
		}
		if (!rootDir.endsWith("/")) {
			rootDir = rootDir + "/";
		}

		File dir = new File(rootDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return rootDir;
	}

	public static String createFilePath(String dir, String fileSuffix) {
		String ret = null;

		synchronized(LOCK) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int second = c.get(Calendar.SECOND); // 秒
		int millsecond = c.get(Calendar.MILLISECOND); // 毫秒

			// The fields are joined without zero padding, e.g. 24, 3, 5, 9, 7, 2 and 45 become
			// 243597245 before the prefix, suffix and extension are added.
			int y = (year - 2000);
			File fdir = new File(dir);
			if (!fdir.exists()) {
				fdir.mkdirs();
			}
			if (!dir.endsWith("/")) {
				dir = dir + "/";
			}

			String name = prefix + String.valueOf(y);
			name += String.valueOf(month);
			name += String.valueOf(day);
			name += String.valueOf(hour);
			name += String.valueOf(minute);
			name += String.valueOf(second);
			name += String.valueOf(millsecond);
			name += suffix;
			// A dot is added when the extension lacks one, so "mp4" and ".mp4" both end the name
			// in .mp4.
			if (!fileSuffix.startsWith(".")) {
				name = name + ".";
			}
			name = name + fileSuffix;
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			ret = dir + name;
		}
		return ret;
	}

	/**
	 * 得到一个mp4格式的文件路径
	 * 
	 * @return
	 */
	public static String newVideoPath() {
		return createFilePath(OutputPaths.getRootDir(), ".mp4");
	}

	/**
	 * 得到一个wav格式的文件路径
	 * 
	 * @return
	 */
	public static String newWavPath() {
		return createFilePath(OutputPaths.getRootDir(), ".wav");
	}

	/**
	 * 得到一个M4a格式的文件路径
	 * 
	 * @return
	 */
	public static String newM4aPath() {
		return createFilePath(OutputPaths.getRootDir(), ".m4a");
	}

	/**
	 * 得到一个自定义后缀名的路径. 后缀名可以不带".".
	 * <p>
	 * suffix 如mp3, md5之类的
	 */
	public static String newPath(String suffix) {
		return createFilePath(OutputPaths.getRootDir(), suffix);
	}
	
	/**
	 * A null or missing path is ignored, and the result of delete is not checked.
	 */
	public static void deleteFile(String path){
		if(path!=null){
			File file=new File(path);
			if(file.exists()){
				file.delete();
			}
		}
	}


	public static boolean fileExists(String path){
		boolean ret=false;
		if(path==null) return ret;
		File file=new File(path);
		if(file.exists()){
			ret=true;
		}
		return ret;
	}
}
