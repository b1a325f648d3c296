/*
 * Decodes two videos into two OES textures and shows them as one layer: the first goes through the
 * layer's own filters, then a screen blend combines it with the second. initFilters creates
 * textures, surfaces and decoders, fits the layer inside the pad, builds frame buffers and the
 * blend chain, then wakes prepareLayer. onFrameAvailable marks new frames; onInit and updateFrame
 * latch them. updateAnimations renders and blends both, and drawLayer draws the blend result. The
 * position and scale setters convert between pad and layer coordinates.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongScreenBlendFilter;
import com.lansosdk.LanSongFilter.Rotation;

/**
 * 播放两个视频.并支持基础的旋转,缩放等.
 */
public class TwoVideoLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {
	private final static String logTag=LSLog.TAG;
	/**
	 * Guards frameReady for the handshake between initFilters and prepareLayer.
	 */
	private Object bufferLock=new Object();
	
    private int videoWidth;
    private int videoHeight;
	
    private final VertexArray geometry=new VertexArray(FilterType.SECONDARY);
	/**
	 * applyTransform passes half of scaleX and scaleY to the drawer.
	 */
	private final float half=0.5f;

    private SurfaceTexture videoSurfaceTexture;
    private SurfaceTexture secondSurfaceTexture;
    private Surface videoSurface;
    private Surface secondSurface;
    private int[] secondTextureIds=new int[1];
    private int[] videoTextureIds=new int[1];
    
    private float[] projectionMatrix = new float[16];
    private float[] textureTransform; 
    private volatile boolean frameReady = false;
    private String videoPath=null; 
    private String secondVideoPath=null; 
    
    private VideoDecoder videoDecoder=null;
    private VideoDecoder secondVideoDecoder=null;
    /**
     * True until the first onFrameAvailable; while it is set, updateAnimations and drawLayer do
     * nothing.
     */
    private boolean skipFrame=true; //是否跳过
    private FrameCallback frameListener;

    private int counter=0;
	private float positionX;
	private float positionY;
	private float scaleX;
	private float scaleY;
	
	/**
	 * Set by onFrameAvailable for first-video frames and cleared by onInit; outside AUTO_FLUSH
	 * mode, isRenderable returns it.
	 */
	private boolean frameUpdated=false;

	private FrameBuffer firstFrameBuffer=null;
	private FrameBuffer secondFrameBuffer=null;
    private LanSongScreenBlendFilter blendFilter=new LanSongScreenBlendFilter();
    private LayerRenderer filterChain;

    /**
     * Fitted layer size as a fraction of the pad, set in initFilters. Both stay zero until then,
     * which makes isRatioValid false.
     */
    private float ratioX; //最终缩放因子
	private float ratioY; // 
    /**
     * Read only in initFilters and applied only to the second decoder, so setEffectVideoLoop must
     * be called before initFilters to have any effect.
     */
    private boolean looping=false;
    private boolean sizeInitialized = false;
    
    private Object displayLock=new Object();
	
    /**
     * Pending request written by setDisplayTexture2 and consumed once by updateAnimations under
     * displayLock.
     */
    private int displayMode=0; // 0 无变化; 1 显示两个; 2 仅显示第一个.

    private Object frameLock=new Object();
    /**
     * Set by onFrameAvailable and cleared by updateFrame; isAvailable waits on frameLock for it.
     */
    private boolean frameAvailable=false;
    
