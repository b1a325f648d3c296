/*
 * Renders a stack of layers onto a caller-supplied Surface on its own thread: a decoded video,
 * bitmaps, AE animation layers and MV video-plus-mask layers. Frames are paced to a frame rate,
 * and an audio track can play alongside them. Layers are added before start; startDrawPad spawns a
 * thread running run(), which derives the size and frame rate from the layers, then renderLoop
 * sets up EGL and draws frames until the finish check passes or running is cleared, then tears
 * everything down. The caller and render threads hand off through waitSignal/signal on a shared
 * lock. startDrawPad therefore returns once drawing has begun or setup gave up, and stop/cancel
 * return once the loop has released its resources.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.IOException;
import java.util.ArrayList;

/**
 * AE预览用的DrawPad, 在独立线程中把各图层渲染到外部设置的Surface上.
 */
public class DrawPadAePreviewRunnable extends DrawPad implements Runnable {
    private final static String logTag = LSLog.TAG;
    //
    private final Object lock = new Object();
    /**
     * Callers clear this before starting or stopping the thread, and signal() sets it, so a signal
     * sent before the wait begins is not lost.
     */
    private volatile boolean signaled = false;// 在waitSignal()和signal()中使用
    /**
     * Value returned by startDrawPad; it becomes true only once the output surface is set up for
     * rendering.
     */
    private boolean started = false;
    /**
     * The render loop runs while this is true; clearing it from another thread makes the loop exit
     * at its next check.
     */
    private boolean running = false;
    /**
     * When true, the loop ends without sending the end message.
     */
    private boolean cancelled = false;

    /**
     * Zero means unset, and run() then takes the size from an MV or AE layer.
     */
    private int width = 0;
    private int height = 0;
    private String sourcePath;

    // 当前解码的input视频层,注意:可以为空(画布上没有视频可录制)
    private BitmapLayer2 mainVideoLayer;

    private int bitRate = 0;// 录制时的BitRate
    /**
     * Counts frames whose timestamp is synthesised because no layer supplies one; frame n gets
     * n*1000000/frameRate microseconds.
     */
    private long frameCounter = 0;
    private int frameRate = 0; // 录制时的frameRate
    private long lastTimestamp = 0;
    /**
     * Set in run() to 1000/frameRate; the default 40 matches 25 fps.
     */
    private long frameIntervalMs = 40;

    private Context context3;

    private ArrayList layers3;// 每个画面层
    private SurfaceLayer encoder;// 录制用的编码器.

    private EglCore eglCore;// 创建一个Core,后面创建的surface都基于这个Core;
    private Surface outputSurface = null;
    private MediaPlayer audioPlayer;
    private String audioPath = null;

    private final Object frameLock = new Object();
    /**
     * Number of frames swapped to the surface, reset to 0 when the loop starts; guarded by
     * frameLock because it is read from other threads.
     */
    private int currentFrame = 0;
    private long pendingTime = 0;

    // 是否有MvLayer图层
    private boolean hasMvLayer = false;
    // 是否有AeLayer图层
    private boolean hasAeLayer = false;
    //
    private long cachedDuration = -1;
    /**
     * -1 means not yet read from the first layer of that type; getDuration fills these once.
     */
    private long mvDuration = -1;
    private long aeDuration = -1;

    /**
     * Starts an empty pad whose size stays zero until updateDrawPadSize is called or run() derives
     * it from a layer.
     */
    public DrawPadAePreviewRunnable(Context cxt) {
        super(cxt);
        context3 = cxt;
        layers3 = new ArrayList();
    }

