/*
 * Renders a main video blended with an effect video into an encoded output file on a background
 * thread. startDrawPad probes the main video, starts run() on a new thread and blocks on runLock
 * until setup has finished or failed; releaseDrawPad and release clear running and block on the
 * same signal until the loop exits and tears everything down. run() builds the muxer, an EGL
 * context and an encoder surface, creates a TwoVideoLayer sized from the main video, then loops:
 * it reads the main layer's timestamp, advances the other layers, and renders and drains a frame
 * once a timestamp has been read. Layers that callers add, remove or move are queued, and
 * syncLayers applies them at the end of each loop pass on the render thread.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

/**
 * 针对两个视频混合在一起的方式,比如画中画;一个视频控制尺寸大小的的方式. <br>
 */
public class DrawPadTwoVideoExecute extends DrawPad implements Runnable {
	private final static String LOG_TAG = LSLog.TAG;

	
	/**
	 * Guards bringToBackLayer and bringToFrontLayer, which callers set from any thread and
	 * syncLayers consumes.
	 */
	private Object layerLock=new Object();
	
	private final String videoPath;
	private final String effectVideoPath;
	private final String outputPath;
	
	// 输入库与输出库的尺寸,完全一至时:则直接显示.不一致:在滤镜中通过旋转实现.
	private int videoWidth;
	/**
	 * Display size of the main video. On API 21 and up, a 90 or 270 rotation swaps the coded width
	 * and height; below 21 they stay as coded.
	 */
	private int videoHeight;

	
	/**
	 * Passed unchanged to the muxer; the bitrate probed from the main video is only checked for
	 * zero.
	 */
	private int bitRate=0;
	/**
	 * Replaced by the main video's frame rate in startDrawPad; computePtsUs and setUpdateMode read
	 * it.
	 */
	private float frameRate=25.0f;
	
	/**
	 * Prepared by startDrawPad before the thread starts; run() reads it, so run() depends on that
	 * call having succeeded.
	 */
	private BoxMediaInfo mediaInfo;
	
	private SurfaceLayer encoder=null;
	
	private EglCore glEnv;
	private MediaEncodeMuxer muxer = null;
	
	private TwoVideoLayer twoVideoLayer;
	
	/**
	 * Set from renderToSurface in run() and returned by startDrawPad after its wait, so it reports
	 * whether setup succeeded.
	 */
	private boolean started = false;
	/**
	 * True from the end of setup through the loop; clearing it from another thread ends the loop
	 * at its next check.
	 */
	private boolean running = false;
	private String errorMessage=null;
	
	private final Object runLock=new Object();
	private volatile boolean runFinished=false;
	
	// ===========用于精确控制
	private FrameTimer frameTimer=new FrameTimer(LOG_TAG);
	/**
	 * Counts rendered frames; only feeds computePtsUs when main video timestamps are off.
	 */
	private long frameIndex=0;
	/*
	 * 是否使用主视频的时间戳作为输出帧的时间戳;
	 * false: 按帧率计算时间戳.
	 */
	private boolean useMainVideoPts = false;	
	/**
	 * Latest non-negative timestamp read from the main layer; -1 until the first one arrives.
	 */
	private long mainVideoPts=-1;
	/**
	 * Set when a main timestamp is read and cleared after the frame is rendered, so each rendered
	 * frame waits for a fresh timestamp.
	 */
	private boolean mainVideoPtsReached = false;  
	/**
	 * 当第二个视频及后续视频长度小于第一个时,是否取第一帧重复;
	 * 默认为false, 取最后一帧.
	 */
	private boolean effectVideoLoop=false;
		
	/**
	 * Passed to every layer constructor; changing it later only affects layers created afterwards.
	 */
	private DrawPadUpdateMode updateMode=DrawPadUpdateMode.ALL_VIDEO_READY;
	private int updateFps=0;
	
	
	public DrawPadTwoVideoExecute(Context ctx,String videoPath,String effectVideoPath, int frameWidth, int frameHeight, int videoBitRate,String dest) {
		super(ctx, frameWidth, frameHeight);
		this.videoPath=videoPath;
		this.effectVideoPath=effectVideoPath;
		
		pendingRemoveLayers=new ArrayList<Layer>();
		pendingAddLayers=new ArrayList<Layer>();
		
		this.bitRate=videoBitRate;
		this.outputPath=dest;
		
		// Overrides the field's false default; setUseMainVideoPts can change it before starting.
		this.useMainVideoPts=true;
	}
	