    public TwoVideoLayer(Context context, FrameCallback eventListener, String path1,String path2, int sourceWidth, int sourceHeight, int layerWidth,
        	int layerHeight, DrawPadUpdateMode updateMode) {
        super(layerWidth,layerHeight,null,updateMode);
        frameListener = eventListener;
        videoPath=path1;
        secondVideoPath=path2;
        
        videoWidth=sourceWidth;
        videoHeight=sourceHeight;
       
		// The drawer exists from construction, so position and scale setters can reach it before
		// initFilters.
		layerTransform=new LayerDrawer(geometry);
    }
    public void setEffectVideoLoop(boolean loop){
    	this.looping=loop;
    }
    @Override
    protected final int initFilters() {
    	super.initFilters();
        textureTransform = new float[16];
        videoTextureIds[0]=FrameBuffer.createOesTexture();
        secondTextureIds[0]=FrameBuffer.createOesTexture();
        
    	videoSurfaceTexture = new SurfaceTexture(videoTextureIds[0]); 
    	videoSurfaceTexture.setOnFrameAvailableListener(this);
    	
    	secondSurfaceTexture = new SurfaceTexture(secondTextureIds[0]); 
    	// With a frame listener only the first texture notifies; without one both do, so a frame
    	// from either video marks frameAvailable.
    	if(this.frameListener==null){
    		secondSurfaceTexture.setOnFrameAvailableListener(this);
    	}
    	
    	// Decoders are created only when both paths are set. If prepare fails, the failure is
    	// logged and that decoder is left unstarted.
    	if(videoPath!=null && secondVideoPath!=null){
    		videoSurface=new Surface(videoSurfaceTexture);
    		videoDecoder=new VideoDecoder( videoSurface, videoPath);
    		if(videoDecoder.prepare()){
    			videoDecoder.start();
			}else{
				Log.e(logTag,"Video AeLayer decode video failed .may be not support this format!");
			}
			// Any earlier second decoder is released before a new one replaces it.
			if(secondVideoDecoder!=null){
				secondVideoDecoder.release();
				secondVideoDecoder=null;
			}
			secondSurface=new Surface(secondSurfaceTexture);
			secondVideoDecoder=new VideoDecoder( secondSurface, secondVideoPath);
    		secondVideoDecoder.setLooping(this.looping);
    		if(secondVideoDecoder.prepare()){
    			secondVideoDecoder.start();
			}else{
				Log.e(logTag,"Video AeLayer decode video failed .may be not support this format!");
			}
    		
    	}
    	
    	if(padWidth>0 && padHeight>0){
    		int viewWidth=padWidth;
      	    int viewHeight=padHeight;

    		 // Fits the video inside the pad, keeping its aspect. A video narrower than the pad
    		 // fills the pad height, a wider one fills the width. Example: 720x1280 on a 1280x720
    		 // pad gives 405x720, 640x480 gives 960x720, and 1920x1080 gives 1280x720.
    		 if(sizeInitialized==false){
      	    	sizeInitialized=true;
    			 
      	        if(((float)this.videoWidth/(float)this.videoHeight)<(float)viewWidth/(float)viewHeight){
      	        	 layerHeight=viewHeight;
      		         layerWidth=(int) ((float)(viewHeight*this.videoWidth) / this.videoHeight);
      	        }else if(((float)this.videoWidth/(float)this.videoHeight)==1.0f) {
      	        	if(viewWidth>viewHeight){
      	        		 layerHeight=viewHeight;
                		 layerWidth =(int) ((float)(viewHeight*videoWidth) / videoHeight);
      	        	}else{
      	        		 layerWidth=viewWidth;
    	        		 layerHeight =(int) ((float)(viewWidth*videoHeight) / videoWidth);
      	        	}
      	        }else{
      	        	 layerWidth=viewWidth;
    	             layerHeight =(int) ((float)(viewWidth*videoHeight) / videoWidth);
      	        }
  		        
      	        scaleX=layerWidth;
      	        scaleY=layerHeight;
      		    positionX=layerWidth/2f;
      		    positionY=layerHeight/2f;
      		    applyTransform();
      		   
      		    // Example: a 405x720 layer on a 1280x720 pad gives ratioX about 0.316 and ratioY
      		    // 1, both inside the range isRatioValid accepts.
      		    ratioX=(float)layerWidth;
      		    ratioX=ratioX/(float)viewWidth;
      		    
      		    ratioY=(float)layerHeight;
      		    ratioY=ratioY/(float)viewHeight;
      		   
      		    layerTransform.setScaleRatio(ratioX,ratioY); //设置缩放比例.
      	        // The projection covers the layer, not the pad, so positions given to the drawer
      	        // are in layer pixels with y growing upward.
      	        Matrix.orthoM(projectionMatrix, 0, 0.0f, layerWidth, 0.0f, layerHeight, -1.0f, 1.0f);
      	    }
    		 // Both frame buffers are pad-sized; by default the blend filter reads the second
    		 // buffer's texture as its second input.
    		 firstFrameBuffer=new FrameBuffer(padWidth, padHeight);
    		 secondFrameBuffer=new FrameBuffer(padWidth, padHeight);
           	 
            filterChain=new LayerRenderer(padWidth, padHeight, padWidth,padHeight);
            filterChain.applyFilter(blendFilter);
            blendFilter.setSecondTextureId( secondFrameBuffer.getTextureId());
    	}
    	
    	super.renderEffects();
        synchronized (bufferLock) {
            frameReady = true;
            bufferLock.notify();
        }   
        return 0;
    }
    
