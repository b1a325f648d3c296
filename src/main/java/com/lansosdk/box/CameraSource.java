/*
 * Wraps one of two camera back ends, a CameraPreview or a CameraRenderer, picked once in start. It
 * forwards queries, draws, camera switches and listener calls to whichever one exists. Callers
 * construct it, may call setFps, then call start, then poll isOpened and drawFrame. After release
 * drops both back ends, the getters return fixed defaults such as false, 0, null, -1 or -666.
 * drawFrame and switchCamera share one lock, so a switch never runs in the middle of a draw.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

public final class CameraSource {
	/**
	 * The tag used for logging.
	 */
	private static final String LOG_TAG = LSLog.TAG;

	private static final float VERTEX_COORDS[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	
	private static final float TEXTURE_COORDS[] = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	static{
		GlShaderUtil.toFloatBuffer(VERTEX_COORDS);
		GlShaderUtil.toFloatBuffer(TEXTURE_COORDS);
	}
	private int width;
	private int height;
	private final Context context;
	private boolean frontFacing=false;
	private CameraRenderer imageCamera;
	
	private CameraPreview miniCamera;
	private boolean started=false;
	
	/**
	 * Read only in start, where it is passed to CameraRenderer.configure, so it must be set before
	 * start.
	 */
	private  int fps=25;

	private  Object lock=new Object();
	private boolean paused=false;
	
	public CameraSource(Context context, boolean front,int w,int h) {
		width=w;
		height=h;
		this.context = context;
		frontFacing = front;
	}

	public void setFps(int fps){
		this.fps=fps;
	}
	public int start(boolean isInitial) {
		int level = DeviceLevel.queryLevelAlt();
		// The preview back end is taken on an initial start when queryLevelAlt is below -1 and the
		// requested area is under 1280x720. For example, 960x540 gives 518400 < 921600, while
		// 1280x720 itself falls through to the forceExtMini check.
		if (isInitial && level < -1 && (width * height < (1280 * 720))) {
			Log.i(LOG_TAG, "LanSongCamera  use extMini");
			startMiniCamera();
		} else  {
			if (DrawPadCameraRunnable.forceExtMini) {
				Log.i(LOG_TAG, "LanSongCamera  force  use extMini");
				startMiniCamera();
			} else {
				Log.i(LOG_TAG, "LanSongCamera  use CameraImage");
				imageCamera = new CameraRenderer(context,frontFacing);
				imageCamera.configure(width, height,fps);
				started=true;
			}
		}
		return 0;
	}

	private void startMiniCamera(){
		miniCamera=new CameraPreview();
		miniCamera.init(context, width, height, frontFacing);
		miniCamera.configureCamera();
		// started stays false on this path; only the CameraRenderer path sets it true.
		started=false;
	}

	public int getWorkMode() {
		if (miniCamera != null) {
			// -1 marks the preview back end; -666 below means neither back end exists, before
			// start or after release.
			return -1;
		}
		if (imageCamera != null) {
			return imageCamera.getSourceMode();
		}
		return -666;
	}
	
	public boolean isOpened(){
		if (imageCamera != null) {
			return imageCamera.isWarmedUp();
		}
		else if(miniCamera != null){
			return miniCamera.hasFrames();
		}
		return false;
	}
	protected int getCameraWidth(){
		if (imageCamera != null) {
			return imageCamera.previewWidth;
		}
		else if(miniCamera != null){
			return miniCamera.frameWidth;
		}
		return 0;
	}
	
	protected  int getCameraHeight(){
		if (imageCamera != null) {
			return imageCamera.previewHeight;
		}
		else if(miniCamera != null){
			return miniCamera.frameHeight;
		}
		return 0;
	}

	public void updateTexture(){
		if(miniCamera != null){
			miniCamera.updateTexture();
		}
	}
	/**
	 * Render Camera to specific texture.
	 * @return texture id
	 */
	public int drawFrame() {
		
		synchronized(lock){
			if (imageCamera != null) {
				// Pending tasks run on the drawing thread, under the lock, right before the frame
				// they affect is drawn.
				imageCamera.runPendingTasks();
				return imageCamera.drawFrame();
				
			}else if(miniCamera != null){
				return miniCamera.drawFrame();
			}
			return -1;
		}
	}
	
	public boolean isFrontFacing(){
		if(imageCamera != null){
			return imageCamera.isFrontCamera();
		}else  if(miniCamera != null){
			return miniCamera.isFrontCamera();
		}
		return false;
	}
	
	public boolean setFilter(LanSongFilter filter){
		// Only the preview back end takes a filter; false tells the caller it was not applied.
		if(miniCamera!=null){
			miniCamera.setFilter(filter); //这里是放入特效.
			return true;
		}
		return false;
	}
	
	public boolean isPreviewRunning(){
		if(imageCamera != null){
			return imageCamera.isPreviewing();
		}else if(miniCamera != null){
			return miniCamera.isPreviewing();
		}
		return false;
	}
	
	public Camera getCamera(){
		if(imageCamera!= null){
			return imageCamera.getCamera();
		}else if(miniCamera!=null){
			return miniCamera.getCamera();
		}else{
			return null;
		}
	}
	
	public void switchCamera(){
		synchronized(lock){
			if (imageCamera != null) {
				imageCamera.switchCamera();
			}else if(miniCamera != null){
				miniCamera.switchCamera();
			}
		}
	}
	
	final void setPreviewListener(onCameraLayerPreviewListener  cb){
		if (imageCamera != null) {
			imageCamera.setPreviewListener(cb);
		}else if(miniCamera != null){
			miniCamera.setPreviewListener(cb);
		}
	}
	
	/**
	 * Stop camera stream and release the resource acquired.
	 */
	public void release() {
		// Both fields are nulled, so later calls take the no-back-end fallbacks instead of
		// reaching released objects.
		if (miniCamera != null) {
			miniCamera.release();
			miniCamera = null;
		}

		if (imageCamera != null) {
			imageCamera.release();
			imageCamera = null;
		}
	}
}