	/**
	 * 启动DrawPad的执行.
	 * 1. 如果视频路径设置不正确,则返回false;
	 * 2. 会等待内部线程初始化完成后再返回.
	 */
	@Override
	public boolean startDrawPad(){
					
		 // If the thread is already running, nothing restarts and the previous started value is
		 // returned.
		 if(running==false){
			 mediaInfo=new BoxMediaInfo(videoPath, false);
			 if(mediaInfo.prepare()){
				 this.frameRate=mediaInfo.vFrameRate;
				 // Cleared before the thread starts, so the wait below ends only on this run's
				 // signal.
				 runFinished=false;
				 new Thread(this).start();
				 // Returns only after run() signals: after setup succeeds, or on any early exit or
				 // exception.
				 waitForRunFinished();
			 }else{
				 Log.e(LOG_TAG, " Draw pad video execute Error, video path maybe not support.!!!");
			 }
		 }
		 return started;
	}
	/**
	 * 设置是否是刷新时是否暂停.
	 * @param b
	 * @return
	 */
	public boolean startDrawPad(boolean b){
		// With b true, run() does not start the muxer, and the loop idles until refresh resumes.
		setRefreshPaused(b);
		return startDrawPad();
	}
	@Override
	public void stopDrawPad(){
		releaseDrawPad();
	}
	@Override
	public void releaseDrawPad(){
		// When the thread is not running, nothing waits and the method only resets the flags.
		runFinished=false;
		if (running) {
			running = false;
			this.waitForRunFinished();
		}
		
		padActive=false;
		running = false;
	}
	
	/**
	 * 任何状态下均可以调用;
	 * 外部调用要在子线程中执行
	 */
	@Override
	public void release(){
		runFinished=false;
		if (running) {
			running = false;
			waitForRunFinished();
		}
		running = false;
	}
	
	
	/**
	 * 可设置是否使用主视频按帧对齐的方式;
	 * 注意,此函数不能在startDrawPad()后调用， 防止出错.
	 * @param b 默认是true
	 */
	public void setUseMainVideoPts(boolean b){
		// running becomes true only at the end of setup, so after a successful startDrawPad this
		// call is refused.
		if (running) {
			Log.e(LOG_TAG,"set use main Video pts ERROR!!!, DrawPad is using...");
			return;
		}
		useMainVideoPts=b;
	}
	
	/**
	 * 当第二个视频及后续视频长度小于第一个时(比如第一个视频长度5秒,第二个 3秒)视频结束后,是否取第一帧重复;
	 * 默认为false, 取最后一帧.
	 * @param loop
	 */
	public void setEffectVideoLoop(boolean loop){
		effectVideoLoop=loop;
	}
	