    /*
     * 是否第一个视频解码完成了(终端输出过)
     */
    protected final boolean isFirstDecodeEnded(){
    	if(videoDecoder!=null){
    		return videoDecoder.isOutputEnded();
    	}
    	return false;
    }

    /**
     * Feeds input to both decoders on every call; the second is called even when the first
     * returned true. The result is true if either accepted input.
     */
    protected final boolean hasDecodedData(){
    	 boolean ret=false;
    	if(videoDecoder!=null && secondVideoDecoder!=null){
    		ret=videoDecoder.feedInput();
    		ret=secondVideoDecoder.feedInput() ||ret;
    	}
    	return ret;
    }
    
    /**
     * Returns the first decoder's playback time, or -1 when either decoder is missing; the second
     * decoder's time is read but not used.
     */
    protected final long getCurrentTimestamp(){
    	long nowUs=-1;
		if(videoDecoder!=null && secondVideoDecoder!=null){
    		nowUs= videoDecoder.getPlaybackTimeUs();
    		secondVideoDecoder.getPlaybackTimeUs();
    	}
		return nowUs;
    }
    
    public void setZoom(int scaleFactor) {
    
    }
    /**
     * 设置把画面中心点,移动到的地方, 经过该值计算后,可以确保移动到的位置是视频区域,而不是画布区域.
     * @param x 画面中的X轴坐标
     * @param y 画面中的Y轴坐标
     */
	@Override
	public void setPosition(float x, float y) {
		// Converts pad coordinates to layer coordinates along the axis where the layer is smaller
		// than the pad, then flips y for the upward-growing projection. Example: a 405x720 layer
		// on a 1280x720 pad, (640, 360) gives x 640/(1280/405) = 202.5 and y 720-360 = 360.
		if(this.layerHeight < padHeight){
			float ratioPadHW=(float)padHeight/(float)layerHeight;
			positionX=x;
			positionY=y/ratioPadHW;
		}else{
        	float ratioPadWH=(float)padWidth/(float)layerWidth;
    		positionX=x/ratioPadWH; 
    		positionY=y; 
		}
		
		positionY=layerHeight-positionY;
    	
    	layerTransform.setPosition(positionX, positionY);
	}
    
	/**
	 * 获取当前画面在原画面被转换后的X坐标. 
	 * @return  
	 */
    @Override
    public float getPositionX() {
    	// Reverses setPosition's x conversion; when the layer is shorter than the pad, x was
    	// stored unchanged and is returned as is.
    	float x=positionX;
    	if(this.layerHeight >= padHeight){
			float ratioPadWH=(float)padWidth/(float)layerWidth;
			x= positionX* ratioPadWH; 
    	}
    	
		return x;
	}
	/**
	 * 获取当前画面在原画面被转换后的y坐标
	 * @return 
	 */
	@Override
	public float getPositionY() {
		// Undoes the y flip, then scales back to pad units when the layer is shorter than the pad.
		float y= layerHeight-positionY;
		
		if(this.layerHeight < padHeight){
			float ratioPadHW=(float)padHeight/(float)layerHeight;
			y=y*ratioPadHW;
		}
		return y;
	}
	
	/**
	 * 缩放指定倍数
	 *参照原画面大小,进行缩放
	 */
	@Override
	public void setScale(float scale) {
		// Relative to the fitted size: scale 2 on a 405x720 layer stores 810x1440, which
		// applyTransform halves before passing it to the drawer.
		scaleX=layerWidth*scale;
		scaleY=layerHeight*scale;
		
		applyTransform();
	}
	
	/**
	 *  设置画布中的缩放
	 * @param scaleX
	 * @param scaleY
	 */
    @Override
    public void setScale(float scaleX,float scaleY){
    	this.scaleX=layerWidth*scaleX;
		this.scaleY=layerHeight*scaleY;
		applyTransform();
    }

    /**
     * 设置缩放
     * 请确保已经知道原画面的大小 
     */
    @Override
    public void setScaledValue(float scaleX,float scaleY){
    	// Stores absolute sizes with no reference to the layer size; applyTransform still halves
    	// them.
    	this.scaleX=scaleX;
		this.scaleY=scaleY;
		applyTransform();
    }
    
    @Override
    public float getScaleX() {
		return scaleX;
	}
    
