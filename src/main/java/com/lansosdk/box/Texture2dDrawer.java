/*
 * Draws a texture bound to GL_TEXTURE_2D with a shader program obtained from LayerShader. It
 * passes a projection matrix, a texture matrix, vertex and texture-coordinate buffers, and up to
 * four float uniforms for alpha, red, green and blue. Locations are looked up once in the
 * constructor, so construction, draw and release all need a current GL context. Setters accept
 * values in [0, 1] and store them under the object lock. draw reads them under the same lock, so a
 * value set from another thread is seen whole.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

public final class Texture2dDrawer {
	
	  private int programHandle;
	    private int positionLocation;
	    private int texCoordLocation;
	    private int pMatrixLocation;
	    private int tMatrixLocation;
	    private int texMatrix2Location;
	    
	    private int textureTarget;
	    
	    /**
	     * -1 marks a uniform the program lacks. The setters then ignore input and draw skips the
	     * upload.
	     */
	    private int alphaLocation = -1;
	    private float alphaValue = 1.0f;
	    
	    private int redLocation = -1;
	    private float redValue = 1.0f;
	    
	    private int greenLocation = -1;
	    private float greenValue = 1.0f;
	    
	    private int blueLocation = -1;
	    private float blueValue = 1.0f;
	    
	    private static final  String TAG=LSLog.TAG;    
	    
	    public Texture2dDrawer() {
	        textureTarget = GLES20.GL_TEXTURE_2D;

	        programHandle = LayerShader.createProgramHandler(0);
	        // On failure the constructor returns early. The colour locations stay -1, so the
	        // setters do nothing, and programHandle stays 0.
	        if (programHandle == 0) {
	            Log.e(TAG, "Unable to get value1 or value2");
	            return;
	        }
	 
	        positionLocation = LayerShader.getPostion(programHandle);
	        texCoordLocation = LayerShader.getTexCoord(programHandle);

	        pMatrixLocation = LayerShader.getPMatrix(programHandle);
	        tMatrixLocation = LayerShader.getTMatrix(programHandle);
	        texMatrix2Location = GlUtil.glGetUniformLocation(programHandle, "uTexMatrix2");

	        alphaLocation = LayerShader.getAlphaHandler(programHandle);
	        // Any negative location is folded to -1, so the single -1 check in the setters and in
	        // draw covers it.
	        if(alphaLocation<0){
	        	alphaLocation=-1;
	        }

	        redLocation = LayerShader.getRedHandler(programHandle);
	        if(redLocation<0){
	        	redLocation=-1;
	        }
	        
	        greenLocation = LayerShader.getGreenHandler(programHandle);
	        if(greenLocation<0){
	        	greenLocation=-1;
	        }
	        
	        blueLocation = LayerShader.getBlueHandler(programHandle);
	        if(blueLocation<0){
	        	blueLocation=-1;
	        }
	        
	    }
	    
	    /**
	     * Values outside [0, 1], e.g. 1.5 or -0.1, are logged and the previous value is kept. That
	     * value is 1.0 by default.
	     */
	    public final void setAlpha(float f) {
	        if (this.alphaLocation != -1) {
	            synchronized (this) {
	                if (f >= 0.0f && f <= 1.0f) {
	                    alphaValue = f;
	                } else {
	                    Log.w(TAG, "percent is INVALID VALUE, not work.!!!!");
	                }
	            }
	        }

	    }
	    
	    /**
	     * Same range check as setAlpha, for the red uniform.
	     */
	    public final void setRed(float f) { 
	        if (this.redLocation != -1) {
	            synchronized (this) {
	                if (f >= 0.0f && f <= 1.0f) {
	                    redValue = f;
	                } else {
	                    Log.w(TAG, "percent is INVALID VALUE, not work.!!!!");
	                }
	            }
	        }

	    }
	    
	    public final void setGreen(float f) {
	       
	        if (this.greenLocation != -1) {
	            synchronized (this) {
	                if (f >= 0.0f && f <= 1.0f) {
	                    greenValue = f;
	                } else {
	                    Log.w(TAG, "percent is INVALID VALUE, not work.!!!!");
	                }
	            }
	        }

	    }
	    
	    /**
	     * Same rules as setAlpha, applied to the blue uniform.
	     */
	    public final void setBlue(float f) {
	        if (this.blueLocation != -1) {
	            synchronized (this) {
	                if (f >= 0.0f && f <= 1.0f) {
	                    blueValue = f;
	                } else {
	                    Log.w(TAG, "percent is INVALID VALUE, not work.!!!!");
	                }
	            }
	        }

	    }
	    
	    public final void release() {
	         LayerShader.releaseProgramHandler(programHandle);
	        // programHandle becomes -1 once the program is freed, so draw should not follow
	        // release.
	        programHandle = -1;
	    }

	    /**
	     * Binds colorTextureID to texture unit 0 and uploads both matrices as single 4x4 matrices.
	     * Positions take coordsPerVertex floats per vertex and texture coordinates take 2, each
	     * with its own byte stride. drawCount is passed to LayerShader.runLayer.
	     */
	    public final void draw(float[] pMatrix, FloatBuffer vertexBuffer, int drawMode,
	                           int drawCount, int coordsPerVertex, int vertexStride, float[] texMatrix,
	                           FloatBuffer texCoordBuffer, int colorTextureID, int textureStride) {
	        GlUtil.useProgram(programHandle);

	        if (this.alphaLocation != -1) {
	            synchronized (this) {
	                GlUtil.setUniform1f(this.alphaLocation, this.alphaValue);
	            }
	        }

	        if (this.redLocation != -1) {
	            synchronized (this) {
	            	GlUtil.setUniform1f(this.redLocation, this.redValue);
	            }
	        }
	        
	        if (this.greenLocation != -1) {
	            synchronized (this) {
	                GlUtil.setUniform1f(this.greenLocation, this.greenValue);
	            }
	        }
	        
	        if (this.blueLocation != -1) {
	            synchronized (this) {
	                GlUtil.setUniform1f(this.blueLocation, this.blueValue);
	            }
	        }

	        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
	        GlUtil.bindTexture(this.textureTarget, colorTextureID);
	        GlUtil.setUniformMatrix4fv(pMatrixLocation, 1, false, pMatrix, 0);
	        GlUtil.setUniformMatrix4fv(tMatrixLocation, 1, false, texMatrix, 0);
	        GlUtil.enableVertexAttribArray(positionLocation);
	        GlUtil.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT,
	                false, vertexStride, vertexBuffer);


	        GlUtil.enableVertexAttribArray(texCoordLocation);
	        GlUtil.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, textureStride, texCoordBuffer);

	         LayerShader.runLayer(0, drawCount);
	        // Afterwards both attributes are disabled and the texture and program are unbound.
	        // Later GL work then starts with no program and no texture on this target.
	        GlUtil.disableVertexAttribArray(positionLocation);
	        GlUtil.disableVertexAttribArray(texCoordLocation);
	        GlUtil.bindTexture(this.textureTarget, 0);
	        GlUtil.useProgram(0);
	    }

}
