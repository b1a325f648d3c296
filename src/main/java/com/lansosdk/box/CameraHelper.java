/*
 * Keeps one process-wide camera and its preview state in static fields, guarded by a single lock
 * so that opening, starting and releasing from different threads cannot interleave. open releases
 * any camera still held before it opens the new one. The previewing flag keeps startPreview and
 * stopPreview from running twice. computeDisplayOrientation does not touch that state.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public final class CameraHelper
{
  private static Camera camera = null;
  private static boolean previewing = false;
  private static Object lock = new Object();

  /**
   * Camera.open throws if the camera cannot be opened; camera is then left null, because it was
   * cleared first.
   */
  public static Camera open(int cameraId) {
    synchronized (lock) {
      if (camera != null) {
        if (previewing) {
          camera.stopPreview();
        }
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
      }
      camera = Camera.open(cameraId);
      previewing = false;
      return camera;
    }
  }

  public static void startPreview() {
    synchronized (lock) {
      if ((camera != null) && (!previewing)) {
        camera.startPreview();
        Log.d("lansosdk", "camera start previewing...");
        previewing = true;
      }
    }
  }

  public static void release() {
    synchronized (lock) {
      if (camera != null) {
        if (previewing) {
          camera.stopPreview();
          Log.d("lansosdk", "camera stop preview...");
          previewing = false;
        }
        camera.setPreviewCallback(null);
        camera.release();
        previewing = false;
        camera = null;
      }
    }
  }

  public static int computeDisplayOrientation(Context context, int cameraId) {
      int degrees = 0;
      WindowManager wm = (WindowManager) context.getSystemService("window");
      Display display = wm.getDefaultDisplay();
      // Display rotation values 0 to 3 stand for 0, 90, 180 and 270 degrees; any other value
      // leaves degrees at 0.
      switch (display.getRotation()) {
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
              break;
      }

      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);

      int result;
      // Front cameras add the display rotation and back cameras subtract it. For example, a back
      // camera with orientation 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0, and a
      // front camera with orientation 270 and no rotation gives 270.
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
          result = (info.orientation + degrees) % 360;
      } else {
          result = (info.orientation - degrees + 360) % 360;
      }
      return result;
  }
}
