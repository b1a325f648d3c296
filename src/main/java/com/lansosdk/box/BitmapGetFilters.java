/*
 * Renders one source bitmap offscreen on a worker thread once per filter in the list, in list
 * order, and hands each result to the out-frame listener as a new ARGB_8888 bitmap before calling
 * the completion listener. start launches run and blocks until the pbuffer EGL context is current.
 * run signals a second time when it ends, normally or by exception, and that is the signal
 * waitForFinish and stop wait for. The output size is the scale size aligned by
 * GlHelper.alignTo32, with width and height swapped for a 90 or 270 degree rotation. Pixels are
 * read back through PboReader when DeviceLevel.isFastPathAllowed is true, otherwise through
 * glReadPixels into pixelBuffer.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * 在子线程中,离屏渲染 bitmap, 依次得到该bitmap加上每个filter以后的效果.
 * 
 * 输入一个Context, bitmap, filtersArray, 然后输出被处理好的 bitmap
 * 
 * 按filter的顺序渲染并顺序输出(onOutFrame), 全部输出完成后调用完成回调(onCompleted), 然后线程结束.
 * 
 */
public class BitmapGetFilters implements Runnable {

	private static final String tag = LSLog.TAG;
	private final Object lock = new Object();
    /**
     * Set by notifySignal and cleared by waitForSignal, so each signal releases one wait.
     */
    private volatile boolean signaled = false;

	private EglHelper         eglHelper;

	private int width; 
	private int height;

    private Bitmap sourceBitmap;
    private float rotation;
	
	/**
	 * Set true by run only after EGL setup. Clearing it from another thread stops the filter loop
	 * before its next filter.
	 */
	private  boolean running ;
	private ArrayList filters ;
	
	private PboReader    pixelReader = null;
	private IntBuffer pixelBuffer;

	private onGetFiltersOutFrameListener outFrameListener=null;
	private onGetFiltersCompletedListener completedListener = null;
	
	 /**
	  * Stays false if run throws before EGL setup finishes, so start then returns false.
	  */
	 private boolean ready = false;
	 
    /**
     * 
     * @param context 
     * @param bmp 传入一个bitmap
     * @param filters 要生成的Filters
     */
    public  BitmapGetFilters(Context context,Bitmap bmp,ArrayList filters) { 
    	rotation =0;
    	running = false;
        width =  bmp.getWidth();
        height = bmp.getHeight();
        sourceBitmap = bmp;
        
        this.filters=filters;
    }

    /**
     * 同时也是输出的宽和高
     * @param w
     * @param h
     */
    public void setScaleWH(int w,int h){ 
    	// Ignored once rendering has begun, since run reads width and height when it starts.
    	if(w>0 && h>0 && !running){
    		this.width=w;
    		this.height=h;
    	}
    }
    /**
     * 设置旋转角度
     * @param rotation
     */
    public void setRorate(float rotation){
         this.rotation = rotation;
    }
    /**
     * 启动运行,如果没有错误,则返回true;
     * @return
     */
    public boolean start(){
    	// Without an out-frame listener no thread is started and false is returned.
    	if(!running && outFrameListener!=null){
    		signaled = false;
    		Thread t = new Thread(this);
    		t.start();
    		// Consumes the setup signal, or the signal from the exception path if setup failed;
    		// ready tells the two apart.
    		waitForSignal(); // waiting for setup
    	}
    	return ready;
    }
    /**
     * 等待处理完成, 阻塞 调用函数
     */
    public void waitForFinish(){
    	// Blocks until run sends its final signal; if run has already finished, stop has nothing
    	// left to wait for.
    	if(running){
    	  waitForSignal();
    	}
       stop();
    }
    public void stop() {
    	
    	if (running) {
			 running=false;
			 // Clearing running first lets the loop exit after the current filter, so the final
			 // signal comes sooner.
			 waitForSignal();
		}
    	
    	running=false;
    }
    /**
     * 停止处理.
     */
	public void release(){  
		stop();
	}
	
	public boolean isRunning(){
		return running;
	}
	
