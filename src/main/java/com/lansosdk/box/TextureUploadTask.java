package com.lansosdk.box;

import android.hardware.Camera;

import java.nio.IntBuffer;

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

    CameraRenderer renderer = this.owner;
    IntBuffer buff = this.owner.pixelBuffer;
    int w=this.fw;
    int h=this.fh;
    int texId = this.owner.textureId;
    IntBuffer pixels = buff;
    int textureWidth = w;
    int textureHeight = h;
    int[] textures = new int[1];
    int textureIdToUse = texId;

    // The first frame, a restart or a size change allocates a new texture. Otherwise the existing
    // one is updated in place.
    if (textureIdToUse == -1) {
      GlUtil.genTextures(1, textures, 0);
      GlUtil.bindTexture(3553, textures[0]);
      GlUtil.setTexParameterf(3553, 10240, 9729.0F);
      GlUtil.setTexParameterf(3553, 10241, 9729.0F);
      GlUtil.setTexParameterf(3553, 10242, 33071.0F);
      GlUtil.setTexParameterf(3553, 10243, 33071.0F);
	
      GlUtil.allocTexture(3553, 0, 6408, textureWidth, textureHeight, 0, 6408, 5121,
          pixels);
    } else {
      GlUtil.bindTexture(3553, textureIdToUse);
      GlUtil.updateTexture(3553, 0, 0, 0, textureWidth, textureHeight, 6408, 5121,
          pixels);
      textures[0] = textureIdToUse;
    }

    renderer.textureId = textures[0];
    this.camera.addCallbackBuffer(this.data); // 用完尽快加回去
  }
}