    /**
     * Uses ROTATION_180 with the given flips for the second video.
     */
    public  void setSecondVideoMirror(boolean vertical,boolean horizontal){
    	  if(blendFilter!=null){
     	        blendFilter.setRotation(Rotation.ROTATION_180,vertical,horizontal);
     	     }
    }
    public  void setSecondVideoMirror(Rotation rotation,boolean vertical,boolean horizontal){
  	     if(blendFilter!=null){
 	        blendFilter.setRotation(rotation,vertical,horizontal);
 	     }
   }
	@Override
	public float getScaleY() {
		return scaleY;
	}
    private void applyTransform(){
    	  layerTransform.setSize(scaleX*half,scaleY*half);
    	  layerTransform.setPosition(positionX, positionY);
    }
  
    private boolean isRatioValid() {

        // Both ratios must lie in (0, 1] by magnitude. They are set only in initFilters when the
        // pad has a size, so the rotate methods do nothing before that.
        if((Math.abs(ratioX)<=1 && Math.abs(ratioX)>0) && (Math.abs(ratioY)<=1 && Math.abs(ratioY)>0))
        	   return true;
        
		return false;
	}
	public void setRotate0(){
		if(isRatioValid()){
			 layerTransform.setRotation(0);
			 layerTransform.setScaleRatio(ratioX, ratioY); //恢复成原始状态. 
		}
	}
	public void setRotate90(){
		if(isRatioValid()){
			layerTransform.setRotation(90);
			// For 90 and 270 degrees the ratios are swapped and negated; 180 keeps rotation 0 and
			// negates both ratios instead.
			layerTransform.setScaleRatio(-ratioY, -ratioX); //翻转XY
		}
	}
	public void setRotate180(){
		if(isRatioValid()){
			layerTransform.setRotation(0);
			layerTransform.setScaleRatio(-ratioX, -ratioY); //仅是缩放XY的负数. 
		}
	}

	public void setRotate270(){
		if(isRatioValid()){
			 layerTransform.setRotation(270);
			 layerTransform.setScaleRatio(-ratioY, -ratioX);  //翻转XY
		}
	}
   @Override
   protected final boolean isReleased() {
        synchronized (this) {
            return released;
        }
    }

    @Override
    protected final void releaseResources() {
    	
    	super.releaseResources();
    	
        if (videoDecoder != null) {
        	videoDecoder.release();
        	videoDecoder = null;
        }
        if(secondVideoDecoder !=null){
        	secondVideoDecoder.release();
        	secondVideoDecoder =null;
        }
        if(videoSurface!=null){
        	videoSurface.release();
        	videoSurface=null;
        }
        if(secondSurface!=null){
        	secondSurface.release();
        	secondSurface=null;
        }
        if(videoSurfaceTexture!=null){
        	videoSurfaceTexture.release();
        	secondSurfaceTexture.release();
        }
        // Ids are zeroed after deletion, so a second release skips them.
        if(videoTextureIds[0]>0){
    		GlUtil.glDeleteTextures(1, videoTextureIds, 0);
        	videoTextureIds[0]=0;
        }
        if(secondTextureIds[0]>0){
    		GlUtil.glDeleteTextures(1, secondTextureIds, 0);
        	secondTextureIds[0]=0;
        }
        
        if(firstFrameBuffer!=null){
        	firstFrameBuffer.release();
        	firstFrameBuffer=null;
        }
        if(secondFrameBuffer!=null){
        	secondFrameBuffer.release();
        	secondFrameBuffer=null;
        }
        if(filterChain!=null){
        	filterChain.release();
        	filterChain=null;
        }
    }
 
