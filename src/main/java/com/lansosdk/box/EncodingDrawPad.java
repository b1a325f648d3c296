/*
 * Composes a stack of layers on a dedicated OpenGL thread and sends each frame to an optional
 * display surface and, while a segment is recording, to a video encoder. startDrawPad runs run on
 * a new thread and waits up to 500 ms; run builds the EGL context and surfaces, creates a
 * RenderHandler2 on its own Looper, then wakes the caller through a shared lock. After that, layer
 * changes and encoder start or stop requested from other threads arrive as handler messages, while
 * the same calls made on the render thread act at once. Render and refresh messages end in
 * renderFrame, which checks layer readiness, picks a frame time from video pts or the wall clock,
 * and draws the display pass and then the encoder pass. releaseDrawPad posts MSG_QUIT, after which
 * run tears everything down in order on the same thread.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Timer;

public class EncodingDrawPad extends DrawPad implements Runnable {
    static final String LOG_TAG = LSLog.TAG;

    /**
     * Monitor for the handshake in which a caller thread blocks in waitForFrame and the render
     * thread wakes it through signalFrame after start-up, encoder stop or teardown.
     */
    private final Object lock = new Object();

    private Surface displaySurface = null;
    /**
     * Set true by signalFrame and cleared at the start of waitForFrame; the timed wait itself does
     * not read it.
     */
    private volatile boolean frameReady = false;


    /**
     * EGL window over displaySurface; stays null when no display surface was given, in which case
     * run marks the preview paused and renderFrame skips the display pass.
     */
    private SurfaceLayer displayWindow;
    /**
     * Present only between a successful configureVideo in startEncoder and stopEncoder or
     * teardown; together with encoderWindow it tells segmentStart and segmentStop whether a
     * segment is recording.
     */
    private MediaEncodeMuxer videoEncoder = null;
    /**
     * EGL window over the encoder's input surface; drawing into it and swapping buffers is how
     * frames reach the encoder.
     */
    private SurfaceLayer encoderWindow = null;

    private EglCore eglCore;

    /**
     * Created on the render thread inside run, so it is null until the pad has started;
     * package-visible because RefreshTimerTask posts to it.
     */
    RenderHandler2 renderHandler;


    /**
     * Frames handed to the encoder when presentation times are synthesized rather than taken from
     * the main video; reset at each encoder start so every segment counts from zero.
     */
    private long encodedFrameCount = 0;
    /**
     * Becomes true just before run wakes the starter and false when the Looper exits or the pad is
     * released; the add, remove and timer paths check it.
     */
    boolean running = false;
    /**
     * Result reported by startDrawPad; false when renderToSurface fails for the display surface.
     */
    private boolean started = false;


    /**
     * Target file for the encoder; isEncoderReady needs it, and only segmentStart assigns it, so
     * nothing is encoded before a segment is started.
     */
    private String outputPath = null;
    /**
     * Encoder frame size, bit rate and frame rate from setEncoderEnable; all four must be positive
     * for isEncoderReady.
     */
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    /**
     * Wall-clock milliseconds of the first frame after a runTime reset; later frames measure
     * elapsed time from it.
     */
    private long lastFrameTimeMillis = 0;

    private Thread renderThread;
    private boolean useMainVideoPts = false;

    /**
     * Period of the AUTO_FLUSH refresh timer, recomputed in run as 1000 / refreshRate, e.g. 25 fps
     * gives 40 ms.
     */
    private long frameIntervalMs = 40;
    private Timer refreshTimer = null;

    /**
     * Decides in updateLayers whether a frame waits for every layer to be renderable or composes
     * whatever is available.
     */
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * Frame rate for the AUTO_FLUSH timer; read once in run, where 0 means no timer is scheduled.
     */
    private int refreshRate = 0;

    /**
     * Microsecond wall-clock time of the latest refresh pause; recorded only while running.
     */
    private long pauseStartTimeUs = 0;
    /**
     * Total microseconds spent paused, subtracted from wall-clock frame times so a pause leaves no
     * jump in the timeline.
     */
    private long pausedDurationUs = 0;
    /**
     * Limits addMainVideoLayer to one successful call per pad.
     */
    private boolean mainVideoAdded = false;


    /**
     * Presentation time in nanoseconds computed for the frame being encoded.
     */
    private long presentationTimeNs = 0;
    /**
     * Starts at -1 so a first frame at time 0 still passes the strictly increasing check in
     * renderFrame.
     */
    private long lastPresentationNs = -1;


    /**
     * Latest video timestamp in nanoseconds, written by RenderHandler2.onFrame after removing the
     * stream's starting offset.
     */
    long videoTimestampNs = 0;
    /**
     * Value of videoTimestampNs when the current encoder started, subtracted so each segment's
     * video-driven times start near zero.
     */
    private long baseTimestampNs = -1;
    /**
     * Created with each encoder; maps presentation times through the current encode speed.
     */
    private TimeStretcher speedController;

    /**
     * Kept so an encoder started later picks up the last requested speed.
     */
    private float encodeSpeed = 1.0f;


    public EncodingDrawPad(Context context, int screenWidth, int screenHeight) {
        super(context, screenWidth, screenHeight);
        layers = new ArrayList<>();

    }

    /**
     * True only on the thread executing run; before run starts renderThread is null, so this is
     * false and callers take the message path.
     */
    private boolean isRenderThread() {
        if (Thread.currentThread() == renderThread) {
            return true;
        }
        return false;
    }

    public void setDisplaySurface(Surface surface) {
        displaySurface = surface;
    }


    /**
     * Only stores the encoder settings, with both dimensions passed through GlHelper.alignTo16;
     * the encoder itself starts once segmentStart supplies an output path.
     */
    public void setEncoderEnable(int encodeWidth, int encodeHeight, int encodeBitrate, int encodeFrameRate) {
        width = encodeWidth;
        height = encodeHeight;
        bitRate = encodeBitrate;
        frameRate = encodeFrameRate;

        width = GlHelper.alignTo16(width);
        height = GlHelper.alignTo16(height);
    }

    /**
     * Also false while recording is paused, which stopEncoder and pauseRecordDrawPad bring about,
     * so the encoder pass stops even with valid settings.
     */
    private boolean isEncoderReady() {
        if (width > 0 && height > 0 && bitRate > 0 && frameRate > 0 && outputPath != null) {
            if (!isRecordPaused()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The value is applied even while running; the error log is the only effect of calling it
     * late.
     */
    public void setUseMainVideoPts(boolean use) {
        if (running) {
            Log.e(LOG_TAG, "set use main Video pts ERROR!!!, DrawPad is using...");
        }
        this.useMainVideoPts = use;
    }

    /**
     * Updates the live time stretcher if an encoder exists and remembers the speed for the next
     * startEncoder.
     */
    public void adjustEncodeSpeed(float speed) {
        if (speedController != null) {
            speedController.setSpeed(speed);
        }
        encodeSpeed = speed;
    }

    /**
     * 立刻启动数据回调画面;
     */
    @Override
    public boolean startDrawPad() {
        // A second call while running does nothing and returns the earlier result. The wait lasts
        // at most 500 ms, so a slow start-up can return before run has set started.
        if (!running) {
            setOutFrameEnabled(true);
            new Thread(this).start();
            waitForFrame();
        }
        return started;
    }

    /***
     * 启动数据回调, 是否暂停解码后再启动;
     * @param pause 是否使用pause的方式启动.
     */
    public boolean startDrawPad(boolean pause) {
        // Setting the refresh pause before the thread starts makes every renderFrame return early
        // until refresh is resumed.
        setRefreshPaused(pause);
        return startDrawPad();
    }

    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }

    @Override
    public void release() {
        releaseDrawPad();
    }

    /**
     * 主动释放;
     */
    @Override
    public void releaseDrawPad() {
        // Recording and refresh are paused first so render messages still queued ahead of MSG_QUIT
        // compose nothing; the caller then waits up to 500 ms for run's teardown signal.
        if (running) {
            setOutFrameEnabled(false);
            pauseRecordDrawPad();
            pauseRefreshDrawPad();
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_QUIT));
            waitForFrame();
        }
        // Cleared even when the pad never ran or teardown has not finished within the wait.
        padActive = false;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }


    /**
     * Returns after a notify from signalFrame or after 500 ms, whichever comes first; an interrupt
     * is only logged.
     */
    private void waitForFrame() {
        frameReady = false;
        synchronized (lock) {
            try {
                lock.wait(500);
            } catch (InterruptedException ie) {
                Log.e(LOG_TAG, "wait time out:" + ie.toString());
            }
        }
    }

    private void signalFrame() {
        synchronized (lock) {
            frameReady = true;
            lock.notify();
        }
    }


    /**
     * Walks from the end so removing by index never shifts an element not yet visited.
     */
    private void releaseLayers() {
        synchronized (this) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer layer = layers.get(i);
                layer.releaseResources();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * Advances each layer's animations once per composed frame; renderFrame calls it from the
     * display pass, or from the encoder pass when the preview is paused.
     */
    private void prepareLayers() {
        synchronized (this) {
            for (Layer layer : layers) {
                layer.updateAnimations();
            }
        }
    }


    /**
     * Each layer's coordinates are fixed only around its own draw call and cleared right after.
     */
    @Override
    protected final void drawFrame() {
        for (final Layer layer : layers) {
            layer.fixCoordinate();
            layer.drawLayer();
            layer.clearCoordinate();
        }
    }


    /**
     * Draws every layer once into the current surface; the flag picks markPendingSetup for the
     * encoder pass and markDirty for the display pass before each draw.
     */
    private void updateLayersState(boolean isEncode) {
        synchronized (this) {
            for (final Layer layer : layers) {
                if (isEncode) {
                    layer.markPendingSetup();
                } else {
                    layer.markDirty();
                }
                layer.drawLayer();
            }
        }
    }


    /**
     * 启动编码器.
     */
    final boolean startEncoder() {

        // Runs only when settings and output path are valid, recording is not paused and no
        // encoder exists. A configure failure reports ERROR_ENCODER_START and leaves no encoder
        // behind.
        if ((isEncoderReady() && videoEncoder == null)) {

            videoEncoder = new MediaEncodeMuxer();
            speedController = new TimeStretcher();
            try {
                videoEncoder.configureVideo(width, height, bitRate, frameRate, this.outputPath);
            } catch (Exception e) {
                e.printStackTrace();
                sendStatusMessage(ERROR_ENCODER_START);
                videoEncoder = null;
                return false;
            }

            // The window over the encoder input surface must render before counters are reset and
            // the encoder started; if renderToSurface fails, stopEncoder releases both.
            encoderWindow = new SurfaceLayer(eglCore, videoEncoder.getInputSurface(), false);

            if (encoderWindow.renderToSurface()) {
                setRecordPaused(false);
                encodedFrameCount = 0;
                // Anchors video-driven times at the current video position, so a segment started
                // at 5 s of video begins at 0.
                baseTimestampNs = videoTimestampNs;
                presentationTimeNs = 0;
                lastPresentationNs = -1;
                speedController.reset();
                speedController.setSpeed(encodeSpeed);
                try {
                    videoEncoder.start();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    sendStatusMessage(ERROR_ENCODER_START);
                }

            } else {
                stopEncoder();
                sendStatusMessage(ERROR_ENCODER_START);
                return false;
            }

        } else {
            Log.e(LOG_TAG, "encoder start is error, may be param error or encoder is not null:");
            return false;
        }
        return false;
    }

    /**
     * Drains every pending encoded frame before releasing the muxer. The signal wakes a waiting
     * segmentStop, and pausing recording keeps isEncoderReady false so renderFrame does not start
     * a new encoder on the next frame.
     */
    final void stopEncoder() {
        if (videoEncoder != null) {
            videoEncoder.drainVideoAll();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (encoderWindow != null) {
            encoderWindow.release();
            encoderWindow = null;
        }
        signalFrame();
        setRecordPaused(true);
    }


    /**
     * 更新所有layer的动画和状态
     *
     * @return 返回当前layers是否可用.
     */
    private boolean updateLayers() {

        // In ALL_VIDEO_READY mode one unrenderable layer holds back the frame, e.g. a video layer
        // whose first picture has not arrived makes this return false; an empty layer list passes.
        // AUTO_FLUSH always returns true, calling isRenderable on each layer without using its
        // result, and any other mode returns false. onInit runs on every layer whenever the frame
        // proceeds.
        synchronized (this) {
            if (layers.isEmpty()) {
                LSLog.w("no layer in drawpad...");
            }
        }

        // Layers marked released are removed before readiness is checked, so they never hold back
        // a frame.
        removeFinishedLayers();

        synchronized (this) {
            if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                synchronized (this) {
                    for (final Layer layer : layers) {
                        if (!layer.isRenderable()) {
                            return false;
                        }
                    }
                    for (final Layer layer : layers) {
                        layer.onInit();
                    }

                    return true;
                }
            } else if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                synchronized (this) {
                    for (final Layer layer : layers) {
                        layer.isRenderable();
                        layer.onInit();
                    }
                }
                return true;
            }

            return false;
        }
    }

    /**
     * GL's main work method.We use this thread to create can render OpenGL environment;
     */
    @Override
    public void run() {
        try {

            // Recorded first so isRenderThread is accurate for any layer calls made during
            // start-up.
            renderThread = Thread.currentThread();

            // checkPadSize comes from the base class; when set, the encoder size is aligned again.
            if (checkPadSize) {
                height = GlHelper.alignTo16(height);
                width = GlHelper.alignTo16(width);
            }
            // Set up EGL;
            eglCore = new EglCore(null, 1);

            // The display surface is optional; without one only the encoder pass can run.
            if (displaySurface != null) {

                displayWindow = new SurfaceLayer(eglCore, displaySurface, false);
                started = displayWindow.renderToSurface();
                // Failure releases the EGL context and wakes startDrawPad, which then returns
                // false; the Looper is never started.
                if (!started) {

                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }

                    signalFrame();
                    return;
                }
            }


            // Encodes from the first frame only when an output path already exists; otherwise
            // segmentStart starts the encoder later.
            if (isEncoderReady()) {
                startEncoder();
            }


            // The Looper must exist before RenderHandler2 is constructed, because a Handler binds
            // to the calling thread's Looper.
            Looper.prepare();
            renderHandler = new RenderHandler2(this, this);

            encodedFrameCount = 0;

            // Only AUTO_FLUSH with a non-zero rate gets a timer; otherwise frames are composed
            // when RenderHandler2.onFrame posts a render or a layer removal calls refreshFrame.
            if (updateMode == DrawPadUpdateMode.AUTO_FLUSH && refreshRate != 0) {
                frameIntervalMs = 1000 / refreshRate;
                refreshTimer = new Timer();
                refreshTimer.schedule(new RefreshTimerTask(this), 0, frameIntervalMs);
            }

            // Makes one surface current so the GL calls that follow, such as
            // LayerShader.initLayer, have a context; the display surface wins when both exist.
            if (displayWindow != null) {
                displayWindow.makeCurrent();
                GlHelper.setViewport(padWidth, padHeight);
            } else if (encoderWindow != null) {
                encoderWindow.makeCurrent();
                GlHelper.setViewport(width, height);
            }
            // Missing surfaces are marked paused so renderFrame skips the pass that has nowhere to
            // draw.
            if (displayWindow == null) {
                setPreviewPausedFlag(true);
            }

            if (encoderWindow == null) {
                setRecordPaused(true);
            }


            // running is set before signalFrame so the caller sees it as soon as startDrawPad
            // returns.
            started = true;
            GlHelper.resetGlState();
            running = true;
            signalFrame();
            LayerShader.initLayer();
            // Blocks handling messages until MSG_QUIT quits the Looper; everything below is
            // teardown on this same thread.
            Looper.loop();
            running = false;

            LayerShader.releaseLayer();
            // The timer is cancelled before layers and surfaces go away so no further refresh
            // messages are posted.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            encodedFrameCount = 0;
            // Because the encoder is released and cleared here, stopEncoder below skips draining
            // and only frees the encoder window and signals.
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            releaseLayers();

            if (displayWindow != null) {
                displayWindow.release();
                displayWindow = null;
            }
            stopEncoder();

            // The base class is released while the EGL context still exists; the context goes
            // last.
            super.release();

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            displaySurface = null;
            setRecordPaused(true);

            // Wakes releaseDrawPad's wait, then reports the end of the run.
            signalFrame();
            sendEndMessage();

        } catch (Exception e) {
            // Any failure still wakes a waiting caller before the error is reported.
            signalFrame();
            e.printStackTrace();
            sendStatusMessage(ERROR_EXECUTE);
        }
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (running) {
            Looper.myLooper().quit();
            running = false;
        }
        running = false;
    }


    //==========================================
    //以下是外部调用的接口;
    //==========================================


    /***
     * 这个drawPad 刷新的模式: 所有layer都ready了,才进行合成(两个图层,一个是视频,一个为图片,编码出来的就是视频)
     * <p>
     * 还是 图层随机合成,有图层就合成到视频帧中(如两个图层,一个是视频,一个图片;编码第一帧只有图片,后面编码进来的就是两个图层的混合效果;
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // refreshRate is read only when run starts, so a later change does not retime a running
        // timer. AUTO_FLUSH turns off main-video timing so frame times come from the wall clock,
        // though a later addMainVideoLayer turns it back on.
        synchronized (this) {
            updateMode = mode;
            refreshRate = fps;

            if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                useMainVideoPts = false;
            }
        }
    }

    public void bringLayerToFront(Layer layer) {
        // Reordering is always queued to the render thread and is ignored before the pad has
        // started.
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_BRING_TO_FRONT, layer));
        }
    }

    public void bringLayerToBack(Layer layer) {
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_BRING_TO_BACK, layer));
        }
    }

    public void changeLayerLayPosition(Layer bottomLayer, int position) {
        // Both reorder forms travel as a LayerReorder in one MSG_CHANGE_POSITION message.
        if (renderHandler != null && bottomLayer != null) {
            renderHandler.changeLayerOrder(new LayerReorder(bottomLayer, position));
        }
    }

    public void swapTwoLayerPosition(Layer bottomLayer, Layer topLayer) {
        if (renderHandler != null && bottomLayer != null && topLayer != null) {
            renderHandler.changeLayerOrder(new LayerReorder(bottomLayer, topLayer));
        }
    }

    public void segmentStart() {
        // Each call chooses a new file from OutputPaths. Recording is resumed so isEncoderReady
        // passes when the render thread handles MSG_START_ENCODER; renderHandler must already
        // exist, so the pad must have started.
        outputPath = OutputPaths.newVideoPath();
        if ((videoEncoder == null) && (encoderWindow == null)) {
            resumeRecordDrawPad();
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_START_ENCODER));
        }
    }

    public String segmentStop() {
        // Recording is paused first so the render thread stops feeding frames, then the caller
        // waits up to 500 ms for stopEncoder's signal before returning the segment's path; null
        // means no segment was recording.
        if ((videoEncoder != null) && (encoderWindow != null)) {
            pauseRecordDrawPad();

            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_STOP_ENCODER));
            waitForFrame();
        } else {
            return null;
        }
        return outputPath;
    }

    @Override
    public void pauseRefreshDrawPad() {
        // The pause start is kept in microseconds to match pausedDurationUs.
        super.pauseRefreshDrawPad();
        if (running) {
            pauseStartTimeUs = System.currentTimeMillis() * 1000;
        }
    }

    @Override
    public void resumeRefreshDrawPad() {
        super.resumeRefreshDrawPad();
        // Adds the pause length: paused at 10,000,000 and resumed at 12,500,000 microseconds adds
        // 2,500,000, which renderFrame subtracts from wall-clock frame times.
        if (pauseStartTimeUs > 0) {
            long currentTimeUs = System.currentTimeMillis() * 1000;
            pausedDurationUs += currentTimeUs - pauseStartTimeUs;
        }
    }

    public VideoLayer addMainVideoLayer(int videoWidth, int videoHeight, LanSongFilter filter) {

        // Succeeds once per pad and only while running. The layer gets renderHandler, which
        // implements FrameCallback, and uses timestamps, so from here on frames are timed by the
        // video's pts; the same error is logged whatever condition failed.
        if (videoWidth > 0 && videoHeight > 0 && running && !mainVideoAdded) {

            VideoLayer layer = new VideoLayer(this.context, renderHandler, null, videoWidth, videoHeight, padWidth, padHeight, filter, updateMode);

            layer.setUseTimestamp(true);

            // On the render thread the layer is attached at once; from any other thread attachment
            // is queued, while prepareLayer below still runs immediately on the calling thread.
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            useMainVideoPts = true;
            mainVideoAdded = true;
            return layer;
        } else {
            Log.e(LOG_TAG, "video width or height  is zero .add Video AeLayer Error");
            return null;
        }
    }


    public TwoVideoLayer addTwoVideoLayer(int videoWidth, int videoHeight) {
        // Same attachment path as addVideoLayer; it leaves the timing mode and the single
        // main-video limit untouched.
        if (videoWidth > 0 && videoHeight > 0 && running) {
            TwoVideoLayer layer = new TwoVideoLayer(this.context, renderHandler, null, null, videoWidth, videoHeight, padWidth, padHeight, updateMode);

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "video width or height  is zero .add Video AeLayer Error");
            return null;
        }
    }


    /**
     * 根据Video的宽度和高度,添加一个VideoLayer;
     *
     * @param videoWidth  视频宽度
     * @param videoHeight 视频高度
     */
    public VideoLayer addVideoLayer(int videoWidth, int videoHeight, LanSongFilter filter) {

        // Unlike addMainVideoLayer, any number may be added and frame timing is left unchanged.
        if (videoWidth > 0 && videoHeight > 0 && running) {
            VideoLayer layer = new VideoLayer(this.context, renderHandler, null, videoWidth, videoHeight, padWidth, padHeight, filter, updateMode);

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "video width or height  is zero .add Video AeLayer Error");
            return null;
        }
    }

    /***
     * 添加自定义layer到框架中
     */
    public boolean addCustemLayer(Layer layer) {
        // Returns false when the pad is not running; otherwise the caller's layer takes the same
        // direct-or-queued attachment.
        if (renderHandler != null && running) {

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return true;
        } else {
            return false;
        }
    }


    /**
     * 根据Bitmap,添加一个BitmapLayer;
     *
     * @param bitmap BitmapLayer的原图
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
        // Layer sized to the pad; returns null with a log when the pad is not running.
        if (renderHandler != null && running) {
            BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add BitmapLayer error!");
            return null;
        }

    }

    public TextureLayer addTextureLayer(int textureID, int width, int height, LanSongFilter filter) {
        // width and height here describe the given texture and shadow the encoder fields of the
        // same names.
        if (renderHandler != null && running) {
            TextureLayer layer = new TextureLayer(textureID, width, height, padWidth, padHeight, filter, updateMode);

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add BitmapLayer error!");
            return null;
        }

    }

    /**
     * 添加数据driver接受的layer;
     */
    @Override
    public DataLayer addDataLayer(int layerWidth, int layerHeight) {
        // layerWidth and layerHeight are the layer's own data size; the pad size is passed
        // alongside for placement.
        if (renderHandler != null && running) {
            DataLayer layer = new DataLayer(layerWidth, layerHeight, padWidth, padHeight, null, updateMode);

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add DataLayer error!");
            return null;
        }

    }


    public GifLayer addGifLayer(String path) {

        // GIF read from a file path; the overload below differs only in loading from a resource.
        if (renderHandler != null && running) {
            GifLayer layer = new GifLayer(path, padWidth, padHeight, null, updateMode);

            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add gifPath error!");
            return null;
        }
    }

    public GifLayer addGifLayer(int resourceId) {

        if (renderHandler != null && running) {
            GifLayer layer = new GifLayer(this.context, resourceId, padWidth, padHeight, null, updateMode);
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add gifPath error!");
            return null;
        }
    }


    public MVLayer addMVLayer(String rgbPath, String alphaPath) {

        // This overload passes two false flags to MVLayer; the next one forwards the caller's
        // autoEncode instead.
        if (renderHandler != null && running) {
            MVLayer layer = new MVLayer(rgbPath, alphaPath, false, false, padWidth, padHeight, updateMode);
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add MVLayer error!");
            return null;
        }
    }

    public MVLayer addMVLayer(String path, String alphaPath, boolean autoEncode) {

        if (renderHandler != null && running) {
            MVLayer layer = new MVLayer(path, alphaPath, autoEncode, padWidth, padHeight, updateMode);
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add MVLayer error!");
            return null;
        }
    }


    /**
     * 添加一个view layer.
     */
    public ViewLayer addViewLayer() {
        // Pad-sized view layer; returns null with a log when the pad is not running.
        if (renderHandler != null && running) {
            ViewLayer layer = new ViewLayer(padWidth, padHeight, null, updateMode);
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            Log.e(LOG_TAG, "DrawPad is not running . add ViewLayer error!");
            return null;
        }
    }

    /**
     * 添加一个canvas layer;
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        // Unlike most other add methods, returns null without logging when the pad is not running.
        if (renderHandler != null && running) {
            CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        }
        return null;
    }


    /**
     * 添加YUV layer
     */
    public YUVLayer addYUVLayer(int width, int height) {

        // width and height here are the YUV frame size and shadow the encoder fields of the same
        // names.
        if (renderHandler != null && running) {
            YUVLayer layer = new YUVLayer(this.context, width, height, padWidth, padHeight, null, updateMode);
            if (isRenderThread()) {
                attachLayer(layer);
            } else {
                renderHandler.addLayer(layer);
            }
            layer.prepareLayer();
            return layer;
        } else {
            return null;
        }

    }

    /**
     * 移除layer 将layer加入到待移除队列里.然后在下一次的renderFrame里检测并删除.
     *
     * @param layer 移除的layer对象.
     */
    @Override
    public void removeLayer(Layer layer) {

        if (renderHandler != null && running) {
            // The layer is marked released first, so even before a queued MSG_REMOVE_LAYER is
            // handled the next frame drops it in removeFinishedLayers.
            layer.markReleased();

            if (isRenderThread()) {
                detachAndReleaseLayer(layer);
            } else {
                renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_REMOVE_LAYER, layer));
            }
        } else {
            Log.w(LOG_TAG, "DrawPad is not running . remove layer failed!");
        }
    }


    @Override
    public void removeAllLayer() {
        if (renderHandler != null && running) {
            // Clears immediately on the render thread, otherwise through MSG_REMOVE_ALL.
            if (isRenderThread()) {
                releaseAllLayers();
            } else {
                renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler2.MSG_REMOVE_ALL));
            }
        } else {
            Log.w(LOG_TAG, "DrawPad is not running . remove layer failed!");
        }

    }

    /**
     * Null until run has created it.
     */
    public RenderHandler2 getHandler() {
        return renderHandler;
    }


    //==========================================
    //以下是内部函数
    //==========================================
    void attachLayer(Layer layer) {
        // Runs on the render thread, directly or from MSG_ADD_LAYER, so initFilters has the GL
        // context; a null layer is ignored.
        if (layer != null) {
            layer.initFilters();
            addLayer(layer);
        }
    }

    final void detachAndReleaseLayer(Layer layer) {
        if (layer != null) {
            detachLayer(layer);
            layer.releaseResources();
            // Redraws right after the removal so the surfaces stop showing the layer without
            // waiting for the next frame message.
            refreshFrame();
        }
    }


    /**
     * Lets renderFrame decide whether a frame held back by an unready layer should be retried
     * after clean-up.
     */
    private boolean hasReleasedLayer() {
        if (layers.isEmpty()) {
            return false;
        }

        boolean hasFlag = false;
        for (Layer l : layers) {
            if (l.isReleased()) {
                hasFlag = true;
                break;
            }
        }
        return hasFlag;
    }

    private void removeFinishedLayers() {
        boolean needRemove;
        // Removes one layer per pass and restarts, because continuing the for-each after a removal
        // would throw ConcurrentModificationException; three layers with two released take three
        // passes, and an emptied list ends the loop early.
        do {
            if (layers.isEmpty()) {
                break;
            }
            needRemove = false;
            for (Layer l : layers) {
                if (l.isReleased()) {
                    layers.remove(l);
                    l.releaseResources();
                    needRemove = true;
                    break;
                }
            }
        } while (needRemove);

    }

    /**
     * Composes one frame: timing first, then the display pass, then the encoder pass. Each pass
     * makes its own surface current before drawing. A paused pad composes nothing.
     */
    private void renderFrame() {
        if (isRefreshPaused()) {
            return;
        }
        renderLayers();
        // When updateLayers refuses the frame, control skips to the clean-up after this block.
        if (updateLayers()) {
            removeFinishedLayers();
            long time;
            if (useMainVideoPts) {
                // Main-video timing converts the normalized video pts from nanoseconds to
                // microseconds.
                time = videoTimestampNs / 1000;
            } else {
                long currentTime = System.currentTimeMillis();
                // The first frame after a runTime reset uses runTime and starts the clock; later
                // frames add elapsed time and subtract pauses, e.g. runTime 0, 2,000 ms elapsed
                // and 500,000 microseconds paused give 1,500,000 microseconds.
                if (lastFrameTimeMillis != 0 && !runTimeReset) {
                    long timeDiff = currentTime - lastFrameTimeMillis;
                    time = runTime + timeDiff * 1000 - pausedDurationUs;
                } else {
                    time = runTime;
                    lastFrameTimeMillis = currentTime;
                    runTimeReset = false;
                }
            }

            // Progress listeners and every layer receive the same frame time in microseconds.
            sendProgressMessage(time);
            notifyThreadProgress(time);
            for (final Layer layer : layers) {
                layer.setTimeUs(time);
            }
            // Display pass, skipped while the preview is paused or absent; a shader build failure
            // reports status -105 and draws nothing.
            if (!isPreviewPaused()) {
                if (displayWindow != null) {
                    displayWindow.makeCurrent();
                    GlHelper.setViewport(padWidth, padHeight);
                    GlHelper.resetGlState();

                    if (!LayerShader.buildLayer(0f, 0f, 0f, 0f, 2)) {
                        sendStatusMessage(-105);
                    } else {
                        prepareLayers();

                        updateLayersState(false);
                        LayerShader.destoryLayer();

                        renderOutFrame(time);

                        if (isSnapShotPending()) {
                            captureSnapShot();
                        }
                        // The display presentation time converts the frame time from microseconds
                        // to nanoseconds.
                        displayWindow.setPresentationTime(time * 1000);

                        displayWindow.swapBuffers();
                    }
                }
            }

            // Encoder pass; a missing encoder is started here when settings and output path allow
            // it.
            if (isEncoderReady()) {
                if (encoderWindow == null) {
                    startEncoder();
                }
                if (encoderWindow != null) {

                    // Video-driven time is relative to encoder start; otherwise time is
                    // synthesized from the frame count, falling back to 25 fps. At 30 fps count 3
                    // gives 3 × 1,000,000 / 30 = 100,000 microseconds, stored as 100,000,000 ns.
                    if (useMainVideoPts) {
                        presentationTimeNs = videoTimestampNs - baseTimestampNs;
                    } else {
                        long num;
                        if (this.frameRate <= 0) {
                            num = encodedFrameCount * 1000000 / 25;
                        } else {
                            num = (encodedFrameCount * 1000000) / this.frameRate;
                        }
                        presentationTimeNs = num * 1000;
                        encodedFrameCount += 1;
                    }

                    // Presentation times must rise strictly; a repeated video pts, such as the
                    // same decoded frame refreshed twice, is dropped with a log.
                    if (presentationTimeNs > lastPresentationNs) {

                        encoderWindow.makeCurrent();
                        GlHelper.setViewport(width, height);


                        if (!LayerShader.buildLayer(0f, 0f, 0f, 0f, 2)) {
                            sendStatusMessage(-105);
                            return;
                        }
                        // When the display pass did not run, animations are advanced here instead,
                        // so they move once per frame either way.
                        if (isPreviewPaused()) {
                            prepareLayers();
                        }
                        updateLayersState(true);

                        LayerShader.destoryLayer();

                        // Pulls output the encoder has already produced before this frame is
                        // submitted.
                        videoEncoder.drainVideo(false);
                        lastPresentationNs = presentationTimeNs;


                        long adjustedNs = presentationTimeNs;

                        // The stretcher maps the time for the encode speed; only a positive result
                        // is submitted, so a frame mapped to 0 is drawn but not swapped to the
                        // encoder.
                        if (speedController != null) {
                            adjustedNs = speedController.adjustTime(presentationTimeNs);
                        }

                        if (adjustedNs > 0) {
                            encoderWindow.setPresentationTime(adjustedNs);
                            encoderWindow.swapBuffers();
                            // Run time is reported in microseconds.
                            sendRunTimeMessage(adjustedNs / 1000);
                        }
                    } else {
                        Log.e(LOG_TAG, "encode error; drop this frame!! current TimeStamp (NS):" + presentationTimeNs + " last :" + lastPresentationNs);
                    }
                }
            }
            return;
        }

        // A frame held back while some layer is marked released is retried once those layers are
        // gone, since they may have been what blocked it.
        if (hasReleasedLayer()) {
            removeFinishedLayers();
            renderFrame();
        }

        // Encoder output is still drained when no frame was composed.
        if (isEncoderReady() && encoderWindow != null) {
            videoEncoder.drainVideo(false);
        }
    }

    /**
     * Entry point for render and refresh messages and for layer removal; layers released during
     * the frame are cleared afterwards.
     */
    final void refreshFrame() {
        renderFrame();
        removeFinishedLayers();
    }


}
