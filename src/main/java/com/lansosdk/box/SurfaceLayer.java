package com.lansosdk.box;

import android.view.Surface;

/**
 * Renders output onto a given {@link Surface}.
 */
public final class SurfaceLayer extends EglWindowSurface {
    private boolean ownsSurface;// Whether the surface is released together with this layer.
    private Surface surface;

	/**
	 * Creates the layer that renders onto the given surface.
	 *
	 * @param manager  The base OpenGL context.
	 * @param surface  The surface that receives the output of this layer.
	 * @param ownsView Not used; the surface is never released by this layer.
	 */
	public SurfaceLayer(EglCore manager, Surface surface, boolean ownsView) {
		super(manager);
		this.surface = surface;
		// ownsView is ignored; nothing in this class ever sets ownsSurface to true.
		this.ownsSurface = false;
	}

	public final boolean renderToSurface() {
		return this.createSurface(this.surface);
	}

	/**
	 * The EGL surface is released first, then the reference is dropped. A later renderToSurface
	 * would therefore pass null.
	 */
	public final void release() {
		this.releaseSurface();
		if (this.surface != null) {
			if (this.ownsSurface) {
				this.surface.release();
			}
			this.surface = null;
		}
	}
}
