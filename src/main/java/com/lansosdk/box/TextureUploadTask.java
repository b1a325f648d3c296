package com.lansosdk.box;

import android.hardware.Camera;
import android.opengl.GLES20;

/**
 * Runs through runPendingTasks and makes GL calls, so it needs that context. It hands the frame
 * buffer back to the camera when done.
 */
final class TextureUploadTask implements Runnable {
  private byte[] data;

  private int fw;

  private int fh;

  private Camera camera;

  private CameraRenderer owner;

  TextureUploadTask(CameraRenderer renderer, byte[] data, int fw, int fh, Camera camera) {
    this.owner = renderer;
    this.data = data;
    this.fw = fw;
    this.fh = fh;
    this.camera = camera;
  }

  public final void run() {
    LayerShader.jniA1(this.data, this.fw, this.fh,
        this.owner.pixelBuffer.array());
    // A size change recomputes the crop and forces a new texture allocation. The in-place update
    // below keeps the old dimensions.
    if (this.owner.frameWidth != this.fw || this.owner.frameHeight != this.fh) {
      this.owner.frameWidth = this.fw;
      this.owner.frameHeight = this.fh;
      this.owner.updateVertices();
      this.owner.textureId = -1;
    }

    int[] textures = new int[1];
    int textureIdToUse = this.owner.textureId;

    // The first frame, a restart or a size change allocates a new texture. Otherwise the existing
    // one is updated in place.
    if (textureIdToUse == -1) {
      GlUtil.genTextures(1, textures, 0);
      GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
      GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	
      GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.fw, this.fh, 0, GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE, this.owner.pixelBuffer);
    } else {
      GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureIdToUse);
      GlUtil.updateTexture(GLES20.GL_TEXTURE_2D, 0, 0, 0, this.fw, this.fh, GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE, this.owner.pixelBuffer);
      textures[0] = textureIdToUse;
    }

    this.owner.textureId = textures[0];
    this.camera.addCallbackBuffer(this.data); // 用完尽快加回去
  }
}
