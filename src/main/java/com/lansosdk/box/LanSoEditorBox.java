/*
 * Static entry points for the SDK: init loads the native library and queries the device level,
 * temp-directory settings are forwarded to OutputPaths, and helpers check files, camera and
 * microphone access. permissionFlags is a bitmask that setPermissionFlag adds to and
 * checkMicPermission resets before its probe thread runs.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

public class LanSoEditorBox {

	public static final byte NO_AUDIO_PERMISSION = 2; 	/* 没有录音权限*/

	static byte permissionFlags = 0x00;

	static void setPermissionFlag(int flag) {
		// Bits are ORed in, so flags accumulate until checkMicPermission clears them.
		permissionFlags |= flag;
	}

	private static String logTag = LSLog.TAG;

	public static String VERSION_BOX= BuildInfo.buildDate;

	/**
	 * 初始化LanSongBox, 使用DrawPad相关的接口前,需要调用此处.
	 * <p>
	 * 打印版本信息, 同时查询CPU的级别.
	 *
	 */
	public static void init(){
		// Must run before any native method in the package is called.
		System.loadLibrary("boxnative");

		Log.i(logTag,"LanSoEditorBox version:"+VERSION_BOX+"Build.MODEL:"+Build.MODEL+" pixelRead:"+DeviceLevel.isFastPathAllowed());

         DeviceLevel.queryLevel();
	}

	/**
	 * 得到当前CPU的级别.
	 */
	public static int getCPULevel(){
		return DeviceLevel.queryLevel();
	}

	/**
	 * 反初始化;目前这个函数没东西. 不用调用.
	 */
	public static void unInit() {
	}

	

	/**
	 * 得到SDK临时文件存储路径.
	 * @return SDK临时文件存储路径.
	 */
	public static String getTempFileDir(){
		return 	OutputPaths.getRootDir();
	}

	/**
	 * 设置SDK内部临时文件的存储目录.和临时文件名称前缀跟后缀.
	 * @param tempDir 临时文件目录
	 * @param preFileName: 临时文件名的前缀
	 * @param sufFileName: 临时文件名的后缀名
     */
	public static void setTempFileDir(String tempDir,String preFileName,String sufFileName){
		OutputPaths.configure(tempDir, preFileName, sufFileName);
	}
	public static void setTempFileDir(String tempDir){
		OutputPaths.setRootDir(tempDir);
	}
	/**
	 * 文件是否存在, 这里包括是否有大小.
	 * @param filePath 文件的完整路径
	 * @return 文件是否存在:
	 */
	public  static boolean fileExist(String filePath){
		if(filePath==null)return false;
		File file =new File(filePath);
		// A zero-length file counts as missing.
		if(file.exists()&&file.length()>0){
			return true;
		}
		return false;
	}
	public static String debug_AA(){
		return MediaEncodeMuxer.encodeWidth+"_"+MediaEncodeMuxer.encodeHeight+"_"+
                MediaEncodeMuxer.encodeFrameRate+"_"+MediaEncodeMuxer.encodeBitrate+"_"+MediaEncodeMuxer.bitrateMode;
	}
	/**此函数用以判断Camera的状态,可以用它来检查是否有录像的权限
	 * @return true为录像权限开启
	 */
	public static boolean cameraIsCanUse() {
         // False if opening the camera or setting its parameters throws; otherwise a private
         // mHasPermission field is read by reflection, and true is kept if that field cannot be
         // read.
         boolean isCanUse = true;
         Camera mCamera = null;
         try {
             mCamera = CameraHelper.open(0);
             if(null != mCamera){
            	 mCamera.setParameters(mCamera.getParameters());
             }
         } catch (Exception e) {
             isCanUse = false;
         }
         
         if(isCanUse){
        	 try {
        		 Field field = mCamera.getClass().getDeclaredField("mHasPermission");
        		 field.setAccessible(true);
        		 isCanUse = field.getBoolean(mCamera);
			} catch (Exception e) {
				isCanUse = true;
			}         	 
         }
         
         // The camera is released through CameraHelper; if releasing throws, the result found so
         // far is still returned.
         if (mCamera != null) {
             try {
            	 CameraHelper.release();
             } catch (Exception e) {
                 e.printStackTrace();
                 return isCanUse;
             }
         }
         return isCanUse;
	}
	
	/**此函数用以判断Mic的权限
	 * @param context 
	 * @return true为录音权限开启
	 */
	public static boolean checkMicPermission(Context context) {						
		// Cleared first so only flags set by this probe count; join makes the result final before
		// it is read, and an interrupted join is ignored.
		permissionFlags = 0x00;
		Thread check = new Thread(new AudioInputProbe());	
		check.start();
		try {
			check.join();
		}
		catch (Exception e) { 
		}			
		// Permission is reported missing only when the NO_AUDIO_PERMISSION bit was set during the
		// probe.
		if ((permissionFlags&NO_AUDIO_PERMISSION)==NO_AUDIO_PERMISSION) { 

			return false;
		}
		return true;
	}

}
