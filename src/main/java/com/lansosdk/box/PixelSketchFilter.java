/*
 * Sets up a GL filter program and feeds it a three-value pixel component, two adjustment floats
 * and an optional cut rectangle as uniforms. onInit looks up the uniform handles through
 * LayerShader helpers and sets the adjustment defaults; onInitialized then pushes those defaults,
 * the pixel component and a disabled cut flag. The setters both store values and push them, so
 * they rely on handles from an earlier onInit.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

public
	class PixelSketchFilter extends LanSongFilter{
	/**
	 * Last color passed to setPixelComponent, replaced by a new array on each call.
	 */
	private float []pixelComponent;
	private int pixelComponentHandle;
	private float sketchAdjust;
	private int sketchAdjustHandle;
	private float fineAdjust;
	private int fineAdjustHandle;
	
	private int cutLeftHandle;
	private int cutTopHandle;
	private int cutRightHandle;
	private int cutBottomHandle;
	private int cutEnabledHandle;

	public PixelSketchFilter() {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
				"varying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture2;\nuniform sampler2D inputImageTexture3;\nuniform sampler2D inputImageTexture4;\n \n uniform lowp float alphaPercent;\n uniform lowp float redPercent;\n uniform lowp float greenPercent;\n uniform lowp float bluePercent;\n\nvoid main() {\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);}\n");
	}
	
	/**
	 * Returns the same fragment source given to the constructor.
	 */
	@Override
	public String getFragmentShader() {
		return "varying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture2;\nuniform sampler2D inputImageTexture3;\nuniform sampler2D inputImageTexture4;\n \n uniform lowp float alphaPercent;\n uniform lowp float redPercent;\n uniform lowp float greenPercent;\n uniform lowp float bluePercent;\n\nvoid main() {\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);}\n";
	}
	
	@Override	
	public void onInit(int index) {
	    super.onInit(index);
        
        // Both onInit overloads resolve the same eight handles; they must run before any setter,
        // since setters use these fields as they are.
        sketchAdjustHandle = LayerShader.uxo1(getProgram());
        fineAdjustHandle = LayerShader.uxo2(getProgram());
        
        pixelComponentHandle =LayerShader.uxo3(getProgram());
        
        cutLeftHandle =LayerShader.uxo4(getProgram());
        cutTopHandle = LayerShader.uxo5(getProgram());
        cutRightHandle = LayerShader.uxo6(getProgram());
        cutBottomHandle = LayerShader.uxo7(getProgram());
        
        cutEnabledHandle = LayerShader.uxo8(getProgram());
        
        
	    // Only stored here; onInitialized sends them to the program.
	    sketchAdjust = 0.4F;
        fineAdjust=0.1F;
	}
	
    @Override
    public void onInit() {
        super.onInit();
        
        sketchAdjustHandle = LayerShader.uxo1(getProgram());
        fineAdjustHandle = LayerShader.uxo2(getProgram());
        
        pixelComponentHandle =LayerShader.uxo3(getProgram());
        
        cutLeftHandle =LayerShader.uxo4(getProgram());
        cutTopHandle = LayerShader.uxo5(getProgram());
        cutRightHandle = LayerShader.uxo6(getProgram());
        cutBottomHandle = LayerShader.uxo7(getProgram());
        
        cutEnabledHandle = LayerShader.uxo8(getProgram());
        
        
        
        sketchAdjust = 0.4F;
        fineAdjust=0.1F;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The default component (0.04, 0.90, 0.04) and a zero cut flag are sent on each
        // initialization, replacing values from earlier setters.
        setPixelComponent(0.04F,0.90F,0.04F);
        setSketchAdjust(sketchAdjust);
        setFineAdjust(fineAdjust);
        // 0 disables the cut rectangle until setCutDownRect enables it with 1.
        setFloat(cutEnabledHandle, 0);
    }
    
    
    /**
     * Keeps the array so the last value is known, and uploads it as a vec3 uniform.
     */
    public void setPixelComponent(float r,float g,float b){
		this.pixelComponent=new float[]{r,g,b};
		setFloatVec3(pixelComponentHandle, pixelComponent);
    }
    
    /**
     * Each of these setters stores its value and writes it to the uniform at once.
     */
    public void setSketchAdjust(float adj){
    	this.sketchAdjust=adj;
		setFloat(sketchAdjustHandle, sketchAdjust);
    }
    
    public void setFineAdjust(float f){
    	this.fineAdjust=f;
		setFloat(fineAdjustHandle, fineAdjust);
    }
    
    
    
    /**
     * Applies only when right >= left and bottom >= top. For example, (0.1, 0.2, 0.5, 0.6)
     * applies, while (0.5, 0.2, 0.1, 0.6) is ignored and leaves the previous cut state.
     */
    public void setCutDownRect(float left,float top,float right,float bottom){
    	if(right>=left && bottom>=top){
    		setFloat(cutEnabledHandle, 1F);
    		setFloat(cutLeftHandle, left);
    		setFloat(cutTopHandle, top);
    		setFloat(cutRightHandle, right);
    		setFloat(cutBottomHandle, bottom);
    	}
    }
}
