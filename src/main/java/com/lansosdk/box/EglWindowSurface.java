package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

/**
 * An EGL window surface created through an EglCore.
 */

public class EglWindowSurface {
	private static String logTag = LSLog.TAG;
	private EglCore eglCore;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

	private int cachedWidth = -1;
	private int cachedHeight = -1;

	/**
	 * The EglCore is not owned here; releaseSurface destroys only the EGL surface, not the
	 * context.
	 */
	protected EglWindowSurface(EglCore eglCore) {
		this.eglCore = eglCore;
	}

	/**
	 * Creates a window surface.
	 *
	 * @param surface
	 *            May be a Surface or SurfaceTexture.
	 */
	public final boolean createSurface(Object surface) {
		// Only logs; creation continues anyway.
		if (eglSurface != EGL14.EGL_NO_SURFACE) {
			Log.e(logTag, "surface already created");
		}
		// createWindowSurface returns null for unsupported objects or on an EGL error, so
		// eglSurface can become null rather than EGL_NO_SURFACE.
		eglSurface = eglCore.createWindowSurface(surface);

		if (eglSurface != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Releases any resources associated with the EGL surface.
	 * 
	 * <p>
	 * Does not require that the surface's EGL context be current.
	 */
	public final void releaseSurface() {
		eglCore.releaseSurface(eglSurface);
		eglSurface = EGL14.EGL_NO_SURFACE;
		// -1 marks the size as unknown.
		cachedHeight = -1;
		cachedWidth = -1;
	}

	/**
	 * Makes our EGL context and surface current.
	 */
	public final void makeCurrent() {
		eglCore.makeCurrent(eglSurface);
		GlUtil.glDisable(GLES20.GL_DEPTH_TEST);
	}

	/**
	 * Calls eglSwapBuffers. Use this to "publish" the current frame.
	 */
	public final boolean swapBuffers() {
		boolean result = eglCore.swapBuffers(eglSurface);
		if (!result) {
			Log.d(logTag, "WARNING: swapBuffers() failed");
		}
		return result;
	}

	/**
	 * Sends the presentation time stamp to EGL.
	 *
	 * @param nsecs
	 *            Timestamp, in nanoseconds.
	 */
	public final void setPresentationTime(long nsecs) {
		// nsecs is in nanoseconds, not microseconds.
		eglCore.setPresentationTime(eglSurface, nsecs);
	}

}
