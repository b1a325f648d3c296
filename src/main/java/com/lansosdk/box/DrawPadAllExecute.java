/*
 * Runs a drawing pad on its own worker thread, which composes the layers with OpenGL on each loop
 * pass, hands each composed frame to a FrameEncoder that writes to the output path, and also
 * passes it out through renderOutFrame. Callers on other threads never touch the layer list
 * directly. Add, remove, reorder and filter requests go into lock-guarded queues or slots, which
 * applyPendingChanges drains on the worker thread after each pass. startDrawPad and the release
 * methods block on stateLock until run signals either that startup finished or that the loop has
 * exited. Frame timestamps come either from a frame counter (AUTO_FLUSH) or from the video layers
 * (ALL_VIDEO_READY).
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
 * 所有的绘制都是在Pad线程里面执行,图层的增删和调整都是先放入队列,然后在线程里执行的.
 * */
public class DrawPadAllExecute extends DrawPad implements Runnable
{

	private static final String logTag = LSLog.TAG;
	
	/**
	 * Guards backLayer, frontLayer and positionChange; the worker reads and clears them in
	 * applyPendingChanges.
	 */
	private Object layerLock=new Object();
	
	private final String path;

	/**
	 * Monitor for the ready handshake between callers of startDrawPad or releaseDrawPad and the
	 * worker thread.
	 */
	private final Object stateLock = new Object();

	private DebugLogger logger = new DebugLogger(logTag);

	/**
	 * Set to true by signalReady under stateLock, and reset to false by callers before they start
	 * or stop the thread.
	 */
	private volatile boolean ready = false;

	/**
	 * Zero means a bitrate is derived from the pad size when the thread starts.
	 */
	private int bitrate = 0;
	private int frameRate = 25; // encode video frame rate

	private FrameEncoder encoder;

	/**
	 * Result of encoder start-up, returned by startDrawPad once the worker signals. It is false
	 * when path is null, when the encoder fails to start, or when run throws.
	 */
	private boolean started = false;

	/**
	 * Layers created off the worker thread that wait for applyPendingChanges to init their filters
	 * and add them; the list's own monitor guards it.
	 */
	private ArrayList<Layer> pendingLayers;

	/**
	 * Layers waiting to be detached and released on the worker thread; this list's monitor also
	 * guards removeAllPending.
	 */
	private ArrayList<Layer> removedLayers;

	private boolean removeAllPending;
	
	/**
	 * Set by bringToBack and bringToFront; a later call before the next pass replaces the earlier
	 * one.
	 */
	private Layer backLayer=null;
	private Layer frontLayer=null;
	/**
	 * Holds one reorder request at a time; further requests are ignored until the worker applies
	 * this one.
	 */
	private LayerReorder positionChange=null;
	
	/**
	 * 方便在录制时更换滤镜
	 * mode 0: 表示什么也不做
	 * mode 1:表示更换单个滤镜: LanSongFilter
	 * mode 2:更换一组滤镜:ArrayList<LanSongFilter>
	 */
	private Object  filterLock=new Object();
	private int  filterMode = 0;   // mode  0 什么也不做,1表示更换单个滤镜,2表示更换一组滤镜
	private Layer   filterTarget=null;
	private ArrayList<LanSongFilter> filterList = null;
	private LanSongFilter    pendingFilter=null;
	
	private boolean running=false;
	/**
	 * Recorded at the start of run; checkCallThread compares the current thread against it.
	 */
	private Thread  workerThread;

