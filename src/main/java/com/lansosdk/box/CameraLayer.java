/*
 * Shows the live camera preview as a layer of the pad. A camera source supplies a texture for each
 * frame. The texture runs through the layer's filter chain and is drawn with a transform. Two sets
 * of sub layers then draw, reusing the raw and filtered textures. initFilters does the set-up: it
 * opens the camera, builds the controller and wakes prepareLayer through startLock. Zoom, focus,
 * flash, exposure and face calls all go through the controller under controllerLock, which
 * changeCamera and releaseResources also hold while they swap or drop it.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.List;

/**
 * 相机图层, 把摄像头的画面作为图层画出来.
 */
public class CameraLayer extends Layer {
	private static final String logTag = LSLog.TAG;
	/**
	 * Monitor that initFilters notifies once running is set, so the waiting prepareLayer can
	 * return.
	 */
	private Object startLock = new Object();

	private final Context context;
	private final VertexArray vertexArray = new VertexArray(FilterType.TEXTURE_OES);

	/**
	 * Volatile because prepareLayer returns it after leaving the lock, and it is set on the set-up
	 * path.
	 */
	private volatile boolean running = false;
	private int sessionState = 0;

	private LanSongFilter mainFilter = null;

	/**
	 * Rebuilt on every camera switch and nulled on release, so every use is guarded by
	 * controllerLock and a null check.
	 */
	private CameraController cameraController = null;
	private Object controllerLock = new Object();

	private CameraSource cameraSource;
	private boolean highResolution = false;// 是否需要高清模式: 目前是1280*720

	/**
	 * Orthographic projection filled in initFilters, mapping pad pixel coordinates to clip space
	 * for the layer draw.
	 */
	private float[] projectionMatrix = new float[16];

	private SubLayerManager subLayerManager; // 子图层
	private SubLayerManager slideFilterManager; // 管理滑动切换滤镜时的图层
	/**
	 * Set by fixCoordinate and cleared by clearCoordinate; drawLayer reads it to choose between a
	 * live transform and a fixed one.
	 */
	private boolean layerPaused = false;

	private onCameraLayerTextureIdListener textureIdListener;

	/**
	 * These three fields remember the last face detection request, so changeCamera can repeat it
	 * on the new controller.
	 */
	private boolean faceDetecting = false;
	private Handler faceHandler = null;
	private int faceMessageWhat = 0;

	protected CameraLayer(Context ctx, boolean front, int canvasWidth, int canvasHeight, LanSongFilter filter,
			DrawPadUpdateMode updateMode) {
		super(canvasWidth, canvasHeight, null, updateMode);

		mainFilter = filter;
		this.context = ctx;
		cameraSource = new CameraSource(ctx, front, canvasWidth, canvasHeight);

		// The first manager holds sub layers the user adds; the second holds only the temporary
		// layers used while sliding between filters.
		subLayerManager = new SubLayerManager(canvasWidth, canvasHeight, 2);
		slideFilterManager = new SubLayerManager(canvasWidth, canvasHeight, 2);

	}

	/**
	 * 把人脸识别的的Rect坐标映射为一个实际的屏幕区域,便于显示一个人脸识别框.
	 */
	public static void faceMapRect(RectF rect) {
		CameraController.mapRect(rect);
	}

