package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 绑定一个LSOAeDrawable, 在单独的线程里把它逐帧绘制成位图.<br>
 * 
 * This is a thread worker that generates bitmap frames from an Ae drawable.
 * If you don't need to access this class's method, no
 * need to keep the reference of this class.
 */
public final class FrameRenderer implements Runnable {

	private static final String TAG = LSLog.TAG;
	
	/**
	 * Only the render thread adds frames, and it adds only while fewer than 10 are queued.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Queue frameQueue; // 存放生成的bitmap frames队列

	private int queuedFrames = 0; // 队列中帧的个数

	private Object queueLock = new Object();

	/**
	 * 0 idle, 1 rendering, 2 the drawable reached its max frame.
	 */
	private int state = 0;

	private boolean running;

	private boolean started = false;

	LSOAeDrawable drawable;

	private int frameIndex = 0;

	private int frameWidth;
	private int frameHeight;

	boolean finished = false;
	
	private Object frameLock = new Object();
	
	private boolean frameRequested=false;
	private int requestedFrame=0;
	
	private  final Object stopLock=new Object(); //停止渲染线程使用的lock
	private volatile  boolean stopSignal=false;
	
	/**
	 * Construct a frame renderer.
	 * 
	 * @param drawable
	 *            a Drawable that will be rasterized later.
	 * @param w
	 *            width of the generated frames.
	 * @param h
	 *            height of the generated frames.
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public FrameRenderer(LSOAeDrawable  drawable, int w,int h) {

		this.drawable = drawable;

		frameIndex = 0;
		frameHeight=h;
		frameWidth=w;
		state = 0;

		frameQueue = new LinkedList();
	}


	/**
	 * Starts the thread only when not running. It then waits up to 300 ms for the first five
	 * frames and returns whether the thread has started.
	 */
	public boolean start() {
		
		if (!running) {
			Thread mThread = new Thread(this);
			mThread.start();
			waitForStop();  //这里需要等待一次
		}
		return started;
	}
	
	/**
	 * 这里需要按照时间取出Layer当前的绘制内容<br>
	 * 为了安全,所以需要使用同步锁统一处理.
	 * @param index 要取出的帧序号
	 */
	public List getLayerInfos(int index){
		// An out-of-range index returns the current infos without drawing. Once finished, the
		// frame is drawn on the caller's thread. Otherwise the render thread is asked and the
		// caller waits up to 1000 ms. The bitmap exists only to refresh the layer infos.
		if(finished){  //如果已经结束了渲染,直接可以绘制..
			if(index>drawable.getLastFrameIndex()  || index<0) return drawable.getCurrentLayerInfos();
			
			drawable.getCurrentLayerInfos().clear();
			Bitmap	bitmap = Bitmap.createBitmap(frameWidth, frameHeight,Bitmap.Config.ARGB_8888);
			drawable.seekToFrame(index,true);
			Canvas canvas=new Canvas(bitmap);
			drawable.draw(canvas);
			bitmap.recycle();
			
		}else{
			if(index>drawable.getLastFrameIndex() || index<0) return drawable.getCurrentLayerInfos();
			
			drawable.getCurrentLayerInfos().clear();
			synchronized (frameLock) {
				frameRequested = true;
				requestedFrame=index;
				try {
					frameLock.wait(1000);
				} catch (InterruptedException e) {
					LSLog.e("getCurrentFrameInfoLock Error,time out....");
				}
			}
		}
		return  drawable.getCurrentLayerInfos();
	}
	
	/**
	 * Get a generated frame bitmap.
	 * 
	 * @return the next frame bitmap, or null when rendering has finished.
	 */
	public Bitmap getFrame() {
		// Polls every 1 ms until a frame arrives. Returns null, marks the renderer finished and
		// stops the thread once state is 2 and the queue is empty.
		if (!running)  return null;
		
		Bitmap result = pollFrame();
		while (result == null) {
			if(result!=null) break;
		
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				 
				e.printStackTrace();
			}
			result = pollFrame();
			if(result==null){
				if (state == 2 && frameQueue.size() == 0) {
					finished = true;
					break;
				}
			}
		}

		if (frameQueue.size() == 0 && state == 2) {
			running = false;
			finished = true;
			state = 0;
		}

		return result;
	}

	private Bitmap pollFrame() {
		synchronized (queueLock) {
			if (frameQueue.size() > 0 && queuedFrames > 0) {
				queuedFrames--;
				return (Bitmap) frameQueue.poll();
			} else {
				return null;
			}
		}
	}

	/**
	 * stopSignal is reset before waiting, so true means the thread signalled within 300 ms.
	 */
	private boolean waitForStop() {
		synchronized (stopLock) {  
			stopSignal=false;
			try {
				stopLock.wait(300);
			} catch (InterruptedException e) {
			}
		}
		return stopSignal;
	}
	
	@Override
	public void run() { // 渲染线程
		started = true;
		running = true;
		state = 1;
		// Five frames are rendered before start is woken.
		for (int i = 0; i < 5; i++) {
			renderFrame();
		}

		synchronized (stopLock) {
			stopSignal=true;
			stopLock.notify();
		}
 
		while (running) {
			renderFrame();
		}

		started = false;
		frameQueue.clear();

		synchronized (stopLock) {
			stopSignal=true;
			stopLock.notify();
		}
	}

	private void renderFrame() {

		// frameIndex wraps to 0 after the last frame. A frame at or beyond the max frame is not
		// queued and sets state 2, which ends production.
		if (frameQueue.size() < 10 && state == 1) { // 小于10个缓存帧.
			Bitmap frame = Bitmap.createBitmap(frameWidth, frameHeight,Bitmap.Config.ARGB_8888);
			
			drawable.seekToFrame(frameIndex++,false);
			if (frameIndex > drawable.getLastFrameIndex()) {
				frameIndex = 0;
			}
			Canvas canvas=new Canvas(frame);
			drawable.draw(canvas);
			if (drawable.getCurrentFrame() >= drawable.getMaxFrame()) {
				state = 2;
			} else {
				enqueueFrame(frame);
			}
		} else {
			// While the queue is full or production has ended, the thread serves getLayerInfos
			// requests, or sleeps 1 ms when there are none.
			boolean haveRequest=false;
			
			synchronized (frameLock) {
				if(frameRequested){
					if(requestedFrame>=0){
						haveRequest=true;
						Bitmap frame = Bitmap.createBitmap(frameWidth, frameHeight,Bitmap.Config.ARGB_8888);
						drawable.seekToFrame(requestedFrame,true);
						Canvas canvas=new Canvas(frame);
						drawable.draw(canvas); 
						frame.recycle();
						
						frameRequested=false;
						requestedFrame=-1;
						frameLock.notify();
					}
				}
			}
			if(!haveRequest){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stop();
	} 

	/**
	 * Enqueue a frame bitmap to cache.
	 */

	@SuppressWarnings("unchecked")
	private void enqueueFrame(Bitmap frame) {
		synchronized (queueLock) {
			frameQueue.offer(frame);
			queuedFrames++;
		}
	}

	/**
	 * Stop the renderer thread.
	 */
	public void stop() { // 当程序要删除的时候,调用..
		// Has an effect only after the thread has started, and waits at most 300 ms for it to
		// exit.
		if (started) {
			running = false;
			waitForStop();
		}
	}

}
