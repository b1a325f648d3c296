/*
 * Child layer that draws the texture held in textureId into its owner's pad; TextureLayer hands
 * these out through its SubLayerManager. initDrawer must run first to build the drawer centred on
 * the pad. setViewSize then sizes it, builds the projection and wakes prepareLayer. Each frame,
 * updateAnimations feeds either the live texture or a cached copy through the layer's filters, and
 * drawLayer draws the filter output.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 图层.
 * 
 * 可以被TextureLayer管理的子图层.
 */
public class SubLayer extends Layer {
    private final Object lock = new Object();
    /**
     * Texture read by updateAnimations, both as the live filter input and as the source copied
     * into the frame-lock cache.
     */
    int textureId;
    private boolean keepContent = false;
    private float[] projectionMatrix = new float[16];
    private float[] textureCoords = GlShaderUtil.IDENTITY;
    private volatile boolean frameReady = false;
    /**
     * Cache built while the frame is locked; it is released and set back to null on the first
     * updateAnimations after unlocking.
     */
    private LayerRenderer filterChain;
    private boolean frameLocked;
    /**
     * True until the first locked frame has been drawn, so that frame still uses the live texture;
     * reset to true when the cache is released.
     */
    private boolean useMainFilter=true;
    
  protected SubLayer(int width, int height,boolean keepContent) {
        super(width,height,null,DrawPadUpdateMode.AUTO_FLUSH);
        this.keepContent=keepContent;
    }
 
  protected SubLayer(int width, int height) {
      super(width,height,null,DrawPadUpdateMode.AUTO_FLUSH);
      this.keepContent=false;
  } 
  
  /**
   * 设置为锁定状态后, 会先把纹理渲染一次保存到一个texture中, 
   * 之后的渲染过程使用这个texture.
   * @param lock
   */
  public void setLockFrame(boolean lock){
      synchronized (this) {
    	  this.frameLocked=lock;
      }
  }
  public boolean isFrameLocking(){
      synchronized (this) {
    	        return frameLocked;
      }
  }
  
  protected final boolean isKeepContent() {
        return keepContent;
    }

  /**
   * Must run before setViewSize and setScale, because it creates the drawer they use. The drawer's
   * centre goes at half the pad size, e.g. (640, 360) on a 1280x720 pad.
   */
  protected final int initDrawer(VertexArray vertexArray) {
	    int result=super.initFilters();
        layerTransform = new LayerDrawer(vertexArray);
        final float halfWidth = padWidth / 2;
        final float halfHeight = padHeight / 2;
        layerTransform.setPosition(halfWidth, halfHeight);

		return result;
	
    }

    protected final void setViewSize(int width, int height) {
         
        this.layerWidth = width;
        this.layerHeight = height;
        layerTransform.setSize(this.layerWidth, this.layerHeight);

        // The orthographic projection spans the whole pad, so drawer positions and sizes are in
        // pad pixels.
        Matrix.orthoM(projectionMatrix, 0, 0.0f, padWidth, 0.0f, padHeight, -1.0f, 1.0f);
        super.renderEffects();
        // Wakes any thread blocked in prepareLayer; until this runs, prepareLayer returns false
        // after its timeout.
        synchronized (lock) {
            frameReady = true;
            lock.notify();
        }
    }

    @Override
    protected final boolean prepareLayer() {
        // Waits at most 1000 ms and swallows interrupts. Returns false when setViewSize has not
        // run before or during the wait.
        synchronized (lock) {
            try {
                if (!frameReady)
                    lock.wait(1000);
            } catch (InterruptedException ignored) {
            }
        }
        return frameReady;
    }

    protected final LayerDrawer getDrawer() {
        return layerTransform;
    }

    @Override
    public void setScale(float scale) {
        // Scale is relative to the size from setViewSize: a 400x300 view at 0.5 becomes 200x150.
        // Before initDrawer the call is ignored.
        if (layerTransform != null) {
            final float scaleX = layerWidth * scale;
            final float scaleY = layerHeight * scale;
            layerTransform.setSize(scaleX, scaleY);
        }
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        if (layerTransform != null) {
            final float sX = layerWidth * scaleX;
            final float sY = layerHeight * scaleY;
            layerTransform.setSize(sX, sY);
        }
    }

    @Override
    protected final void fixCoordinate() {
        if (layerTransform != null)
        	layerTransform.fixCoordinate();
    }

    @Override
    protected final void clearCoordinate() {
        if (layerTransform != null)
        	layerTransform.clearCoordinate();
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
    }

    @Override
    protected final void applyPendingFilterOps() {
        super.applyPendingFilterOps();
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean isRenderable() {
        return true;
    }

    @Override
    protected final void onInit() {
    }

    @Override
    protected final void updateAnimations() {
    // While locked, the first frame builds a cache by drawing textureId once through a plain
    // LanSongFilter. Later frames filter that cached texture, so changes to the source after
    // locking no longer reach the output.
    if(frameLocked){ //如果是锁定刷新状态.
        if(filterChain==null){
          
        	filterChain=new LayerRenderer(filterWidth, filterHeight, padWidth, padHeight, 102);
        	filterChain.applyFilter(new LanSongFilter());
        	filterChain.draw(this.textureId);
        }
    	if(useMainFilter){
    		applyFilterChain(textureId); // 锁定后的第一帧, 直接使用原纹理
    	}else{
    		applyFilterChain(filterChain.getTextureId()); // 之后使用缓存的纹理
    	}
    	
        super.updateAnimations();
        useMainFilter=false;
    }else{
    	// Unlocking frees the cache and re-arms useMainFilter, so the next lock rebuilds the cache
    	// from the texture current at that time.
    	if(filterChain!=null){
    		filterChain.release();
    		filterChain=null;
            useMainFilter=true;
    	}
    	applyFilterChain(textureId);
        super.updateAnimations();
    }
       
    }

    @Override
    protected final void drawLayer() {
        // Draws the filter result, not the raw texture, with the pad projection and identity
        // texture coordinates.
        if ((layerTransform != null) && isVisibleNow()) {
        	layerTransform.drawWithMatrix(effectParams, getFilterOutput(), projectionMatrix, textureCoords, null);
        }
    }
}
