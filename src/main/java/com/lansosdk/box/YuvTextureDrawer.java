/*
 * Draws a semi-planar YUV 4:2:0 frame. The Y plane is uploaded as a width×height LUMINANCE texture
 * and the interleaved UV plane as a (width/2)×(height/2) LUMINANCE_ALPHA texture. A quad covering
 * the viewport is then drawn with the GlHelper YUV program, sampling both textures. The
 * constructor picks texture coordinates from rotation and isRecordOpen. GL objects are created
 * lazily on the first uploadYFrame, so that call must come first on the GL thread; draw does
 * nothing before it.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 把 Y 平面和 UV 平面分别上传为纹理, 并用自己的 GL 程序绘制.
 *
 */
public final class YuvTextureDrawer {
	private Context context;
	private int height;
	private int width;

	private float[] texCoords;

	/**
	 * Four x,y,z corners in clip space, ordered top-left, bottom-left, top-right, bottom-right;
	 * this order is the one runLayer(0, 4) walks.
	 */
	private float[] VERTICES = { -1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f };
	/**
	 * Each table gives u,v for the four corners in VERTICES order and holds only 0 and 1.
	 */
	private static float[] texCoordsA = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	private static float[] texCoordsB = { 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f };

	private static float[] texCoordsC = { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };

	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private int uvTextureHandle;
	private int programHandle;
	private int positionHandle;
	private int texCoordHandle;
	private int inputTextureHandle;

	private boolean initialized = false;
	private int yTextureId;
	private int uvTextureId;

	public YuvTextureDrawer(Context ct, int w, int h, int rotation, boolean isRecordOpen) {
		context = ct;
		width = w;
		height = h;

		// Rotation selects the texture coordinates. 270 uses A unchanged. 90 uses C, flipped
		// vertically only when isRecordOpen is false. Any other value uses B, flipped horizontally
		// only when isRecordOpen is false.
		if (rotation == 270) {
			texCoords = texCoordsA;
		} else {
			if (rotation == 90) {
				texCoords = texCoordsC;
				if (isRecordOpen) {
					// With both flags false, flipTexCoords returns the same array, so isRecordOpen
					// keeps table C as is.
					texCoords = flipTexCoords(texCoords, false, false);
				} else {
					texCoords = flipTexCoords(texCoords, false, true);
				}
			} else {
				texCoords = texCoordsB;
				if (isRecordOpen) {
					texCoords = flipTexCoords(texCoords, false, false);
				} else {
					// Example for rotation 0 with isRecordOpen false: B {1,1, 1,0, 0,1, 0,0}
					// flipped horizontally becomes {0,1, 0,0, 1,1, 1,0}.
					texCoords = flipTexCoords(texCoords, true, false);
				}
			}
		}

		// The shift by 2 multiplies by 4 bytes per float. The buffers are direct and in native
		// order so GL can read them, and position(0) rewinds them after put.
		vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(VERTICES).position(0);
		texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer.put(texCoords).position(0);
	}

	/**
	 * Each flip builds a new array, so the shared static tables are never modified.
	 */
	private static float[] flipTexCoords(float[] texCoords, boolean flipHorizontal, boolean flipVertical) {
		if (flipHorizontal) {
			texCoords = new float[] { invertCoord(texCoords[0]), texCoords[1], invertCoord(texCoords[2]), texCoords[3], invertCoord(texCoords[4]), texCoords[5],
					invertCoord(texCoords[6]), texCoords[7], };
		}
		if (flipVertical) {
			texCoords = new float[] { texCoords[0], invertCoord(texCoords[1]), texCoords[2], invertCoord(texCoords[3]), texCoords[4], invertCoord(texCoords[5]),
					texCoords[6], invertCoord(texCoords[7]), };
		}
		return texCoords;
	}

	/**
	 * Maps 0 to 1 and any other value to 0; this works as a flip only because the tables hold just
	 * 0 and 1.
	 */
	private static float invertCoord(float coordValue) {
		return coordValue == 0.0f ? 1.0f : 0.0f;
	}

	protected final void draw() {
		if (!initialized) {
			return;
		}
		GlUtil.useProgram(programHandle);
		// The uniform values 2 and 3 must match the texture units bound here, or the shader
		// samples the wrong plane.
		GlUtil.activeTexture(GLES20.GL_TEXTURE2);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, yTextureId);
		GlUtil.setUniform1i(inputTextureHandle, 2);
		GlUtil.activeTexture(GLES20.GL_TEXTURE3);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, uvTextureId);
		GlUtil.setUniform1i(uvTextureHandle, 3);

		GlUtil.enableVertexAttribArray(positionHandle);
		GlUtil.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GlUtil.enableVertexAttribArray(texCoordHandle);
		GlUtil.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);//Begin draw layer

		LayerShader.runLayer(0, 4);

		// Attributes, texture and program are unbound after the draw so later GL users on the
		// context do not inherit them.
		GlUtil.disableVertexAttribArray(positionHandle);//End draw layer

		GlUtil.disableVertexAttribArray(texCoordHandle);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtil.useProgram(0);
	}//END DRAW

	public final void uploadYFrame(byte[]data) {
		if (!initialized) {
			// Both textures are created together on the first call only, each with linear
			// filtering and edge clamping.
			int[] textures = new int[2];
			GlUtil.genTextures(2, textures, 0);
			GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			yTextureId = textures[0];
			uvTextureId = textures[1];
			GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, uvTextureId);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			int programId = GlHelper.getYuvProgram();
			positionHandle = GlUtil.getAttribLocation(programId, "position");
			texCoordHandle = GlUtil.getAttribLocation(programId, "inputTextureCoordinate");
			inputTextureHandle = GlUtil.glGetUniformLocation(programId, "inputImageTexture");
			uvTextureHandle = GlUtil.glGetUniformLocation(programId, "uvTexture");
			programHandle = programId;

			initialized = true;
		}

		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, yTextureId);
		// The storage is re-specified every frame; data must hold at least width*height bytes, for
		// example 307200 for 640x480.
		GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
	}

	public final void uploadUVFrame(byte[]data) {
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, uvTextureId);
		// LUMINANCE_ALPHA stores 2 bytes per texel, so data needs (width/2)*(height/2)*2 bytes;
		// 640x480 gives 320x240 texels, or 153600 bytes. uvTextureId is 0 until uploadYFrame has
		// run.
		GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
	}

}
