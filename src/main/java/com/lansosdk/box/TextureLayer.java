/*
 * Draws an external texture into the pad and hosts child SubLayers drawn on top of it. initFilters
 * sizes the layer once to fit the pad, builds the projection and a SubLayerManager, then wakes
 * prepareLayer. Each frame, updateAnimations runs the texture through the layer's filters and
 * passes both the raw and the filtered texture to the manager. drawLayer then draws the filtered
 * result followed by the sub layers. Start, stop, refresh and release calls are forwarded to the
 * manager.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 把画面内容渲染到主绘制板上
*/
public class TextureLayer extends Layer {
    private final VertexArray geometry= new VertexArray(FilterType.PRIMARY);
    private final Object lock = new Object();
    private float[] projectionMatrix = new float[16];
    /**
     * Texture supplied by the caller, read every frame in updateAnimations.
     */
    private int textureId;

    private volatile boolean frameReady = false;
    private int sourceWidth;
    private int sourceHeight;
    private boolean sizeInitialized=false;
    private SubLayerManager subLayerManager;

    public TextureLayer(int textureId, int sourceWidth, int sourceHeight, int layerWidth, int layerHeight, LanSongFilter actor,
            DrawPadUpdateMode updateMode) {
        super(layerWidth,layerHeight,actor,updateMode);

        this.textureId = textureId;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    @Override
    protected final int initFilters() {
        super.initFilters();
        layerTransform= new LayerDrawer(geometry);
        
        // Sizing runs only on the first initFilters call with a known pad size; later calls keep
        // the size, position and projection set then.
        if(padWidth>0 && padHeight>0 && sizeInitialized==false){
      	  Matrix.orthoM(projectionMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
          layerTransform.setPosition(padWidth / 2.0f, padHeight / 2);
          
            float fixSubLayerWidth =sourceWidth;
            float fixSubLayerHeight =sourceHeight;

      	 	// Only a source larger in area than the pad is shrunk, keeping its aspect: a landscape
      	 	// source goes to pad width, any other to pad height. Example on a 1280x720 pad:
      	 	// 1920x1080 becomes 1280x720, 1080x1920 becomes 405x720, and 640x480 stays 640x480.
      	 	if(sourceWidth*sourceHeight >  padWidth*padHeight) {
	            if(fixSubLayerWidth>fixSubLayerHeight ){
	            	fixSubLayerWidth =padWidth ;
	                fixSubLayerHeight=sourceHeight*fixSubLayerWidth / sourceWidth;
	            }else{
	            	fixSubLayerHeight=padHeight;
	            	fixSubLayerWidth=sourceWidth * fixSubLayerHeight / sourceHeight;
	            }
           	 }
            if (layerTransform != null){//设置画面的缩放. 
            	layerTransform.setSize(fixSubLayerWidth,fixSubLayerHeight);
			}
            // The fitted size is truncated to int and becomes the base that setScale multiplies.
            this.layerWidth=(int) fixSubLayerWidth;
            this.layerHeight=(int) fixSubLayerHeight;
            super.renderEffects();
  	      sizeInitialized=true;
        }
        // A new manager is created on every initFilters call, sized to the pad, and then given the
        // fitted layer size.
        subLayerManager = new SubLayerManager(padWidth,padHeight, 3);
        renderEffects();
        subLayerManager.setSize(this.layerWidth,this.layerHeight);
        // Wakes prepareLayer, which otherwise returns false after waiting 500 ms.
        synchronized (lock) {
            frameReady = true;
            lock.notify();
        }
        return 0;
    }
    
    @Override
    protected final void releaseResources() {
        super.releaseResources();
        if (subLayerManager != null) {
        	subLayerManager.release();
        	subLayerManager = null;
        }
    }

    @Override
    protected final boolean prepareLayer() {
        // Waits at most 500 ms and swallows any exception. The result is whether initFilters
        // has signalled, before or during the wait.
        synchronized (lock) {
            try {
                if (!frameReady)
                    lock.wait(500);
            } catch (Exception ignored) {
            }
        }
        return frameReady;
    }
    
    @Override
    public void setScale(float scale) {
    	if(layerTransform!=null){
    		// Scale is relative to the fitted size: 1280x720 at 0.5 gives 640x360.
    		float scaleX=layerWidth*scale;
    	    float scaleY=layerHeight*scale;
    		layerTransform.setSize(scaleX, scaleY);
    	}
  	}
    @Override
    public void setScale(float scaleX, float scaleY){
		if(layerTransform!=null){
			float sX=layerWidth*scaleX;
			float sY=layerHeight*scaleY;
			layerTransform.setSize(sX, sY);
		}
	}
    @Override
    protected final void onInit() {
    }
    
    @Override
    protected final boolean isRenderable() {
        return true;
    }

    @Override
    protected final void updateAnimations() {
        super.updateAnimations();
        applyFilterChain(textureId);
        // Sub layers get both the unfiltered texture and this layer's filter output.
        // applyFilterChain runs first so the output handed over belongs to this frame.
        subLayerManager.setTextures(textureId,getFilterOutput());
    }
    
    @Override
    protected final void drawLayer() {
        // When consumeDirty reports true the preview visibility check applies, otherwise the
        // encode one. Sub layers are drawn afterwards in either case, so they appear above this
        // layer.
        if (consumeDirty()) {
            if (isVisibleOrOnlyPreview()) {
            	layerTransform.draw(effectParams,projectionMatrix,getFilterOutput(), null);
            }
        } else if (isVisibleForEncode()) {
        	layerTransform.draw(effectParams,projectionMatrix,getFilterOutput(), null);
        }
        subLayerManager.drawLayers(currentTimeUs);
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final void applyPendingFilterOps() {
        super.applyPendingFilterOps();
        if (subLayerManager != null) {
            subLayerManager.refreshLayers();
        }
    }

    @Override
    protected final void fixCoordinate() {
        super.fixCoordinate();
        if (subLayerManager != null) {
            subLayerManager.startLayers();
        }
    }

    @Override
    protected final void clearCoordinate() {
        super.clearCoordinate();
        if (subLayerManager != null) {
            subLayerManager.stopLayers();
        }
    }
    
    /**
     * Returns null when there is no manager, which is before initFilters or after
     * releaseResources.
     */
    public SubLayer addSubLayer() {
        if (subLayerManager != null) {
            return subLayerManager.createLayer();
        }
        return null;
    }

    /**
     * 让SubLayer使用主面板中的滤镜.
     * @param useMainFilter
     * @return SubLayer 返回一个SubLayer,可以进行其他各种操作.
     */
    public SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        if (subLayerManager != null) {
            return subLayerManager.createLayerWithFlag(useMainFilter);
        }
        return null;
    	
    }
    public void removeSubLayer(SubLayer layer) {
    	if(layer != null && subLayerManager != null){
    		subLayerManager.removeLayer(layer);
    	}
    }
    
    public void removeAllSubLayer() {
        if (subLayerManager != null) {
            subLayerManager.removeAllLayers();
        }
    }
    
}
