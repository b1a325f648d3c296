/*
 * Wraps an already opened android.hardware.Camera with runtime controls: torch, tap-to-focus and
 * metering areas, zoom, exposure compensation steps, shake-triggered focus reset and face
 * detection. setPreviewSize must run before focusAt or resetFocus, because it builds the
 * CameraFocusHelper those methods take their focus and metering areas from. startFaceDetection
 * fills the static faceMatrix that mapRect later applies to face rectangles. Each camera change
 * follows the same cycle of getParameters, edit and setParameters, and failures are printed rather
 * than thrown.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import java.util.List;

public final class CameraController {
	  /**
	   * Static, so it is shared by every instance; it is rebuilt by each startFaceDetection call
	   * that gets past the null and already-detecting checks, and it is read by mapRect.
	   */
	  private static Matrix faceMatrix = new Matrix();
	  private Camera camera;
	  private boolean focusing = false;
	  private boolean frontFacing = false;
	  /**
	   * Stays null until setPreviewSize runs; focusAt and resetFocus dereference it inside their
	   * try blocks.
	   */
	  private CameraFocusHelper focusHelper;
	  /**
	   * The exposure compensation range is read once in the constructor; if that read throws, both
	   * bounds keep their default 0 and the range checks below compare against that.
	   */
	  private int minExposure;
	  private int maxExposure;
	  private Context context;
	  private boolean torchOn = false;
	  /**
	   * Set by setPreviewSize; startFaceDetection scales face coordinates by these, so before
	   * setPreviewSize every face maps to the origin.
	   */
	  private int previewWidth;
	  private int previewHeight;
	  private boolean faceDetecting = false;
	  /**
	   * Last zoom value accepted by setZoom, and 0 before any call.
	   */
	  private int zoomLevel;
	  /**
	   * Non-null exactly while shake detection is started; isShakeDetecting tests this.
	   */
	  private ShakeDetector shakeDetector;
	  private static final String logTag = LSLog.TAG;
	 /**
	  * Only reads the exposure range here; with a null camera the range stays 0..0.
	  */
	 public CameraController(Context _context,Camera _camera,boolean _frontFacing){
		 this.camera=_camera;
		 this.frontFacing=_frontFacing;
		 this.context=_context;
		 
		if(this.camera!=null){
			try {
				 Camera.Parameters params=this.camera.getParameters();
					this.minExposure=params.getMinExposureCompensation();
					this.maxExposure = params.getMaxExposureCompensation();
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	 } 
	  
	  /**
	   * Transforms a face rectangle in place from camera face space into preview pixels; before
	   * any startFaceDetection the matrix is identity.
	   */
	  public static void mapRect(RectF rect) { 
	    faceMatrix.mapRect(rect);
	  }
	  
	  public final void setPreviewSize(int width, int height)
	  {
	    // Uses 1 as the camera id for the front camera and 0 for the back; info.facing below comes
	    // from whichever camera that id names.
	    int cameraFacing = this.frontFacing ? 1 : 0;
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraFacing, info);
	    // Converts the display's Surface rotation constant (0..3) into degrees; any other value
	    // leaves degrees at 0.
	    int rotation = ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	      case 0: 
	        degrees = 0;
	        break;
	      case 1: 
	        degrees = 90;
	        break;
	      case 2: 
	        degrees = 180;
	        break;
	      case 3: 
	        degrees = 270;
	    }
	    int displayRotation;
	    // Front camera: add the display angle, then negate to undo the mirror, e.g. orientation
	    // 270 with degrees 90 gives (270+90)%360=0, then (360-0)%360=0. Back camera: subtract
	    // instead, e.g. orientation 90 with degrees 0 gives 90.
	    if (info.facing == 1) {
	      displayRotation = (info.orientation + degrees) % 360;
	      displayRotation = (360 - displayRotation) % 360;
	    } else {
	      displayRotation = (info.orientation - degrees + 360) % 360;
	    }
	    this.previewWidth = width;
	    this.previewHeight = height;
	    // Rebuilt on every call, so focus areas follow the newest preview size and rotation.
	    this.focusHelper = new CameraFocusHelper(width, height, this.frontFacing, displayRotation);
	  }
	 
	  /**
	   * True only for a back camera on a device that declares a flash feature; a front camera is
	   * always reported as having none.
	   */
	  public final boolean hasFlash(){
	    return (
	      this.context.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) && 
	      (!this.frontFacing);
	  }
	  
	
	  /**
	   * Switches the flash between off and torch; torchOn changes only after setParameters
	   * succeeds, so a rejected mode or an exception leaves it unchanged.
	   */
	  protected final void toggleTorch(){
		 
	    if (this.torchOn) {
	      if (this.camera != null) {
	    	  
	        Camera.Parameters params = null;
	        try
	        {
	          params = this.camera.getParameters();
	          if (params == null) {
	            return;
	          }
	          List<String> supportedFlashModes = params.getSupportedFlashModes();
	          String flashMode = params.getFlashMode();
	          // Turns the flash off only when it is not already off and off is a supported mode;
	          // otherwise torchOn stays true.
	          if ((supportedFlashModes != null) && (!"off".equals(flashMode)) && 
	            (supportedFlashModes.contains("off"))) {
	            params.setFlashMode("off");
	            this.camera.setParameters(params);
	            this.torchOn = false;
	          }
	        }
	        catch (Exception e) {
	          e.printStackTrace();
	          Log.e(logTag, "camera  turn light off error");
	        }
	      }
	    } else if (this.camera != null) {
	      Camera.Parameters params = null;
	      try
	      {
	        params = this.camera.getParameters();
	        List<String> supportedFlashModes = params.getSupportedFlashModes();
	        if (supportedFlashModes == null) {
		          return;
		        }
	        String flashMode = params.getFlashMode();
	        // Returns without touching torchOn if the flash is already in torch mode or torch is
	        // unsupported.
	        if (("torch".equals(flashMode))||(!supportedFlashModes.contains("torch"))) {
		          return;
		        }
	        {
	           params.setFlashMode("torch");
	           this.camera.setParameters(params);
	           this.torchOn = true;
	          
	        }
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  public final boolean supportsFocusArea()
	  {
	    if (this.camera != null) {
	      try
	      {
	        Camera.Parameters params = this.camera.getParameters();
	        // A maximum of 0 focus areas means setFocusAreas has no effect, so tap-to-focus is
	        // reported as unsupported.
	        if (params.getMaxNumFocusAreas() > 0) {
	          return true;
	        }
	        return false;
	      } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	      }
	    }
	    return false;
	  }
	  
	  public final void focusAt(int focusX, int focusY)
	  {
		  
	    if (this.camera != null) {
	      try
	      {
	        Camera.Parameters params = this.camera.getParameters();
	        // focusHelper supplies both the focus and the metering areas around the touch point;
	        // if setPreviewSize has not run, the null helper throws here and the catch only logs
	        // it.
	        params.setFocusAreas(this.focusHelper.getFocusAreas(focusX, focusY));
	        params.setMeteringAreas(this.focusHelper.getMeteringAreas(focusX, focusY));
	        // Exposure compensation is reset to 0 with each new focus point, so earlier manual
	        // steps do not carry over.
	        params.setExposureCompensation(0);
	        this.camera.setParameters(params);
	        this.focusing = false;
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        Log.e(logTag, "doFocus  error!!!");
	      }
	    }else{
	    	Log.i(logTag, "camera do focus...ERROR..."+this.camera+"  ===>isFocusing:"+this.focusing);
	    }
	  }
	  
	  public final void resetFocus()
	  {
	    if (this.camera != null) {
	      try {
	        Camera.Parameters params = this.camera.getParameters();
	        params.setFocusAreas(this.focusHelper.getFocusAreas());
	        params.setMeteringAreas(this.focusHelper.getMeteringAreas());
	        params.setExposureCompensation(0);
	        this.camera.setParameters(params);
	        this.focusing = false;
	      }
	      catch (Exception e) {
	        // If applying the default areas fails, this falls back to a plain autoFocus call with
	        // no callback; an exception from that call is not caught.
	        this.camera.autoFocus(null);
	      }
	    }
	  }
	  
	  public final boolean isZoomSupported(){
	    if (this.camera != null) {
	      try
	      {
	        Camera.Parameters params = this.camera.getParameters();
	        return params.isZoomSupported();
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	    return false;
	  }
	  
	  public final int getZoomLevel()
	  {
	    return this.zoomLevel;
	  }
	  
	  public final void setZoom(int zoom) {
		   if (this.camera != null) {
		      try {
		        Camera.Parameters params = this.camera.getParameters();
		        if ((params != null) && (params.isZoomSupported()))
		        {
		          int maxZoom = params.getMaxZoom();
		          // Clamps into 0..getMaxZoom(), e.g. with max 30 a zoom of 45 becomes 30 and -5
		          // becomes 0; exposure compensation is also reset to 0 along with the zoom
		          // change.
		          if (zoom > maxZoom) {
		            zoom = maxZoom;
		          }
		          if (zoom < 0) {
		            zoom = 0;
		          }
		          Log.i(logTag, " parameters.getZoom(): " + params.getZoom());
			               
		          params.setExposureCompensation(0);
		          params.setZoom(zoom);
		          this.camera.setParameters(params);
		        
		          // Stored only after setParameters succeeds, so getZoomLevel reports the last
		          // applied value.
		          this.zoomLevel = zoom;
		        }
		      } catch (Exception e) {
		        e.printStackTrace();
		      }
		    }
	  }
	  
	  public final void resetExposure()
	  {
	    try
	    {
	      // The exposure methods do not null-check camera; a null camera throws inside the try,
	      // and the exception is only printed.
	      Camera.Parameters params = this.camera.getParameters();
	      params.setExposureCompensation(0);
	      this.camera.setParameters(params);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	  
	  public final void increaseExposure(){
		  try {
		      Camera.Parameters params = this.camera.getParameters();
		      int exposure = params.getExposureCompensation();
		      exposure++;
		      // Applies the step only while the result stays strictly below maxExposure, e.g. with
		      // max 12 the value 11 is reached from 10, but 12 is never set.
		      if (exposure < this.maxExposure) {
		        params.setExposureCompensation(exposure);
		        this.camera.setParameters(params);
		      }
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
	  }
	  public final void decreaseExposure(){
	    try {
	      Camera.Parameters params = this.camera.getParameters();
	      int exposure = params.getExposureCompensation();
	      exposure--;
	      // Mirror of increaseExposure: the result must stay strictly above minExposure, e.g. with
	      // min -12 the lowest value set is -11.
	      if (exposure > this.minExposure) {
	        params.setExposureCompensation(exposure);
	        this.camera.setParameters(params);
	      }
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	  
	  public final void increaseExposureCapped()
	  {
	    try {
	      Camera.Parameters params = this.camera.getParameters();
	      int exposure = params.getExposureCompensation();
	      exposure++;
	      // Uses a fixed window instead of maxExposure: values up to 2 are set, and 3 or more are
	      // skipped.
	      if (exposure < 3) {
	        params.setExposureCompensation(exposure);
	        this.camera.setParameters(params);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	  
	  public final void decreaseExposureCapped()
	  {
	    try {
	      Camera.Parameters params = this.camera.getParameters();
	      int exposure = params.getExposureCompensation();
	      exposure--;
	      // The result must clear both minExposure and -3, so with min -12 the lowest value
	      // reached is -2.
	      if ((exposure > this.minExposure) && (exposure > -3)) {
	        params.setExposureCompensation(exposure);
	        this.camera.setParameters(params);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	  
	  public final void setExposure(int exposure) {
	    try {
	      Camera.Parameters params = this.camera.getParameters();
	      // Values equal to or outside either bound are ignored silently, e.g. with range -12..12
	      // both -12 and 12 are rejected.
	      if ((exposure > this.minExposure) && (exposure < this.maxExposure)) {
	        params.setExposureCompensation(exposure);
	        this.camera.setParameters(params);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
	  
	  public final boolean isShakeDetecting()
	  {
	    return this.shakeDetector != null;
	  }
	  
	  public final void startShakeDetection()
	  {
	    // A detector is created only if a camera exists and none is running, so repeated calls do
	    // nothing until stopShakeDetection.
	    if ((this.camera != null) && (this.shakeDetector == null)) {
	      this.shakeDetector = ShakeDetector.getInstance(this.context);
	      // Each shake calls resetFocus through FocusResetListener, which restores the default
	      // focus and metering areas.
	      this.shakeDetector.setListener(new FocusResetListener(this));
	      this.shakeDetector.start();
	    }
	  }
	  
	  public final void stopShakeDetection(){
	    if (this.shakeDetector != null) {
	      // The listener is cleared, the detector stopped and the field nulled, so
	      // isShakeDetecting turns false and a later start calls getInstance again.
	      this.shakeDetector.setListener(null);
	      this.shakeDetector.stop();
	      this.shakeDetector = null;
	    }
	  }
	  
	  public final boolean startFaceDetection(Handler handler, int messageWhat){
	    if ((this.camera != null) && (!this.faceDetecting)) {
	      try {
	        Camera.Parameters params = this.camera.getParameters();
	        int cameraFacing = 0;
	        if (this.frontFacing) {
	        	cameraFacing = 1;
	        }
	        
	        int width=this.previewWidth;
	        int height=this.previewHeight;
	        
	        // Face space -1000..1000 is mirrored on x for the front camera, rotated by a fixed 90
	        // degrees, scaled from 2000 units to the preview size and moved to the preview centre.
	        // E.g. back camera with a 720x1280 preview: (1000,0) rotates to (0,1000), scales to
	        // (0,640) and translates to (360,1280).
	        int mirrorX = cameraFacing == 1 ? -1 : 1;
	        
	        int rotation = 90;
	      
	        // maps face coordinates (-1000..1000) onto the preview size
	        faceMatrix.setScale(mirrorX, 1.0F);
	        faceMatrix.postRotate(rotation);
	        
	        faceMatrix.postScale(width / 2000.0F, height / 2000.0F);
	        faceMatrix.postTranslate(width / 2.0F, height / 2.0F);
	        faceMatrix.postRotate(0.0F);
	        // The shared matrix has already been rebuilt, even when the camera reports no face
	        // support and false is returned.
	        if (params.getMaxNumDetectedFaces() > 0) {
	          // Detected faces reach the caller's Handler as messages carrying the given what
	          // value.
	          this.camera.setFaceDetectionListener(new FaceDetectionForwarder(this, handler, messageWhat));
	          this.camera.startFaceDetection();
	          this.faceDetecting = true;
	          return true;
	        }
	        return false;
	      }
	      catch (Exception e) {
	        // Any failure, including one from startFaceDetection, is reported as false and leaves
	        // faceDetecting false.
	        return false;
	      }
	    }
	    return false;
	  }
	  
	  public final void stopFaceDetection()
	  {
	    if ((this.camera != null) && (this.faceDetecting)) {
	      this.camera.setFaceDetectionListener(null);
	      this.camera.stopFaceDetection();
	    }
	    // Cleared unconditionally, so a later startFaceDetection is allowed even when the camera
	    // is null.
	    this.faceDetecting = false;
	  }
	  
	  public final void release()
	  {
	    // Stops only the two detectors; the Camera object is not released here.
	    stopFaceDetection();
	    stopShakeDetection();
	  }
}
