/*
 * Callback given a camera texture id and size, returning an int.
 */
package com.lansosdk.box;

public interface onCameraLayerTextureIdListener {   
	       
	public int onCamereaLayerTexture(final int textureId, int width, int height);

}
