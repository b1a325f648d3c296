/*
 * Draws a GL_TEXTURE_EXTERNAL_OES texture with a shader program built once in the constructor,
 * which also caches its attribute and uniform locations. Each draw selects the program and uploads
 * the colour scales and the cen uniform group when their locations exist. An optional
 * LanSongFilter may then run its queued tasks and wrap the draw call. Next the texture, both
 * matrices and both vertex attributes are bound, and one LayerShader.runLayer draws vertexCount
 * vertices. It needs a current GL context on the calling thread and leaves no program and no 2D
 * texture bound afterwards.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.FloatBuffer;

/*单独纹理绘制的方法类*/
public final class OesTextureDrawer {
	private static final String	            TAG	                                  = LSLog.TAG;

	private int					            program;
	private int	positionHandle;
	private int					            pMatrixHandle;
	private int					            texMatrixHandle;
	private int					            texMatrix2Handle;																																				// uTexMatrix2
	private int 						    texCoordHandle;
	private int					            alphaHandle = -1;																																	    // alpha
	/**
	 * Values uploaded by draw when the matching location exists; each scale starts at 1.
	 */
	private float				            alphaPercent = 1.0f;

	private int					            redHandle = -1;	// red
	private float				            redPercent = 1.0f;
	private int					            greenHandle = -1;	// green
	private float				            greenPercent = 1.0f;
	private int					            blueHandle = -1;	// blue
	private float				            bluePercent = 1.0f;

	private int	                            cen1Handle	                          = -1;					//中心点坐标
	private int	                            cen2Handle	= -1;					//内部圆圈半径
	private int	                            cen3Handle	= -1;					//外部圆圈半径

	private int	                            cen4Handle	                          = -1;
	private int	                            cen5Handle	                          = -1;
	private int	                            cen6Handle	                          = -1;
	private int	                            cen7Handle	                          = -1;
	private int	                            cen8Handle	                          = -1;
	private int	                            cen9Handle	                          = -1;
	private int	                            cen10Handle	                          = -1;
	private int	                            cen11Handle	                          = -1;
	private int	                            cen12Handle	                          = -1;
	private int	                            cen13Handle	                          = -1;
	private int	                            cen14Handle	                          = -1;
	private int	                            cen15Handle	                          = -1;
	private int	                            cen16Handle	                          = -1;
	private float	                        reservedStep	                      = 0.02f;
	private float	                        reservedStepX	                      = 0.01f;
	private float	                        reservedStepY	                      = 0.01f;
	private float	                        reservedScale	                      = 1.0f;
	private float	                        reservedOffsetX	                      = 0.0f;
	private float	                        reservedOffsetY	                      = 0.0f;
	private float	                        reservedRatio	                      = 1.0f;
	private boolean	                        reservedFlag	                      = false;
	/**
	 * Values uploaded to cen1 through cen7 by draw. cen1 is a 2D point defaulting to 0.5,0.5, and
	 * the rest are single floats.
	 */
	private PointF	                        cen1Value	                          = new PointF(0.5f,
			                                                                            0.5f);
	private float	                        cen2Value	                          = 0.2f;
	private float	                        cen3Value	                          = 1.0f;
	private float	                        cen4Value	                          = 0.25f;
	private float	                        cen5Value	                          = 0.75f;
	private float	                        cen6Value	                          = 0.25f;
	private float	                        cen7Value	                          = 0.75f;
	private float	                        reservedShiftX	                      = 0.0f;
	private float	                        reservedShiftY	                      = 0.0f;

	public OesTextureDrawer() {

		// If program creation fails, the constructor returns early and every handle keeps its
		// field default: -1 for the colour and cen handles, 0 for the others.
		program =	LayerShader.createProgramHandler(1);
		if (program == 0) {
			Log.e(TAG, "Unable to create program");
			return;
		}
		// These four locations are stored as returned, without the -1 normalisation the colour
		// handles get, and draw uses them unconditionally.
		positionHandle = LayerShader.getPostion(program);
		texCoordHandle = LayerShader.getTexCoord(program);
		pMatrixHandle = LayerShader.getPMatrix(program);
		texMatrixHandle = LayerShader.getTMatrix(program);
		texMatrix2Handle = GlUtil.glGetUniformLocation(program,"uTexMatrix2");

		alphaHandle = LayerShader.getAlphaHandler(program);
		// Negative lookups are normalised to -1, so draw only compares against -1.
		if (alphaHandle < 0)																																																			//如果没找到
			alphaHandle = -1;

		redHandle = LayerShader.getRedHandler(program);
		if (redHandle < 0) {
				redHandle = -1;
		}
		greenHandle = LayerShader.getGreenHandler(program);
		if (greenHandle < 0)
		{
			greenHandle = -1;
		}
		blueHandle = LayerShader.getBlueHandler(program);
		if (blueHandle < 0) {
				blueHandle = -1;
		}

		// Sixteen cen locations are looked up, but draw uploads only cen1 through cen9.
		cen1Handle = LayerShader.cen1(program);
		cen2Handle = LayerShader.cen2(program);
		cen3Handle = LayerShader.cen3(program);
		cen4Handle = LayerShader.cen4(program);
		cen5Handle = LayerShader.cen5(program);
		cen6Handle = LayerShader.cen6(program);
		cen7Handle = LayerShader.cen7(program);
		cen8Handle = LayerShader.cen8(program);
		cen9Handle = LayerShader.cen9(program);
		cen10Handle = LayerShader.cen10(program);
		cen11Handle = LayerShader.cen11(program);
		cen12Handle = LayerShader.cen12(program);
		cen13Handle = LayerShader.cen13(program);
		cen14Handle = LayerShader.cen14(program);
		cen15Handle = LayerShader.cen15(program);
		cen16Handle = LayerShader.cen16(program);
	}

