/*
 * Draws one external OES texture as a full-screen quad through a LanSongFilter's shader program.
 * Optional horizontal and vertical flips are baked into the texture coordinates at construction.
 * The constructor builds direct native-order vertex and texture-coordinate buffers. initFilter,
 * with a GL context current, builds or fetches the program and looks up attribute and uniform
 * locations. draw then binds program, uniforms, texture and attributes and issues a four-vertex
 * triangle strip; invalidate sets program to -1, so draw does nothing until initFilter runs again.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongBeautyFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class FilterDrawer {

    private static float[] TEX_COORDS_1 = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    private static float[] TEX_COORDS_2 = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    private static float[] TEX_COORDS_3 = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
    private static float[] TEX_COORDS_4 = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    private static float[] VERTEX_COORDS = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Prepended to each non-beauty filter's fragment shader so inputImageTexture is sampled as an
     * external OES texture, matching the GL_TEXTURE_EXTERNAL_OES bind in draw.
     */
    private final String FILTER_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;" +
                    "uniform samplerExternalOES inputImageTexture;\n";

    /**
     * Two floats of four bytes each per vertex, used for both the position and the
     * texture-coordinate attribute.
     */
    private final int VERTEX_STRIDE = 8;  // vertex stride in bytes

    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;
    private int textureId;

    private int positionLocation;
    private int texCoordLocation;
    
    /**
     * -1 means the program has no such uniform, since glGetUniformLocation returns -1 for missing
     * names; draw then skips setting it. The same holds for the red, green and blue locations.
     */
    private int alphaLocation=-1;
    private float alphaPercent=1.0f;
    
    private int redLocation=-1;
    private float redPercent=1.0f;
    
    private int greenLocation=-1;
    private float greenPercent=1.0f;
    
    private int blueLocation=-1;
    private float bluePercent=1.0f;

    private int viewWidth;
    private int viewHeight;
    private float[] texCoords;
    private LanSongFilter filter =null;
    private int program=-1;
    
    public FilterDrawer(int texId, boolean flipHorizontal, boolean flipVertical,
    		int w,int h) {
        textureId = texId;
    	/**
    	 * 转换顶点坐标的buffer.
    	 */
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS);
        vertexBuffer.position(0);
        
        viewWidth=w;
    	viewHeight=h;
    	

		// Each flag pair picks a base table, and then one axis is inverted again: x when
		// flipHorizontal, otherwise y. For example, flipHorizontal alone turns TEX_COORDS_3
		// {1,1,1,0,0,1,0,0} into {0,1,0,0,1,1,1,0}.
		if (flipHorizontal) {
            if (flipVertical) {
                texCoords = TEX_COORDS_4;
            } else {
                texCoords = TEX_COORDS_3;
            }
            texCoords =  flipCoords(texCoords, true, false); // we have to flip x-axis
        } else {
            if (flipVertical) {
                texCoords =  TEX_COORDS_1;
            } else {
                texCoords = TEX_COORDS_2;
            }
            // With no flips, TEX_COORDS_2 {0,1,1,1,0,0,1,0} has its y values inverted to
            // {0,0,1,0,0,1,1,1}.
            texCoords = flipCoords(texCoords, false, true);
        }
		/**
		 * 转换texCoords坐标的buff,纹理坐标等.
		 */
        ByteBuffer texBufferIn = ByteBuffer.allocateDirect(texCoords.length << 2);
        texBufferIn.order(ByteOrder.nativeOrder());
        texBuffer = texBufferIn.asFloatBuffer();
        texBuffer.put(texCoords);
        texBuffer.position(0);
    }
    /**
     * 按需翻转纹理坐标的x或y分量.
     */
    private static float[] flipCoords(float[] texCoords, boolean flipHorizontal, boolean flipVertical) {
        // Each flip builds a new array, so the static tables themselves are not modified here.
        if (flipHorizontal) {
            texCoords = new float[]{
                    invertCoord(texCoords[0]),
                    texCoords[1],
                    invertCoord(texCoords[2]),
                    texCoords[3],
                    invertCoord(texCoords[4]),
                    texCoords[5],
                    invertCoord(texCoords[6]),
                    texCoords[7]
            };
        }
        if (flipVertical) {
            texCoords = new float[]{
                    texCoords[0],
                    invertCoord(texCoords[1]),
                    texCoords[2],
                    invertCoord(texCoords[3]),
                    texCoords[4],
                    invertCoord(texCoords[5]),
                    texCoords[6],
                    invertCoord(texCoords[7])
            };
        }
        return texCoords;
    }
    
    /**
     * Treats coordinates as only 0 or 1: exactly 0 maps to 1, and any other value maps to 0.
     */
    private static float invertCoord(float coord) {
        if (coord == 0) {
            return 1.0f;
        } else {
            return 0.0f;
        }
    }

    
    /**
     * Needs the GL context current. The old filter is destroyed only if canDestory allows it. A
     * null filter is replaced by a plain LanSongFilter. The two beauty filters take their program
     * from GlHelper; all others compile the header plus their fragment shader.
     */
    final int initFilter(LanSongFilter filter ){
   
    	if(this.filter!=null &&  this.filter.canDestory()){ //是否能被删除..
    		this.filter.destroy();
    	}
    	
    	this.filter=filter;
    	if(this.filter==null){
    		this.filter=new LanSongFilter();
    	}
    	
    	if(this.filter instanceof LanSongBeautyWhiteFilter) {
    		program=GlHelper.getBeautyWhiteProgram(1);
    	}else if(this.filter instanceof LanSongBeautyFilter){
    		program=GlHelper.getBeautyProgram(1);
    	}else{
    		String val=FILTER_HEADER + this.filter.getFragmentShader();
    		program = GlShaderUtil.createProgram(this.filter.getVertexShader(),val);
    	}
		
    	// init receives the program first; the output size is set afterwards here and again on
    	// every draw.
    	this.filter.init(program);
    	this.filter.onOutputSizeChanged(viewWidth, viewHeight);

		// Attribute names that draw feeds from vertexBuffer and texBuffer; the filter's vertex
		// shader must declare them.
		positionLocation =  GlUtil.getAttribLocation(program, "position");
		texCoordLocation =  GlUtil.getAttribLocation(program, "inputTextureCoordinate");
		
		alphaLocation = GlUtil.glGetUniformLocation(program, "alphaPercent");
		redLocation = GlUtil.glGetUniformLocation(program, "redPercent");
		greenLocation =GlUtil.glGetUniformLocation(program, "greenPercent");
		blueLocation = GlUtil.glGetUniformLocation(program, "bluePercent");
		
		return program;
    }
    
    
     public void draw(){
    	// program is -1 before the first initFilter and after invalidate, so nothing is drawn
    	// then.
    	if(program==-1) return;
		GlUtil.useProgram(program);
        	
		if(alphaLocation!=-1)
			GlUtil.setUniform1f(alphaLocation, alphaPercent);
		
		if(redLocation != -1)
			GlUtil.setUniform1f(redLocation, redPercent);
		
		if(greenLocation != -1)
			GlUtil.setUniform1f(greenLocation, greenPercent);
		
		if(blueLocation != -1)
			GlUtil.setUniform1f(blueLocation, bluePercent);
		
    	// Runs after useProgram, so tasks queued on the filter act while this program is current.
    	if(filter!=null)
    		filter.runPendingOnDrawTasks();
    	
		GlUtil.activeTexture(GLES20.GL_TEXTURE0);
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,textureId); //放置这个纹理.
		
		GlUtil.enableVertexAttribArray(positionLocation);
		GlUtil.glVertexAttribPointer( positionLocation,  2,  GLES20.GL_FLOAT, false,  VERTEX_STRIDE,  vertexBuffer);	
		
		GlUtil.enableVertexAttribArray(texCoordLocation);
		GlUtil.glVertexAttribPointer(texCoordLocation,  2, GLES20.GL_FLOAT, false,VERTEX_STRIDE,  texBuffer);
		
		// The output size is pushed on every draw, not only in initFilter.
		if(filter!=null){
			filter.onOutputSizeChanged(viewWidth, viewHeight);
			filter.onDrawArraysPre();
		}
	
		GlUtil.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);	
		if(filter!=null){
			filter.onDrawArraysAfter();
		}
		
		// Attributes, the texture binding and the program are reset, so later GL drawing does not
		// inherit them.
		GlUtil.disableVertexAttribArray(positionLocation);
		GlUtil.disableVertexAttribArray(texCoordLocation);
		GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,0);
		
		GlUtil.useProgram(0);
    }
    
    
	final void invalidate() {
		program = -1;
	}

}
