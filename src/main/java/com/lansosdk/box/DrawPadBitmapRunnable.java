/*
 * Renders a stack of layers on a private thread and encodes each frame at a timestamp derived from
 * a frame counter, or draws into an offscreen pbuffer when encoding is disabled. Other threads
 * never touch the layer list directly: adds, removals, reordering and filter switches are queued
 * under their own locks and applied by the draw thread at the top of each loop pass. startDrawPad
 * spawns the thread and blocks on frameLock until setup succeeds or fails. releaseDrawPad clears
 * running and blocks until the loop has finished cleanup and signalled.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Iterator;

public class DrawPadBitmapRunnable extends DrawPad implements Runnable {
	private static final String logTag = LSLog.TAG;

	private Object layerLock = new Object();

	private final Object frameLock = new Object();

	/**
	 * Handshake flag between a caller blocked in waitFrame and the draw thread; volatile so
	 * callers can clear it outside the lock before starting or stopping the thread.
	 */
	private volatile boolean frameReady = false;

	private EglHelper bitmapRenderer;
	private FrameEncoder videoEncoder;

	private Object switchLock = new Object();
	private Layer pendingFilterLayer = null;
	private LanSongFilter pendingFilter = null;
	private ArrayList pendingFilterList = null;
	private int pendingSwitchType = 0; // 0-none 1-single filter 2-filter chain

	private Thread drawThread;
	private int bitRate = 0;
	private boolean encodeDisabled = false;

	private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;
	private int updateParam = 0;

	private TimeStretcher frameTimer = null; // 帧时间戳调速器

	private boolean ready = false; // 编码器是否初始化成功
	private ArrayList pendingAddLayers;
	private final int frameRate;
	private final int maxDurationS;
	private final String outputPath;
	private ArrayList pendingRemoveLayers;

	private boolean removeAllPending = false;

	private Layer bringToBackLayer = null;
	private Layer bringToFrontLayer = null;

	private boolean running = false;

	/**
	 * Counts only frames actually rendered, so paused passes do not advance timestamps.
	 */
	private long frameIndex = 0;

	public DrawPadBitmapRunnable(Context context, int wid, int hei, int maxDurationS, int frameRate, int bitRate,
			String outputPath) {
		super(context, wid, hei);
		pendingRemoveLayers = new ArrayList();
		pendingAddLayers = new ArrayList();

		this.bitRate = bitRate;
		this.frameRate = frameRate;
		this.maxDurationS = maxDurationS;
		this.outputPath = outputPath;
		this.running = false;
	}

	private boolean isDrawThread() {
		if (Thread.currentThread() == drawThread) {
			return true;
		}
		return false;
	}

	public void setDisableEncode(boolean disable) {
		encodeDisabled = disable;
	}

	@Override
	public boolean startDrawPad() {

		// When the pad is already running, no thread is started and the earlier ready value is
		// returned.
		if (!running) {
			setOutFrameEnabled(true);
			frameReady = false;
			new Thread(this).start();
			waitFrame();
		}
		return ready;
	}

	public boolean startDrawPad(boolean paused) {
		this.setRefreshPaused(paused);
		return startDrawPad();
	}

	@Override
	public void stopDrawPad() {
		releaseDrawPad();
	}

	@Override
	public void releaseDrawPad() {
		frameReady = false;
		// Clearing running makes the draw loop exit at its next check; the wait then lasts until
		// cleanup ends with signalFrame. If the pad is not running, this returns at once.
		if (running) {
			setOutFrameEnabled(false);
			running = false;
			waitFrame();
		}
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void release() {
		releaseDrawPad();
	}

	public void switchFilterTo(Layer layer, LanSongFilter filter) {
		synchronized (switchLock) {
			// A null layer is ignored; otherwise this replaces any earlier request not yet
			// applied, and a single filter clears a pending list.
			if (layer != null) {
				pendingFilterLayer = layer;
				pendingSwitchType = 1;
				pendingFilter = filter;
				pendingFilterList = null;
			}
		}
	}

	public void switchFilterList(Layer layer, ArrayList filterList) {
		synchronized (switchLock) {
			// Same slot as switchFilterTo, so only the latest of the two calls made before the
			// next loop pass takes effect.
			if (layer != null) {
				pendingFilterLayer = layer;
				pendingSwitchType = 2;
				pendingFilterList = filterList;
				pendingFilter = null;
			}
		}
	}

	/**
	 * The caller clears the flag before it starts or stops the thread, so a signal sent before this
	 * wait begins is kept. The while loop rechecks the flag, so a wakeup without a signal keeps
	 * waiting. Interrupts are swallowed and the wait continues.
	 */
	private void waitFrame() {
		synchronized (frameLock) {
			while (!frameReady) {
				try {
					frameLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void signalFrame() {
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
	}

	@Override
	public void setUpdateMode(DrawPadUpdateMode updateMode, int param) {
		this.updateMode = updateMode;
		this.updateParam = param;
	}

	/**
	 * Any exception from the loop releases the layers, the encoder and the pbuffer, and still
	 * signals, so a caller blocked in startDrawPad or releaseDrawPad returns, and status -101 is
	 * reported.
	 */
	@Override
	public void run() {
		try {
			drawLoop();
		} catch (Exception ex) {
			running = false;
			releaseAllLayers();
			if (videoEncoder != null) {
				videoEncoder.release();
			}
			if (bitmapRenderer != null) {
				bitmapRenderer.releaseEgl();
			}
			signalFrame();
			ex.printStackTrace();
			sendStatusMessage(ERROR_EXECUTE);
			Log.e(logTag, "DrawPad run is error!!!");
		}
	}

	public void bringToBack(Layer layer) {
		synchronized (layerLock) {
			this.bringToBackLayer = layer;
		}
	}

	public void bringToFront(Layer layer) {
		synchronized (layerLock) {
			this.bringToFrontLayer = layer;
		}
	}

	@Override
	public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {

		BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);

		// Filters are initialised only on the draw thread: directly here when already on it,
		// otherwise when the draw loop drains pendingAddLayers on its next pass.
		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);
		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	@Override
	public DataLayer addDataLayer(int videoWidth, int videoHeight) {

		DataLayer layer = new DataLayer(videoWidth, videoHeight, padWidth, padHeight, null, updateMode);

		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);

		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	@Override
	public CanvasLayer addCanvasLayer() {
		CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);

		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);
		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	public MVLayer addMVLayer(String videoPath, String maskPath, boolean swap) {

		MVLayer layer = new MVLayer(videoPath, maskPath, true, swap, padWidth, padHeight, updateMode);

		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);
		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	public MVLayer addMVLayer(String videoPath, String maskPath) {

		MVLayer layer = new MVLayer(videoPath, maskPath, true, false, padWidth, padHeight, updateMode);

		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);
		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	public GifLayer addGifLayer(String gifPath) {

		GifLayer layer = new GifLayer(gifPath, padWidth, padHeight, null, updateMode);

		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);
		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	public GifLayer addGifLayer(final int resourceId) {

		GifLayer layer = new GifLayer(context, resourceId, padWidth, padHeight, null, updateMode);
		if (isDrawThread()) {
			layer.initFilters();
			addLayer(layer);
		} else {
			synchronized (pendingAddLayers) {
				pendingAddLayers.add(layer);
			}
			layer.prepareLayer();
		}
		return layer;
	}

	@Override
	public void removeLayer(Layer layer) {
		// Only queued; the draw thread detaches and releases the layer on its next pass.
		synchronized (pendingRemoveLayers) {
			pendingRemoveLayers.add(layer);
		}
	}

	@Override
	public void removeAllLayer() {
		synchronized (pendingRemoveLayers) {
			removeAllPending = true;
		}
	}

	@Override
	protected final void drawFrame() {

		// bitmapRenderer exists only when encoding is disabled, so animations are advanced here
		// only in that mode.
		if (bitmapRenderer != null) {
			Iterator it = layers.iterator();
			while (it.hasNext()) {
				Layer layer = (Layer) it.next();
				layer.updateAnimations();
			}
		}
		Iterator it = layers.iterator();
		while (it.hasNext()) {
			Layer layer = (Layer) it.next();
			layer.fixCoordinate();
			layer.drawLayer();
			layer.clearCoordinate();
		}
	}

	private void drawLoop() {
		frameTimer = new TimeStretcher();
		
		// Dimensions pass through GlHelper.alignTo16 before the encoder or pbuffer is created with
		// them.
		if (checkPadSize) {
			padWidth = GlHelper.alignTo16(padWidth);
			padHeight = GlHelper.alignTo16(padHeight);
		}
		drawThread = Thread.currentThread();
		// A bitRate of 0 is replaced by a value derived from the pixel count.
		if (this.checkBitRate || bitRate == 0) {
			bitRate = GlHelper.getBufferSize(padWidth * padHeight, bitRate);
		}

		if (encodeDisabled) {
			bitmapRenderer = new EglHelper();
			bitmapRenderer.initPbufferSurface(padWidth, padHeight);
			bitmapRenderer.makeCurrent();
			videoEncoder = null;
		} else {
			videoEncoder = new FrameEncoder();
			videoEncoder.createSource();

			// Signal before returning so startDrawPad unblocks and returns ready=false; running
			// stays false.
			if (!videoEncoder.start(padWidth, padHeight, bitRate, frameRate, outputPath)) {
				signalFrame();
				ready = false;
				return;
			}
			videoEncoder.drawFrame();
			videoEncoder.startEncoding();
			bitmapRenderer = null;
		}
		frameTimer.reset();
		ready = true;
		running = true;

		// Callers waiting in startDrawPad resume only after ready and running are set.
		signalFrame();
		GlHelper.setViewport(padWidth, padHeight);
		GlHelper.resetGlState();

		frameIndex = 0;
		long previousPts = 0;
		while (running) {
			renderLayers();
			
			synchronized (pendingRemoveLayers) {
				// A remove-all releases every layer and discards individual removal requests,
				// which would otherwise name layers already released.
				if (removeAllPending) {
					releaseAllLayers();
					pendingRemoveLayers.clear();
					removeAllPending = false;
				}
				if (pendingRemoveLayers.size() > 0) {
					// Walks from the end so removing by index does not shift the entries still to
					// visit.
					for (int i = pendingRemoveLayers.size() - 1; i >= 0; --i) {
						Layer layer = (Layer) pendingRemoveLayers.get(i);
						detachLayer(layer);
						layer.releaseResources();
						pendingRemoveLayers.remove(i);
					}
					pendingRemoveLayers.clear();
				}
			}

			// Adds are applied after removals, so a layer removed and re-added within the same
			// pass ends up present.
			synchronized (pendingAddLayers) {
				if (pendingAddLayers.size() > 0) {
					for (int i = 0; i < pendingAddLayers.size(); ++i) {
						Layer layer = (Layer) pendingAddLayers.get(i);
						layer.initFilters();
						addLayer(layer);
					}
					pendingAddLayers.clear();
				}
			}

			synchronized (layerLock) {
				// A layer not yet in the list leaves its request pending, so it is retried on
				// later passes until the layer appears.
				if (bringToBackLayer != null && layers.contains(bringToBackLayer)) {
					moveLayerToBottom(bringToBackLayer);
					bringToBackLayer = null;
				}
				if (bringToFrontLayer != null && layers.contains(bringToFrontLayer)) {
					moveLayerToTop(bringToFrontLayer);
					bringToFrontLayer = null;
				}
			}

			synchronized (switchLock) {
				// Applies at most one queued switch per pass, then clears every pending field so
				// it is not applied again.
				if (pendingSwitchType > 0 && pendingFilterLayer != null) {
					if (pendingSwitchType == 1) {
						pendingFilterLayer.setFilter(pendingFilter);
					} else {
						pendingFilterLayer.setFilterList(pendingFilterList);
					}
					pendingFilterLayer = null;
					pendingSwitchType = 0;
					pendingFilterList = null;
					pendingFilter = null;
				}
			}
			// When paused or with no layers, the loop sleeps 2 ms without drawing or advancing
			// frameIndex, so output timestamps continue without a gap after a pause.
			if (!isRecordPaused() && !isRefreshPaused() && layers.size() > 0) {
				Iterator it = layers.iterator();
				while (it.hasNext()) {
					Layer layer = (Layer) it.next();
					if (layer instanceof MVLayer)
						((MVLayer) layer).updateFrame();

					if (layer instanceof GifLayer)
						((GifLayer) layer).advanceFrame();

					if (layer instanceof CanvasLayer)
						((CanvasLayer) layer).onInit();

				}
			
				// A failed buildLayer reports status -105 and leaves the loop; the cleanup below
				// still runs.
				if (!LayerShader.buildLayer(0, 0, 0, 0, 4)) {
					sendStatusMessage(-105);
					running = false;
					break;
				}
				synchronized (this) {
					if (videoEncoder != null) {

						Iterator layerIt = layers.iterator();
						while (layerIt.hasNext()) {
							Layer layer = (Layer) layerIt.next();
							layer.updateAnimations();
							layer.drawLayer();
						}
					}
				}
				
				LayerShader.destoryLayer();
				long presentUs = 0;
				// Timestamps come from the counter, not the wall clock: at 25 fps frame 3 gets
				// 3*1000000/25 = 120000 us. A frameRate of 0 falls back to 25.
				if (frameRate != 0) {
					presentUs = (frameIndex * 1000000) / frameRate;
				} else {
					presentUs = (frameIndex * 1000000) / 25;
				}

				++frameIndex;
				previousPts = presentUs;

				notifyThreadProgress(presentUs);
				sendRunTimeMessage(presentUs);
				
				for (Layer lay : layers) {
					lay.setTimeUs(presentUs);
				}
				if (videoEncoder != null) {
					videoEncoder.getFrameTimeUs(false);
				}
				// adjustTime works in nanoseconds; a negative result skips encoding this frame,
				// and a valid one is converted back to microseconds.
				long renderPtsNs = presentUs * 1000;
				if (frameTimer != null) {
					long adjustedNs = frameTimer.adjustTime(renderPtsNs);
					if (adjustedNs >= 0) {
						encodeFrame(adjustedNs / 1000);
					}
				}else{
					encodeFrame(renderPtsNs/1000);
				}
				// The long literal keeps the product from overflowing int. With maxDurationS 10 at
				// 25 fps, frame 250 has previousPts 10000000 and ends the loop.
				if ((maxDurationS > 0) && (previousPts >= maxDurationS * 1000000L)) {
					running = false;
				}
			} else {
				logPadNotRunning();
				GlHelper.sleepMillis(2);
			}
		}

		if (videoEncoder != null) {
			videoEncoder.getDurationUs();
		}
		encodeFrame(previousPts);
		running = false;

		// Queued adds never had initFilters called; they are only released.
		if (pendingRemoveLayers.size() > 0) {
			for (int i = pendingRemoveLayers.size() - 1; i >= 0; --i) {
				Layer layer = (Layer) pendingRemoveLayers.get(i);
				layer.releaseResources();
				pendingRemoveLayers.remove(i);
			}
			pendingRemoveLayers.clear();
		}

		if (pendingAddLayers.size() > 0) {
			for (int i = pendingAddLayers.size() - 1; i >= 0; --i) {
				Layer layer = (Layer) pendingAddLayers.get(i);
				layer.releaseResources();
				pendingAddLayers.remove(i);
			}
			pendingAddLayers.clear();
		}

		if (layers.size() > 0) {
			for (int i = layers.size() - 1; i >= 0; --i) {
				Layer layer = layers.get(i);
				layer.releaseResources();
				layers.remove(i);
			}
			layers.clear();
		}

		if (bitmapRenderer != null) {
			bitmapRenderer.releaseEgl();
			bitmapRenderer = null;
		}

		if (videoEncoder != null) {
			videoEncoder.release();
			videoEncoder = null;
		}
		Log.i(logTag, "DrawPadBitmapRunnable released");
		sendEndMessage();
		// Releases a caller blocked in releaseDrawPad, after all layers, EGL and the encoder are
		// gone.
		signalFrame();
	}

	/**
	 * The encoder is used only when present, but renderOutFrame receives every timestamp in both
	 * modes.
	 */
	private void encodeFrame(long timeUs) {
		if (videoEncoder != null) {
			videoEncoder.encodeFrame(timeUs);
		}
		renderOutFrame(timeUs);
	}
}