    /**
     * 用1个视频文件创建主视频层.
     *
     * @param cxt  Context参数
     * @param path 要被解码的文件.
     * @throws IOException 本地文件错误或不存在等.
     */
    public DrawPadAePreviewRunnable(Context cxt, String path) throws IOException {
        // Prepares a frame reader for the file, sizes the pad from its media info and makes the
        // video the first layer. If the file has audio, the same file is played as sound. Throws
        // IOException when prepare fails.
        super(cxt);
        this.context3 = cxt;
        this.layers3 = new ArrayList();

        BoxFrameReader bitmapSource = new BoxFrameReader(path);
        if (bitmapSource.prepare()) {
            this.sourcePath = path;
            this.width = bitmapSource.mediaInfo.getWidth();
            this.height = bitmapSource.mediaInfo.getHeight();

            // Being first in the list, this layer is drawn first, beneath every layer added later.
            this.mainVideoLayer = new BitmapLayer2(bitmapSource, width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
            this.layers3.add(mainVideoLayer);

            if (bitmapSource.mediaInfo.isHaveAudio()) {
                this.audioPath = path;
            }
        } else {
            throw new IOException("您输入的文件异常,请用MediaInfo.checkFile检查下是否有效");
        }
    }

    /***
     * 在运行中重新设置DrawPad的大小
     */
    @Override
    public void updateDrawPadSize(int w, int h) {
        // Only the fields are stored; run() reads them once at start to size the pad and layers.
        width = w;
        height = h;
    }

    /**
     * Must be set to a valid surface before startDrawPad, otherwise run() exits without drawing.
     */
    public void setSurface(Surface surface) {
        outputSurface = surface;
    }


    @Override
    public boolean startDrawPad() {
        // Blocks until the render thread signals. If already running, no new thread is made and
        // the current started value is returned.
        if (!running) {
            signaled = false;
            Thread dpThread = new Thread(this);
            dpThread.start();
            waitSignal();
        }
        return started;
    }

    @Override
    public void run() {

        // With no layers there is nothing to draw, so started is left false and the waiting caller
        // is released.
        if (layers3.size() == 0) {
            started = false;
            signal();
            return;
        }

        // 判断下输出surface是否正确
        if (outputSurface == null || (!outputSurface.isValid())) {
            signal();
            return;
        }

        // Each MV or AE layer overwrites the size, so the last such layer in the list decides it.
        if (width == 0 || height == 0) {
            for (Object o : layers3) {
                Layer layer = (Layer) o;
                if (layer instanceof MvLayer) {
                    width = ((MvLayer) layer).layerWidth;
                    height = ((MvLayer) layer).layerHeight;
                }

                if (layer instanceof AEJsonLayer) {
                    width = ((AEJsonLayer) layer).width;
                    height = ((AEJsonLayer) layer).height;
                }
            }
        }

        // The pad size is applied before the layers get it, so the layers and the scaling in
        // renderLoop see the same size.
        super.updateDrawPadSize(width, height);

        for (Object o : layers3) {
            Layer layer = (Layer) o;

            layer.setPadSize(width, height);
        }

        // 在drawpad中, 如果有视频层;则输出取视频层的帧率
        if (mainVideoLayer != null) {
            // The bit rate defaults to 1.5 times the source video's bit rate.
            if (bitRate == 0)
                bitRate = (int) ((mainVideoLayer.bitmapSource.mediaInfo.vBitRate * 1.5f));

            if (frameRate == 0)
                frameRate = (int) (mainVideoLayer.bitmapSource.mediaInfo.vFrameRate);//默认为输入源视频的帧率;
        } else { // 没有主要视频层
            if (hasMvLayer) {
                for (Object o : layers3) {
                    Layer layer = (Layer) o;

                    if (layer instanceof MvLayer) {
                        // 取mv视频的帧率
                        frameRate = (int) (((MvLayer) layer).mediaInfo.vFrameRate + 0.5f);
                        break;
                    }
                }
            } else if (hasAeLayer) {
                for (Object o : layers3) {
                    Layer layer = (Layer) o;

                    if (layer instanceof AEJsonLayer) {
                        // 取AE动画的帧率
                        frameRate = (int) (((AEJsonLayer) layer).getDrawable().getComposition().getFrameRate() + 0.5f);
                        break;
                    }
                }
            }
        }
        //

        if (frameRate == 0) {
            Log.w(logTag, "enc frame rate is 0; setting to 15");
            frameRate = 15;
        }
        // Integer division, so 30 fps gives 33 ms.
        frameIntervalMs = 1000 / frameRate;

        if (bitRate <= 0 && mainVideoLayer != null) {
            bitRate = (int) ((mainVideoLayer.bitmapSource.mediaInfo.vBitRate * 1.5f));
        }

        bitRate = GlHelper.getBufferSize(width * height, bitRate);

        try {
            //如果有要播放的音乐.
            if (audioPath != null) {
                // The audio is prepared on the render thread before any GL setup; a failure here
                // lands in the catch below.
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(audioPath);
                audioPlayer.prepare();
            }

            cancelled = false;
            renderLoop();
        } catch (Exception e) {
            // Any failure in audio setup or renderLoop reports an error, frees GL and surface
            // resources, and signals so a waiting caller is not stuck.
            Log.e(logTag, "DrawPad run is error!!!");
            sendStatusMessage(ERROR_EXECUTE);
            LayerShader.releaseLayer();

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            running = false;

            e.printStackTrace();
            signal();
        }

    }

    private void renderLoop() {

        eglCore = new EglCore(null, 1);

        if (outputSurface != null) {
            // If the surface cannot be bound for rendering, EGL is released and the caller is
            // signalled with started still false.
            encoder = new SurfaceLayer(eglCore, outputSurface, false);
            started = encoder.renderToSurface();
            // 无法渲染到surface
            if (!started) {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                signal();
                return;
            }
        }

        // The EGL context must be current on this thread before any GL call that follows.
        encoder.makeCurrent();

        GlHelper.setViewport(width, height);
        GlHelper.resetGlState();
        LayerShader.initLayer();

        for (Object o : layers3) {
            Layer layer = (Layer) o;
            layer.initFilters();
            layer.setScaledValue(padWidth, padHeight);

        }

        // Audio starts just before the first frame so both begin together.
        if (audioPlayer != null) {
            audioPlayer.start();
        }

        running = true;
        started = true;
        // Wakes startDrawPad, which then returns true.
        signal();
        long deltaTime = 0;

        currentFrame = 0;

        while (!isFinished() && running) {
            long timeAtStart = System.currentTimeMillis();

            long currentProgress = -1;
            if (!isFinished()) {

                // Each MV layer uploads its next frame and reports progress, so the last MV layer
                // in the list wins; every layer advances its animations.
                for (Object o : layers3) {
                    Layer layer = (Layer) o;

                    if (layer instanceof MvLayer) {
                        currentProgress = ((MvLayer) layer).uploadFrame();
                    }
                    layer.updateAnimations();
                }

                // Finish is checked again after uploading, so a source that just ended exits
                // without drawing an extra frame.
                if (!isFinished()) {
                    // Timestamp priority: main video position, then MV progress, then the first AE
                    // layer's next frame time, then a synthesised time.
                    if (mainVideoLayer != null) {
                        currentProgress = mainVideoLayer.bitmapSource.getCurrentTimestamp();
                    } else if (currentProgress == -1) {// 没有使用视频图层, 而是用的AE图层;
                        if (hasAeLayer) {
                            AEJsonLayer aeJsonLayer = null;
                            for (Object o : layers3) {
                                Layer layer = (Layer) o;

                                if (layer instanceof AEJsonLayer) {
                                    aeJsonLayer = (AEJsonLayer) layer;
                                    break;
                                }
                            }
                            if (aeJsonLayer != null) {
                                currentProgress = aeJsonLayer.getNextFrameTimeUs();
                            }
                        }
                    }

                    if (currentProgress == -1) {
                        if (frameRate <= 0) {//没有输入文件,构建一个帧率.
                            // For example, at 25 fps the 50th frame gets 2000000 microseconds.
                            currentProgress = (frameCounter * 1000000) / 25;
                        } else {
                            currentProgress = (frameCounter * 1000000) / frameRate;
                        }
                        frameCounter++;
                    }
                } else {
                    break;
                }
            }

            long logicTime = System.currentTimeMillis() - timeAtStart;//逻辑运行时间

            // The interval minus the time spent on this frame's logic and on the last draw, less a
            // 2 ms margin. E.g. 40-5-10=25 gives a 23 ms sleep, and a negative result gives none.
            int timeToSleep = (int) (frameIntervalMs - logicTime - deltaTime);
            timeToSleep = (timeToSleep - 2 > 0) ? timeToSleep - 2 : 0;
            GlHelper.sleepMillis(timeToSleep);

            // deltaTime holds the draw start time here and becomes the draw duration after the
            // swap.
            deltaTime = System.currentTimeMillis();
            //Now Draw This frame
            long timestamp = currentProgress;

            // If the layer pass cannot be built, status -105 is sent, and the frame is still
            // swapped.
            if (LayerShader.buildLayer(0, 0, 0, 0, 3)) {
                for (Object layer : layers3) {
                    ((Layer) layer).drawLayer();
                }
                LayerShader.destoryLayer();

                sendRunTimeMessage(timestamp);// 回调当前时间戳
            } else {
                sendStatusMessage(-105);
            }

            // Converts the microsecond timestamp to nanoseconds for the presentation time.
            encoder.setPresentationTime(timestamp * 1000L);
            encoder.swapBuffers();
            deltaTime = System.currentTimeMillis() - deltaTime;


            synchronized (frameLock) {
                currentFrame++;
            }

        }

        // Teardown order: layer resources, the surface wrapper, the base pad, then EGL, then temp
        // files, the end message and the final signal.
        for (Object layer : layers3) {
            ((Layer) layer).releaseResources();
        }
        mainVideoLayer = null;

        running = false;

        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        super.release();

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        deleteTempFiles();


        // cancelDrawPad sets cancelled, so a cancelled run sends no end message.
        if (!cancelled) {
            sendEndMessage();
        }

        signal();
    }

    /**
     * The main video decides when one exists. Otherwise the first AE layer decides, then the first
     * MV layer. With only bitmap layers it never finishes and runs until stopped.
     */
    private boolean isFinished() {
        if (mainVideoLayer != null) {
            return mainVideoLayer.isSourceReady();
        } else {
            for (Object o : layers3) {
                Layer layer = (Layer) o;
                if (layer instanceof AEJsonLayer) {
                    return ((AEJsonLayer) layer).isRendererFinished();
                }
            }

            for (Object o : layers3) {
                Layer layer = (Layer) o;
                if (layer instanceof MvLayer) {
                    return ((MvLayer) layer).isEndOfStream();
                }
            }
        }

        return false;
    }

    /**
     * 给DrawPad增加1个图片的Layer层画面.
     * <p>
     * 注意,需要在调用start之前调用.
     *
     * @param bmp 待显示的图片
     * @return 生成的BitmapLayer层.
     */

    public BitmapLayer addBitmapLayer(Bitmap bmp) {
        // Returns null for a missing or empty bitmap.
        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
            BitmapLayer layer = new BitmapLayer(bmp);
            layers3.add(layer);
            return layer;
        }
        return null;
    }

