/*
 * Offscreen render target: a framebuffer whose color attachment is an RGBA texture of the given
 * size, backed by a 16-bit depth renderbuffer. The constructor needs a current GL context. bind
 * redirects drawing into it and clears it, unbind returns to the default framebuffer 0, and
 * getTextureId exposes the rendered texture as input for later draws.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.util.Log;

/**
 * <br/>
 * 用来离屏渲染的类,即把每一次渲染的帧都离屏渲染.<br/>
 */
public final class  OffscreenBuffer{
	private final static String logTag = LSLog.TAG;

	private int width;
	private int height;

	private int[] framebuffer;
	private int[] textureIds;
	private int[] renderbuffer;

	protected OffscreenBuffer(int w, int h) {
		this.width = w;
		this.height = h;

		if (framebuffer != null) {
			GlUtil.glDeleteFramebuffers(1, framebuffer, 0);
			framebuffer = null;
		}
		if (textureIds != null) {
			GlUtil.glDeleteTextures(1, textureIds, 0);
			textureIds = null;
		}
		if (renderbuffer != null) {
			GlUtil.glDeleteRenderbuffers(1, renderbuffer, 0);
			renderbuffer = null;
		}

		framebuffer = new int[1];
		textureIds = new int[1];
		renderbuffer = new int[1];

		GlUtil.genFramebuffer(1, framebuffer, 0);
		GlUtil.genRenderbuffer(1, renderbuffer, 0);

		// The texture is set up on unit 0 and allocated with null data, so its contents stay
		// undefined until something renders into it.
		GlUtil.activeTexture(GLES20.GL_TEXTURE0);

		GlUtil.genTextures(1, textureIds, 0);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		// Clamp and linear filtering with no mipmaps keep this non-mipmapped texture complete at
		// any size.
		GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
		GlUtil.bindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer[0]);
		GlUtil.setRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, this.width, this.height);
		GlUtil.attachDepthBuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer[0]);

		GlUtil.attachColorTexture(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				textureIds[0], 0);

		// An incomplete framebuffer is only logged; construction still finishes.
		int status = GlUtil.getFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.e(logTag, ": Failed to set up render buffer with status " + status);
		}

		// Both bindings are reset so later GL calls do not touch this framebuffer or texture.
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	protected final void bind() {
		GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
		GlUtil.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		// Color and depth are cleared to transparent black on every bind, so no earlier frame
		// remains.
		GlUtil.clearBuffers(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
	}

	protected final static void unbind() {
		GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	protected final int getTextureId() {
		// After release this array is null and the call throws NullPointerException.
		return this.textureIds[0];
	}

	protected final void release() {
		// The null checks make a repeated release do nothing; the deletes act on whichever context
		// is current.
		if (framebuffer != null) {
			GlUtil.glDeleteFramebuffers(1, framebuffer, 0);
			framebuffer = null;
		}
		if (textureIds != null) {
			GlUtil.glDeleteTextures(1, textureIds, 0);
			textureIds = null;
		}
		if (renderbuffer != null) {
			GlUtil.glDeleteRenderbuffers(1, renderbuffer, 0);
			renderbuffer = null;
		}
	}
}