	/**
	 * Stops at the first front-facing camera found; any exception from the camera API is printed
	 * and the method returns false.
	 */
	public static boolean isSupportFrontCamera() {
		boolean result = false;
		try {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			int cameraCount = android.hardware.Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				android.hardware.Camera.getCameraInfo(i, info);
				if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return result;
	}

	public static boolean isSupportBackCamera() {
		boolean result = false;
		try {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			int cameraCount = android.hardware.Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				android.hardware.Camera.getCameraInfo(i, info);
				if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 在图层开始初始化Open GL变量前,需要调用此方法.
	 * 
	 * @param fps
	 * @param need
	 */
	protected final void configureCamera(int fps, boolean need) {

		// Both values are only read when initFilters runs, so a later call does not change an open
		// camera.
		cameraSource.setFps(fps);
		highResolution = need;
	}

	/**
	 * 注意:Layer层的所有初始化工作都放在这个里面.
	 */
	@Override
	protected final int initFilters() {
		super.initFilters();

		// The camera must be started before setFilter, which first offers the filter to the
		// source, and before the controller is built from the source's camera.
		cameraSource.start(highResolution);

		setFilter(mainFilter);

		synchronized (controllerLock) {
			cameraController = new CameraController(context, cameraSource.getCamera(), cameraSource.isFrontFacing());
			cameraController.setPreviewSize(padWidth, padHeight);
		}
		layerTransform = new LayerDrawer(vertexArray);
		// For example, a 720x1280 pad gives a projection covering x from 0 to 720 and y from 0 to
		// 1280.
		Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
		layerTransform.setCenter((float) padWidth / 2, padHeight / 2);// 设置Layer层的中心.
		// The layer's base size is half the pad, e.g. 720x1280 gives 360x640; setScale multiplies
		// this base.
		layerWidth = padWidth / 2;
		layerHeight = padHeight / 2;

		layerTransform.setScaledSize(layerWidth, layerHeight);// 设置Layer的缩放片后的宽度.

		renderEffects();
		subLayerManager.setSize(layerWidth, layerHeight);
		slideFilterManager.setSize(layerWidth, layerHeight);

		// High resolution fixes the filter size at 1280x720; otherwise it follows the half-pad
		// layer size.
		if (highResolution) {
			setFilterSize(1280, 720);
		} else {
			setFilterSize(padWidth / 2, padHeight / 2);
		}
		// Setting running and notifying under the same lock that prepareLayer waits on means the
		// wake-up cannot slip in between its check and its wait.
		synchronized (startLock) {
			running = true;
			startLock.notify();
		}
		return 0;
	}

	@Override
	protected final boolean prepareLayer() {
		// 等待初始化完成, 最多等1秒.

		synchronized (startLock) {
			try {
				// Waits at most 1000 ms for initFilters to set running and notify; it returns
				// false if no notify arrives in that time or the wait is interrupted. running
				// starts false and only initFilters sets it, so a set-up done before this wait
				// counts and is not waited for.
				if (!running) {
					startLock.wait(1000);
				}
			} catch (InterruptedException e) {
			}
		}
		return running;
	}

	public int getWorkMode() {
		if (cameraSource != null) {
			return cameraSource.getWorkMode();
		} else {
			// Sentinel returned when there is no camera source.
			return -666; // error
		}
	}

	protected final boolean isCameraOpen() {

		return cameraSource.isOpened();
	}

	public void startPreview() {

	}

	public void stopPreview() {

	}

	public boolean isPreviewing() {
		if (cameraSource != null) {
			return cameraSource.isPreviewRunning();
		}
		return false;
	}

	public int getPreviewWidth() {
		int videoW = 0;
		if (cameraSource != null) {
			videoW = cameraSource.getCameraWidth();
		}
		return videoW;
	}

	public int getPreviewHeight() {
		int videoH = 0;
		if (cameraSource != null) {
			videoH = cameraSource.getCameraHeight();
		}
		return videoH;
	}

	/**
	 * 创建一个子图层
	 */
	public SubLayer addSubLayer() {
		// Returns null once releaseResources has dropped the source or manager.
		if (cameraSource != null && subLayerManager != null) {
			return subLayerManager.createLayer();
		}
		return null;
	}

	/**
	 * 创建一个子图层
	 * 
	 * @param sharedMainFilter
	 *            是否和父图层(让子图层)共享同一个filter, true为共享, false为不共享.
	 */
	public SubLayer addSubLayerShareMainFilter(boolean sharedMainFilter) {
		if (cameraSource != null && subLayerManager != null) {
			return subLayerManager.createLayerWithFlag(sharedMainFilter);
		}
		return null;
	}

	/**
	 * 去除一个已经存在的子图层.
	 */
	public void removeSubLayer(SubLayer layer) {
		if (layer != null && subLayerManager != null) {
			subLayerManager.removeLayer(layer);
		}
	}

	/**
	 * 去除所有子图层
	 */
	public void removeAllSubLayer() {
		if (subLayerManager != null) {
			subLayerManager.removeAllLayers();
		}
	}

	/**
	 * 设置整个画面的缩放.
	 * <p>
	 * 注意: 此方法以layerWidth,layerHeight为基础缩放.
	 * 
	 * @param scale
	 */
	@Override
	public void setScale(float scale) {
		if (layerTransform != null) {
			// Scale is relative to the half-pad base, so on a 720x1280 pad a scale of 2 gives
			// 720x1280, the full canvas.
			float w = layerWidth * scale;
			float h = layerHeight * scale;
			layerTransform.setScaledSize(w, h);// 设置Layer的缩放片后的宽度.
		}
	}

	@Override
	public void setScale(float scalex, float scaleY) {
		if (layerTransform != null) {
			float scaleXValue = layerWidth * scalex;
			float scaleYValue = layerHeight * scaleY;
			layerTransform.setScaledSize(scaleXValue, scaleYValue);
		}
	}

	public boolean isFront() {
		if (cameraSource != null) {
			return cameraSource.isFrontFacing();
		}
		return false;
	}

	/**
	 * 切换(前、后)摄像头.
	 */
	public void changeCamera() {
		// The whole swap holds the lock, so other controller calls never reach the released
		// controller. The old controller is released before the source switches cameras.
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.release();
				cameraController = null;
			}
			if (cameraSource != null) {
				cameraSource.switchCamera();
				cameraController = new CameraController(context, cameraSource.getCamera(), cameraSource.isFrontFacing());
				if (cameraController != null) {
					// The new controller gets the same pad size as the one built in initFilters.
					cameraController.setPreviewSize(padWidth, padHeight);
				}
				// Face detection is started again on the new controller with the handler and
				// message number stored by startFaceDetect. stopFaceDetect clears them, which stops this
				// restart.
				if (faceDetecting && faceHandler != null) {
					startFaceDetect(faceHandler, faceMessageWhat);
				}
			}
		}
	}

	/**
	 * 先交给摄像头设置滤镜, 不成功时由图层来设置.
	 */
	@Override
	protected final boolean setFilter(LanSongFilter newFilter) {

		// Falls back to the Layer's own filter only when the camera source refuses the filter.
		if (!cameraSource.setFilter(newFilter)) {
			return super.setFilter(newFilter);
		} else {
			return true;
		}
	}

	/**
	 * 摄像头是否有闪光灯
	 */
	public boolean flashEnable() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				return cameraController.hasFlash();
			}
		}
		return false;
	}

	public boolean isFlashEnable() {

		synchronized (controllerLock) {

			if (cameraController != null) {
				return cameraController.hasFlash();
			}
		}
		return false;
	}

	public void changeFlash() {

		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.toggleTorch();
			}
		}
	}

	/**
	 * 设置是否镜头根据空间变动来自动聚焦的效果.
	 * 
	 * @param enable
	 */
	public void setMotionFocus(boolean enable) {
		synchronized (controllerLock) {
			if (cameraController != null) {

				if (enable) {
					// Starts detection only if it is not already running, so repeated enable calls
					// start it once. Disabling always calls stop.
					if (!cameraController.isShakeDetecting()) {
						cameraController.startShakeDetection();
					}
				}
				if (!enable) {
					cameraController.stopShakeDetection();
				}
			}
		}
	}

	/**
	 * 执行聚焦.
	 * 
	 * @param x
	 *            聚焦的点位, 像素点位.
	 * @param y
	 *            聚焦的点位, 像素点位.
	 */
	public void doFocus(int x, int y) {

		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.focusAt(x, y);
			}
		}
	}

	/**
	 * 获取缩放的值.
	 */
	public int getZoom() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				return cameraController.getZoomLevel();
			}
		}
		return 0;
	}

	/**
	 * 设置缩放的值.
	 * 
	 * @param zoom
	 */
	public void setZoom(int zoom) {
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.setZoom(zoom);
			}
		}
	}

	/**
	 * 相机是否支持聚焦
	 */
	public boolean supportFocus() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				return cameraController.supportsFocusArea();
			}
		}
		return false;
	}

	/**
	 * 相机是否支持缩放.
	 */
	public boolean isZoomSupported() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				return cameraController.isZoomSupported();
			}
		}
		return false;
	}

	/**
	 * 重置曝光值
	 */
	public void resetExposureValue() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.resetExposure();
			}
		}
	}

	/**
	 * 调高曝光值.
	 */
	public void adjustExposureHigh() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.increaseExposure();
			}
		}
	}

	/**
	 * 调低曝光值.
	 */
	public void adjustExposureLow() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.decreaseExposure();
			}
		}
	}

	/**
	 * 美颜的调高亮度
	 */
	public void adjustBeautyHigh() {
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.increaseExposureCapped();
			}
		}
	}

	/**
	 * 调低美颜的亮度
	 */
	public void adjustBeautyLow() {

		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.decreaseExposureCapped();
			}
		}
	}

	/**
	 * 直接设置美颜亮度的值
	 * 
	 * @param bright
	 */
	public void setBeautyBrightness(int bright) {
		synchronized (controllerLock) {
			if (cameraController != null) {
				cameraController.setExposure(bright);
			}
		}
	}

	/**
	 * Held under controllerLock so a caller does not get the camera halfway through a switch or
	 * release.
	 */
	public Camera getCamera() {
		synchronized (controllerLock) {
			if (cameraSource != null) {
				return cameraSource.getCamera();
			}
			return null;
		}
	}

	/**
	 * 设置相机预览的监听.
	 */
	public void setOnCameraLayerPreviewListener(onCameraLayerPreviewListener l) {
		if (cameraSource != null) {
			cameraSource.setPreviewListener(l);
		}
	}

	public void setOnCameraLayerTextureIdListener(onCameraLayerTextureIdListener l) {
		textureIdListener = l;
	}

	@Override
	protected final boolean isRenderable() {
		return true;
	}

	@Override
	protected final void onInit() {
		if (cameraSource != null) {
			cameraSource.updateTexture();
		}
	}

	/**
	 * 取得相机的纹理, 并经过滤镜处理.
	 */
	@Override
	protected final void updateAnimations() {

		// The source draws the new camera frame and returns its texture. A registered listener may
		// replace that texture before filtering, and the pad size is passed to it.
		int textureId = cameraSource.drawFrame();
		if (textureIdListener != null) {
			textureId = textureIdListener.onCamereaLayerTexture(textureId, padWidth, padHeight);
		}

		// Runs before the sub layers get their textures, so getFilterOutput is read after the
		// chain has run on this frame.
		applyFilterChain(textureId);

		// 这个顺序,应该是在FilterChain后面.
		subLayerManager.setTextures(textureId, getFilterOutput());
		slideFilterManager.setTextures(textureId, getFilterOutput());
	}

	/**
	 * 用于把图层画出来.
	 */
	@Override
	protected final void drawLayer() {
		// While paused, the transform is updated with both flags false and the sub layers are
		// reset instead of started.
		if (layerPaused == false) {
			layerTransform.updateTransform();
			subLayerManager.startLayers();
			slideFilterManager.startLayers();
		} else {
			layerTransform.updateTransformWith(false, false);
			subLayerManager.resetLayers();
			slideFilterManager.resetLayers();
		}
		if (isVisibleNow()) { // 可见时才需要画.
			layerTransform.draw(effectParams, projectionMatrix, getFilterOutput(), null);
		}
		// Sub layers draw even when the main layer is hidden, and they draw on top of it.
		subLayerManager.drawLayers(currentTimeUs);
		slideFilterManager.drawLayers(currentTimeUs);
	}

	@Override
	protected final boolean isAvailable() {
		// Always false for this layer.
		return false;
	}

	@Override
	protected final void fixCoordinate() {
		layerPaused = true;

	}

	@Override
	protected final void clearCoordinate() {
		layerPaused = false;
	}

	@Override
	protected final void applyPendingFilterOps() {

		// After the base class applies its queued filter changes, both managers refresh so their
		// layers pick up the result.
		super.applyPendingFilterOps();

		if (subLayerManager != null) {
			subLayerManager.refreshLayers();
		}
		if (slideFilterManager != null) {
			slideFilterManager.refreshLayers();
		}
	}

	public boolean startFaceDetect(Handler h, int messageWhat) {
		synchronized (controllerLock) {
			if (cameraController != null) {

				// The request is stored before starting so changeCamera can repeat it. With no
				// controller, nothing is stored and false is returned.
				faceDetecting = true;
				faceHandler = h;
				faceMessageWhat = messageWhat;

				return cameraController.startFaceDetection(h, messageWhat);
			}
			return false;
		}
	}

	public void stopFaceDetect() {
		synchronized (controllerLock) {
			// The stored request is cleared even with no controller, so a later camera switch will
			// not restart detection.
			faceDetecting = false;
			faceHandler = null;
			faceMessageWhat = 0;
			if (cameraController != null) {
				cameraController.stopFaceDetection();
			}
		}
	}

	/**
	 * 图层的所有资源释放都放在这里面.
	 */
	@Override
	protected final void releaseResources() {
		super.releaseResources();
		// The source and controller are nulled under controllerLock, so locked controller calls
		// made after this see null and do nothing.
		synchronized (controllerLock) {
			if (cameraSource != null) {
				cameraSource.release();
				cameraSource = null;
			}
			if (cameraController != null) {
				cameraController.release();
				cameraController = null;
			}
			if (subLayerManager != null) {
				subLayerManager.release();
				subLayerManager = null;
			}
		}

		Log.i(logTag, "CameraLayer  released...");
	}

	public void setSlideFilterArray(List filterList) {
		if (filterList != null && filterList.size() > 0) {
			// Only the reference to the caller's list is kept. A null or empty argument drops it,
			// so sliding is off and the caller's earlier list is left as it is.
			slideFilters = filterList;
		} else {
			slideFilters = null;
		}
		// Resetting to -1 makes the first next step land on index 0 and the first previous step
		// wrap to the last. With 4 filters: next gives 0, previous gives 3.
		slideIndex = -1;
	}

	// 是否开启了滤镜滑动.(在setSlideFilterArray传递过来了滤镜, 那么滑动切换的功能适用)
	public boolean isSlideFilterEnable() {

		if (slideFilters != null && slideFilters.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 让滑动切换滤镜到前一个滤镜效果.
	 * 
	 * @param p
	 *            用户滑动的百分比,为0到1.0之间.
	 */
	public void slideFilterToRight(float p) {
		if (slideFilters != null) {
			// The temporary layer is created once per gesture and reused by later calls until
			// cancelSlideFilter or didSlideFilter removes it. Creating it moves slideIndex back
			// one, and the layer copies this layer's scaled size and position.
			if (rightSlideLayer == null) {
				rightSlideLayer = slideFilterManager.createLayer();
				rightSlideLayer.setScaledValue(getLayerWidth(), getLayerHeight());// 设置缩放值.
				rightSlideLayer.setPosition(getPositionX(), getPositionY());// 设置位置.
				rightSlideLayer.switchFilterTo(previousSlideFilter());
			}
			// Values of p outside 0 to 1 are ignored, leaving the last visible area unchanged.
			if (rightSlideLayer != null && (p >= 0 && p <= 1.0f)) {
				rightSlideLayer.setVisibleRect(0, p, 0, 1);
			}
		}
	}

	/**
	 * 让滑动切换滤镜到后一个滤镜效果.
	 * 
	 * @param p
	 *            用户滑动的百分比,为0到1.0之间.
	 */
	public void slideFilterToLeft(float p) {
		if (slideFilters != null) {
			// Same as the right slide, except creating the layer moves slideIndex forward one to
			// the next filter.
			if (leftSlideLayer == null) {
				leftSlideLayer = slideFilterManager.createLayer();
				leftSlideLayer.setScaledValue(getLayerWidth(), getLayerHeight());// 设置缩放值.
				leftSlideLayer.setPosition(getPositionX(), getPositionY());// 设置位置.
				leftSlideLayer.switchFilterTo(nextSlideFilter());
			}
			if (leftSlideLayer != null && (p >= 0 && p <= 1.0f)) {
				leftSlideLayer.setVisibleRect(p, 1, 0, 1);
			}
		}
	}

	/**
	 * 取消滑动切换, 把刚才创建的图层去除.
	 */
	public void cancelSlideFilter() {
		// Steps slideIndex back the other way to undo the step made when a slide layer was
		// created. With 3 filters at index 1, a right slide moves to 0 and cancelling moves back
		// to 1.
		if (rightSlideLayer != null) {
			nextSlideFilter();
		} else {
			previousSlideFilter();
		}
		slideFilterManager.removeLayer(rightSlideLayer);
		slideFilterManager.removeLayer(leftSlideLayer);
		rightSlideLayer = null;
		leftSlideLayer = null;
	}

	/**
	 * 完成一次滑动切换的滤镜操作.
	 */
	public LanSongFilter didSlideFilter() {
		// Applies the filter at the index left by the slide call, so a slide must have happened
		// after setSlideFilterArray.
		LanSongFilter filter = (LanSongFilter) slideFilters.get(slideIndex);
		switchFilterTo(filter);

		slideFilterManager.removeLayer(rightSlideLayer);
		slideFilterManager.removeLayer(leftSlideLayer);
		leftSlideLayer = null;
		rightSlideLayer = null;
		return filter;
	}

	private LanSongFilter nextSlideFilter() {
		if (slideFilters != null) {
			slideIndex++;
			// Wraps past the end back to 0; with 3 filters, index 2 becomes 3 and then 0.
			if (slideIndex > slideFilters.size() - 1 || slideIndex < 0) {
				slideIndex = 0;
			}
			return (LanSongFilter) slideFilters.get(slideIndex);
		}
		return null;

	}

	private LanSongFilter previousSlideFilter() {
		if (slideFilters != null) {
			slideIndex--;
			// Wraps below 0 to the last index; with 3 filters, index 0 becomes -1 and then 2.
			if (slideIndex > slideFilters.size() - 1 || slideIndex < 0) {
				slideIndex = slideFilters.size() - 1;
			}
			return (LanSongFilter) slideFilters.get(slideIndex);
		}
		return null;
	}

	/**
	 * Filter list given to setSlideFilterArray; null means sliding is off.
	 */
	private List slideFilters;
	private SubLayer rightSlideLayer;
	private SubLayer leftSlideLayer;
	/**
	 * Position in slideFilters, moved only by nextSlideFilter and previousSlideFilter, and reset
	 * to -1 when a new list is set.
	 */
	private int slideIndex = -1;

}
