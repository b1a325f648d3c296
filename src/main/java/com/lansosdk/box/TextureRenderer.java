/*
 * Draws an external OES texture, the kind a SurfaceTexture fills, as a quad covering the viewport.
 * Rotation is applied by choosing which texture corner each vertex samples. The constructor fixes
 * the rotation. createProgram compiles the shaders, looks up the attributes and creates the
 * texture, and draw binds all of these each frame. createProgram must therefore run with a GL
 * context current before getTextureId or draw are used.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

final class TextureRenderer {
	// Simple vertex shader, used for all programs.
	private final static String VERTEX_SHADER = " attribute vec4 position; " + "attribute vec4 inputTextureCoordinate; "
			+ "varying vec2 textureCoordinate; " + "void main() { "
			+ "    gl_Position = position; " + "    textureCoordinate = inputTextureCoordinate.xy; }";

	// Simple fragment shader sampling an external OES texture
	private final static String FRAGMENT_SHADER_EXT = "#extension GL_OES_EGL_image_external : require\n"
			+ " varying highp vec2 textureCoordinate;"
			+ "uniform samplerExternalOES inputImageTexture; " + "void main(){"
			+ "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" + "}";

	/**
	 * -12345 means no texture yet. It stays so when program creation fails, because createProgram
	 * returns before generating one.
	 */
	private int textureId = -12345;
	private int programHandle;

	/**
	 * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right, forming two
	 * triangles over the viewport.
	 */
	private final static float[] VERTEX_COORDS = {// Vertex coordinate
	-1.0f, -1.0f, 1.0f, -1.0f, // Left bottom Right bottom
			-1.0f, 1.0f, 1.0f, 1.0f // Left top Top right
	};

	/**
	 * Entry i pairs with vertex i: bottom-left samples (0,1) and bottom-right samples (0,0),
	 * turning the image a quarter turn.
	 */
	private final static float[] TEXCOORD_ROTATE_90 = { 0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
	};

	private final static float[] TEXCOORD_ROTATE_270 = { 1.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			0.0f, 1.0f
	};

	/**
	 * Identity mapping: each vertex samples the matching texture corner.
	 */
	private final static float[] TEXCOORD_NORMAL = { 0.0f, 0.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f
	};

	// Coordination Buffer;
	private static final FloatBuffer vertexBuffer = GlShaderUtil.toFloatBuffer(VERTEX_COORDS);

	private FloatBuffer texBuffer;

	/**
	 * Static, so every instance uses the locations found by the latest createProgram.
	 */
	private static int aPositionLoc = -1;
	private static int aTexCoordLoc = -1;

	protected TextureRenderer(int textureRotate) {
		// Only 90 and 270 rotate; 0, 180 or any other value draws unrotated.
		if (textureRotate == 90) {
			texBuffer = GlShaderUtil.toFloatBuffer(TEXCOORD_ROTATE_90);
		} else if (textureRotate == 270) {
			texBuffer = GlShaderUtil.toFloatBuffer(TEXCOORD_ROTATE_270);
		} else {
			// No rotation
			texBuffer = GlShaderUtil.toFloatBuffer(TEXCOORD_NORMAL);
		}
	}

	protected final  int getTextureId() {
		return textureId;
	}

	protected final  void draw() {
		checkGlError("onDrawFrame start");

		// Clears to opaque green before drawing the quad.
		GlUtil.setClearColor(0.0f, 1.0f, 0.0f, 1.0f);
		GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT);

		// Run the shader
		GlUtil.useProgram(programHandle);
		GlUtil.activeTexture(GLES20.GL_TEXTURE0);
		// inputImageTexture is never set, so it keeps its default of unit 0, which is the unit
		// activated here.
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

		// Image position (Rectangle)
		GlUtil.enableVertexAttribArray(aPositionLoc);
		// Two floats per vertex, tightly packed with stride 0.
		GlUtil.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		// Texture
		GlUtil.enableVertexAttribArray(aTexCoordLoc);
		GlUtil.glVertexAttribPointer(aTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texBuffer);

		// Draw rectangle
		GlUtil.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
	}

	protected final void createProgram() {
		programHandle = loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);

		// On failure no attribute locations are looked up and no texture is created.
		if (programHandle == 0) {
			Log.e(ExtractVideoFrame.TAG, "failed creating program");
			return;
		}
		aPositionLoc = GlUtil.getAttribLocation(programHandle, "position");
		aTexCoordLoc = GlUtil.getAttribLocation(programHandle, "inputTextureCoordinate");

		// Generate the actual texture
		int[] nIDs = new int[1];
		GlUtil.genTextures(1, nIDs, 0);
		textureId = nIDs[0];

		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		checkGlError("glBindTexture mTextureID");

		// External textures have no mipmaps, so only NEAREST or LINEAR minification and
		// clamp-to-edge wrapping apply.
		GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GlUtil.setTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GlUtil
				.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil
				.setTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		checkGlError("glTexParameter");
	}

	/**
	 * Compiles a shader program from the provided sources.
	 * 
	 * @return A handle to the program, or 0 on failure.
	 */
	private static int loadProgram(String vertexSource, String fragmentSource) {
		// Either shader failing to compile makes the whole load return 0.
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (pixelShader == 0) {
			return 0;
		}

		int program = GlUtil.createProgram();
		if (program == 0) {
			Log.e(ExtractVideoFrame.TAG, "Could not create program");
		}
		GlUtil.attachShader(program, vertexShader);
		checkGlError("glAttachShader");
		GlUtil.attachShader(program, pixelShader);
		checkGlError("glAttachShader");
		GlUtil.linkProgram(program);
		int[] linkStatus = new int[1];
		GlUtil.getProgramLinkStatus(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// A failed link logs the info, deletes the program and returns 0, which createProgram
		// treats as failure.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			Log.e(ExtractVideoFrame.TAG, GlUtil.glGetProgramInfoLog(program));
			GlUtil.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	/**
	 * Compiles a shader.
	 * 
	 * @return A handle to the shader, or 0 on failure.
	 */
	private static int loadShader(int shaderType, String source) {
		int shader = GlUtil.createShader(shaderType);
		GlUtil.glShaderSource(shader, source);
		GlUtil.compileShader(shader);

		int[] compiled = new int[1];

		GlUtil.getShaderCompileStatus(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

		// A status of 0 means compilation failed; the log is printed and the shader deleted.
		if (compiled[0] == 0) {
			Log.e(ExtractVideoFrame.TAG, " " + GlUtil.getShaderInfoLog(shader));
			GlUtil.deleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	/**
	 * Checks to see if a GLES error has been raised.
	 */
	private static void checkGlError(String op) {
		int error;
		// glGetError reports one flag per call, so it is looped until GL_NO_ERROR to drain them
		// all.
		while ((error = GlUtil.getError()) != GLES20.GL_NO_ERROR) {
			Log.e(ExtractVideoFrame.TAG, op + ": glError " + error);
		}
	}
}
