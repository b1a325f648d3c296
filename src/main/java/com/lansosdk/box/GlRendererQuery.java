/*
 * Reads the GL_RENDERER string by setting up a throwaway EGL display, ES 2 context and pbuffer on
 * a separate thread. The worker makes them current, reads the string and then tears everything
 * down. getRenderer caches the result in a static field and joins the worker thread, so the caller
 * blocks until the query ends and this context is never current on the caller's thread. A null
 * result, from EGL failure or from interruption, is not kept as a cached value, so a later call
 * tries again.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public final class GlRendererQuery implements Runnable {
    private EGLDisplay display;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    /**
     * Shared across all instances; only run sets it, and getRenderer reads it after the join.
     */
    private static String renderer;

    public GlRendererQuery() {
        this.display = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public static String getRenderer() {
        if(renderer == null) {
            Thread queryThread = new Thread(new GlRendererQuery());
            queryThread.start();

            try {
                queryThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                renderer = null;
            }
        }

        return renderer;
    }

    @Override
    public final void run() {
        
        display=EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        
        if(display!=EGL14.EGL_NO_DISPLAY){
            int[] version=new int[2];
            if(!EGL14.eglInitialize(display, version, 0, version, 1)){
                display=EGL14.EGL_NO_DISPLAY;
            }else{
                int[] configAttr = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                if(EGL14.eglChooseConfig(display, configAttr, 0, configs, 0, configs.length, numConfigs, 0)) {
                    int[] contextAttr = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                    eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttr, 0);
                    if(eglContext != null) {
                        // The pbuffer exists only so the context can be made current; its 10x100
                        // size has no bearing on the renderer string.
                        int[] surfaceAttr = new int[]{EGL14.EGL_WIDTH, 10, EGL14.EGL_HEIGHT, 100, EGL14.EGL_NONE};
                        eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttr, 0);
                    }
                }
            }
        }
        if(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            renderer = GlUtil.getRendererString(GLES20.GL_RENDERER);
        } else {
            renderer = null;
        }
        
        // Teardown runs only when the display was initialised. The fields are reset afterwards so
        // the instance keeps no stale handles.
        if(display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
