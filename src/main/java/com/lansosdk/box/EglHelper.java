/*
 * Sets up an offscreen EGL14 context and pbuffer, binds them to the calling thread with
 * makeCurrent, and tears both down in releaseEgl. initPbufferSurface must run before makeCurrent.
 * releaseEgl resets every handle to its EGL_NO value.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * 离屏渲染用的EGL环境: 一个ES2的context加一个pbuffer surface.
 */
final class EglHelper {

	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface surface = EGL14.EGL_NO_SURFACE;

	EglHelper() {
	}

	/**
	 * 创建context和宽高为width x height的pbuffer, 失败时抛出RuntimeException.
	 */
	void initPbufferSurface(int width, int height) {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the major and minor version into slots 0 and 1 of the same array.
		if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		// Requests 8 bits per channel including alpha, ES2 rendering and pbuffer support. Only the
		// first matching config is taken.
		int[] attribList = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, 1, numConfigs, 0)) {
			throw new RuntimeException("unable to find RGBA8888 ES2 pbuffer config");
		}
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		// The context shares no objects with any other context.
		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		int[] surfaceAttribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
		// The hex code from eglGetError is added to the message to identify which step failed.
		if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null || surface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreateContext/eglCreatePbufferSurface failed: 0x"
					+ Integer.toHexString(EGL14.eglGetError()));
		}
	}

	void makeCurrent() {
		if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
			Log.e(LSLog.TAG, "EglHelper eglMakeCurrent failed");
		}
	}

	void releaseEgl() {
		if (display != EGL14.EGL_NO_DISPLAY) {
			// Unbinds the context and surface from this thread before destroying them.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, surface);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
		}
		// Resetting the handles makes a second call do nothing and lets initPbufferSurface run
		// again.
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		surface = EGL14.EGL_NO_SURFACE;
	}
}