    public AEJsonLayer addAeLayer(LSOAeDrawable drawable) {
        // Accepted only before running and only when the drawable has a composition; otherwise
        // null.
        if (!running && drawable != null && drawable.getComposition() != null) {
            AEJsonLayer aeJsonLayer = new AEJsonLayer(drawable, drawable.getComposition().getWidth(), drawable.getComposition().getHeight()
            );
            hasAeLayer = true;
            layers3.add(aeJsonLayer);
            return aeJsonLayer;
        }
        return null;
    }

    public MvLayer addMVLayer(String mv, String alpha) {
        //
        BoxMediaInfo mvInfo = new BoxMediaInfo(mv, false);
        //
        BoxMediaInfo maskInfo = new BoxMediaInfo(alpha, false);

        // Both files must prepare and the pad must not be running; otherwise a warning is logged
        // and null returned.
        if (mvInfo.prepare() && maskInfo.prepare() && !running) {
            //根据解码生成的MediaInfo，创建一个MvLayer层。
            MvLayer mvlayer = new MvLayer(mvInfo, maskInfo);
            // 当前层显示在最上方，由于layers集合是正序，所以放在最末尾。
            layers3.add(mvlayer);
            hasMvLayer = true;
            // An audio path already set by the main video is kept; otherwise the MV file's audio
            // is preferred over the mask file's.
            if (audioPath == null) {
                if (mvInfo.isHaveAudio()) {
                    audioPath = mv;
                } else if (maskInfo.isHaveAudio()) {
                    audioPath = alpha;
                }
            }
            return mvlayer;
        }
        LSLog.w("drawPadAePreview  add mvLayer  error");
        return null;

    }

