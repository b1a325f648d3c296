/*
 * Sets up a GL filter whose single float uniform named scale is written by setVolume, with 0.8 as
 * its value at initialization.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

public
	class ScaleFilter extends LanSongFilter{
	/**
	 * Location of the scale uniform, assigned in onInit.
	 */
	private int scaleHandle;

	public ScaleFilter() {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
				"varying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture2;\nuniform sampler2D inputImageTexture3;\nuniform sampler2D inputImageTexture4;\n \n uniform lowp float alphaPercent;\n uniform lowp float redPercent;\n uniform lowp float greenPercent;\n uniform lowp float bluePercent;\n\nvoid main() {\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);}\n");
	}
	
	/**
	 * Returns the same fragment source passed to the constructor.
	 */
	@Override
	public String getFragmentShader() {
		return "varying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture2;\nuniform sampler2D inputImageTexture3;\nuniform sampler2D inputImageTexture4;\n \n uniform lowp float alphaPercent;\n uniform lowp float redPercent;\n uniform lowp float greenPercent;\n uniform lowp float bluePercent;\n\nvoid main() {\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);}\n";
	}
	
	@Override	
	public void onInit(int index) {
	    super.onInit(index);
	    // Both onInit overloads look up the handle and then send the 0.8 default, so a
	    // reinitialized program returns to 0.8.
	    scaleHandle = GlUtil.glGetUniformLocation(getProgram(), "scale");
	    setVolume(0.8F);
	}
	
    @Override
    public void onInit() {
        super.onInit();
        scaleHandle = GlUtil.glGetUniformLocation(getProgram(), "scale");
	    setVolume(0.8F);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

    }
    
    /**
     * Writes the uniform only for positive values; zero or negative calls leave the previous value
     * in place, for example setVolume(0) keeps 0.8 after initialization.
     */
    public void setVolume(float volume){
    	if(volume> 0){
    		setFloat(scaleHandle, volume);
    	}
    }
    
}
