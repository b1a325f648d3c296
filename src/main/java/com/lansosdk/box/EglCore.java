package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/*
 * Core EGL state: display, context and config for OpenGL ES rendering.
 */
public final class EglCore {
	private final static String logTag = LSLog.TAG;
	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLConfig config = null;
	private int glVersion = -1;

	public EglCore() {
		this(null, 0);
	}

	/**
	 * @param flags
	 *            bit value 2 requests GLES3, bit value 1 requests a recordable config.
	 */
	public EglCore(EGLContext inputShareEglContext, int flags) {
		// The field initializer sets display to EGL_NO_DISPLAY, so a new instance always passes
		// this check and goes on to set up EGL.
		if (display != EGL14.EGL_NO_DISPLAY) {
			Log.w(logTag, "EGL already set up");
			return;
		}

		// A context passed in becomes the share context, so textures and buffers made in it can be
		// used here; without one the new context shares no GL objects with any other.
		EGLContext shareContext = inputShareEglContext != null ? inputShareEglContext : EGL14.EGL_NO_CONTEXT;

		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == EGL14.EGL_NO_DISPLAY) {
			Log.e(logTag, "unable to get EGL14 display");
			return;
		}
		int[] version = new int[2];
		// eglInitialize writes the major version into version[0] and the minor version into
		// version[1].
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			display = null;
			throw new RuntimeException("unable to initialize EGL14");
		}

		// Try to get a GLES3 context, if requested.
		if ((flags & 2) != 0) {
			// These locals shadow the fields. The fields are set only when eglCreateContext leaves
			// EGL_SUCCESS, so a failed GLES3 attempt leaves this.context at EGL_NO_CONTEXT and the
			// GLES2 path below runs.
			EGLConfig config = chooseConfig(flags, 3);
			if (config != null) {
				int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE };
				EGLContext context = EGL14.eglCreateContext(display, config, shareContext, attrib_list, 0);

				if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
					this.config = config;
					this.context = context;
					this.glVersion = 3;
				}
			}
		}

		// Reached when flag 2 is absent, when no GLES3 config is found, or when GLES3 context
		// creation reports an error.
		if (this.context == EGL14.EGL_NO_CONTEXT) { // GLES 2 only, or GLES 3 attempt failed
			EGLConfig config = chooseConfig(flags, 2);
			if (config == null) {
				throw new RuntimeException("Unable to find a suitable EGLConfig");
			}
			int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
			EGLContext context = EGL14.eglCreateContext(display, config, shareContext, attrib_list, 0);
			// An error here fails construction, as a missing display or config does.
			if (!checkEglError("eglCreateContext")) {
				throw new RuntimeException("unable to create EGL context");
			}
			this.config = config;
			this.context = context;
			this.glVersion = 2;
		}

		// Confirm with query.
		int[] values = new int[1];
		// Outside the blocks above, context is the field. The value logged is the client version
		// EGL reports, 3 or 2.
		EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);
		Log.d(logTag, "EGLContext created, client version " + values[0]);
	}

	/**
	 * Finds a suitable EGLConfig.
	 * 
	 * @param flags
	 *            Bit flags from constructor.
	 * @param version
	 *            Must be 2 or 3.
	 */
	private EGLConfig chooseConfig(int flags, int version) {
		// The ES2 bit is always requested; for version 3 the ES3 bit is added, so the config must
		// support both.
		int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
		if (version >= 3) {
			renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
		}

		// Slots 10 and 11 hold EGL_NONE, 0 by default, which ends the list early. Flag 1
		// overwrites them with EGL_RECORDABLE_ANDROID, EGL_TRUE, and the trailing EGL_NONE then
		// ends the list.
		int[] attribList = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE,
				8, EGL14.EGL_RENDERABLE_TYPE, renderableType, EGL14.EGL_NONE, 0, // placeholder for recordable
				EGL14.EGL_NONE };
		// recordable mode requested
		if ((flags & 1) != 0) {
			attribList[10] = EGLExt.EGL_RECORDABLE_ANDROID;
			attribList[11] = EGL14.EGL_TRUE;
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// At most one config is requested. Null is returned when the call fails. When nothing
		// matches, configs[0] keeps its initial null.
		if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
			Log.w(logTag, "unable to find RGB8888 / " + version + " EGLConfig");
			return null;
		}

		return configs[0];
	}

	/**
	 * Discards all resources held by this class, notably the EGL context. This must be called
	 * from the thread where the context was created.
	 *
	 * 
	 * Calling this when the instance is still in-use may cause the OpenGL context to be lost,
	 * which will cause the GL resources (textures, buffers, etc.) associated with that
	 * context to be silently deleted.
	 */
	public final void release() {
		if (display != EGL14.EGL_NO_DISPLAY) {
			// The context is released from this thread before it is destroyed. The thread state is
			// then released and the display terminated, in that order.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
		}
		// The fields are reset even when no display was obtained, so a second call makes no EGL
		// calls.
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		config = null;
	}

	@Override
	protected final void finalize() throws Throwable {
		try {
			if (display != EGL14.EGL_NO_DISPLAY) {
				// We're limited here -- finalizers don't run on the thread that holds
				// the EGL state, so if a surface or context is still current on another
				// thread we can't fully release it here. Exceptions thrown from here
				// are quietly discarded. Complain in the log file.
				Log.w(logTag, "WARNING: EglCore was not explicitly released -- state may be leaked");
				// Runs on the finalizer thread, not on the thread that created the context.
				release();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Destroys the specified surface. Note the EGLSurface won't actually be destroyed if it's
	 * still current in a context.
	 */
	public final void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(display, eglSurface);
	}

	/**
	 * Creates an EGL surface associated with a Surface.
	 *
	 * If this is destined for MediaCodec, the EGLConfig should have the
	 * "recordable" attribute.
	 */
	public final EGLSurface createWindowSurface(Object surface) {
		// Only a Surface or a SurfaceTexture is accepted; any other object returns null without an
		// EGL call.
		if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
			Log.e(logTag, "invalid surface: " + surface);
			return null;
		}
		EGLSurface eglSurface;
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
		if (eglSurface == null) {
			Log.e(logTag, "surface was null");
		}
		// Returns null whenever EGL reports an error, even if a handle came back.
		if (!checkEglError("eglCreateWindowSurface")) {
			return null;
		}
		return eglSurface;
	}

	/**
	 * Makes our EGL context and surface current.
	 */
	public final void makeCurrent(EGLSurface eglSurface) {
		// Only logs; eglMakeCurrent is still attempted.
		if (display == EGL14.EGL_NO_DISPLAY) {
			Log.d(logTag, "NOTE: makeCurrent w/o display");
		}
		if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
			Log.e(logTag,
					"OpenGL cannot makeCurrent context. maybe you don't call stopDrawPad or releaseDrawPad method in another Activity; or used destoryed TextureView to render image");
		}
	}

	/**
	 * Calls eglSwapBuffers. Use this to "publish" the current frame.
	 *
	 * @return false on failure
	 */
	public final boolean swapBuffers(EGLSurface surface) {
		return EGL14.eglSwapBuffers(display, surface);
	}

	/**
	 * Sends the presentation time stamp to EGL. Time is expressed in nanoseconds.
	 */
	public final void setPresentationTime(EGLSurface eglSurface, long nsecs) {
		// Nanoseconds: a timestamp of 33333 µs is passed as 33333000.
		EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
	}

	/**
	 * Checks for EGL errors.
	 */
	private static boolean checkEglError(String msg) {
		// Reading the error also clears it, so each call reports only errors raised since the
		// previous read.
		boolean ok = true;
		int error;
		if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			if (error == EGL14.EGL_BAD_ALLOC) {
				Log.e(logTag,
						"OpenGL operation:" + msg + "error, 0x3003 alloc memeory is bad, maybe you not stop drawpad, before start other drawpad.");
			} else {
				Log.e(logTag, "OpenGL operation:" + msg + "error,  OpenGL error code is: 0x" + Integer.toHexString(error));
			}
			ok = false;
		}
		return ok;
	}
}