    @Override
    protected final boolean isRenderable() {
    	 // A hidden layer never holds up rendering. Otherwise, modes other than AUTO_FLUSH wait
    	 // until a first-video frame has arrived since the last onInit.
    	 if(!isVisibleNow()){
    		 return true; //如果不可视,那就始终返回true, 即外界不会停留.
    	 }
        if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
            return true;
        } else {
            synchronized (this) {
                return frameUpdated;
            }
        }
    }

  
    @Override
    protected final void onInit() {
    	// Latches the latest frame of both textures, but only the first video's transform is kept
    	// and used for drawing.
    	videoSurfaceTexture.updateTexImage();
    	secondSurfaceTexture.updateTexImage();
    	videoSurfaceTexture.getTransformMatrix(textureTransform);
        frameUpdated = false;
        
    }
    
    protected final void updateFrame() {
        // The flag is cleared before latching, so a frame that arrives during updateTexImage sets
        // it again and is picked up on the next call.
        if (frameAvailable) {
            synchronized (frameLock) {
                frameAvailable = false;
            }
           
            videoSurfaceTexture.updateTexImage();
            secondSurfaceTexture.updateTexImage();
            videoSurfaceTexture.getTransformMatrix(textureTransform);
        }
    }
   
    public SurfaceTexture getVideoTexture() {
    	return videoSurfaceTexture;
    } 
    public SurfaceTexture getVideoTexture2() {
    	return secondSurfaceTexture;
    }
    /**
     * 切换显示两个图层.  
     */
    public  void setDisplayTexture2(boolean show){
     // Only records the request; the blend input changes on the next updateAnimations.
     synchronized (displayLock) {
        	if(show){
        		displayMode=1;
        	}else{
        		displayMode=2;
        	}
    	}
    }
    public void setBitmap(Bitmap bitmap){
    	if(blendFilter!=null && bitmap!=null){
    		blendFilter.setBitmap(bitmap);
    	}
    }
    
    @Override
    protected final void updateAnimations() {
       
    	if(skipFrame){
    		return;
    	}
    	
    	
    	synchronized (displayLock) {
        	// Mode 1 restores the second frame buffer as the blend's second input and mode 2
        	// passes -1; either way the request is then cleared.
        	if(filterChain!=null && displayMode>0){
        		if(displayMode==1){
        			blendFilter.setSecondTextureId( secondFrameBuffer.getTextureId());
        		}else{
        			blendFilter.setSecondTextureId( -1);
        		}
        		displayMode=0;
        	}
    	}
    	
    	if(isVisibleNow()){
    		
    		// Order matters: the first video is rendered and filtered, the second is rendered into
    		// the buffer the blend reads, and only then does the blend draw over the filter
    		// output.
    		layerTransform.drawToFrameBuffer(firstFrameBuffer, videoTextureIds[0]);
    		applyFilterChain(firstFrameBuffer.getTextureId());
    		
    		layerTransform.drawToFrameBuffer(secondFrameBuffer,  secondTextureIds[0]);
    		filterChain.draw(getFilterOutput());
    	}
    	super.updateAnimations();
    }
    

    @Override
    protected final void drawLayer() {
    	 if(skipFrame){
     		return;
     	}
    	 if(isVisibleNow()){
    		 // Draws the blend result using the first video's texture transform and the
    		 // layer-sized projection.
    		 layerTransform.drawWithMatrix(effectParams, filterChain.getTextureId(), projectionMatrix, textureTransform, null);
    	 }
    }

    @Override
    protected final boolean isAvailable() {
    	// Returns true at once when the layer is hidden, a frame is already marked, or the first
    	// decoder has finished output. Otherwise it waits one 20 ms slice and returns false if no
    	// frame came.
    	if(!isVisibleNow()){
    		 return true;
    	 }
    	 if(frameAvailable){
    		return true;
    	 }
    	 if(videoDecoder!=null && videoDecoder.isOutputEnded()){
    		 return true;
    	 }
         synchronized (frameLock) {
             while (!frameAvailable) {
                 try {
                     frameLock.wait(20);
                     if (!frameAvailable) {
                         Log.w(logTag, tag + "[TwoVideoLayer]frame wait time out,return false ");
                         return false;
                     }
                 } catch (InterruptedException e) {
                     Log.w(logTag, tag + " awaitFrameAvailable: InterruptedException,return false ");
                     return false;
                 }
             }
         }
         return true;
    }

    
    public void onFrameAvailable(SurfaceTexture st) {
    	synchronized (this) {
	    	// Frames from the first video set frameUpdated and, in ALL_VIDEO_READY mode, report
	    	// their timestamp in nanoseconds to the listener; a frame from either video clears
	    	// skipFrame.
	    	if(st ==videoSurfaceTexture){
	    		long presentationTimeNs = st.getTimestamp();
		        skipFrame=false;
		        frameUpdated = true;
		        if (frameListener != null && updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
		            frameListener.onFrame(this, presentationTimeNs);
		        }
	    	}
    	}

    	skipFrame=false;
    	
        // notifyAll wakes any isAvailable call waiting on frameLock.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }
    @Override
    protected final void applyPendingFilterOps() {
        super.applyPendingFilterOps();
    }

    @Override
    protected final boolean prepareLayer() {
        // Blocks with no timeout until initFilters sets frameReady; interrupts are swallowed and
        // the wait resumes.
        synchronized (bufferLock) {
            while (!frameReady) {
                try {
                    bufferLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return frameReady;
    }

}
