/*
 * Drives a single camera preview and turns each frame into a texture drawn into an offscreen
 * buffer. configure must run first: it stores the view size, chooses between a YUV rotator path
 * and a filter path, and opens the camera on a helper thread that it then joins. Frames arrive in
 * onPreviewFrame, which queues an upload task only when the queue is empty. The rendering thread
 * calls runPendingTasks and then drawFrame, which returns the offscreen texture. switchCamera
 * reopens with the other camera, and release tears down the camera, filter, buffer and texture.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class CameraRenderer implements Camera.PreviewCallback {
  /**
   * Corners of a full-viewport quad in normalized device coordinates; updateVertices writes it
   * back unchanged and does all cropping through the texture coordinates.
   */
  private static float[] vertices =
      new float[] {
        -1.0f, -1.0f, // 0 bottom left
        1.0f, -1.0f, // 1 bottom right
        -1.0f, 1.0f, // 2 top left
        1.0f, 1.0f, // 3 top right
      };
  private static final String logTag = LSLog.TAG;
  private final FloatBuffer texCoordBuffer;
  private final FloatBuffer vertexBuffer;
  /**
   * Upload tasks posted from the camera callback and drained by runPendingTasks; every access
   * locks on the queue itself.
   */
  private final Queue pendingTasks;
  private final Object queueLock;
  private int displayRotation;

  /**
   * Preview size last applied in openCamera; onPreviewFrame falls back to it when reading the
   * camera parameters throws.
   */
  protected int previewWidth;

  protected int previewHeight;

  /**
   * Size passed to configure; it sizes the offscreen buffer and drives the preview-size choice and
   * the crop.
   */
  private int viewWidth;

  private int viewHeight;
  /**
   * Rotation2 constant and mirror flags passed to TexCoords.forTransform when the texture
   * coordinates are built.
   */
  private int rotation;
  private boolean flipHorizontal;

  private boolean flipVertical;
  private LanSongFilter filter;
  /**
   * Offscreen buffer of the view size that drawFrame renders into; its texture id is what
   * drawFrame returns.
   */
  private OffscreenBuffer renderTarget = null;

  /**
   * True selects the rotator path, where YuvTextureDrawer is fed raw Y and chroma planes; false
   * selects the filter path, which draws an RGBA texture through the cropped texture coordinates.
   */
  private boolean useRotator = false;
  /**
   * Texture holding the latest RGBA frame on the filter path; -1 means there is none, so the next
   * TextureUploadTask allocates a fresh one.
   */
  int textureId = -1;

  private SurfaceTexture surfaceTexture = null;

  /**
   * Camera index that openCamera uses: 1 when the front camera is chosen and supported, 0
   * otherwise.
   */
  int cameraId = 0;

  private Context context;

  /**
   * Size of the last frame uploaded by TextureUploadTask; updateVertices crops against it, and a
   * change in it reallocates the texture.
   */
  int frameWidth;

  int frameHeight;
  /**
   * Requested preview rate; openCamera uses 25 instead when this is not positive or not supported.
   */
  int frameRate = 25;

  private Camera camera;
  private boolean previewing = false;
  private int deviceLevel = 0;
  /**
   * Thread running CameraOpenTask, which sets this back to null when it finishes; configure starts
   * one only if none is set.
   */
  Thread openThread = null;
  /**
   * Set by restartCamera so that drawFrame skips drawing until the first usable frame from the new
   * camera clears it.
   */
  private boolean reopening = false;
  /**
   * Preview frames counted since the last open, capped at 50; it drives isWarmedUp and the
   * five-frame skip on the rotator path.
   */
  private int frameCount = 0;
  private onCameraLayerPreviewListener previewListener = null;

  public CameraRenderer(Context context, boolean isFront) {
    queueLock = new Object();
    this.context = context;
    pendingTasks = new LinkedList();

    // 8 floats of 4 bytes each: one (s, t) pair for each of the four quad corners, in native byte
    // order for GL.
    texCoordBuffer = ByteBuffer.allocateDirect(32)
                         .order(ByteOrder.nativeOrder())
                         .asFloatBuffer();
    vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                       .order(ByteOrder.nativeOrder())
                       .asFloatBuffer();
    vertexBuffer.put(vertices).position(0);
    // Starts with no rotation or mirroring; TextureUploadTask recomputes the coordinates once the
    // real frame size is known.
    setTransform(Rotation2.ROTATION_0, false, false);

    if (isFront && CameraLayer.isSupportFrontCamera()) {
      this.cameraId = 1;
    } else {
      this.cameraId = 0;
    }

    displayRotation = CameraHelper.computeDisplayOrientation(this.context, this.cameraId);

    // The camera streams into this SurfaceTexture through setPreviewTexture in openCamera, but the
    // frames that are used come from the byte-array preview callback.
    int[] textures = new int[1];
    GlUtil.genTextures(1, textures, 0);
    surfaceTexture = new SurfaceTexture(textures[0]);
    surfaceTexture.setOnFrameAvailableListener(new PreviewFrameListener(this));
  }

  /**
   * Must run before any drawing. It returns only after the open thread has joined, so openCamera
   * has finished by the time the caller continues.
   */
  protected final void configure(int width, int height, int fps) {
    this.viewWidth = width;
    this.viewHeight = height;

    this.deviceLevel = DeviceLevel.queryLevelAlt();

    renderTarget = new OffscreenBuffer(this.viewWidth, this.viewHeight);

    float ratio;

    // Short side over long side, so portrait and landscape give the same value; 1080×1920 gives
    // 1080/1920 = 0.5625, which enables the rotator.
    if (this.viewHeight > this.viewWidth) {
      ratio = (float) this.viewWidth / this.viewHeight;
    } else {
      ratio = (float) this.viewHeight / this.viewWidth;
    }

    // One device model always takes the filter path, whatever its aspect ratio.
    if (Build.MODEL.equals("MI 3")) {
      useRotator = false;
    } else {
      if (ratio == 0.5625F) {
        useRotator = true;
      } else {
        useRotator = false;
      }
    }

    this.frameRate = fps;

    // The camera is opened here, so openCamera on the helper thread finds it already set and skips
    // its own open.
    camera = CameraHelper.open(cameraId);

    if (openThread == null) {
      openThread = new Thread(new CameraOpenTask(this));
      openThread.start();
    }

    // useRotator is already final when the helper thread reads it. The filter is needed only on
    // the filter path, and its output size is fixed at 640×480 whatever the view size.
    if (useRotator == false) {
       if (this.filter==null) {
           this.filter=new LanSongFilter();
       }
      this.filter.init();
      this.filter.onOutputSizeChanged(640, 480);
    }

    joinOpenThread();
  }

  /**
   * Returns at once when no open thread is running; an interrupt only prints the stack trace and
   * stops waiting.
   */
  private void joinOpenThread() {
    if (openThread==null){
        return ;
    }

    try {
      openThread.join();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  protected final int getSourceMode() {
    if (useRotator) return 0;

    return -2;
  }

  protected final boolean isFrontCamera() {
    if (this.cameraId == 0) {
      return false;
    } else {
      return true;
    }
  }

  public final boolean isPreviewing() {
    return this.previewing;
  }

  /**
   * True once more than 10 frames have arrived since the last open; frameCount is reset to 0 by
   * openCamera and release.
   */
  protected final boolean isWarmedUp() {
    if (this.frameCount > 10) return true;

    return false;
  }

  /**
   * Runs each queued task on the calling thread while it holds the queue lock, so onPreviewFrame
   * cannot post in the meantime. TextureUploadTask makes GL texture calls, so call this on the
   * thread that owns the GL context, before drawFrame.
   */
  protected final void runPendingTasks() {
    synchronized (this.pendingTasks) {

      while (!this.pendingTasks.isEmpty()) {
        ((Runnable) this.pendingTasks.poll()).run();
      }
    }
  }

  /**
   * While reopening, nothing is drawn and the texture id of the last rendered contents is
   * returned. Otherwise the filter path draws only once a texture exists (textureId != -1), and
   * the rotator path draws only once openCamera has created the rotator.
   */
  protected final int drawFrame() {
    if (this.reopening == false) {
      this.renderTarget.bind();

      if (useRotator) {
        if (this.rotator != null) this.rotator.draw();

      } else if (this.textureId != -1) {
        this.filter.onDraw(this.textureId, this.vertexBuffer, this.texCoordBuffer);
      }

      OffscreenBuffer.unbind();
    }

    return this.renderTarget.getTextureId();
  }

  /**
   * Toggles between camera 0 and 1 and reopens on the calling thread; when no front camera exists,
   * staying on camera 0 only logs a warning.
   */
  final void switchCamera() {
    if (this.cameraId == 0) {
      if (CameraLayer.isSupportFrontCamera()) {
        this.cameraId = 1;
        restartCamera();
      } else {
        Log.w(logTag, "not support front camra. no work");
      }
    } else {
      this.cameraId = 0;
      restartCamera();
    }
  }

  /**
   * The order matters. reopening stops drawFrame first, the join keeps a running open from
   * overlapping this one, and clearing the queue drops uploads that still refer to the old
   * camera's frames. textureId -1 forces a new texture for the new camera, and displayRotation is
   * recomputed because it depends on the camera's orientation and facing.
   */
  private void restartCamera() {
    this.reopening = true;
    joinOpenThread();
    clearPendingTasks();
    releaseCamera();
    this.textureId = -1;
    this.displayRotation = CameraHelper.computeDisplayOrientation(this.context, this.cameraId);
    try {
      openCamera(this.frameRate, this.cameraId);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Releases through CameraHelper, which holds the single camera that this renderer opened through
   * CameraHelper.open; preview is marked stopped even when no camera was held.
   */
  private void releaseCamera() {
    if (this.camera != null) {
      CameraHelper.release();
      this.camera = null;
      Log.i(logTag, "CameraInstance  released...");
    }
    this.previewing = false;
  }

  /**
   * Locks on the same monitor as the listener call in onPreviewFrame.
   */
  final void setPreviewListener(onCameraLayerPreviewListener l) {
    synchronized (this) {
      this.previewListener = l;
    }
  }

  /**
   * Y plane and interleaved chroma plane copied out of each frame on the rotator path; they are
   * allocated once, on the first frame past the five-frame skip.
   */
  byte [] yBuffer,uvBuffer;

  /**
   * Hands the raw bytes to the listener, counts the frame, and posts an upload only when the queue
   * is empty, so a frame is dropped whenever runPendingTasks has not yet consumed the previous
   * one. The first frame from a newly opened camera clears reopening, except that the rotator path
   * ignores its first five frames entirely.
   */
  public final void onPreviewFrame(final byte[] data, final Camera camera) {
    synchronized (this) {
      if (this.previewListener != null) {
        this.previewListener.onCameraLayerFrame(data, camera);
      }
    }

    // The cap stops the counter from growing without bound over a long session; isWarmedUp only
    // needs to know that it passed 10.
    this.frameCount++;

    if (this.frameCount > 50) {
      this.frameCount = 50;
    }

    if (useRotator) {
      if (this.frameCount > 5) {
        int size;
        int bufferLen;
        int width;
        int height;
        this.reopening = false;
        try {
          // Takes the size from the camera itself, and falls back to the size openCamera last
          // applied if the call throws.
          Camera.Parameters params = camera.getParameters();
          Camera.Size previewSize = params.getPreviewSize();
          width = previewSize.width;
          height = previewSize.height;
        } catch (Exception ex) {
          ex.printStackTrace();
          width = this.previewWidth;
          height = this.previewHeight;
        }

        // Full length of a 4:2:0 frame, width*height bytes of Y followed by half as many bytes of
        // chroma; 1280×720 gives 921600 + 460800 = 1382400. Shorter frames are skipped below.
        size = width * height * 3 / 2;
        bufferLen= width * height;

        if(yBuffer==null  || uvBuffer==null){
            yBuffer=new byte[width*height];   //y是4个步长,u跟v都是1个步长,所以uv是y的一半,同时uv是u跟v的总和.
            uvBuffer=new byte[width*height/2];
        }

        if (data.length >= size) {
          // Posting only into an empty queue keeps it at one task or fewer.
          if (!this.pendingTasks.isEmpty()) return;

          postTask(new YuvCopyTask(this,data,bufferLen,camera));

        }
        return;
      }
    } else {
      int width;
      int height;
      // On this path any frame from the new camera ends the reopen pause, with no warm-up skip.
      this.reopening = false;
      try {
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();
        width = previewSize.width;
        height = previewSize.height;
      } catch (Exception ex) {
        ex.printStackTrace();
        width = this.previewWidth;
        height = this.previewHeight;
      }

      // One int per pixel, sized from the first frame and again when a frame is larger.
      if (this.pixelBuffer == null || this.pixelBuffer.capacity() < width * height) {
        this.pixelBuffer = IntBuffer.allocate(width * height);
      }

      // Same one-task limit as the rotator path.
      if (!this.pendingTasks.isEmpty()) return;

      postTask(new TextureUploadTask(this, data, width, height, camera));
    }
  }

  /**
   * One packed RGBA int per pixel, filled by LayerShader.jniA1 in TextureUploadTask and uploaded
   * from there as GL_RGBA.
   */
  IntBuffer pixelBuffer;

  /**
   * Center-crops the frame to the view's aspect ratio through the texture coordinates. At 90 or
   * 270 degrees the view sides are swapped so the comparison is made in the frame's orientation.
   * The frame is scaled by the larger ratio so it covers the target, and the excess is cut equally
   * from both edges. Example: a 720×1280 view at 90 degrees gives a 1280×720 target; a 640×480
   * frame gives ratios 2 and 1.5, so the scale is 2 and the image 1280×960. ratioHeight is then
   * 1.333, so distVertical = (1 - 0.75) / 2 = 0.125 and distHorizontal = 0.
   */
  final void updateVertices() {
    float targetWidth = this.viewWidth;
    float targetHeight = this.viewHeight;

    if (this.rotation == Rotation2.ROTATION_270 || this.rotation == Rotation2.ROTATION_90) {

      targetWidth = this.viewHeight;
      targetHeight = this.viewWidth;
    }

    float scaleWidthRatio = targetWidth / this.frameWidth;
    float scaleHeightRatio = targetHeight / this.frameHeight;
    float ratio = Math.max(scaleWidthRatio, scaleHeightRatio);

    int imageWidthNew = Math.round(this.frameWidth * ratio);
    int imageHeightNew = Math.round(this.frameHeight * ratio);

    float ratioWidth = imageWidthNew / targetWidth;
    float ratioHeight = imageHeightNew / targetHeight;

    float[] texVToUse = TexCoords.forTransform(this.rotation, this.flipHorizontal, this.flipVertical);

    float distHorizontal = (1.0F - 1.0F / ratioWidth) / 2.0F;
    float distVertical = (1.0F - 1.0F / ratioHeight) / 2.0F;
    float[] croppedTexCoords =
        new float[] {
          cropCoord(texVToUse[0], distHorizontal), cropCoord(texVToUse[1], distVertical),
          cropCoord(texVToUse[2], distHorizontal), cropCoord(texVToUse[3], distVertical),
          cropCoord(texVToUse[4], distHorizontal), cropCoord(texVToUse[5], distVertical),
          cropCoord(texVToUse[6], distHorizontal), cropCoord(texVToUse[7], distVertical)
        };

    // Both buffers are rewound to position 0 after filling, since the draw call reads them from
    // the start.
    this.vertexBuffer.clear();
    this.vertexBuffer.put(vertices).position(0);

    this.texCoordBuffer.clear();
    this.texCoordBuffer.put(croppedTexCoords).position(0);
  }

  /**
   * Moves a 0 coordinate in to dist and any other coordinate to 1 - dist, so each base coordinate
   * is expected to sit on an edge; with dist 0.125, 0 and 1 become 0.125 and 0.875.
   */
  private static float cropCoord(float coord, float dist) {
    if (coord == 0.0F) return dist;

    return 1.0F - dist;
  }

  /**
   * The flags are stored before setRotation because updateVertices reads them.
   */
  private void setTransform(int rotation, boolean mirror, boolean flip) {
    this.flipHorizontal = mirror;
    this.flipVertical = flip;
    setRotation(rotation);
  }

  private void setRotation(int rotation) {
    this.rotation = rotation;
    updateVertices();
  }

  private void postTask(Runnable r) {
    synchronized (this.pendingTasks) {
      this.pendingTasks.add(r);
    }
  }

  private void clearPendingTasks() {
    synchronized (this.pendingTasks) {
      this.pendingTasks.clear();
    }
  }

  protected final Camera getCamera() {
    return this.camera;
  }

  /**
   * desiredFps is autoboxed to an Integer, which contains compares by value against the supported
   * rates.
   */
  private static boolean supportsFrameRate(Camera.Parameters params, int desiredFps) {
    List supported = params.getSupportedPreviewFrameRates();
    return supported.contains(desiredFps);
  }

  /**
   * Created in openCamera on the rotator path only; YuvCopyTask skips its upload while this is
   * still null.
   */
  YuvTextureDrawer rotator;

  // lets CameraOpenTask reach the private openCamera
  static void callOpenCamera(CameraRenderer renderer, int fps, int cameraId) {
    renderer.openCamera(fps, cameraId);
  }

  /**
   * Runs either on configure's helper thread or directly from restartCamera. A failure while
   * setting parameters or starting preview is printed and leaves previewing false, and the texture
   * transform at the end is still applied on the filter path. frameCount is reset, so warm-up
   * starts again.
   */
  private void openCamera(int fps, int cameraId) {
    if (this.camera == null) {
      this.camera = CameraHelper.open(cameraId);
    }

    try {
      Camera.Parameters params = this.camera.getParameters();

      if (params.getSupportedFocusModes().contains("continuous-picture")) {
        params.setFocusMode("continuous-picture");
      }

      if (fps > 0 && supportsFrameRate(params, fps)) {
        params.setPreviewFrameRate(fps);
      } else {
        params.setPreviewFrameRate(25);
      }

      Camera.Size previewSize = selectPreviewSize(params);
      // A null or empty size leaves the camera's default preview size and previewWidth unchanged,
      // and no rotator is created.
      if (previewSize != null && previewSize.width > 0 && previewSize.height > 0) {
        this.previewWidth = previewSize.width;
        this.previewHeight = previewSize.height;

        params.setPreviewSize(previewSize.width, previewSize.height);
        // The rotator keeps 0 degrees when the display rotation is 0. Any other display rotation
        // uses 90 degrees for camera 0 and 270 for the other camera, and every nonzero camera id
        // is mirrored.
        if (useRotator == true) {
          if (this.displayRotation == 0) {
            if (cameraId == 0)
              this.rotator = new YuvTextureDrawer(this.context, previewSize.width, previewSize.height, 0, false);
            else this.rotator = new YuvTextureDrawer(this.context, previewSize.width, previewSize.height, 0, true);
          } else {
            if (cameraId == 0)
              this.rotator = new YuvTextureDrawer(this.context, previewSize.width, previewSize.height, 90, false);
            else
              this.rotator =
                  new YuvTextureDrawer(this.context, previewSize.width, previewSize.height, 270, true);
          }
        }
      }

      this.camera.setParameters(params);
      this.camera.setPreviewTexture(this.surfaceTexture);
      // Frames are read through this callback into onPreviewFrame, not from the SurfaceTexture.
      this.camera.setPreviewCallback(this);
      // Started through CameraHelper so that its shared previewing flag stays in step with the
      // camera it opened.
      CameraHelper.startPreview();
      this.previewing = true;
      this.frameCount = 0;
    } catch (Exception ex) {
      ex.printStackTrace();
      this.previewing = false;
    }
    // Filter path only. The arguments are (rotation, flipVertical, flipHorizontal). At rotation 0,
    // a front camera flips both axes on screens wider than 16:9 and only horizontally otherwise,
    // and a back camera flips only vertically. At any other rotation, a front camera flips both
    // axes and a back camera flips only horizontally.
    if(useRotator==false){

        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(this.cameraId, info);

        if(this.displayRotation==0){
            if (info.facing ==  Camera.CameraInfo.CAMERA_FACING_FRONT){
                if(isWideScreen()){
                    applyRotation(this.displayRotation, true, true);
                }else{
                    applyRotation(this.displayRotation, false, true);
                }
            }else {
                applyRotation(this.displayRotation, true, false);
            }
        }else {
            if (info.facing ==  Camera.CameraInfo.CAMERA_FACING_FRONT){
                applyRotation(this.displayRotation, true, true);
            }else {
                applyRotation(this.displayRotation, false, true);
            }
        }
    }
  }

  /**
   * True when the long side over the short side exceeds 16/9; 1080×2340 gives 2.17 and counts,
   * while exactly 16:9 (1080×1920) does not.
   */
  private boolean isWideScreen(){

      if (viewWidth > viewHeight ) {
         float r1 = ((float)viewWidth) / (float)viewHeight;
          if(r1>16.0f/9.0f){
              return true;
          }

      } else {

          float r2= ((float)viewHeight) / (float)viewWidth;
          if(r2>16.0f/9.0f){
              return true;
          }
      }
      return false;
  }

  /**
   * Picks a supported preview size from the view's short side (dim1) and long side (dim2), or
   * returns null if the list is null or empty or nothing matches. Loops that break keep the first
   * match in list order, and loops without a break keep the last.
   */
  private Camera.Size selectPreviewSize(Camera.Parameters params) {

    int dim1, dim2;

    dim1 = this.viewHeight;
    dim2 = this.viewWidth;

    // dim2 holds the longer side, dim1 the shorter one
    if (this.viewHeight > this.viewWidth) {
      dim1 = this.viewWidth;
      dim2 = this.viewHeight;
    }

    Camera.Size result = null;
    List previewSizes = params.getSupportedPreviewSizes();
    if (previewSizes != null && !previewSizes.isEmpty()) {
      float dimRatio = (float) dim1 / dim2;
      Iterator localIterator;
      Camera.Size size;
      if (useRotator) {
        // 921600 = 1280 × 720, so this step applies only to views of at least that many pixels. It
        // takes exactly 1280×720 first, then 1920×1088 when the long side is 1080 or more and
        // deviceLevel is not negative.
        if (dim1 * dim2 >= 921600) {
          localIterator = previewSizes.iterator();

          while (localIterator.hasNext()) {
            size = (Camera.Size) localIterator.next();
            if ((size.width == 1280) && (size.height == 720)) {
              result = size;
              break;
            }
          }

          if ((result == null) && (this.deviceLevel >= 0) && (dim2 >= 1080)) {
            localIterator = previewSizes.iterator();
            while (localIterator.hasNext()) {

              size = (Camera.Size) localIterator.next();
              if ((size.width == 1920) && (size.height == 1088)) {
                result = size;
                break;
              }
            }
          }
        }

        // Next comes a size whose height/width equals the view's short/long ratio exactly in float
        // and whose width fits the long side; for a 720×1280 view both 1280×720 and 960×540 match,
        // and whichever comes last is kept.
        if (result == null) {
          localIterator = previewSizes.iterator();
          while (localIterator.hasNext()) {
            size = (Camera.Size) localIterator.next();
            float sizeRatio = (float)size.height/(float)size.width;
            if ((sizeRatio==dimRatio) && (dim2 >= size.width)) {
              result = size;
            }
          }
        }

        // Last resort: the first size that fits inside the view in landscape orientation.
        if (result == null) {
          localIterator = previewSizes.iterator();
          while (localIterator.hasNext()) {
            size = (Camera.Size) localIterator.next();
            if ((size.width <= dim2) && (size.height <= dim1)) {
              result = size;
              break;
            }
          }
        }
      } else {

          // Filter path: wide screens take 1280×720 when it is offered; otherwise the steps below
          // run in order, each only while no size has been chosen.
          boolean isSet=false;
          if (isWideScreen()) {
              localIterator = previewSizes.iterator();
              while (localIterator.hasNext()) {
                  size = (Camera.Size) localIterator.next();
                  if ((size.width == 1280) && (size.height == 720)) {
                      result = size;
                      isSet=true;
                      break;
                  }
              }
          }
            if(isSet==false){

                // deviceLevel -1 takes the last size narrower than 1280 and at least 480 high.
                if ((result == null) && (this.deviceLevel == -1)) {
                    localIterator = previewSizes.iterator();

                    while (localIterator.hasNext()) {
                        size = (Camera.Size) localIterator.next();
                        if ((size.width < 1280) && (size.height >= 480)) {
                            result = size;
                        }
                    }
                }

                // Then, in order: the last 640-wide size at least 480 high, an exact aspect match,
                // the first 640-wide size of any height, and the first size no wider than the long
                // side.
                if (result == null) {
                    localIterator = previewSizes.iterator();
                    while (localIterator.hasNext()) {
                        size = (Camera.Size) localIterator.next();
                        if ((size.height >= 480) && (size.width == 640)) {
                            result = size;
                        }
                    }
                }

                if (result == null) {
                    localIterator = previewSizes.iterator();
                    while (localIterator.hasNext()) {
                        size = (Camera.Size) localIterator.next();
                        float sizeRatio = (float) size.height / (float) size.width;
                        if ((sizeRatio == dimRatio) && (dim2 >= size.width)) {
                            result = size;
                        }
                    }
                }

                if ((result == null)) {
                    localIterator = previewSizes.iterator();
                    while (localIterator.hasNext()) {
                        size = (Camera.Size) localIterator.next();
                        if (size.width == 640) {
                            result = size;
                            break;
                        }
                    }
                }

                if (result == null) {
                    localIterator = previewSizes.iterator();
                    while (localIterator.hasNext()) {
                        size = (Camera.Size) localIterator.next();
                        if (size.width <= dim2) {
                            result = size;
                            break;
                        }
                    }
                }
            }
      }
    }
    return result;
  }

  /**
   * Converts degrees to a Rotation2 constant, and any value other than 0, 90, 180 or 270 falls
   * back to ROTATION_0. The flags reach setTransform as mirror = flipHorizontal and flip =
   * flipVertical.
   */
  private void applyRotation(int rotation, boolean flipVertical, boolean flipHorizontal) {
    int finalRotation;
    switch (rotation) {
      case 0:
        finalRotation =  Rotation2.ROTATION_0;
        break;
      case 90:
        finalRotation =  Rotation2.ROTATION_90;
        break;
      case 180:
        finalRotation =  Rotation2.ROTATION_180;
        break;
      case 270:
        finalRotation =  Rotation2.ROTATION_270;
        break;
      default:
        finalRotation =  Rotation2.ROTATION_0;
    }

    setTransform(finalRotation, flipHorizontal, flipVertical);
  }

  /**
   * The order matters. Joining first lets an in-flight openCamera finish before the camera is
   * released, and clearing the queue drops uploads that would touch the texture deleted below. The
   * texture is deleted with a GL call, so this belongs on the GL thread.
   */
  protected final void release() {
    joinOpenThread();

    clearPendingTasks();

    if (this.filter != null) {
      if (this.filter.canDestory()) this.filter.destroy();
      this.filter = null;
    }

    releaseCamera();

    if (this.renderTarget != null) {
      this.renderTarget.release();
      this.renderTarget = null;
    }

    if (this.textureId != -1) {
      GlUtil.glDeleteTextures(1, new int[] {this.textureId}, 0);
    }

    this.textureId = -1;
    this.frameCount = 0;
  }

}