	/**
	 * 外部可以在任何地方调用.
	 */
	@Override
	public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
		// Shares the monitor with the drawing block in renderFrame. A float frame rate of 25.0
		// against fps 25 logs nothing, while fps 30 logs the warning; fps is stored but not
		// applied anywhere in this class.
		synchronized (this) {
			updateMode=mode;
			updateFps=fps;
			if(this.frameRate!=this.updateFps){
				Log.w(LOG_TAG, "set update mode  fps is:"+fps+"but init frame rate is:"+frameRate+" setting not used");
			}
		}
	}
	

	
	/**
	 * Waits for the render thread to call notifyRunFinished. The caller
	 * resets the flag before it starts or stops the thread, so a signal sent before this wait
	 * begins is kept.
	 */
	private void waitForRunFinished(){
		synchronized (runLock) {
			  // The loop rechecks the flag, so a spurious wakeup does not end the wait early.
			  while (runFinished==false) {
		          try {
		        	  runLock.wait();
		          } catch (InterruptedException ie) {
		              // discard
		          }
		      }
		}
	}
	
	/**
	 * Every exit path of run() must reach this, or a caller in waitForRunFinished blocks forever.
	 */
	private void notifyRunFinished(){
		synchronized(runLock){
			runFinished=true;
			runLock.notify();
		}
	}
	@Override
	public void run(){
	 
		// Each early return signals first, so startDrawPad does not block; started stays false.
		if(this.videoPath==null || this.outputPath==null){
			Log.e(LOG_TAG, "mvideoPath or outputpath is null! error");
			notifyRunFinished();
			return ;
		}
		// A probe with zero bitrate, width or height counts as unusable input.
		if(mediaInfo.vBitRate==0 || mediaInfo.vCodecHeight==0 || mediaInfo.vCodecWidth==0){
			Log.e(LOG_TAG, "mVideoInfo is error");
			notifyRunFinished();
			return ;
		}
		try{																																									
			muxer=new MediaEncodeMuxer();
			// The output uses the pad size and the caller's bitrate; the frame rate is truncated
			// to int, so 29.97 becomes 29.
			muxer.configureVideo(this.padWidth,this.padHeight,this.bitRate,(int)mediaInfo.vFrameRate,this.outputPath);
						
			glEnv=new EglCore(null, 1);
			
			// The encoder draws onto the muxer's input surface, so each swapBuffers hands a frame
			// to the encoder.
			encoder=new SurfaceLayer(glEnv,muxer.getInputSurface(),false);
			
			started = encoder.renderToSurface();
			
			if (!started) {
				if (glEnv != null) {
					glEnv.release();
					glEnv = null;
				}
				
				if (muxer != null) {
					muxer.release();
					muxer.release();
				}
				
	
				encoder.release();
				encoder = null;
				notifyRunFinished();
				return;
			}else{
				// Binds the GL context to this thread; every later GL call in run() and
				// renderFrame has to stay on it.
				encoder.makeCurrent();
			}
			
			GlUtil.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);

			GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT);
			
			// Example: a 1920x1080 coded frame with rotation 90 gives videoWidth 1080 and
			// videoHeight 1920 on API 21+. Below 21 it stays 1920x1080 and the layer is rotated at
			// the next rotation check instead.
			if (mediaInfo.vRotateAngle == 90|| mediaInfo.vRotateAngle == 270) {
				if (Build.VERSION.SDK_INT >= 21) {
					videoWidth = mediaInfo.vCodecHeight;
					videoHeight = mediaInfo.vCodecWidth;
				} else {
					videoWidth = mediaInfo.vCodecWidth;
					videoHeight = mediaInfo.vCodecHeight;
				}
			} else {
				videoWidth = mediaInfo.vCodecWidth;
				videoHeight = mediaInfo.vCodecHeight;
			}
			// Created after makeCurrent because initFilters needs the current GL context.
			twoVideoLayer=new TwoVideoLayer(context, null, videoPath, effectVideoPath, videoWidth, videoHeight, padWidth, padHeight ,updateMode);
			twoVideoLayer.setEffectVideoLoop(this.effectVideoLoop);
			twoVideoLayer.initFilters();
			
			if ((mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) && Build.VERSION.SDK_INT < 21) {
				if (mediaInfo.vRotateAngle == 90) {
					twoVideoLayer.setRotate90();
				} else if (mediaInfo.vRotateAngle == 270) {
					twoVideoLayer.setRotate270();
				}
			}
			
			// Added directly, not through the pending queue, because this is already the render
			// thread.
			this.addLayer(twoVideoLayer);
			
			
			// While paused, muxer start is deferred to the loop, which checks muxer.mStarted.
			if(needsPause()==false){
				muxer.start();
			}
			// Set before the signal, so isRunning is already true when startDrawPad returns.
			this.running = true;
			notifyRunFinished();
			
			GlHelper.setViewport(this.padWidth, this.padHeight);
			GlHelper.resetGlState();
			LayerShader.initLayer();
			// Ends when the main video finishes decoding, when release clears running, or on the
			// stall break below.
			while(!twoVideoLayer.isFirstDecodeEnded() && this.running ){
									
					// While paused, nothing is decoded, rendered or drained, but renderLayers and
					// syncLayers still run, so queued layer changes still apply.
					if(needsPause()){
						//do nothing
					}else{
						if(!muxer.mStarted){
							muxer.start();
						}
						
						for (Layer layer : layers) {
							if (layer instanceof TwoVideoLayer) {
								
								TwoVideoLayer tsvl = (TwoVideoLayer) layer;
								
								while(tsvl.hasDecodedData()){
									
								}
							}
						}
												
						for (Layer layer : layers) {
							if (layer instanceof TwoVideoLayer) {
								TwoVideoLayer tsvl = (TwoVideoLayer) layer;
								// Only the main layer's timestamp is used; a negative value means
								// none is ready yet.
								long pt=tsvl.getCurrentTimestamp();
								if ( pt>=0 && tsvl==twoVideoLayer) {
									this.mainVideoPts=pt;
									mainVideoPtsReached = true;
								}
							}
	
							// MV and GIF layers advance once per loop pass, whether or not a frame
							// is rendered.
							if (layer instanceof MVLayer) {
								MVLayer mvlayer = (MVLayer)layer;
								mvlayer.updateFrame();
							}
	
							if (layer instanceof GifLayer) {
								GifLayer gifLayer = (GifLayer) layer;
								gifLayer.advanceFrame();
							}
						}
							
						
						// A frame is rendered only after a main timestamp has been read.
						if (mainVideoPtsReached) {
							boolean pass = true;
							for (Layer layer : layers) {
								if (layer instanceof TwoVideoLayer) {
									TwoVideoLayer videoLayer = (TwoVideoLayer) layer;
									// 没有可用帧时计数, 超过10次或已到视频末尾则结束.
									if (videoLayer.isAvailable() == false) {
										// The count is of misses in a row: an available frame
										// resets it. More than 10 in a row, or a main timestamp at
										// or past the duration, ends the loop.
										stallCount++;
										// With vDuration 5.0 the limit is 5,000,000 in the units
										// of mainVideoPts.
										if (stallCount > 10 || this.mainVideoPts >= mediaInfo.vDuration*1000000) {
											pass = false;
											break;
										}
									} else {
										stallCount = 0;
									}
									// Called even on a miss that has not yet ended the loop.
									videoLayer.updateFrame();
								}
								if (layer instanceof CanvasLayer) {
									CanvasLayer cl = (CanvasLayer) layer;
									cl.onInit();
								}
							}
	
							if (pass) {
								renderFrame();
								
								// The flag tells the muxer whether the main video has finished
								// decoding.
								muxer.drainVideo(twoVideoLayer.isFirstDecodeEnded());
								
								mainVideoPtsReached = false;
							} else {
								// Clearing running here also skips the final drain after the loop.
								this.running=false;
								break;
							}
						} else {
							// Without a new timestamp, encoder output is still drained so the
							// encoder keeps moving.
							muxer.drainVideo(twoVideoLayer.isFirstDecodeEnded());
						}

					}
				
					renderLayers();
					syncLayers();
			}
			
			 LayerShader.releaseLayer();
			 
			// Only a loop that ended because decoding finished gets this final drain; a stall or a
			// release skips it.
			if(this.running){
				muxer.drainVideo(false);
			}
			
			if (muxer != null) {
				muxer.release();
				muxer.release();
			}
			
			// Queued additions are released here because they never reached layers. Layers and
			// their GL resources are freed before the encoder surface and the EGL context.
			if(pendingAddLayers.size()>0){
	            for(int i=pendingAddLayers.size()-1;i>=0; i--){
	            	
	            	Layer layer=pendingAddLayers.get(i);
	            	layer.releaseResources();
	            	pendingAddLayers.remove(i);
	            }
	            pendingAddLayers.clear();
	        }
	        if(pendingRemoveLayers.size()>0){
	            for(int i=pendingRemoveLayers.size()-1;i>=0; i--){
	            	
	            	Layer layer=pendingRemoveLayers.get(i);
	            	layer.releaseResources();
	            	pendingRemoveLayers.remove(i);
	            }
	            pendingRemoveLayers.clear();
	        }

	        if(layers.size()>0){
	            for(int i=layers.size()-1;i>=0; i--){
	            	
	            	Layer layer=layers.get(i);
	            	layer.releaseResources();
	            	layers.remove(i);
	            }
	            layers.clear();
	        }
			
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}
			
			if (glEnv != null) {
				glEnv.release();
				glEnv = null;
			}
			this.running = false;
	        
			// The end message goes out before the signal that wakes a caller blocked in
			// releaseDrawPad.
			sendEndMessage();
			
			notifyRunFinished();
		}catch(Exception e){
			
			// What was built is released, then the signal goes out, so a caller waiting in
			// startDrawPad or releaseDrawPad is not left blocked by the error. -101 is the status
			// for a failed run.
			if (muxer != null) {
				muxer.release();
			}
			releaseAllLayers();
			if (encoder != null) {
				encoder.release();
			}
			if (glEnv != null) {
				glEnv.release();
			}
			started = false;
			this.running = false;
			notifyRunFinished();
			
			e.printStackTrace();
			sendStatusMessage(ERROR_EXECUTE);
			Log.e(LOG_TAG, "DrawPad run is error!!!");
		}
	}
	
	/**
	 * Guarded by its own monitor: the add methods fill it on caller threads and syncLayers drains
	 * it on the render thread.
	 */
	private ArrayList<Layer> pendingAddLayers;
    private ArrayList<Layer> pendingRemoveLayers;
    /**
     * Guarded by the pendingRemoveLayers monitor.
     */
    private boolean removeAllPending;
    
	
	   
	    /**
	     * Only one pending move of each kind is kept; a second call before the next sync replaces
	     * the first.
	     */
	    private Layer bringToBackLayer=null;
	    private Layer bringToFrontLayer=null;
	    /**
	     * 类似于PS软件的功能 :移动某个图层.
	     */
	    public void bringToBack(Layer l){
	        synchronized (layerLock) {
	        	bringToBackLayer=l;
			}
	       
	    }
	    public void bringToFront(Layer l){
	        synchronized (layerLock) {
	        	bringToFrontLayer=l;
	        }
	    }

	    public TwoVideoLayer getTwoVideoLayer(){
	    	return twoVideoLayer;
	    }
	    

	 
	    @Override
	    public BitmapLayer addBitmapLayer(Bitmap bmp, LanSongFilter filter){
	        // The layer is built and prepared on the caller's thread, but initFilters and
	        // insertion into layers run later in syncLayers, so it is first drawn on the pass
	        // after that.
	        BitmapLayer layer=new BitmapLayer(bmp,this.padWidth,this.padHeight,filter,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	       
	        layer.prepareLayer();
	        return layer;
	    }

	 
	    @Override
	    public DataLayer addDataLayer(int inw,int inh){
	        DataLayer layer=new DataLayer(inw,inh,this.padWidth,this.padHeight,null,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	        layer.prepareLayer();
	        return layer;
	    }

	   

	    /**
	     * 增加MV图层
	     */
	    public MVLayer addMVLayer(String path,String cachePath,boolean isLoop){
	        // isLoop is passed through; the two-argument overload below passes false.
	        MVLayer layer=new MVLayer(path, cachePath, true, isLoop, this.padWidth, this.padHeight,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	        layer.prepareLayer();
	        
	        return layer;
	    }
	    public MVLayer addMVLayer(String path,String cachePath){
	        MVLayer layer=new MVLayer(path, cachePath, true, false, this.padWidth, this.padHeight,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	        layer.prepareLayer();
	        return layer;
	    }
	    public GifLayer addGifLayer(String path){
	        GifLayer layer=new GifLayer(path, this.padWidth, this.padHeight, null,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	        layer.prepareLayer();
	        return layer;
	    }
	    
	    public GifLayer addGifLayer(int res){
	        // res is an Android resource id, loaded through the pad's context.
	        GifLayer layer=new GifLayer(this.context,res,this.padWidth, this.padHeight, null,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	        layer.prepareLayer();
	        return layer;
	    }

	    /**
	     * 加入一个CanvasLayer到pad中
	     */
	    @Override
	    public CanvasLayer addCanvasLayer(){
	        CanvasLayer layer=new CanvasLayer(this.padWidth,this.padHeight,null,updateMode);
	        synchronized (pendingAddLayers) {
	        	pendingAddLayers.add(layer);
	        }
	        layer.prepareLayer();
	        return layer;
	    }
	    @Override
	    public void removeLayer(Layer layer){
	    	// A null layer is ignored; the layer is marked at once, but detaching and freeing wait
	    	// for syncLayers on the render thread.
	    	if(layer!=null)
	    	{
	    		layer.markReleased();
	    		synchronized (pendingRemoveLayers) {
	    			pendingRemoveLayers.add(layer);
	    		}
	    	}
	       
	    }
	    @Override
	    public void removeAllLayer(){
	        synchronized (pendingRemoveLayers) {
	        	// Handled first in syncLayers, where it also drops any removals queued with it.
	        	removeAllPending=true;
	        }
	    }

	    
	    public boolean isRunning(){
	    	return this.running;
	    }
	    
	  
	    /**
	     * Order is removals, then additions, then moves, so a layer added and moved in the same
	     * pass is already in the list when it moves.
	     */
	    private void syncLayers(){
	        synchronized (pendingRemoveLayers) {
	            if(removeAllPending){
	                releaseAllLayers();
	                pendingRemoveLayers.clear();
	                removeAllPending=false;
	            }
	            if(pendingRemoveLayers.size()>0){
	                for(int i=pendingRemoveLayers.size()-1;i>=0 ; i--){
	                    Layer layer=pendingRemoveLayers.get(i);

	                    detachLayer(layer);
	                    
	                    layer.releaseResources();
	                    pendingRemoveLayers.remove(i);
	                   
	                }
	                pendingRemoveLayers.clear();
	            }
	        }
	     
	        synchronized (pendingAddLayers) {
	        	 if(pendingAddLayers.size()>0){
	 	            // Queued layers are added in the order they were queued.
	 	            for(int i=0,size=pendingAddLayers.size(); i<size; i++){
	 	            	
	 	            	Layer layer=pendingAddLayers.get(i);

	 	            	layer.initFilters();
	 	                addLayer(layer);
	 	            }
	 	            pendingAddLayers.clear();
	 	        }
			} 
	        
	        synchronized(layerLock){
	            if(bringToBackLayer!=null){
	            	moveLayerToBottom(bringToBackLayer);
	            	bringToBackLayer=null;
	            }
	            if(bringToFrontLayer!=null){
	            	moveLayerToTop(bringToFrontLayer);
	                bringToFrontLayer=null;
	            }
	        } 

	    }
	    
	    /**
	     * True if either recording or refresh is paused.
	     */
	    private boolean needsPause(){
	    	if(isRecordPaused() || isRefreshPaused()){
	    		return true;
	    	}
	    	return false;
	    }
	    /**
	     * 最核心的方法.非线程安全;
	     * 各个图层的 draw()必须在指定好的线程中进行,否则无法显示.
	     */
	    @Override
	    protected final void drawFrame() {
	        for(Layer l:layers){
	            	l.fixCoordinate();
		            l.drawLayer();
		            
	                // 每次绘制完毕后,清除坐标;
	            	l.clearCoordinate();
	        }
	    }
	    private long lastFrameTime=0;
	    /**
	     * Counts main-layer misses in a row; an available frame resets it to 0.
	     */
	    private int stallCount=0;
	    private void renderFrame(){
		    // While recording is paused, no frame is drawn and neither frameIndex nor the
		    // timestamp advances.
		    if (isRecordPaused()==false) {
		    			
		    			if (useMainVideoPts) {
							// When checkPts rejects the timestamp, the frame is skipped and
							// frameIndex is left unchanged.
							if (!frameTimer.checkPts(mainVideoPts)) {
								return;
							}
						}
		    			frameIndex ++;	    			
	    				long drawPts;
	    				if(useMainVideoPts){
	    					drawPts=mainVideoPts;
	    				}else{
	    					drawPts=computePtsUs(frameIndex);
	    				}
	    				
	    				for (Layer layer : layers) {
	    					// Every layer gets the same time for this frame.
	    					layer.setTimeUs(drawPts);
	    				}
	
	    				
	    				notifyThreadProgress(drawPts);// 进度是按帧get出来的,
	    				sendRunTimeMessage(drawPts);

	    				// If building fails, status -105 is sent and no frame is swapped; the loop
	    				// goes on.
	    				if ( !LayerShader.buildLayer(0f, 0f, 0f, 0f,2)) {
	    					sendStatusMessage(-105);
	    					return;
	    				}
	    				
	    				// Same monitor as setUpdateMode, so a mode change does not happen in the
	    				// middle of drawing the layers.
	    				synchronized (this) {
	    				    for (Layer layer : layers) {
	    				        layer.updateAnimations();
	    				        layer.drawLayer(); 
	    				    }			    				    
	    				}
	    				
	    				LayerShader.destoryLayer();

	    				
	    				// drawPts is multiplied by 1000 for the presentation time, so 40000
	    				// becomes 40,000,000.
	    				encoder.setPresentationTime(drawPts*1000);	   
	    				encoder.swapBuffers();
		    }
	    }

	   
	    private long computePtsUs(long index) {
	    	if(this.frameRate!=0){
	    		// With frameRate 25, index 3 gives 120000; with 29.97, index 1 gives 33366 after
	    		// truncation. A zero rate falls back to 25.
	    		return (long)(index*1000000/this.frameRate);
	    	}else{
	    		return (index*1000000/25);
	    	}
	    }

}
