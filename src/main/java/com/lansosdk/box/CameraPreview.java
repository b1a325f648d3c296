/*
 * Owns a camera layer's video feed: init obtains a camera through CameraHelper and ties an
 * external texture to a SurfaceTexture, and configureCamera sets parameters and starts the preview
 * into it. On the GL side, updateTexture latches the newest frame and drawFrame renders it through
 * a lazily built FilterDrawer into an OffscreenBuffer, returning that buffer's texture id.
 * switchCamera reopens the other camera while the switching flag keeps the GL calls off the
 * surface texture.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.IOException;
import java.util.List;

public final class CameraPreview {
	  private static final String logTag = LSLog.TAG;
	  private FilterDrawer renderer;
	  private SurfaceTexture surfaceTexture;
	  private Camera camera;
	  private boolean previewing = false;
	  
	  private int cameraFacing = 1;
	  private Context context = null;

	  /**
	   * Package visible because PreviewFrameForwarder reads it on every preview frame.
	   */
	  onCameraLayerPreviewListener previewListener = null;
	  
	  /**
	   * Set when the computed display orientation is non-zero, and passed to the FilterDrawer when
	   * it is created.
	   */
	  private boolean flipped = false;
	  protected int frameWidth;
	  protected int frameHeight;
	  private int width;
	  private int height;
	  private int textureId = -1;
	  private float[] transformMatrix = new float[16];
	  private OffscreenBuffer outputBuffer = null;
	  /**
	   * Incremented by FrameCounterListener up to 50, and reset to 0 by configureCamera.
	   */
	  int frameCount = 0;
	  /**
	   * True while reopenCamera runs; updateTexture and drawFrame check it before using the
	   * surface texture.
	   */
	  private boolean switching = false;
	  private CameraHelper cameraHelper;
	  private int displayOrientation;
	  private int frameRate = 15;
	  private LanSongFilter filter = null;
	  
	  final void init(Context _context, int _width, int _height, boolean _front)
	  {
	    this.context = _context;
	    this.width = _width;
	    this.height = _height;
	    // A front request falls back to the back camera when the device has no front camera.
	    if ((_front) && (CameraLayer.isSupportFrontCamera())) {
	      this.cameraFacing = 1;
	    } else {
	      this.cameraFacing = 0;
	    }
	    this.cameraHelper = new CameraHelper();
	    this.displayOrientation = this.cameraHelper.computeDisplayOrientation(this.context, this.cameraFacing);
	    if (this.displayOrientation > 0) {
	      this.flipped = true;
	    }
	    this.textureId = GlUtil.createTexture();
	    this.surfaceTexture = new SurfaceTexture(this.textureId);
	    this.surfaceTexture.setOnFrameAvailableListener(new FrameCounterListener(this));
	    if (this.camera == null) {
	      this.camera = cameraHelper.open(this.cameraFacing);
	    }
	    this.outputBuffer = new OffscreenBuffer(this.width, this.height);
	  }
	  
	  final void setPreviewListener(onCameraLayerPreviewListener l)
	  {
	    synchronized (this)
	    {
	      this.previewListener = l;
	      // The else branch leaves any forwarder already on the camera installed; it then drops
	      // frames, because it rereads previewListener on each frame.
	      if (this.previewListener != null) {
	        this.camera.setPreviewCallback(new PreviewFrameForwarder(this));
	      } else {
	        this.previewListener = null;
	      }
	    }
	  }
	  
	  final boolean isPreviewing()
	  {
	    return this.previewing;
	  }
	  
	  protected final boolean hasFrames()
	  {
	    // Reports ready once more than 10 frames have arrived since the last configureCamera.
	    return this.frameCount > 10;
	  }
	  
	  final void updateTexture()
	  {
	    if (!this.switching) {
	      this.surfaceTexture.updateTexImage();
	    }
	  }
	  
	  protected final int drawFrame()
	  {
	    if (!this.switching)
	    {
	      // Built lazily on the GL thread and dropped by configureCamera, so a restarted preview
	      // gets a renderer with the current facing and filter.
	      if (this.renderer == null)
	      {
	        this.renderer = new FilterDrawer(this.textureId, this.flipped, isFrontCamera(), this.width, this.height);
	        this.renderer.initFilter(filter);
	       
	      }
	      this.surfaceTexture.getTransformMatrix(this.transformMatrix);
	      this.outputBuffer.bind();
	      this.renderer.draw();
	      OffscreenBuffer.unbind();
	    }
	    // Returned even while switching, so callers get the buffer that still holds the frame
	    // drawn before the switch.
	    return this.outputBuffer.getTextureId();
	  }
	  
	  final void release()
	  {
	    closeCamera();
	    if (this.outputBuffer != null)
	    {
	      this.outputBuffer.release();
	      this.outputBuffer = null;
	    }
	  }
	  
	  final Camera getCamera()
	  {
	    return this.camera;
	  }
	  
	  final boolean isFrontCamera()
	  {
	    if (this.cameraFacing == 0) {
	      return false;
	    }
	    return true;
	  }
	  
	  final void switchCamera()
	  {
	    if (this.cameraFacing == 0)
	    {
	      if (CameraLayer.isSupportFrontCamera())
	      {
	        this.cameraFacing = 1;
	        reopenCamera();
	      }
	      else
	      {
	        // Without a front camera the switch is ignored and the back camera stays open.
	        Log.w("T", "change no work.");
	      }
	    }
	    else
	    {
	      this.cameraFacing = 0;
	      reopenCamera();
	    }
	  }

	  private void reopenCamera()
	  {
	    this.switching = true;
	    closeCamera();
	    this.displayOrientation = this.cameraHelper.computeDisplayOrientation(this.context, this.cameraFacing);
	    // closeCamera nulls camera, so this always opens the camera for the new facing.
	    if (this.camera == null) {
	      this.camera = this.cameraHelper.open(this.cameraFacing);
	    }
	    configureCamera();
	    // Re-registers the preview callback on the newly opened Camera object.
	    setPreviewListener(this.previewListener);
	    this.switching = false;
	  }
	  
	  final void configureCamera()
	  {
	    if (this.camera != null) {
	      try
	      {
	        Camera.Parameters param = this.camera.getParameters();
	       
	        
	        List<String> focusModes = param.getSupportedFocusModes();
	        if (focusModes.contains("continuous-picture")) {
	          param.setFocusMode("continuous-picture");
	        }
	        if (this.frameRate > 0) {
	          param.setPreviewFrameRate(this.frameRate);
	        }
	       
	        
			// 1280x720 is requested only when the device lists it; otherwise the device's default
			// preview size stays.
			if(supports1280x720(param)){
		        param.setPreviewSize(1280, 720);
		        this.surfaceTexture.setDefaultBufferSize(1280,720);
		        
		        this.frameWidth=1280;
	            this.frameHeight=720;
			                   
		        Log.w(logTag,"SET camera is 1280x720");
			}else{
				Log.w(logTag,"not set camera preview size..");
			}
			
			this.camera.setParameters(param);
	        this.camera.setDisplayOrientation(this.displayOrientation);
	        this.camera.setPreviewTexture(this.surfaceTexture);
	        this.cameraHelper.startPreview();
	        
	        // Reread after the preview starts, so frameWidth and frameHeight hold the size
	        // actually in use.
	        param=this.camera.getParameters();
	        Camera.Size size = param.getPreviewSize();
	        this.frameWidth=size.width;
	        this.frameHeight=size.height;
	        
	        // Resetting the counter makes hasFrames false until frames from the new preview
	        // arrive.
	        this.frameCount = 0;
	        if (this.renderer != null)
	        {
	          this.renderer.invalidate();
	          this.renderer = null;
	        }
	        this.previewing = true;
	      }
	      catch (IOException e)
	      {
	        // Only IOException is caught; runtime exceptions from the parameter calls reach the
	        // caller.
	        e.printStackTrace();
	        this.previewing = false;
	      }
	    }
	  }
	  
	  private void closeCamera()
	  {
	    if (this.camera != null)
	    {
	      this.cameraHelper.release();
	      this.camera = null;
	      Log.i("CMI", "CameraInstance  released...");
	      this.previewing = false;
	    }
	  }
	  
 
	  private static boolean supports1280x720(Camera.Parameters params){
		  List<Camera.Size> allSizes = params.getSupportedPreviewSizes();
		    if ((allSizes == null) || (allSizes.isEmpty())) {
		      return false;
		    }
		    for (Camera.Size s : allSizes) {
		      if ((s.width == 1280) && (s.height == 720)) {
		        return true;
		      }
		    }
		    return false;
		  }
	  /**
	   * Applied at once to an existing renderer, and stored so that a renderer built later by
	   * drawFrame uses it too.
	   */
	  void setFilter(LanSongFilter filter){
		  if(this.renderer!=null){
			  this.renderer.initFilter(filter);
		  }
		  this.filter=filter;
	  }
}