    /**
     * 得到DrawPad的时长.有视频层时和视频层相同, 最小为1000.
     *
     * @return
     */
    public long getDuration() {
        // Computed once and cached. Main video duration is in seconds times 1000000, e.g. 10.5 s
        // gives 10500000; the AE duration is multiplied by 1000.
        if (cachedDuration == -1) {
            if (mainVideoLayer != null) {
                cachedDuration = (long) (mainVideoLayer.bitmapSource.mediaInfo.vDuration * 1000000f);
            } else if (hasMvLayer) {
                if (mvDuration == -1) {
                    // 取第一个MvLayer的时长
                    for (Object o : layers3) {
                        Layer layer = (Layer) o;
                        if (layer instanceof MvLayer) {
                            mvDuration = ((MvLayer) layer).getDurationUs();
                            break;
                        }
                    }
                }
                cachedDuration = mvDuration;
            } else if (hasAeLayer) {
                if (aeDuration == -1) {
                    // 取第一个AE图层的时长
                    for (Object o : layers3) {
                        Layer layer = (Layer) o;
                        if (layer instanceof AEJsonLayer) {
                            AEJsonLayer aeJsonLayer = (AEJsonLayer) layer;
                            aeDuration = ( aeJsonLayer.getDrawable().getDuration() * 1000L);
                            break;
                        }
                    }
                }
                cachedDuration = aeDuration;
            } else {
                cachedDuration = 1000;
            }
        }

        // Any result below 1000, including an unset -1, is raised to 1000 on every call.
        if (cachedDuration < 1000) {
            cachedDuration = 1000;
        }
        return cachedDuration;
    }

