/*
 * Holds one shader program and the values fed to its uniforms: four colour multipliers, a circle
 * or rectangle region, and edge size, smoothing and colour. Setters store values under this
 * object's monitor, and draw takes the same monitor while uploading them. After the uploads, draw
 * binds the texture, both matrices and the two vertex arrays, runs the layer draw between the
 * optional filter hooks, and unbinds everything. setSize supplies the frame size and rotation from
 * which the aspect ratio, edge scale and rectangle mapping are derived. The constructor and draw
 * issue GL calls, so both need a current GL context, and release frees the program.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.FloatBuffer;

public final class EffectParams { private static final String TAG = LSLog.TAG;

    private final String fragmentHeader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";
    /**
     * Uniform locations for the four colour multipliers; -1 means the lookup gave no location, and
     * then both the matching setter and draw skip that channel.
     */
    private int alphaHandle = -1;
    /**
     * Each multiplier starts at 1.0 and can only hold values in 0..1, because the setters reject
     * anything else.
     */
    private float alpha = 1.0f;
    private int redHandle = -1;
    private float red = 1.0f;
    private int greenHandle = -1;
    private float green = 1.0f;
    private int blueHandle = -1;
    private float blue = 1.0f;
    /**
     * Region handles are stored exactly as LayerShader returns them; unlike the colour handles,
     * they are not folded to -1.
     */
    private int circleCenterHandle = -1;
    private int circleRadiusHandle = -1;
    private int circleAspectHandle = -1;
    private int rectLeftHandle = -1;
    private int  rectTopHandle = -1;
    private int rectRightHandle = -1;
    private int  rectBottomHandle = -1;
    private int  rectFlagHandle = -1;
    private int  circleFlagHandle = -1;

    /**
     * Set by setSize; aspectRatio and edgeScale keep their defaults until both sizes are positive.
     */
    private int width;
    private int height;

    /**
     * 边缘相关的uniform句柄及参数
     */
    private int edgeWidthHandle=-1;
    private int edgeHeightHandle=-1;
    private int edgeStrengthHandle=-1;
    private int edgeRedHandle=-1;
    private int edgeGreenHandle=-1;
    private int edgeBlueHandle=-1;
    private int edgeAlphaHandle=-1;
    /**
     * edgeSize goes to the edge width uniform, edgeScale (edgeSize corrected by the frame's
     * width/height ratio) to the edge height uniform, and edgeSmooth to the strength uniform.
     */
    private float edgeSize=0.02f;
    private float edgeScale=0.01f;
    private float edgeSmooth=0.01f;
    private float edgeRed=1.0f;
    private float edgeGreen=0.0f;
    private float edgeBlue=0.0f;
    private float edgeAlpha=1.0f;
    /**
     * Set by both edge setters and cleared by the next draw, so the edge uniforms are sent once
     * per change; this relies on GL keeping uniform values in the program between draws.
     */
    private boolean paramsDirty=false;

    /**
     * 圆的中心点
     */
    private PointF circleCenter=new PointF(0.5f,0.5f);
    /**
     * 圆的半径百分比
     */
    private float circleRadius=0.2f;

    /**
     * 宽高比
     */
    private float aspectRatio=1.0f;

    /**
     * Region bounds as uploaded, after setRectImage has remapped them for rotation. rectEnabled
     * and circleEnabled are 0/1 floats sent as uniforms, and each setter that sets one of them to
     * 1 sets the other to 0.
     */
    private float rectLeft=0.25f;
    private float rectTop=0.75f;
    private float rectRight=0.25f;
    private float rectBottom=0.75f;
    private float rectEnabled=0.f;

    private float circleEnabled=0.0f;


    /**
     * Looked up in the constructor without folding; they stay 0 if program creation fails.
     */
    private int positionHandle;
    private int texCoordHandle;
    private int pMatrixHandle;
    private int tMatrixHandle;

    private int programHandle;
    /**
     * Changed only by setSize, and only when both sizes are positive; the values 90 and 270 change
     * the rectangle mapping and the edge scale formula.
     */
    private int rotation;
    
    private int texMatrix2Handle;

	public EffectParams() {
        // A result of 0 counts as failure: the constructor stops here, so every handle initialised
        // to -1 keeps that value, and the colour and region setters do nothing.
        this.programHandle = LayerShader.createProgramHandler(0);
        if (this.programHandle == 0) {
            Log.e(TAG, "Unable to create program");
            return;
        }

        positionHandle = LayerShader.getPostion(programHandle);
        this.texCoordHandle = LayerShader.getTexCoord(programHandle);
        this.pMatrixHandle = LayerShader.getPMatrix(programHandle);
        this.tMatrixHandle = LayerShader.getTMatrix(programHandle);
        this.texMatrix2Handle = GlUtil.glGetUniformLocation(this.programHandle, "uTexMatrix2");
        
        // A negative location is folded to -1, so the single != -1 test in the setter and in draw
        // covers every failed lookup.
        this.alphaHandle=LayerShader.getAlphaHandler(programHandle);
        if(alphaHandle<0){
        	alphaHandle=-1;
        }
        this.redHandle=LayerShader.getRedHandler(programHandle);
        if(redHandle<0){
        	redHandle=-1;
        }
        this.greenHandle=LayerShader.getGreenHandler(programHandle);
        if(greenHandle<0){
        	greenHandle=-1;
        }
        this.blueHandle=LayerShader.getBlueHandler(programHandle);
        if(blueHandle<0){
        	blueHandle=-1;
        }

        // These results are kept as returned; draw tests only the center, radius, edge strength
        // and edge red handles before setting each whole group.
        this.circleCenterHandle=LayerShader.cen1(programHandle);
        this.circleRadiusHandle=LayerShader.cen2(programHandle);
        this.circleAspectHandle=LayerShader.cen3(programHandle);

        this.rectLeftHandle=LayerShader.cen4(programHandle);
        this.rectTopHandle=LayerShader.cen5(programHandle);
        this.rectRightHandle=LayerShader.cen6(programHandle);
        this.rectBottomHandle=LayerShader.cen7(programHandle);
        rectFlagHandle=LayerShader.cen8(programHandle);
        circleFlagHandle=LayerShader.cen9(programHandle);

        edgeWidthHandle=LayerShader.cen10(programHandle);
        edgeHeightHandle=LayerShader.cen11(programHandle);
        edgeStrengthHandle=LayerShader.cen12(programHandle);

        edgeRedHandle=LayerShader.cen13(programHandle);
        edgeGreenHandle=LayerShader.cen14(programHandle);
        edgeBlueHandle=LayerShader.cen15(programHandle);
        edgeAlphaHandle=LayerShader.cen16(programHandle);
    }

    /**
     * 设置width和height
     * @param w
     * @param h
     * @param rotation
     */
    final protected void setSize(int w, int h, int rotation) {
        // width and height are stored even when they are not positive, but rotation, aspectRatio
        // and edgeScale change only when both are positive. Example: 720x1280 gives aspectRatio
        // 1280/720 ≈ 1.78 and edgeScale 0.02*720/1280 = 0.01125. Here edgeScale is always based on
        // width/height, while setEdgeParams swaps the ratio for 90 and 270.
        this.width=w;
        this.height=h;
        if(this.height>0 && this.width>0){
        this.rotation=rotation;

        aspectRatio=(float)this.height/this.width;

        this.edgeScale=this.edgeSize*((float)this.width/this.height);
        }

    }  
    /**
     * 设置透明度
     * @param percent
     */
    public final void setAlpha(float percent){
    	// Does nothing when the program has no alpha location. An out-of-range value is logged and
    	// the previous alpha is kept, so 1.2 leaves alpha unchanged. The lock is the one draw
    	// holds while uploading.
    	if(alphaHandle!=-1){
    	   synchronized(this) {
    	        if(percent>=0.0f&&percent<=1.0f){
    	        	this.alpha=percent;
    	        }else{
    	        	Log.w(TAG,"percent is INVALID VALUE, not work.!!!!");
    	        }    	
    	   }
    	}
    }
    /**
     * 设置红色强度值
     * @param percent  0-1
     */
    public final void setRed(float percent){
    	// Same rule as setAlpha: values outside 0..1 are logged and ignored, and a missing
    	// location makes the call a no-op.
    	if(redHandle!=-1){
     	    synchronized(this) {
				 if(percent>=0.0f&&percent<=1.0f){
					this.red=percent;
				 }else{
					Log.w(TAG,"percent is INVALID VALUE, not work.!!!!");
				 }
    	    }	
    	}
    }
    /**
     * 设置绿色强度值
     * @param percent  0-1
     */
    public final void setGreen(float percent){
		// Same rule as setRed, applied to the green multiplier.
		if(greenHandle!=-1){
			
			synchronized(this) {
			if(percent>=0.0f&&percent<=1.0f){
				this.green=percent;
			}else{
				Log.w(TAG,"percent is INVALID VALUE, not work.!!!!");
			}
			}
		 }
	}
    
    /**
     * 设置蓝色强度值
     * @param percent  0-1
     */
    public final void setBlue(float percent){
    	// Same rule as setRed, applied to the blue multiplier.
    	if(blueHandle!=-1){
			synchronized(this) {
				 if(percent>=0.0f&&percent<=1.0f){
					this.blue=percent;
				 }else{
					Log.w(TAG,"percent is INVALID VALUE, not work.!!!!");
				}
			}
		}
    }

    /**
     * 设置圆形区域
     * @param radio
     * @param point
     */
    protected final void setCircleImage(float radio,PointF point){
        // The call is rejected unless the center handle exists, the radius is non-negative and
        // both center coordinates are strictly positive; a center with x or y equal to 0 is
        // therefore refused. On rejection the error is logged and both flags keep their current
        // values.
        if(circleCenterHandle!=-1
        && radio>=0
        && point!=null
        && point.x>0
        && point.y>0){
            synchronized(this) {
                // The point is copied, so later changes to the caller's PointF do not reach the
                // shader; enabling the circle turns the rectangle off.
                this.circleCenter=new PointF(point.x,point.y);
                this.circleRadius=radio;
                this.circleEnabled=1.0f;
                rectEnabled=0.0f;
            }
        }else{
            Log.e(TAG, "set circle image error!");
        }
    }

    /**
     * 设置矩形区域
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    protected final void setRectImage(float left,float right,float top,float bottom){
        // Requires left <= right and top <= bottom. A rejected call turns off both the rectangle
        // and the circle, unlike setCircleImage, which leaves the flags as they were.
        if(this.rectLeftHandle!=-1
        && this.rectBottomHandle!=-1
        && right>=left
        && bottom>=top){

            synchronized(this) {
                // Example with rotation 90: left 0.1, right 0.4, top 0.2, bottom 0.6 become
                // rectLeft 0.2, rectTop 0.6, rectRight 0.6, rectBottom 0.9. With rotation 270, the
                // same input gives 0.4, 0.8, 0.1, 0.4.
                if(rotation == 90) {
                    rectLeft= top;
                    rectTop  = bottom;
                    rectRight= 1-right;
                    rectBottom= 1-left;
                }else if(rotation ==270){
                    rectLeft = 1-bottom;
                    rectTop= 1-top;
                    rectRight= left;
                    rectBottom=right;
                }else{
                    // Rotation 0, and any value other than 90 or 270, stores the arguments in the
                    // order left, right, top, bottom into rectLeft, rectTop, rectRight,
                    // rectBottom.
                    rectLeft=left;
                    rectTop=right;
                    rectRight=top;
                    rectBottom=bottom;
                }
                rectEnabled=1.0f;
                circleEnabled=0.0f;
            }
        }else{
            rectEnabled=0.0f;
            circleEnabled=0.0f;
            Log.e(TAG, "set rect image error!");
        }
    }

    protected final void setEdgeParams(float size,float red,float green,float blue,float alphda){
         // No handle is checked here; the values are stored and paramsDirty is set, so the next
         // draw uploads them. edgeScale is recomputed only once the size is known: size 0.02 at
         // 1280x720 gives 0.02*1280/720 ≈ 0.0356, but with rotation 90 it gives 0.02*720/1280 =
         // 0.01125.
         synchronized(this) {
             this.edgeSize=size;
             if(this.width>0 && this.height>0){
             if(rotation==90 || rotation==270){
                 this.edgeScale=this.edgeSize*((float)this.height/this.width);
             }else{
                 this.edgeScale=this.edgeSize*((float)this.width/this.height);
             }
             }
             this.edgeRed=red;
             this.edgeGreen=green;
             this.edgeBlue=blue;
             this.edgeAlpha=alphda;
             this.paramsDirty=true;
        }
    }
    protected final void setEdgeParamsAlt(float alt,float red,float green,float blue,float alphda){
        // Sets edgeSmooth, the value sent to the strength uniform, together with the edge colour;
        // edgeSize and edgeScale are left as they are.
        synchronized(this) {
         this.edgeSmooth=alt;
         this.edgeRed=red;
         this.edgeGreen=green;
         this.edgeBlue=blue;
         this.edgeAlpha=alphda;
         this.paramsDirty=true;
        }
    }
    public final void release()
    {
        // After release, programHandle is -1, so a second call skips the LayerShader release.
        if (this.programHandle != -1) {
            LayerShader.releaseProgramHandler(this.programHandle);
        }
        this.programHandle = -1;
    }

    /**
     * 使用当前参数绘制纹理.
     * @param mvpMatrix
     * @param vertexBuffer
     * @param offset
     * @param vertexCount
     * @param coordsPerVertex
     * @param vertexStride
     * @param texMatrix
     * @param texBuff
     * @param textureId
     * @param texStride
     * @param preFilter
     */
    public final void draw(float[] mvpMatrix,
                           FloatBuffer vertexBuffer,
                            int offset,
                            int vertexCount,
                            final int coordsPerVertex,
                            final int vertexStride,
                            float[] texMatrix,
                           FloatBuffer texBuff,
                            int textureId,
                            int texStride,
                           LanSongFilter preFilter)
    {
        // The program is switched first so that the uniform uploads that follow go into this
        // program.
        GlUtil.useProgram(this.programHandle); //切换渲染程序
        if(alphaHandle!=-1){
        	
    	    synchronized(this) {
    	    	 GlUtil.setUniform1f(this.alphaHandle, this.alpha);
    	    }
        }
        if(redHandle!=-1){
         	
    	    synchronized(this) {
    	    	 GlUtil.setUniform1f(this.redHandle, this.red);
    	    }
        }
        if(greenHandle!=-1){
         	
    	    synchronized(this) {
    	    	 GlUtil.setUniform1f(this.greenHandle, this.green);
    	    }
        }
        if(blueHandle!=-1){
        	
    	    synchronized(this) {
    	    	 GlUtil.setUniform1f(this.blueHandle, this.blue);
    	    }
        }

        if(this.circleCenterHandle!=-1 && this.circleRadiusHandle!=-1){
            // The whole region group is uploaded under one lock, so center, radius, rectangle and
            // both flags come from the same setter call.
            synchronized(this) {
                GlUtil.setUniform2fv(this.circleCenterHandle,1,new float[]{circleCenter.x,circleCenter.y},0);
                GlUtil.setUniform1f(this.circleRadiusHandle,circleRadius);
                GlUtil.setUniform1f(this.circleAspectHandle,aspectRatio);
                GlUtil.setUniform1f(this.rectLeftHandle,rectLeft);
                GlUtil.setUniform1f(this.rectTopHandle,rectTop);
                GlUtil.setUniform1f(this.rectRightHandle,rectRight);
                GlUtil.setUniform1f(this.rectBottomHandle,rectBottom);
                GlUtil.setUniform1f(this.rectFlagHandle,rectEnabled);
                GlUtil.setUniform1f(this.circleFlagHandle,circleEnabled);
            }
        }

      synchronized (this){
          // Edge values are uploaded only after a change. paramsDirty is cleared even when the
          // edge handles are missing, so such a change is dropped rather than retried.
          if(paramsDirty){
              if(edgeStrengthHandle!=-1 && edgeRedHandle!=-1){
                  GlUtil.setUniform1f(edgeStrengthHandle,edgeSmooth);
                  GlUtil.setUniform1f(edgeWidthHandle,edgeSize);
                  GlUtil.setUniform1f(edgeHeightHandle,edgeScale);

              GlUtil.setUniform1f(edgeRedHandle,edgeRed);
              GlUtil.setUniform1f(edgeGreenHandle,edgeGreen);
              GlUtil.setUniform1f(edgeBlueHandle,edgeBlue);
              GlUtil.setUniform1f(edgeAlphaHandle,edgeAlpha);
                  }
              paramsDirty=false;
          }

      }


          // Queued filter tasks run while this program is already in use and before the input
          // texture is bound.
          if(preFilter!=null){
              preFilter.runPendingOnDrawTasks();
          }

          // Unit 0 is made active first, so the bind below goes to that unit.
          GlUtil.activeTexture(
                  GLES20.GL_TEXTURE0);

          GlUtil.bindTexture(           //绑定纹理
              GLES20.GL_TEXTURE_2D,   //纹理类型
              textureId);         //要绑定的纹理ID

          GlUtil.setUniformMatrix4fv(            //对渲染程序中的具体数值进行更新
              this.pMatrixHandle,      //要更新的渲染程序ID中的数值ID
              1 ,          // 数组个数
              false,              // 转置
              mvpMatrix ,      // 矩阵数组
              0);                          // 矩阵偏移

          GlUtil.setUniformMatrix4fv(            //对渲染程序中的具体数值进行更新
                  this.tMatrixHandle,      //要更新的渲染程序ID中的数值ID
                  1 ,          // 数组个数
                  false,              // 转置
                  texMatrix ,      // 矩阵数组
                  0);

          // Each attribute array is enabled only for this draw and disabled straight after it, so
          // it is not left enabled for later GL work.
          GlUtil.enableVertexAttribArray(this.positionHandle);
          GlUtil.glVertexAttribPointer(      //指定渲染程序中某个Attribute变量的赋值
                  this.positionHandle ,    // Attribute变量ID
                  coordsPerVertex,   // 每个顶点的坐标数 size  定义每个顶点属性(Attribute)由多少个分量组成,可以为 1, 2, 3, 4
                  GLES20.GL_FLOAT ,  //  数组中每个元素的数据类型
                  false,             // 是否规格化 ，定点数据值是否应该归一化
                  vertexStride,      //跨距 stride 默认情况下指定连续顶点属性之间的偏移量,
                  vertexBuffer);

          GlUtil.enableVertexAttribArray(this.texCoordHandle);
          // Texture coordinates always have 2 float components; texStride is the byte distance
          // between consecutive coordinates.
          GlUtil.glVertexAttribPointer( //指定渲染程序中某个Attribute变量的赋值
              this.texCoordHandle ,  // Attribute变量ID
              2,  // 每个顶点的坐标数 size  定义每个顶点属性(Attribute)由多少个分量组成,可以为 1, 2, 3, 4
              GLES20.GL_FLOAT, //  数组中每个元素的数据类型
              false,          // 是否规格化 ，定点数据值是否应该归一化
              texStride,   //跨距 stride 默认情况下指定连续顶点属性之间的偏移量,
              texBuff);

          // onDrawArraysPre and onDrawArraysAfter bracket the runLayer call, which receives the
          // vertex count.
          if(preFilter!=null){
              preFilter.onDrawArraysPre();
          }

          LayerShader.runLayer(0, vertexCount);

          GlUtil.disableVertexAttribArray(this.positionHandle);
          GlUtil.disableVertexAttribArray(this.texCoordHandle);


          if(preFilter!=null) {
              preFilter.onDrawArraysAfter();
          }

        // Texture and program are unbound at the end, so later GL work starts with no texture or
        // program bound.
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.useProgram(0);
    }


}