	private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;
	/**
	 * Counts drawn passes in AUTO_FLUSH mode so that presentationTimeUs can be derived from it.
	 */
	private long frameCount = 0;
	private long presentationTimeUs = 0;
	/**
	 * Once set, it stays true for the rest of the pad's life; nothing in this class resets it.
	 */
	private boolean videoTimeGiven = false;
	
	
	public DrawPadAllExecute(Context ctx, int width, int height, int frameRate, int bitrate, String path) 
	{
		super(ctx,width, height); 

		removedLayers = new ArrayList<Layer>();
		pendingLayers = new ArrayList<Layer>();
		
		filterList=null;
		this.frameRate = frameRate;
		this.bitrate = bitrate;
		this.path = path;
	}

	
	/**
	 * Returns false until run has recorded the worker thread, so add calls made before that take
	 * the queued path.
	 */
	private boolean checkCallThread()
	{
		if(Thread.currentThread()==workerThread)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 启动DrawPad线程,并等待线程准备好.
	 * 
	 * @return 是否启动成功
	 */
	@Override
	public boolean startDrawPad()
	{
		// A second call while the loop is running starts nothing and just returns the earlier
		// start result.
		if(!running)
		{
			//初始化输出帧.
			setOutFrameEnabled(true);
			ready = false;
			new Thread(this).start();
			
			waitForReady();
		}
		return started;
	}

	/**
	 * 启动DrawPad线程,并设置启动时是否暂停刷新.
	 * 
	 * @return 是否启动成功
	 */
	public boolean startDrawPad(boolean orgPaused) {
		// When started paused, run does not begin encoding until needsPause turns false and at
		// least one layer exists.
		setRefreshPaused(orgPaused);
		return startDrawPad();
	}
	
	/**
	 * 停止并释放DrawPad的主线程和编码器,硬件解码器.具体和release作用相同,但方法名称不同.
	 */
	@Override
	public void stopDrawPad() 
	{
		releaseDrawPad();
	}
	
	/**
	 * 停止并释放DrawPad的主线程和编码器,硬件解码器.
	 */
	@Override
	public void releaseDrawPad()
	{
		ready = false;
		// Clearing running makes the loop exit after its current pass. The wait then lasts until
		// run has released the layers and the encoder and called signalReady.
		if (running) 
		{
			setOutFrameEnabled(false);
			running = false;
			waitForReady(); // 等待线程结束
		}
		// Cleared even when the thread was never running.
		padActive=false;
		running=false;
	}
	
	/**
	 * 释放DrawPad.
	 */
	@Override
	public void release()
	{
		 // Unlike releaseDrawPad, this leaves out-frame output enabled and padActive unchanged.
		 ready = false;
		 if(running) 
		 {
			 running = false;
			 waitForReady(); //等待线程结束
		 }
		 running=false;
	}

	/**
	 * 设置DrawPad更新时的模式
	 * @param updateMode
	 */
	@Override
	public void setUpdateMode(DrawPadUpdateMode updateMode,int videoFrameRate)
	{
		// frameRate also drives the AUTO_FLUSH timestamps; a value of 0 makes the loop fall back
		// to 25 fps.
		this.updateMode = updateMode;
		this.frameRate=videoFrameRate;
	}

	/**
	 * Blocks the caller until the worker thread calls signalReady. The caller resets the flag
	 * before it starts or stops the thread, so an earlier signal is not mistaken for this one and a
	 * signal sent before the wait begins is kept; the loop covers spurious wakeups.
	 * Interrupts are swallowed, so every exit path of run must call signalReady or the caller
	 * blocks forever.
	 */
	private void waitForReady()
	{
		synchronized (stateLock)
		{
			while (!ready)
			{
				try
				{
					stateLock.wait();
				}
				catch (InterruptedException ie)
				{
					/* not expected */
				}
			}
		}
	}

	/**
	 * notify wakes a single waiting thread.
	 */
	private void signalReady()
	{
		synchronized (stateLock)
		{
			ready = true;
			stateLock.notify();
		}
	}
	
	@Override
	public void run()
	{
		// Signals with started still false, so startDrawPad returns false instead of blocking.
		if (path == null)
		{
			Log.e(logTag, "path is null! error");
			started = false;
			signalReady();
			return;
		}
		
		try
		{
			
		 if (checkPadSize)
		 {
			  padWidth = GlHelper.alignTo16(padWidth);
			  padHeight = GlHelper.alignTo16(padHeight);
		 }
			 
		  workerThread=Thread.currentThread();
			 
		 // bitrate is recomputed from the pixel count when checkBitRate is set or when no bitrate
		 // was given.
		 if (checkBitRate||bitrate==0)
		 { 
			  bitrate = GlHelper.getBufferSize(padWidth*padHeight,bitrate);
		 }
		
		 encoder = new FrameEncoder();
		 encoder.createSource();
		 started = encoder.start(padWidth, padHeight, bitrate,frameRate,path);
		
		 if (!started)
		 {
			 signalReady();
			 return;
		 }		
		 encoder.drawFrame();
		 // Clears the current surface to transparent black before the loop's first frame.
		 GlUtil.setClearColor(0, 0, 0, 0);
		 GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT);
		 
		 // Encoding starts here only when not paused; otherwise the loop starts it on the first
		 // unpaused pass that has layers.
		 if(!needsPause() && encoder!=null)
		 {
			 encoder.startEncoding();
		 }
		 
		 running=true;
		 started=true;
		 
		 
		 // Signals only after running and started are both set, so startDrawPad sees their final
		 // values.
		 signalReady();
		
		 GlHelper.setViewport(padWidth, padHeight);
		 GlHelper.resetGlState();
		 LayerShader.initLayer();
			 
		 // Each pass runs in this order: decode video, update timestamps, consume frames, then
		 // draw and encode, then renderLayers and applyPendingChanges. As a result, the layer list
		 // only changes between passes, on this thread.
		 while (running) 
		 {
		  if(needsPause()==false && layers.size()>0)
		  {
			  if(encoder !=null && encoder.isStarted()==false)
			  {
					encoder.startEncoding();
			  }	
			  
			  for (Layer layer : layers) 
			  {
				    if (layer instanceof VideoLayer) 
				    {
				        // The empty loop below keeps calling canDecodeFrame until it returns
				        // false, holding up the pass for this layer.
				        VideoLayer ly = (VideoLayer) layer;
				                        
				        // 等待视频图层可以解码
				        while(ly.canDecodeFrame())
				    	{
				    	}
				              
				    }
			   }
				  
			   for (Layer layer : layers) 
			   {
					if (layer instanceof VideoLayer) 
					{
						  VideoLayer ly = (VideoLayer) layer;   
						  long vp=ly.updatePresentationTime();
						  // In ALL_VIDEO_READY mode the timestamp follows the video layers. With
						  // several video layers, the last one in the list sets it. A result of -1
						  // advances by 1000*1000/25 = 40000 us instead, once a video has given a
						  // time; before that no frame is drawn.
						  if(updateMode==DrawPadUpdateMode.ALL_VIDEO_READY)
						  {
							  if(vp==-1)
							  {
								  if(videoTimeGiven)
									  presentationTimeUs=presentationTimeUs+1000*1000/25;
							  }else
							  {
								  presentationTimeUs=vp;
								  videoTimeGiven=true;
							  } 
						  }
					}
					if (layer instanceof MVLayer) {
						MVLayer ly = (MVLayer) layer;
						ly.updateFrame();
					}
					if (layer instanceof GifLayer) {
						GifLayer ly = (GifLayer) layer;
						ly.advanceFrame();
					}
			   } 

			   // Example: with frameRate 25, frameCount 1 gives 40000 us and frameCount 50 gives
			   // 2000000 us; the first frame is never at 0 because frameCount is incremented
			   // first.
			   if(updateMode==DrawPadUpdateMode.AUTO_FLUSH)
			   {
		           frameCount++;	    	   
				   if (frameRate!=0)
				   {
				    	 presentationTimeUs = (frameCount * 1000000) / frameRate;
				   }else
				   {
				    	 presentationTimeUs = (frameCount * 1000000) / 25;
				   }
			   }
			   
			   
			   // On each active pass, every video layer consumes its frame and every canvas layer
			   // gets onInit.
			   for (Layer layer : layers) 
			   {
					if (layer instanceof VideoLayer) 
					{
						  VideoLayer ly = (VideoLayer) layer;
						  ly.isAvailable();
						  ly.consumeFrame();
					}
					if (layer instanceof CanvasLayer)
					{
						CanvasLayer cly = (CanvasLayer)layer;
						cly.onInit();
					}
			   }
			  
			   if(updateMode!=DrawPadUpdateMode.ALL_VIDEO_READY || videoTimeGiven)
				   drawFrame2(); 
			   
			   
			   if(encoder!=null)
			   {
				   long frameTimeUS=encoder.getFrameTimeUs(false);
				   // -2 表示编码器出错
				   if(frameTimeUS==-2)
				   {
					   // Setting running to false ends the loop after this pass, which then falls
					   // through to the normal cleanup, including the end message.
					   sendStatusMessage(ERROR_EXECUTE);
					   running=false;
				   }
			   }

		  }else
		  {
			  //暂停或没有图层时休眠.
			   GlHelper.sleepMillis(2);
			   // Logs only when the pad is idle for lack of layers, not when it is paused.
			   if(layers.size() ==0 )
			   {
				   if(!needsPause())
				   logPadNoLayer();
			   }
		  }	 
		  
		 // renderLayers runs on every pass, even when paused or when there are no layers.
		 renderLayers();
		 
		 applyPendingChanges(); // 加入/移除更改图层.
		}
			
		 
		// Cleanup runs in this order: shader, then the queued, removed and live layers, then the
		// encoder. signalReady comes last, so a waiting releaseDrawPad returns only after all of
		// it.
		LayerShader.releaseLayer();
		
		if(encoder!=null)
		{
			encoder.getDurationUs();
		}
		clearAllLayers();
		
		if (encoder != null) {
			encoder.release();
			encoder = null;
		}
		running=false;
		sendEndMessage();
		signalReady();
		
		 
		}catch (Exception e)
		{
			// Same teardown as the normal exit, except that started becomes false and
			// ERROR_EXECUTE is sent instead of the end message.
			Log.e(logTag, "DrawPad run is error!!!");
		    LayerShader.releaseLayer();
		    clearAllLayers();
		    if (encoder != null)
		    {
			   encoder.release();
			   encoder = null;
		    }
		    running=false;
		    started=false;
		    sendStatusMessage(ERROR_EXECUTE);
		    signalReady();
		    e.printStackTrace();
		}

	}
	
	
	/**
	 * Applied by moveLayerToBottom on the worker after the current pass.
	 */
	public void bringToBack(Layer layer)
	{
		synchronized (layerLock)
		{
			backLayer=layer;
		}
	}
	public void bringToFront(Layer layer) 
	{
		synchronized (layerLock)
		{
			frontLayer=layer;
		}
	}
	/**
	 * Ignored while another reorder request is still pending.
	 */
	public void changeLayerPosition(Layer layer,int newPos)
	{
		synchronized (layerLock)
		{
			if(positionChange==null)
			{
				positionChange=new LayerReorder(layer,newPos);
			}
		}
	}