    public BitmapLayer2 getMainVideoLayer() {
        return mainVideoLayer;
    }

    /**
     * 停止DRawpad容器工作,等待run()运行完毕.
     */
    @Override
    public void stopDrawPad() {
        // Stopping is the same as releasing: it waits for the loop to finish its teardown.
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // Cleared before running is cleared, so the loop's final signal is not missed.
        signaled = false;
        if (running) {
            running = false;
            waitSignal();
        }

        // The audio player is stopped and freed on the calling thread after the loop has ended.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        running = false;
    }

    public void cancelDrawPad() {
        signaled = false;
        if (running) {
            running = false;
            // Set before waiting so the loop skips the end message.
            cancelled = true;
            waitSignal();
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        running = false;
    }

    public int getCurrentFrame() {
        // Read under frameLock, the lock the render thread uses to increment it.
        synchronized (frameLock) {
            return currentFrame;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Handshake with signal(). The caller clears signaled before it starts or stops the thread, so
     * a signal() sent before this wait begins is kept, and the loop re-checks it, so a wakeup
     * without signal() keeps the caller waiting.
     */
    private void waitSignal() {
        synchronized (lock) {
            while (!signaled) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) { /* not expected */
                }
            }
        }
    }

    /**
     * Wakes one waiter, the caller blocked in waitSignal.
     */
    private void signal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    @Override
    public void finalize() {
        // Frees the base pad's resources when the object is collected.
        release();
    }

}
