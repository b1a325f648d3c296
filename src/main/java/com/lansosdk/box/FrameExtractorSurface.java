/*
 * Offscreen GL target that pulls video frames out as bitmaps. The constructor builds its own ES2
 * context on a pbuffer of the frame size, makes it current, and wraps the renderer's external
 * texture in a SurfaceTexture and a Surface that getSurface hands out. onFrameAvailable, on the
 * listener's thread, raises a flag under lock that awaitFrame waits on before latching the image.
 * drawFrame renders it into the pbuffer, and saveFrame reads the pixels back and posts them to the
 * owner's handler as what 2 messages. The GL calls rely on the context made current in the
 * constructor's thread.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class FrameExtractorSurface implements SurfaceTexture.OnFrameAvailableListener {
	private int width; // Width of frame in pixels.
	private int height; // Height of frame in pixels.

	EGLDisplay display;
	EGLContext context;
	EGLSurface eglSurface;
	TextureRenderer renderer;
	Surface surface;
	SurfaceTexture surfaceTexture;

	private ExtractVideoFrame owner;
	/**
	 * lock guards frameAvailable, which the listener thread sets and the waiting thread clears.
	 */
	private Object lock; // guard frameAvailable
	private boolean frameAvailable;

	private ByteBuffer pixelBuffer; // used by saveFrame()

	private PboReader pboReader = null;
	private long lastPts = 0;

	protected FrameExtractorSurface(ExtractVideoFrame owner, int width, int height, int rotation) {
		this.owner = owner;
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;
		lock = new Object();

		pboReader = null;
		lastPts = 0;

		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}
		this.width = width;
		this.height = height;
		// Attributes of the offscreen pbuffer surface.
		int[] surfaceAttribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };

		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == EGL14.EGL_NO_DISPLAY) {
			Log.e(ExtractVideoFrame.TAG, "unable to get EGL14 display");
		} else {
			int[] version = new int[2];
			if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
				display = null;
				Log.e(ExtractVideoFrame.TAG, "unable to initialize EGL14");
			} else {
				// Asks for 8-bit RGBA with ES2 rendering and pbuffer support; only the first
				// matching config is taken.
				int[] attribList = {
						EGL14.EGL_RED_SIZE, 8,
			            EGL14.EGL_GREEN_SIZE, 8,
			            EGL14.EGL_BLUE_SIZE, 8,
			            EGL14.EGL_ALPHA_SIZE, 8,
			            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			            EGL14.EGL_SURFACE_TYPE,EGL14.EGL_PBUFFER_BIT, 
			            EGL14.EGL_NONE
				};
				EGLConfig[] configs = new EGLConfig[1];
				int[] numConfigs = new int[1];
				if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
					Log.e(ExtractVideoFrame.TAG, "unable to find RGB888+recordable ES2 EGL config");
				} else {
					int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
					context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
					checkEglError("eglCreateContext");
					if (context == null) {
						Log.e(ExtractVideoFrame.TAG, "null context");
					} else {
						eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
						checkEglError("eglCreatePbufferSurface");
						if (eglSurface == null) {
							throw new RuntimeException("surface was null");

						}
					}
				}
			}

		}

		// Earlier failures are only logged, so if the context cannot be made current at this
		// point, construction throws.
		if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}

		renderer = new TextureRenderer(rotation);
		renderer.createProgram();
		// The SurfaceTexture feeds the external texture made by createProgram, so the program must
		// be built first.
		surfaceTexture = new SurfaceTexture(renderer.getTextureId());
		surfaceTexture.setOnFrameAvailableListener(this);

		surface = new Surface(surfaceTexture);
		// Four bytes per RGBA pixel: a 1280×720 frame needs 3686400 bytes.
		pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height * 4);
		pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Waits in 2500 ms slices. A timeout while the owner still runs returns false. If the owner
	 * stops, the loop exits, true is returned, and the latch is skipped.
	 */
	final boolean awaitFrame() {
		boolean result = true;
		synchronized (lock) {
			while (!frameAvailable) {
				if (owner.running) {
					try {
						// Wait for onFrameAvailable() to signal us. Use a timeout
						// to avoid locking our app if we miss a signal.
						lock.wait(2500);
						if (!frameAvailable && owner.running) {
							Log.e(ExtractVideoFrame.TAG, "frame wait timed out");
							result = false;
							break;
						}
					} catch (InterruptedException ex) {
						// An interrupt is only logged, and the loop waits again while no frame has
						// arrived.
						Log.e(ExtractVideoFrame.TAG, ex.toString());
					}
				} else {
					break;
				}
			}
			// Cleared every time, because onFrameAvailable throws if it finds the flag still set.
			frameAvailable = false;
		}

		if (result && owner.running) {
			// Latch the data.
			surfaceTexture.updateTexImage();
		}
		return result;
	}

	protected final void drawFrame(boolean frameDoesNotContainBitmap) {
		// Draw
		renderer.draw();
	}

	public final void onFrameAvailable(SurfaceTexture st) {
		synchronized (lock) {
			if (frameAvailable) {
				// A second signal before awaitFrame consumed the first means a frame would be
				// overwritten, so it fails loudly.
				throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
			}
			frameAvailable = true;
			lock.notifyAll();
		}
	}

	protected final void saveFrame(long lastPts) {
		// Three paths: a synchronous read for the last frame, a synchronous read when the fast
		// path is not allowed, and otherwise PboReader.
		if (owner.extractLastFrame) {
			pixelBuffer.rewind();
			GlUtil.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			pixelBuffer.rewind();
			bmp.copyPixelsFromBuffer(pixelBuffer);

			if (owner.handler != null) {
				Message msg = owner.handler.obtainMessage(2);
				msg.obj = bmp;
				// The pts is split into high and low halves, which ExtractHandler joins back.
				msg.arg1 = (int) (lastPts >> 32);
				msg.arg2 = (int) lastPts;
				owner.handler.sendMessage(msg);

				// The last-frame flags change only when a handler exists to receive the bitmap.
				owner.setLastFrameSent(true);
				owner.setWaitingLastFrame(false);
			}

		} else {

			if (!DeviceLevel.isFastPathAllowed()) {
				pixelBuffer.rewind();
				GlUtil.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
				Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				pixelBuffer.rewind();
				bmp.copyPixelsFromBuffer(pixelBuffer);

				if (owner.handler != null) {
					Message msg = owner.handler.obtainMessage(2);
					msg.obj = bmp;
					msg.arg1 = (int) (lastPts >> 32);
					msg.arg2 = (int) lastPts;
					owner.handler.sendMessage(msg);
				}

			} else {

				// PboReader is created on the first fast-path call, and the owner is told that it
				// is in use.
				if (pboReader == null) {
					pboReader = new PboReader(width, height);
					owner.setPboEnabled(true);
				}

				// A null buffer posts nothing. Otherwise the bitmap goes out with the pts stored
				// by the previous call, and the current one is kept for next time; after calls
				// with 33000 then 66000, the second bitmap carries 33000.
				ByteBuffer buffer = pboReader.readPixels();
				if (buffer != null) {
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					pixelBuffer.rewind();
					bmp.copyPixelsFromBuffer(buffer);
					if (owner.handler != null) {
						Message msg = owner.handler.obtainMessage(2);
						msg.obj = bmp;
						msg.arg1 = (int) (this.lastPts >> 32);
						msg.arg2 = (int) this.lastPts;
						owner.handler.sendMessage(msg);
					}
				}
				this.lastPts = lastPts;
			}
		}
	}

	private static void checkEglError(String msg) {
		int error;
		if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			Log.e(ExtractVideoFrame.TAG, msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}

	final Surface getSurface() {
		return surface;
	}

	/**
	 * Releases the EGL state and the input Surface.
	 */
	final void release() {
		// The pbuffer is destroyed before the context, then the display is terminated, and
		// afterwards the Surface is released.
		if (display != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglDestroySurface(display, eglSurface);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
		}
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;
		surface.release();
		renderer = null;
		surface = null;
		surfaceTexture = null;
	}
}