    /**
     * Loops on signaled so wakeups without a signal are ignored. Interrupts are swallowed, so it
     * returns only after notifySignal. A signal sent before the wait begins is kept, and the wait
     * takes it, so the next wait waits for the next signal.
     */
    private void waitForSignal() {
		synchronized (lock) {
			while (!signaled) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// ignore
				}
			}
			signaled = false;
		}
	}
	
	private void notifySignal(){
		synchronized (lock) {
			signaled = true;
			lock.notify();
		}
	}
	
    @Override
    public void run(){
       
     try {
	    	
    	width = GlHelper.alignTo32(width);
		height = GlHelper.alignTo32(height);
		
	   	 if (rotation == 90 || rotation == 270) {
	        // XOR swap: exchanges width and height without a temporary, so a quarter turn gets a
	        // transposed surface.
	        width ^= height;
	        height ^= width;
	        width ^= height;
	   	}
			
	    eglHelper = new EglHelper(); 
	    eglHelper.initPbufferSurface(width, height);
		eglHelper.makeCurrent();
		
		// Setup signal; start returns after this with ready true.
		ready = true;
		running=true;
		notifySignal();
		
		GlHelper.setViewport(width,height);
       	GlHelper.resetGlState();
       	
		pixelReader = new PboReader(width, height);
		// Each int holds one RGBA pixel, because RGBA unsigned-byte readback uses four bytes per
		// pixel.
		pixelBuffer=IntBuffer.allocate(width*height);
       	
		BitmapLayer layer = new BitmapLayer(sourceBitmap, width, height, null,
				DrawPadUpdateMode.AUTO_FLUSH);
		layer.initFilters();
		layer.setScaledValue(width, height);
		layer.setRotate(rotation);
		// The same layer is reused and only its filter changes, so three filters give three
		// onOutFrame calls on the slow path.
		for (int i = 0; i < filters.size() && running; i++) {
			LanSongFilter filter = (LanSongFilter) filters.get(i);
			
			layer.setFilter(filter);
			
			// A false result ends the loop early; the layer is still released and the completion
			// listener is still called.
			if(!LayerShader.buildLayer(0.0f, 0.0f, 0.0f, 0.0f, 4)){
				break;
			}
			
			layer.updateAnimations();
			layer.fixCoordinate();

			layer.drawLayer();
			LayerShader.destoryLayer();
			
			if(DeviceLevel.isFastPathAllowed() ){
		    	emitFrame();
		    }else{
		    	if (pixelBuffer != null && outFrameListener != null) {
		    		pixelBuffer.position(0);
		    		GlUtil.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
							GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
					
					Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					// Rewound again because copyPixelsFromBuffer reads from the buffer's current
					// position.
					pixelBuffer.position(0);
					mBitmap.copyPixelsFromBuffer(pixelBuffer);

					outFrameListener.onOutFrame(this, mBitmap);
		    	 }
		      }
		}
		// On the fast path emitFrame runs once more after the last filter, so the reader is polled
		// one time more than the number of filters drawn.
		if(DeviceLevel.isFastPathAllowed() ){
			emitFrame();
		}
		// Cleared before cleanup, so isRunning reports false while the completion listener runs.
		running = false;
		layer.releaseResources();
		
		if (eglHelper != null) {
			eglHelper.releaseEgl();
			eglHelper = null;
		}
		Log.d(tag,"Get Filters bitmap completed...");
		if (completedListener != null) {
			completedListener.onCompleted(this);
		}
		// Final signal, matched by the wait in waitForFinish or stop.
		notifySignal();

	} catch (Exception e) {
		// On failure the completion listener is not called, but the signal still releases any
		// waiter in start, stop or waitForFinish.
		running=false;
		notifySignal();
		e.printStackTrace();
		Log.e(tag, "BitmapGetFilters run is error!!!");
	}
    }
    
	public void setDrawpadOutFrameListener(
    		onGetFiltersOutFrameListener outFrameListener){
    	this.outFrameListener = outFrameListener;
    }

    public void setGetFiltersCompletedListener(
    		onGetFiltersCompletedListener listener){
    	this.completedListener = listener;
    }
	
    private void emitFrame() {
		if (outFrameListener != null) {
			// A null buffer from the reader produces no frame for this call.
			ByteBuffer pixelBuffer = pixelReader.readPixels();
			if (pixelBuffer != null) {
				Bitmap mBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				mBitmap.copyPixelsFromBuffer(pixelBuffer);

				outFrameListener.onOutFrame(this, mBitmap);
			}
		}
		
	}
    
}