	public void swapTwoLayerPosition(Layer layer,Layer other)
	{
		synchronized (layerLock)
		{
			if(positionChange==null)
			{
				positionChange=new LayerReorder(layer,other);
			}
		}
	}
	
	
	@Override
	public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) 
	{
		if (bitmap != null)
		{
			BitmapLayer layer = new BitmapLayer(bitmap,padWidth,padHeight,filter,updateMode);
			// On the worker thread the layer is initialized and added at once. From any other
			// thread it is queued and prepareLayer runs on the caller, while initFilters and
			// addLayer happen later in applyPendingChanges. Either way the layer is returned right
			// away.
			if(checkCallThread())
			{
			  layer.initFilters();	 
			  addLayer(layer);
			}else
			{
				synchronized (pendingLayers)
				{
					pendingLayers.add(layer);
				}
				layer.prepareLayer();
			}
			return layer;
		}else
		{
			LSLog.w("addBitmapLayer error bitmap is null");
			return null;
		}
	}
	
	
	@Override
	public DataLayer addDataLayer(int videoWidth,int videoHeight){
		DataLayer layer=new DataLayer(videoWidth, videoHeight, padWidth, padHeight, null,updateMode);
		// Same direct-or-queued add as addBitmapLayer, with no filter.
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers)
			{
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
		
	}
	

	
	public VideoLayer addVideoLayer(final String  path,final LanSongFilter filter)
	{
		BoxMediaInfo info=new BoxMediaInfo(path,false);
		// Returns null when the pad is not running or when the media info cannot be prepared.
		if(running && info.prepare())
		{
			
			int videoWidth=0;
			int videoHeight=0;
			// Example: a 1920x1080 stream with rotation 90 gives a 1080x1920 layer on API 21 and
			// above. Below that it stays 1920x1080 and is rotated by the block further down.
			if(info.vRotateAngle==90 || info.vRotateAngle==270)
			{
				//android5.0及以上时,layer的宽高需要调换
				if(Build.VERSION.SDK_INT>=21)
				{
					videoWidth=info.vCodecHeight;
					videoHeight=info.vCodecWidth;
				}else
				{
					videoWidth=info.vCodecWidth;
					videoHeight=info.vCodecHeight;
				}
			}else
			{
				videoWidth=info.vCodecWidth;
				videoHeight=info.vCodecHeight;
			}
			
			
			VideoLayer layer=new VideoLayer(path, videoWidth, videoHeight, padWidth, padHeight,filter,updateMode);
			if(checkCallThread())
			{
				layer.initFilters();	 
				addLayer(layer);
			}else
			{
				synchronized (pendingLayers)
				{
					pendingLayers.add(layer);
				}
				layer.prepareLayer();
			}
		    //低于android5.0,且视频角度是90/270时,需要调整视频layer的角度.
			if((info.vRotateAngle==90 || info.vRotateAngle==270))
			{
				// Below API 21 the layer is turned the other way: 90 becomes 270, and 270 becomes
				// 90.
				if(Build.VERSION.SDK_INT<21)
				{
					if(info.vRotateAngle==90)
					{
						layer.setRotate(270);
					}else if(info.vRotateAngle==270)
					{
						layer.setRotate(90);
					}
				}
			}
			return layer;
		}else
		{
			Log.e(logTag, "addVideoLayer 返回null: ");
			return null;
		}
		
	}
	
	public MVLayer addMVLayer(final String maskBitmapPath,final String mvVideoPath, final boolean repeat)
	{
		MVLayer layer=new MVLayer(maskBitmapPath, mvVideoPath, true,repeat, padWidth, padHeight, updateMode);
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers)
			{
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	public MVLayer addMVLayer(final String maskBitmapPath,final String mvVideoPath)
	{
		// Same as the overload above, with repeat fixed to false.
		MVLayer layer=new MVLayer(maskBitmapPath, mvVideoPath, true,false, padWidth, padHeight, updateMode);
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers)
			{
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}
	
	
	public GifLayer addGifLayer(final String path){
		
		GifLayer layer=new GifLayer(path, padWidth, padHeight, null,updateMode);
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers)
			{
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}
	
	
	public GifLayer  addGifLayer(int  Resid)
	{
		// Loads the GIF from a resource id using the pad's context.
		GifLayer layer = new GifLayer(context, Resid, padWidth, padHeight,null,updateMode);
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers)
			{
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}
	
	
	@Override
	public CanvasLayer addCanvasLayer()
	{
		CanvasLayer  layer=new CanvasLayer(padWidth,padHeight,null,updateMode);
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers)
			{
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}
	
	public YUVLayer addYUVLayer(int videoWidth, int videoHeight)
	{
		YUVLayer  layer=new YUVLayer(context,videoWidth,videoHeight,padWidth,padHeight, null,updateMode);
		if(checkCallThread())
		{
			layer.initFilters();	 
			addLayer(layer);
		}else
		{
			synchronized (pendingLayers) {
				pendingLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}
		

	/** * 移除Layer, thread safe  与add对应的线程执行 */
	@Override
	public void removeLayer(Layer layer)
	{
		// markReleased runs at once on the caller, while detaching and releasing resources wait
		// for the next applyPendingChanges. A null layer is ignored.
		if (layer != null) 
		{
			//先标记,实际移除在绘制线程中执行
			layer.markReleased();
			synchronized (removedLayers) 
			{
				removedLayers.add(layer);
			}
		}
	}

	@Override
	public void removeAllLayer() 
	{
		synchronized (removedLayers) 
		{
			// Honored at the start of the next applyPendingChanges, before the single removals and
			// the additions.
			removeAllPending = true;
		}
	}
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Order matters: remove-all, then single removals, then queued additions, then reorders, then
	 * the filter swap. So layers queued in the same pass as removeAllLayer survive it, and a layer
	 * that is added and reordered in one pass is already in the list when it is moved.
	 */
	private void applyPendingChanges()
	{
		
		synchronized (removedLayers) 
		{
			if(removeAllPending)
			{
			   releaseAllLayers();
			   removedLayers.clear();
			   removeAllPending=false;
			}
			
			if (removedLayers.size() > 0) 
			{
				for (int i = removedLayers.size()-1; i >= 0; i--) 
				{
					Layer layer = removedLayers.get(i);
					// Each layer is detached from the list before its resources are released.
					detachLayer(layer);
					layer.releaseResources();
					removedLayers.remove(i);
				}
				removedLayers.clear();
			}
		}
		 
		synchronized (pendingLayers) 
		{
			if (pendingLayers.size() > 0)
			{
				for (int i = 0; i < pendingLayers.size(); i++) 
				{
					Layer layer = pendingLayers.get(i);
					layer.initFilters();	 
					addLayer(layer);
				}
				pendingLayers.clear();
			}
		}
		
		
		synchronized (layerLock) 
		{
			// Applies the reorder, then the move to bottom, then the move to top; a layer sent
			// both to back and to front in one pass ends up on top.
			if(positionChange!=null)
			{
				changeLayerPosition2(positionChange);
				positionChange=null;
			}
			if(backLayer!=null)
			{
				moveLayerToBottom(backLayer);
				backLayer=null;
			}
			if(frontLayer!=null)
			{
				moveLayerToTop(frontLayer);
				frontLayer=null;
			}
		}
		
		synchronized (filterLock)
		{
			// Both setters ignore a null layer, so a request only reaches here with a target.
			if(filterMode>0 && filterTarget!=null)
			{
				if(filterMode==1)
				{
					filterTarget.setFilter(pendingFilter);
				}else{
					filterTarget.setFilterList(filterList);
				}
				
				filterTarget=null;
				filterMode=0;
				filterList=null;
				pendingFilter=null;
			}
		}
		
	}
	
	/**
	 * 更新当前图层的滤镜,在绘制线程中生效.只能更换一个.
	 * @param layer
	 * @param filter
	 */
	public void switchFilterTo(Layer layer,LanSongFilter filter){
		// Replaces any pending list request; only the last filter request made before the next
		// pass is applied.
		synchronized (filterLock){
			if(layer!=null){
				filterTarget=layer;
				filterMode=1;
				pendingFilter=filter;
				filterList=null;		
			}
		}
	}
	
	/**
	 * 更新当前图层的滤镜,在绘制线程中生效.一组滤镜集合
	 * @param layer
	 * @param filter
	 */
	public void switchFilterList(Layer layer,ArrayList<LanSongFilter> filter){
		synchronized (filterLock){
			if(layer!=null){
				filterTarget=layer;
				filterMode=2;
				filterList=filter;
				pendingFilter=null;
			}
		}
	}
	
	/**
	 * Called at teardown on the worker; releases the queued, removed and live layers, walking each
	 * list from the end backwards.
	 */
	private void clearAllLayers()
	{
		if (pendingLayers.size() > 0) 
		{
			for (int i = pendingLayers.size()-1; i >= 0; i--)
			{
				Layer layer = pendingLayers.get(i);
				layer.releaseResources();
				pendingLayers.remove(i);
			}
			pendingLayers.clear();
		}
		if (removedLayers.size() > 0) 
		{
			for (int i = removedLayers.size()-1; i >= 0; i--)
			{
				Layer layer = removedLayers.get(i);
				layer.releaseResources();
				removedLayers.remove(i);
			}
			removedLayers.clear();
		}
		
		if (layers.size() > 0) 
		{
			for (int i = layers.size()-1; i >= 0; i--) 
			{
				Layer layer = layers.get(i);
				layer.releaseResources();  //暂为为强制释放
				layers.remove(i);
			}
			layers.clear();
		}
	}
	
	
	private boolean needsPause()
	{
		// True while either recording or refreshing is paused; the loop then sleeps instead of
		// drawing.
		if(isRecordPaused() || isRefreshPaused() )
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	@Override
	final protected void drawFrame() 
	{
		// Each layer's coordinates are fixed before its draw and cleared after it.
		for (Layer layer : layers)
		{
			layer.fixCoordinate();
			layer.drawLayer();
			layer.clearCoordinate();
		}
		
	}

	private void drawFrame2()
	{
		// When recording is paused, this logs a warning and produces no frame.
		if(isRecordPaused()==false)
		{
			 for (Layer layer : layers) 
			 {
					layer.setTimeUs(presentationTimeUs); //设置好当前的时间戳
			 }	 
			 notifyThreadProgress(presentationTimeUs);
			 sendRunTimeMessage(presentationTimeUs);
			
			 // If buildLayer fails, status -105 is sent and this frame is neither encoded nor
			 // passed out.
			 if(LayerShader.buildLayer( 0.0f, 0.0f, 0.0f, 0.0f,6) == false)
			 {
			    sendStatusMessage(-105);
			    return; //返回不在送去编码
			 }

			 // Drawing happens under this object's monitor, and only while an encoder exists.
			 synchronized (this)
			 {
				if(encoder!=null)
				{
					 for (Layer layer : layers)
					 {
						 layer.updateAnimations();
					     layer.drawLayer();
					  }
				}
			 }
			 LayerShader.destoryLayer();
			 encodeFrame(presentationTimeUs);
			 return;
		}
		Log.w(logTag, "all frames is not available. or check pts is error.");
	}
	
	private void encodeFrame(long presentationTimeUs){
		if (encoder != null)
	    {
			encoder.encodeFrame(presentationTimeUs);
	    }
	    // renderOutFrame runs even without an encoder, so the out-frame path still gets every
	    // timestamp.
	    renderOutFrame(presentationTimeUs); //发送给外边		
	}
}
