/*
 * Relays camera face detection results to a Handler as a Message that carries the raw Camera.Face
 * array and the caller's what code.
 */
package com.lansosdk.box;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

final class FaceDetectionForwarder
  implements Camera.FaceDetectionListener
{
  private CameraController owner;
  private Handler handler;
  private int messageWhat;
  
  FaceDetectionForwarder(CameraController _controller, Handler _handler, int _messageWhat)
  {
    this.owner = _controller;
    this.handler = _handler;
    this.messageWhat = _messageWhat;
  }
  
  public final void onFaceDetection(Camera.Face[] faces, Camera camera)
  {
    // A null result posts nothing; coordinates stay in camera face space until
    // CameraController.mapRect converts them.
    if (faces != null)
    {
      Message msg = this.handler.obtainMessage();
      msg.what = this.messageWhat;
      msg.obj = faces;
      msg.sendToTarget();
    }
  }
}
