package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.List;

/**
 * Draws frames from a FrameRenderer built over an LSOAeDrawable. The renderer is started in the
 * constructor and stopped in releaseResources, which leaves it null.
 */
public class AEJsonLayer extends Layer {

	private static final String TAG = LSLog.TAG;
	private final VertexArray quad = new VertexArray(FilterType.DEFAULT);
	private final Object waitLock = new Object();
	
	protected int width, height;
	private FrameRenderer renderer;
	private int framesDrawn = 0;

	private float[] projectionMatrix = new float[16];
	private boolean matrixSet = false;
	private boolean enabled = true;
	private Object stateLock = new Object();


	private int textureId = -1;
	private boolean updated = false;
	private volatile boolean frameReady = false;

	private int frameCount = 0;
	private long offsetTimeUs = -1;
	
	//false:渲染器结束后,不再绘制本层.
	private boolean onLastFrame=true;	

	@Override
	protected final int initFilters() {
		super.initFilters();
		layerTransform = new LayerTransform(quad);
		if (padWidth > 0 && padHeight > 0 && !matrixSet) {

			// The projection maps pad pixels one to one, with the layer centred on the pad.
			Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
			layerTransform.setCenter(padWidth / 2f, padHeight / 2f);
			
			int senderWidth=width;
			int senderHeight=height;
			float scaleWidth=senderWidth;
			float scaleHeight=senderHeight;
			
			// shrink to fit the pad, keeping the aspect ratio: a layer wider or taller than the pad
			// takes the pad's width when its shape is wider than the pad's, else the pad's height.
			if(senderWidth>padWidth || senderHeight>padHeight){
				if(senderWidth*padHeight>senderHeight*padWidth){
					scaleWidth  =  padWidth;
					scaleHeight =  senderHeight*scaleWidth/senderWidth;
				}else{
					scaleHeight  =  padHeight;
					scaleWidth   = senderWidth*scaleHeight/senderHeight;
				}
			}
			
			// only set in first time.
			if (layerTransform != null) {
				layerTransform.setSize(scaleWidth, scaleHeight);
			}
			layerWidth = (int) scaleWidth;
			layerHeight = (int) scaleHeight;
			renderEffects();

			// Makes the sizing block run only once; later calls only reapply effects.
			matrixSet = true;
		}
		renderEffects();

		// Wakes a prepareLayer() waiting for this init.
		synchronized (waitLock) {
			frameReady = true;
			waitLock.notify();
		}
		return 0;
	}

	@Override
	protected final void onInit() {
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (renderer != null) {
			renderer.stop();
			renderer = null;
		}
	}

	@Override
	protected final boolean prepareLayer() {
		// Waits up to 500 ms for initFilters, which sets frameReady and notifies waitLock. The flag
		// starts false and is not cleared here, so an init that came first returns at once. The
		// result is whatever frameReady holds afterwards, and an interrupt just ends the wait.
		synchronized (waitLock) {
			// wait for draw end.
			try {
				if (!frameReady) waitLock.wait(500);
			} catch (Exception e) {
			}
		}
		return frameReady;
	}

	@Override
	protected final boolean isAvailable() {
		return true;
	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	@Override
	protected final void updateAnimations() {
		super.updateAnimations();
	}

	
	public void setOnLastFrame(boolean onLast) {
		this.onLastFrame = onLast;
	}
	//设置偏移时间，在该时间之后才开始绘制本透明层.
	public void setOffsetTimeUs(long timeUs) {
		if(timeUs>=0){
			offsetTimeUs = timeUs;
		}
	}

	/**
	 * Time of the frame that the next drawLayer draws. The renderer hands its frames out in order
	 * from the first, while its own thread may have seeked the drawable up to ten frames ahead.
	 */
	public long getNextFrameTimeUs() {
		return (long) (framesDrawn * 1000000.0 / renderer.drawable.getComposition().getFrameRate());
	}

	public LSOAeDrawable getDrawable() {
		return renderer.drawable;
	}

	/**
	 * Uploads the renderer's latest bitmap into textureId, reusing that texture, and draws it.
	 * Nothing is drawn before offsetTimeUs, or after the renderer finishes when onLastFrame is
	 * false. A null bitmap redraws the previous texture; -1 means nothing was uploaded yet.
	 */
	@Override
	protected final void drawLayer() {
		//如果时间不够,直接返回.
		if(offsetTimeUs>=0){
			if(currentTimeUs<offsetTimeUs)
			{
				return ;
			}
		}
		if(!onLastFrame){
			if(renderer.finished){
				return;
			}
		}
		Bitmap bmp = renderer.getFrame();
		if (bmp != null) {
			framesDrawn++;
			textureId = GlShaderUtil.loadTexture(bmp, textureId, false);
		}
		if (textureId != -1) {
			layerTransform.draw(effectParams, projectionMatrix, textureId, null);
		}
		
	}
	
	
	/**
	 * Returns null once the renderer has been released.
	 */
	public List getAeLayerFrameInfo(int frameIndex){
		if(renderer!=null){
			return renderer.getLayerInfos(frameIndex);
		}
		return null;
	}

	public AEJsonLayer(LSOAeDrawable drawable, int senderWidth, int senderHeight) {
		super(senderWidth, senderHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
		this.renderer = new FrameRenderer(drawable, senderWidth, senderHeight);
		renderer.start();
		this.width = senderWidth;
		this.height = senderHeight;
		updated = false;
	}

	@Override
	protected final void applyPendingFilterOps() {
		super.applyPendingFilterOps();
	}

	@Override
	protected final void fixCoordinate() {
		super.fixCoordinate();
	}

	@Override
	protected final void clearCoordinate() {
		super.clearCoordinate();
	}


	protected final boolean isRendererFinished() {
		if(renderer!=null){
			return renderer.finished;
		}
		return false;
	}
}