	/**
	 * texId must name a GL_TEXTURE_EXTERNAL_OES texture. Texture coordinates are always read as 2
	 * floats per vertex.
	 */
	public final void draw(float[] pMatrix, FloatBuffer vertices, int vertexOffset, int vertexCount, int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texVertices, int texId, int texStride, LanSongFilter eFilter) {

		// Must come first, because glUniform calls apply to the program currently in use.
		GlUtil.useProgram(program);																																								// 告诉GPU我要执行这个程序，并让它占用GPU资源；
		// Each uniform value is read under the instance lock, one block at a time.
		if (alphaHandle != -1) {																																																				// alpha
																																						// 不为-1，说明有设置值
				synchronized (this)
				{
					GlUtil.setUniform1f(alphaHandle, alphaPercent);
				}
		}

		if (redHandle != -1) {																																																			// red
																																					// 有值设定了
				synchronized (this) {
					GlUtil.setUniform1f(redHandle, redPercent);
				}
		}
		if (greenHandle != -1) {
				synchronized (this) {
					GlUtil.setUniform1f(greenHandle, greenPercent);
				}
		}
		if (blueHandle != -1) {
				synchronized (this) {
					GlUtil.setUniform1f(blueHandle, bluePercent);
				}

		}

		// Only cen1 and cen2 are checked, yet the block also sets cen3 to cen9. cen8 and cen9 are
		// always sent as 0.
		if (cen1Handle != -1 && cen2Handle != -1) {
				synchronized (this) {
					// A fresh 2-float array is built on each draw to pass the point through
					// setUniform2fv.
					float[] tmp = new float[2];
					tmp[0] = cen1Value.x;
					tmp[1] = cen1Value.y;
					GlUtil.setUniform2fv(cen1Handle, 1, tmp, 0);
					GlUtil.setUniform1f(cen2Handle, cen2Value);

					GlUtil.setUniform1f(cen3Handle, cen3Value);
					GlUtil.setUniform1f(cen4Handle, cen4Value);
					GlUtil.setUniform1f(cen5Handle, cen5Value);
					GlUtil.setUniform1f(cen6Handle, cen6Value);
					GlUtil.setUniform1f(cen7Handle, cen7Value);
					GlUtil.setUniform1f(cen8Handle, 0.0f);
					GlUtil.setUniform1f(cen9Handle, 0.0f);
				}

		}

		synchronized (this) {}

		if (eFilter != null) {
				// The filter's queued tasks run after this program is in use and before the
				// texture and matrices are bound.
				eFilter.runPendingOnDrawTasks();
		}

		// Select the active texture unit
		GlUtil.activeTexture(GLES20.GL_TEXTURE0); 

		// Bound on unit 0, the unit selected just above, on the external target so an OES texture
		// samples correctly.
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);		/// texId 就是视频的
		
		 
		// pMatrix carries the whole vertex transform, for example LayerDrawer.renderOes passes its
		// factor scaling matrix here.
		GlUtil.setUniformMatrix4fv(pMatrixHandle, 1, false, pMatrix, 0);
		
		// texMatrix transforms the texture coordinates; renderOes forwards its caller's matrix
		// unchanged.
		GlUtil.setUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);

	 	
		GlUtil.enableVertexAttribArray(positionHandle);
		// coordsPerVertex and vertexStride come from the caller, so positions may have 2 or 3
		// components; the stride is in bytes.
		GlUtil.glVertexAttribPointer(positionHandle, coordsPerVertex,GLES20.GL_FLOAT, false, vertexStride, vertices);


		GlUtil.enableVertexAttribArray(texCoordHandle);
		// Texture coordinates are fixed at 2 floats per vertex; texStride is the byte distance
		// between them.
		GlUtil.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,false, texStride, texVertices);

		if (eFilter != null) {
				// The filter's pre and after hooks wrap the single LayerShader.runLayer call.
				eFilter.onDrawArraysPre();
		}

		// The single draw, issued only after the program, uniforms, texture and both attributes
		// are set.
		LayerShader.runLayer(0,vertexCount);

		// Attributes are disabled right after drawing, before the filter's after hook runs.
		GlUtil.disableVertexAttribArray(positionHandle);
		GlUtil.disableVertexAttribArray(texCoordHandle);

		if (eFilter != null) {
				eFilter.onDrawArraysAfter();
		}

		// The program is cleared at the end, so the next renderer must select its own.
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtil.useProgram(0);
	}

}
