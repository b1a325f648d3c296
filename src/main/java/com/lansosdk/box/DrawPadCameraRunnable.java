/*
 * Runs a camera preview and an optional recorder on a drawing thread of its own. startDrawPad
 * starts run, which sets up EGL on the display surface and opens a camera layer. It then loops:
 * each pass draws all layers to the display and, while recording is active and the frame timer
 * allows, draws them once more to the encoder's input surface with a computed presentation
 * timestamp. Callers on other threads queue layer additions, removals, reorders and filter
 * switches under separate locks, and the loop applies them in processPendingLayers. Encoder start
 * and segment stop run on helper threads started from the loop, while callers block in awaitSignal
 * until notifySignal reports a start, an encoder attempt or the thread's end. Audio comes from a
 * MicLine or an AudioLine, optionally fed from an mp3, and each audio setter drops the other
 * source.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Timer;

/**
 * DrawPadCameraRunnable：
 * <p>
 * 1)在自己的线程(Runnable)中运行. <p>
 * <p>
 * 2)可以录制视频的DrawPad; <p>
 * <p>
 * 3)通过在xml中设置界面,并关联DrawPad的displaySurface来初始化DrawPad. <p>
 * <p>
 * 4)有一个相机层,即可以在录制时绘制预览数据;<p>
 * <p>
 * 4)可以添加其它Layer,是画布上的预览Layer.<p>
 * </p>
 */
public class DrawPadCameraRunnable extends DrawPad implements Runnable
{
    private static final String TAG = LSLog.TAG; /**
     * 当任意DrawPad创建的线程，运行结束时；通知信号
     */
    private final Object stopLock = new Object();
    /**
     * 图层顺序操作的锁
     */
    private Object layerOrderLock  = new Object(); /**
     * 显示用的Surface
     */
    private Surface displaySurface = null;
    /**
     * Set by notifySignal and cleared by callers before the action they wait on; the
     * encoder-started loop in awaitSignal keeps waiting until it is true. It is volatile because
     * some writes happen outside stopLock.
     */
    private volatile boolean waitDone     = false;
    /**
     * True only while the end of runDrawLoop muxes the temporary video with the recorded audio;
     * awaitSignal then stops waiting after its current 2 s step, so a releasing caller can return
     * before the merge finishes.
     */
    private boolean          audioMerging = false;
    /**
     * -----------------------录制相关内容---------------------------------------
     */
    private EglCore     eglCore;
    /**
     * Created in runDrawLoop unless supplied by setExtCameraLayer. Once previewing it is added to
     * layers, so it is released with the other layers, and the reference is cleared when the
     * thread ends.
     */
    private CameraLayer cameraLayer;
    private boolean     cameraFront      = false;              // 启动的是前置还是后置.默认是后置.
    private LanSongFilter cameraFilter   = null;               // 相机的滤镜
    private boolean     encoderEnabled;                        // 是否启用录像
    private long        lastFrameTime    = 0;                  // 预览开始时的系统时间(毫秒)
    private long        frameCount       = 0;                  // 无音频时用于计算时间戳的帧计数
    private long        currentTimestamp = 0;                  // 当前渲染到EGL上的时间戳
    private long        lastTimestamp    = -1;                 // 最后一个编码的时间戳
    /**
     * Start of audio recording in microseconds, with -1 meaning not yet taken; the AudioLine
     * timestamp branch subtracts it from the current time.
     */
    private long        audioStartTime   = -1;
    /**
     * Offset from setRecordExtraMp3, multiplied by 1000 and added to each AudioLine-driven
     * timestamp, the same conversion applied to the microsecond audio time.
     */
    private long        audioDelay       = 0;
    /**
     * Total microseconds spent paused, accumulated by resumeRecordDrawPad and subtracted from the
     * AudioLine-driven time so that pauses leave no gap in the timestamps.
     */
    private long        pauseOffset      = 0;
    /**
     * Microsecond wall-clock time of the last pauseRecordDrawPad call.
     */
    private long        pauseStartTime   = 0;
    private boolean     fullScreen       = false;              // 是否要求充满屏幕.
    private boolean     editMode         = false;              // 视频编辑模式
    private long frameIntervalMs = 40;                                            // 帧定时器的间隔(毫秒)
    /**
     * 录制视频文件的分辨率.
     */
    private int encodeWidth;
    private int encodeHeight;
    private int encodeBitrate; // 录像的比特率
    private int encodeFps;     // 录像的帧率
    /**
     * Non-null only between a successful startEncoder and stopEncoder. startEncoder refuses to run
     * while it is set, and segment stops only act when it and encoderEglSurface both exist.
     */
    private MediaEncodeMuxer    videoEncoder         = null;
    /**
     * Created at each encoder start and dropped by stopEncoder; each raw timestamp passes through
     * its adjustTime, so the speed factor changes the recorded pace.
     */
    private TimeStretcher       speedController      = null;
    private float               speedFactor          = 1.0f;                                        // 录制的速度控制;
    private Object              encoderLock          = new Object();                                // 录像信号量;
    private boolean             pendingSegmentStop   = false;  // 是否等待停止分段录像
    private boolean             segmenting           = false;                                       // 是否是暂停分段录像模式
    /**
     * EGL window surface over the encoder's input Surface. While it is null and recording is
     * wanted, the loop starts the encoder setup thread, and frames are encoded only while it
     * exists.
     */
    private SurfaceLayer        encoderEglSurface    = null;
    /**
     * When set, startEncoder adds an audio track to the muxer and attaches a MicLine to it; the
     * AudioLine setters clear it.
     */
    private boolean             recordMicEnabled     = false;
    private float               audioVolume          = 1.0f;
    private MicLine             micLine              = null;
    /**
     * Guards replacing or stopping micLine, audioLine and mp3Feeder between caller threads and
     * stopEncoder.
     */
    private Object              audioLock            = new Object();
    private AudioLine           audioLine            = null;
    /**
     * Plays an mp3 into audioLine. It is created only together with a new audioLine in
     * setRecordExtraMp3, is paused and resumed with recording, and when it stops running the draw
     * loop ends.
     */
    private AudioPlayer mp3Feeder        = null;
    /**
     * When true, stopEncoder keeps audioLine and only pauses mp3Feeder, so the next segment
     * continues the same audio; when false the audio is stopped and its file path stored.
     * releaseDrawPad always clears it.
     */
    private boolean mergeAudio         = false;
    /**
     * Path of the finished audio file returned by AudioLine.stop in stopEncoder; together with
     * tempVideoPath it triggers the final mux. segmentStart clears it.
     */
    private String  musicRecordPath    = null;
    private SurfaceLayer displayEglSurface;                                            // 显示用的EGL surface
    private                   ArrayList removedLayers;                      // 移除所有等待removeLayer的Layer
    private ArrayList         pendingLayers;                                // 添加所有等待addLayer的层
    private boolean           encoderStarted       = false;                 // 编码器是否启动
    /**
     * Passed to every layer constructor in this class; setUpdateMode leaves it unchanged.
     */
    private DrawPadUpdateMode updateMode           = DrawPadUpdateMode.AUTO_FLUSH;
    /**
     * Final output path, set by setEncoderEnable and replaced with a fresh path by each
     * segmentStart.
     */
    private String            encodePath           = null;
    /**
     * Non-null only when configureEncoder wrote video to a temporary file because an AudioLine
     * exists outside segment mode; the end of runDrawLoop muxes it into encodePath and deletes it.
     */
    private String            tempVideoPath        = null;
    private long              timestampOffset      = 0;
    private boolean removeAllPending = false;                                     // 需要移除所有Layer
    /**
     * 层的位置操作
     */
    private Layer bringToBackLayer   = null;
    /**
     * Pending order requests, each a single slot, so a second request before the draw loop runs
     * overwrites the first. processPendingLayers applies the back move, then the front move, then
     * pendingReorder, and clears each.
     */
    private Layer bringToFrontLayer  = null;
    private LayerReorder pendingReorder = null;
    private Object filterLock         = new Object();
    private Layer  filterTargetLayer = null;
    /**
     * 0 means no switch is pending, 1 applies switchFilter, 2 applies filterList;
     * processPendingLayers resets it to 0 after applying.
     */
    private int filterSwitchType   = 0;
    private ArrayList    filterList        = null;
    private LanSongFilter switchFilter      = null;
    /**
     * True from the moment the camera previews until release, an error or the end of the mp3 feed.
     * The draw loop runs while it holds, and the add methods that check it return null otherwise.
     */
    private boolean running = false;
    /**
     * Value returned by startDrawPad: true once the display EGL surface renders, and set back to
     * false by each later startup failure.
     */
    private boolean started = false;
    public static  boolean      forceCamera1080P = false;                            //是否强制分辨率为1080P
    public static  boolean      forceExtMini     = false;
    private                   Thread      drawThread;
    /**
     * Runs CameraSetupTask; waitEncoderStart joins it so that stop and release act only after the
     * encoder start attempt has finished.
     */
    private                   Thread      encoderStartThread;
    boolean encoderStarting = false;      // 编码器启动线程是否在运行
    /**
     * Runs CameraStopTask after a segment stop is requested; waitSegmentStop joins it before a new
     * segment starts and during release.
     */
    private                   Thread      segmentStopThread;
    boolean segmentStopping = false;      // 分段停止线程是否在运行
    private Timer frameTimer = null;      // 按帧率触发录像的定时器
    boolean frameReady = false;           // 定时器到达,可以录制一帧
    /**
     * Held by the draw loop while it checks and clears frameReady and encodes one frame.
     */
    Object frameLock = new Object();

    // lets CameraTimerTask, CameraSetupTask and CameraStopTask set the flags above
    static void onTimerTick(DrawPadCameraRunnable pad, boolean ready)
    {
        pad.frameReady = ready;
    }

    static void finishSetup(DrawPadCameraRunnable pad, boolean starting)
    {
        pad.encoderStarting = starting;
    }

    static void finishStop(DrawPadCameraRunnable pad, boolean stopping)
    {
        pad.segmentStopping = stopping;
    }
    /**
     * DrawPadCameraRunnable
     *
     * @param context context
     * @param w       width
     * @param h       height
     */
    public DrawPadCameraRunnable(Context context, int w, int h)
    {
        super(context, w, h);
        // Both queues start empty; caller threads fill them under their own locks, and they are
        // drained on the draw thread.
        this.removedLayers = new ArrayList<>();
        this.pendingLayers = new ArrayList<>();
        this.encoderStarted = false;
    }

    /**
     * True only on the thread running runDrawLoop, where the EGL context is current, so a new
     * layer can be initialized at once there. drawThread is null before the thread starts, so
     * every call returns false then and layers are queued.
     */
    private boolean isDrawThread() // 用于决定是否即使添加图层.
    {
        if (Thread.currentThread() == drawThread) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * (重要:设置相机参数)<br>
     * 由于DrawPad创建时,相机层不是必须要求有的.<br>
     * 所以相机参数,只能通过单独设定;
     *
     * @param frontCamera 是否前置
     * @param camFilter   相机滤镜
     */
    public void setCameraParam(boolean frontCamera, LanSongFilter camFilter)
    {
        // Read only when runDrawLoop creates the camera layer itself, so it must be called before
        // startDrawPad, and it has no effect when setExtCameraLayer supplied a layer.
        this.cameraFront = frontCamera;
        this.cameraFilter = camFilter;
    }
    /**
     * 设置录制视频时的快慢倍速.<br>
     * 0.5f表示速度慢1倍,2.0f表示速度快1倍. 该设置在录像前和录像中有效.
     * @param speed 提升或降低录制速度的倍速
     */
    public void adjustEncodeSpeed(float speed)
    {
        // Applied to the live speed controller and mic line if they exist; speedFactor is also
        // kept so that startEncoder applies it to the controller and mic line of the next segment.
        if (this.speedController != null) {
            this.speedController.setSpeed(speed);
        }
        if (this.micLine != null) {  //同时调整录制Line的录制速度.
            this.micLine.setSampleSpeed(speed);
        }
        this.speedFactor = speed;
    }
    /**
     * 由于CameraLayer已经提前使用,所以这里需要赋值给全局变量.用于获取前后相机的帧数据
     *
     * @param cLayer 相机图层对象
     */
    public void setExtCameraLayer(CameraLayer cLayer)
    {
        // When set before startDrawPad, runDrawLoop skips creating its own camera layer and
        // configures this one instead.
        this.cameraLayer = cLayer;
    }

    public float getTouchX(float touchX) // 本函数为了让用户容易看懂; 其实touch的坐标并不需要转换;
    {
        return touchX;
    }

    public float getTouchY(float touchY)
    {
        return touchY;
    }

    /**
     * Passed to configureCamera only when the draw thread starts, so a call on a running pad does
     * not change it.
     */
    public void setFullScreen(boolean fullScreen) // 图像是否全屏显示;
    {
        this.fullScreen = fullScreen;
    }
    /**
     * 设置输出展示的Surface;
     *
     * @param view   预览视图的View
     * @param output 传入的Surface
     */
    public void setDisplaySurface(View view, Surface output)
    {
        // The view is not used; only the Surface is kept. runDrawLoop fails startup while it is
        // null, and it is cleared when the thread ends, so it must be set again before a restart.
        this.displaySurface = output;
    }

    public void setEncoderEnable(int width, int height, int bitrate, int fps, String path)
    {
        this.encodePath = path;
        this.encodeWidth = width;
        this.encodeHeight = height;
        this.encodeBitrate = bitrate;
        this.encodeFps = fps;
        // Recording is enabled only when all four numbers are positive, and the fps check also
        // guards the division. For fps 30 the frame timer period is 1000 / 30 = 33 ms by integer
        // division, and for 25 it is 40 ms. With any non-positive value recording stays off and
        // the earlier interval is kept.
        if (encodeWidth > 0 && encodeHeight > 0 && encodeBitrate > 0 && encodeFps > 0) {
            this.encoderEnabled = true;
            frameIntervalMs = 1000 / fps;
        } else {
            this.encoderEnabled = false;
            Log.w(TAG, "set encoder enable error. may be some param is error.");
        }
    }
    /**
     * 启动DrawPad线程,并等待启动完成.
     */
    @Override
    public boolean startDrawPad()
    {
        // A call while running starts no thread and just returns the last started value.
        if (!running) {
            setOutFrameEnabled(true);
            waitDone = false; // 线程启动前清除, 它的信号在等待前到达也不会丢失.
            // 启用DrawPad线程
            Thread t = new Thread(this);
            t.start();
            awaitSignal();  // 等待信号返回来在操作.
        }
        return started;
    }

    @Override
    public void stopDrawPad()
    {
        releaseDrawPad();
    }

    @Override
    public void release()
    {
        releaseDrawPad();
    }
    /**
     * 关闭DrawPad
     */
    @Override
    public void releaseDrawPad()
    {
        // Joining the encoder setup thread first lets its final notifySignal happen before
        // waitDone is cleared below, so that signal cannot end the wait for the thread's exit.
        waitEncoderStart();
        // With mergeAudio false, the stopEncoder at the loop's end stops the AudioLine and stores
        // its file path, which the end of runDrawLoop then muxes with the temporary video.
        mergeAudio = false; // 释放的时候,不进行音频合成;
        if (running) // 只有运行的时候,才会执行.
        {
            // Clearing running ends the draw loop. Recording and refresh are paused as well, so
            // the loop skips encoding and drawing and reaches its exit, whose notifySignal ends
            // the wait below. waitDone is cleared first, so a signal sent before that wait is kept.
            waitDone = false;
            running = false;
            setOutFrameEnabled(false); //不允许在方法中刷新. 加锁会导入等待
            // A segment stop thread that is still running is joined, so it finishes before the
            // loop's own final stopEncoder.
            waitSegmentStop();
            pauseRecordDrawPad();
            pauseRefreshDrawPad(); // 这两个确保线程顺利退出.否则,DrawPad线程将不会结束;
            awaitSignal();// 等待线程结束的通知;
        }
        // padActive, from DrawPad, and running are cleared even when the thread was not running,
        // so the pad reads as stopped either way.
        padActive = false;
        running = false; //再次确保关闭.
        this.segmenting = false; // 这一句和关闭同时起作用,确保内部的函数执行完毕之后,不在执行 .
    }

    /**
     * ------------------------setRecorder----------------
     *
     * @param enableMic 是否录制麦克风
     * @return 返回录制麦克风的对象;
     */
    public MicLine setRecordMic(boolean enableMic)
    {
        // Turning the mic on releases any AudioLine, so only one audio source remains. An existing
        // MicLine is always stopped and dropped, so each call returns a fresh line, or null when
        // the mic is disabled.
        this.recordMicEnabled = enableMic;
        if (this.recordMicEnabled && this.audioLine != null) {
            this.audioLine.release();
            this.audioLine = null;
        }

        if (this.micLine != null) {
            this.micLine.stopIfRunning();
            this.micLine = null;
        }
        if (this.recordMicEnabled) { // 不录制麦克风时不建MicLine, 绘制线程也就不会启动它.
            this.micLine = new MicLine(false);
        }
        return this.micLine;
    }
    /**
     * 录制本地的录音到缓存文件;
     * @param enableMic 是否录制
     * @param channel 声道数
     * @param sampleRate 采样率
     * @param bitRate 比特率
     * @return 音频录制对象;
     */
    public AudioLine setRecordExtraPcm(boolean enableMic, int channel, int sampleRate, int bitRate)
    {
        // Returns null and changes nothing when enableMic is false. Otherwise, under audioLock, it
        // disables the mic, releases any earlier AudioLine and prepares a new one with the given
        // channel count, sample rate and bit rate.
        AudioLine alRet = null;
        if (enableMic) {
            synchronized (audioLock)
            {                                                   //加锁
                if (recordMicEnabled) {
                    recordMicEnabled = false;
                    if (micLine != null) {
                        micLine.stopIfRunning();
                        micLine = null;
                    }
                }
                if (audioLine != null) {
                    audioLine.release();
                    audioLine = null;
                }
                audioLine = new AudioLine(channel, sampleRate, bitRate);
                audioLine.prepare();
                alRet = audioLine;
            }
        }
        return alRet;
    }

    /**
     * 添加本地的Mp3
     *
     * @param mp3FileName mp3的路径.
     * @return 音频录制对象;
     */
    public AudioLine setRecordExtraMp3(String mp3FileName)
    {
        return setRecordExtraMp3(mp3FileName, 0);
    }
    /**
     * Returns null when the file cannot be probed or has no audio track. The new AudioLine takes
     * its channels, sample rate and bit rate from the file, and an AudioPlayer starts feeding it
     * at once.
     */
    public AudioLine setRecordExtraMp3(String mp3FileName, long offset)
    {
        BoxMediaInfo info= new BoxMediaInfo(mp3FileName,false);
        if(info.prepare() && info.isHaveAudio()){
            AudioLine alRet = null;
            synchronized (audioLock) {
                if (recordMicEnabled) { //加锁
                    recordMicEnabled = false;
                    if (micLine != null) {
                        micLine.stopIfRunning();
                        micLine = null;
                    }
                }

                // An existing AudioLine is reused as it is and no new player is created, so only
                // the offset below can still change on a second call.
                if (audioLine == null) {
                    audioLine = new AudioLine(info.aChannels, info.aSampleRate, info.aBitRate);
                    audioLine.prepare();
                    mp3Feeder = new AudioPlayer(mp3FileName, audioLine);
                    mp3Feeder.start();
                }
                // An offset of 0 leaves any earlier audioDelay in place.
                if (offset != 0) //设置mp3的起始时间.
                {
                    this.audioDelay = offset;
                }
                alRet = audioLine;
            }
            return alRet;
        }else {
            return null;
        }
    }
    /**
     * 视频编辑模式<br>
     *
     * @param editModel 是否为编辑模式
     */
    @Override
    public void setEditModeVideo(boolean editModel)
    {
        // Read in configureEncoder, which switches LayerShader to edit mode before configuring the
        // video track.
        this.editMode = editModel;
    }
    /**
     * 得到录制麦克风对象<br>
     * DrawPad如果调用了{@link #setRecordMic(boolean)}时传入true,这里才可以返回Line对象
     *
     * @return MicLine对象
     */
    public MicLine getMicLine()
    {
        return micLine;
    }
    /**
     * 得到额外音频对象<br>
     * DrawPad如果调度了{@link #setRecordExtraMp3(String)}传入了mp3或者{@link #setRecordExtraPcm(boolean, int,
     * int, int)}时,这里才可以返回AudioLine对象
     *
     * @return AudioLine对象
     */
    public AudioLine getAudioLine()
    {
        return audioLine;
    }

    /**
     * Applied at once to a current mic line and kept so that startEncoder applies it to the mic
     * line of each new segment.
     */
    public void setAudioVolume(float volume)
    {
        audioVolume = volume;
        if (micLine != null) {
            micLine.setVolume(audioVolume);
        }
    }
    /**
     * 录制音频,包括mic, mp3的音频文件地址;可用于获取最后集合的录像存放路径;<p>
     * (比如你只是录像,而没有添加音频对象;这里返回列null)<p>
     *
     * @return 音频文件路径
     */
    public String getMusicRecordPath()
    {
        // While an AudioLine exists its current output path is returned; after stopEncoder
        // released it, the path saved from AudioLine.stop is returned, or null if none was saved.
        if (this.audioLine != null) {
            return this.audioLine.getOutputPath();
        } else {
            return musicRecordPath;
        }
    }
    /**
     * ------------------------------------------------------------
     *
     * @return DrawPad线程是否在运行
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * ***************************************************************************************** -------------- 下面函数全部用在DrawPad线程方法run中------------
     */
    @Override
    protected final void drawFrame()
    {
        // Draws each layer between fixCoordinate and clearCoordinate, without taking the layers
        // lock or switching surfaces.
        for (Object layer : layers) {
            Layer l = (Layer) layer;
            l.fixCoordinate();
            l.drawLayer();
            l.clearCoordinate();
        }
    }

    /**
     * isEnc is true for the encoder pass and false for the display pass; each layer is marked with
     * markPendingSetup or markDirty before it draws, and the layers lock is held for the whole
     * pass.
     */
    private void updateLayers(boolean isEnc)
    {
        synchronized (layers)
        {
            for (Object layer : layers) {
                Layer l = (Layer) layer;
                if (isEnc) {
                    l.markPendingSetup();
                } else {
                    l.markDirty();
                }
                l.drawLayer();
            }
        }
    }
    /**
     * 设置到编码器中
     *
     * @param bitRate 比特率
     * @return bool
     */
    private boolean configureEncoder(int bitRate)
    {
        // Returns false without touching anything when there is no encoder. On a configuration
        // exception the encoder reference is cleared and waiters are signalled.
        if (editMode) {
            LayerShader.setEditMode();
        }
        if (this.videoEncoder != null) {
            try {
                // With no AudioLine, or in segment mode, video goes straight to encodePath.
                // Otherwise it goes to a fresh temporary path, kept in tempVideoPath, and is muxed
                // with the audio file into encodePath when the draw thread ends.
                if (this.audioLine == null || segmenting) {
                    tempVideoPath = null;
                    this.videoEncoder.configureVideo(encodeWidth, encodeHeight, bitRate, encodeFps, encodePath);
                } else { //当提供音频时,
                    tempVideoPath = OutputPaths.newVideoPath();
                    this.videoEncoder.configureVideo(encodeWidth, encodeHeight, bitRate, encodeFps, tempVideoPath);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                this.videoEncoder = null;
                notifySignal();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
    /**
     * 开始录像; <br>
     * 在enableRecorder之后;或者分段录像时，需要在这里进行编码器的初始化.
     */
    final boolean startEncoder()
    {
        // Refuses when recording is not enabled, an encoder already exists or a segment stop is
        // still pending. Every return path calls notifySignal, so a caller waiting on the start is
        // woken whether it worked or not.
        if (!encoderEnabled || videoEncoder != null || pendingSegmentStop) {
            Log.w(TAG, "encoder start is error, may be param error or encoder is running");
            sendStatusMessage(ERROR_ENCODER_START);
            notifySignal(); //唤醒釋放綫程;
            return false;
        }
        // A new speed controller and muxer are made for each start, and the failure path below
        // drops both.
        speedController = new TimeStretcher();
        videoEncoder = new MediaEncodeMuxer();
        do {
            if (configureEncoder(encodeBitrate)) {
                break;
            }
            if (configureEncoder((int)(encodeBitrate * 0.75f))) {
                break;
            }
            // Reached only when neither configureEncoder call succeeded; recording is paused so
            // that the loop stops starting setup threads.
            videoEncoder = null;
            sendStatusMessage(ERROR_ENCODER_START);
            videoEncoder = null;
            speedController = null;
            setRecordPaused(true);  // 录像参数错误.
            notifySignal();         //唤醒釋放綫程;
            return false;
        } while (false);
        // 编码器的输入Surface.
        encoderEglSurface = new SurfaceLayer(eglCore, videoEncoder.getInputSurface(), false);
        boolean ret = encoderEglSurface.renderToSurface();// 生成成功
        if (ret)// 一切编码器启动 没有问题.( 音频有PCM文件录制模式,麦克风模式)
        {
            // Resetting frameCount, currentTimestamp and lastTimestamp makes each encoder start,
            // each segment included, begin its timestamps from zero.
            setRecordPaused(false);
            frameCount = 0;
            currentTimestamp = 0;
            lastTimestamp = -1;
            speedController.reset();
            speedController.setSpeed(speedFactor); // 给录制线程设置速度因子
            // The timer runs CameraTimerTask every frameIntervalMs from now; frameReady, which
            // paces encoding, is set through onTimerTick, while the display keeps drawing on every
            // pass.
            frameTimer = new Timer(); //生成时
            frameTimer.schedule(new CameraTimerTask(this), 0, frameIntervalMs);
            // With the mic, the muxer also gets an audio track that the MicLine writes to; the
            // draw loop starts the MicLine when it encodes the first frame.
            if (recordMicEnabled) {
                videoEncoder.configureAudio(44100, 2, 128000); // 采样率,声道数,比特率
                if (micLine == null) { // 上一段结束时已释放, 每段用新的MicLine.
                    micLine = new MicLine(false);
                }
                micLine.setVolume(audioVolume); //设置音量,
                micLine.attachMuxer(videoEncoder);
                micLine.setSampleSpeed(speedFactor); //设置录制速度,
            } else if (this.audioLine != null && segmenting) { //如果正运行,说明这时AudioLine在各个分段录制的流程中,用以同步;
                this.audioLine.restartRecord();  //当是分段视频录制时,
            }
            if (mergeAudio && this.mp3Feeder != null) {
                this.mp3Feeder.resume(); // 继续播放上次暂停的mp3;
                // The start time is in microseconds, the same unit the audio timestamp code of the
                // draw loop subtracts from.
                audioStartTime = System.currentTimeMillis() * 1000; // 默认启动线程就开始录制.所以得到当前时间.作为开始时间.
                pauseOffset = 0; // 偏移时间为0;
            }
            // encoderStarted decides whether awaitSignal waits in its long loop; it stays false if
            // start throws.
            try {
                videoEncoder.start();
                encoderStarted = true;
            } catch (Exception e) {
                encoderStarted = false;
                sendStatusMessage(ERROR_ENCODER_START);
            }
        } else {
            Log.e(TAG, "create encoder surface error .!!!");
            encoderEglSurface = null;
            ret = false;
            sendStatusMessage(ERROR_ENCODER_START);
        }
        notifySignal();
        return ret;
    }
    /**
     * Joins the setup thread only while encoderStarting is set; the reference is cleared after a
     * completed join and kept if the join is interrupted.
     */
    private void waitEncoderStart()
    {
        if (encoderStarting && encoderStartThread != null) {
            try {
                encoderStartThread.join();
                encoderStartThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same as waitEncoderStart, for the segment stop thread and segmentStopping.
     */
    private void waitSegmentStop()
    {
        if (segmentStopping && segmentStopThread != null) {
            try {
                segmentStopThread.join();
                segmentStopThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 结束录制
     */
    final void stopEncoder()
    {
        // Audio is stopped first, then the frame timer is cancelled so no more ticks arrive, then
        // the encoder is drained, released and the encoder surface freed.
        synchronized (this)
        {
            synchronized (audioLock)
            {
                if (micLine != null)
                {
                    micLine.stopCapture(); //停止录制;
                    micLine.stopIfRunning();
                    micLine = null;
                }

                if (mergeAudio) //当选择合并时,不删除PCM文件,这样下次录像的时候,可以继续使用.
                {
                    if (mp3Feeder != null) {
                        mp3Feeder.pause(); // 暂停;在下次使用时继续工作;
                    }
                } else {
                    if (audioLine != null) {  //直接删除pcm和mp3文件;
                        musicRecordPath = audioLine.stop();//返回的录制文件的地址.
                        audioLine.release();
                        audioLine = null;
                    }
                    if (mp3Feeder != null) {
                        mp3Feeder.stop();
                        mp3Feeder = null;
                    }
                }
            }

            if (frameTimer != null) {
                frameTimer.cancel();
                frameTimer = null;
            }
            if (videoEncoder != null) {
                // drainVideoAll takes the remaining encoded output before release.
                videoEncoder.drainVideoAll();
                videoEncoder.release();
                videoEncoder = null;
                if (tempVideoPath == null) { // 有音频时, 由run结束时的合成写入encodePath.
                    sendRecordPathMessage(encodePath);
                }
            }
            // restart is called on the controller before it is dropped, and startEncoder makes a
            // new one for the next recording.
            if (speedController != null) {
                speedController.restart(); //录制文件完成,这里用来进行最后的一些设置.
                speedController = null;
            }

            if (encoderEglSurface != null) {
                encoderEglSurface.release();
                encoderEglSurface = null;
            }
            // Clearing the pending flag lets startEncoder run again for the next segment.
            pendingSegmentStop = false;     //多个录像时,
        }
    }

    @Override
    public void run()
    {
        try {
            runDrawLoop();
        } catch (Exception e) {
            // As at the loop's normal end: the encoder, timer, layers (with the camera) and EGL are
            // released and running is cleared, so a later releaseDrawPad does not wait.
            running = false;
            stopEncoder();
            releaseLayers();
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            notifySignal();
            e.printStackTrace();
            sendStatusMessage(ERROR_EXECUTE);   //发送错误消息
            Log.e(TAG, "DrawPad run is error!!!");
        }
    }

    /**
     * There are four startup exits before the loop: no display surface, an EGL surface that cannot
     * render, a camera filter exception, or a camera that is not previewing. Each leaves started
     * false, frees what was built and calls notifySignal so startDrawPad returns; only on success
     * is running set before the signal.
     */
    private void runDrawLoop()
    {
        // Encoder width and height are rounded with GlHelper.alignTo16 when checkPadSize is set.
        if (checkPadSize) {
            this.encodeHeight = GlHelper.alignTo16(this.encodeHeight);
            this.encodeWidth = GlHelper.alignTo16(this.encodeWidth);
        }
        // Records the draw thread. isDrawThread compares against it to decide whether a
        // layer may be initialized immediately.
        this.drawThread = Thread.currentThread();

        if (displaySurface == null) // 如果为空,则启动失败.
        {
            started = false;
            notifySignal();
            return;
        }
        // eglCore holds the GL context shared by the display surface and, later, the encoder
        // surface.
        eglCore = new EglCore(null, 1);
        displayEglSurface = new SurfaceLayer(eglCore, displaySurface, false);
        started = displayEglSurface.renderToSurface(); //如果没有及时设置displaySurface,render失败.
        if (started == false) {
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            notifySignal();
            return;
        }
        /**
         * 建立相机和监听.
         */
        if (this.cameraLayer == null) {
            // With forceCamera1080P the camera size follows the pad's orientation: a pad at least
            // as wide as tall, such as 1280x720, gets 1920x1080, and any other gets 1080x1920.
            // Without it the camera uses the pad size.
            if (forceCamera1080P) { //强制使用1080p分辨率
                int cWidth = 1080;
                int cHeight = 1920;
                if (this.padWidth >= this.padHeight) {
                    cWidth = 1920;
                    cHeight = 1080;
                }
                LSLog.w("force cameraLayer Size is " + cWidth + " x " + cHeight);
                cameraLayer = new CameraLayer(this.context, cameraFront, cWidth, cHeight, cameraFilter, updateMode);
            } else {
                cameraLayer = new CameraLayer(this.context, cameraFront, padWidth, padHeight, cameraFilter, updateMode);
            }
        }
        // Runs both for a camera layer created above and for one from setExtCameraLayer.
        this.cameraLayer.configureCamera(encodeFps, fullScreen);

        frameCount = 0;
        // 所有层叠加渲染到最终的surface上.
        displayEglSurface.makeCurrent();         //切换到显示Surface上来渲染;
        GlHelper.setViewport(padWidth, padHeight);
        GlHelper.resetGlState();
        try {
            this.cameraLayer.initFilters();//可直接在EGL线程里初始化了.
        } catch (Exception e) {
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (this.cameraLayer != null) {
                this.cameraLayer.releaseResources();
                this.cameraLayer = null;
            }
            started = false;
            notifySignal();
            return;
        }
        // Only a previewing camera counts as success: it is added to the layers, running is set,
        // and the signal lets startDrawPad return with started true.
        if (this.cameraLayer.isPreviewing()) {
            addLayer(cameraLayer);
            running = true;
            notifySignal();
        } else {
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (this.cameraLayer != null) {
                this.cameraLayer.releaseResources();
                this.cameraLayer = null;
            }
            started = false;
            notifySignal();
            Log.e(TAG, "camera open error... not preview");
            return;
        }
        // initLayer pairs with the LayerShader.releaseLayer call after the loop.
        LayerShader.initLayer();
        // Each pass renders the layers, applies queued changes, starts a segment stop thread if
        // one was requested, and draws to the display. When recording and the frame timer allow,
        // it draws once more to the encoder, then applies queued changes again before a 1 ms
        // sleep.
        while (running) {
            renderLayers(); //渲染所有的层;
            processPendingLayers(); // 注意需要放在渲染和drawFrame中间. 否则会出现渲染的时候,层被删除.导致无法播放的问题.
            synchronized (encoderLock)
            {
                // segmentStopping keeps a second stop thread from starting while one is working;
                // it stays set until finishStop changes it.
                if (pendingSegmentStop && !segmentStopping) //当启动分段录制停止的线程.
                {
                    segmentStopping = true;
                    segmentStopThread = new Thread(new CameraStopTask(this));
                    segmentStopThread.start();
                }
            }

            // 按照控件尺寸渲染到预览的屏幕上;
            drawFrame3();

            if (encoderEnabled && !isRecordPaused()) // 是否录像启动,是否开始录像;
            {

                // encoderStarting is set before the thread starts, so the next pass does not start
                // a second setup thread, and frames are not encoded while it holds.
                if (encoderEglSurface == null && !encoderStarting) // 启动编码器的线程.
                {
                    encoderStarting = true;
                    encoderStartThread = new Thread(new CameraSetupTask(this));
                    encoderStartThread.start();
                }
                synchronized (frameLock) //当帧按照fps完全同步时,才会启动录像.
                //录像时到这里应该才对. 不能 在前面说可以录像之后就根据fps去落帧;.
                {
                    // Encoding needs a timer tick, refresh not paused and no setup in progress;
                    // the display frame drawn above depends on none of these.
                    if (frameReady && !isRefreshPaused() && !encoderStarting)//录像是非阻塞操作.
                    {
                        if (cameraLayer != null && cameraLayer.isCameraOpen()) {
                            if (encoderEglSurface != null) {
                                long ts; //直接使用系统的时间戳,
                                // With a mic, timestamps follow the audio. The frame after the mic
                                // starts, or after it resumes from pause, is stamped 0; later
                                // frames use micLine.firstSampleTime scaled by a fixed factor plus
                                // the nanoseconds since the last audio sample.
                                if (micLine != null) { // 此时启动MicLine线程
                                    if (!micLine.isRunning()) { //这里启动AudioRecord.
                                        micLine.start();
                                        lastTimestamp = -1;
                                        ts = 0;
                                    } else if (micLine.paused) {
                                        micLine.resume();
                                        ts = 0;
                                    } else {
                                        long sinceLastSample = System.nanoTime() - micLine.lastSampleTime;  //当前时间与上次录制音频时间的差值;
                                        ts = (long)(2.3219956E07F * micLine.firstSampleTime + sinceLastSample);

                                    }
                                } else if (audioLine != null) {
                                    // With an AudioLine, the first frame starts it, takes its
                                    // start time, resets the pause offset and is stamped 0. Later
                                    // frames use wall-clock time: with audioStartTime 5000000 us,
                                    // now 7500000 us and pauseOffset 500000 us, audioTime is
                                    // 2000000 us and ts is 2000000000 ns, plus audioDelay times
                                    // 1000.
                                    if (!audioLine.isRecording()) {
                                        audioLine.start();
                                        lastTimestamp = -1;
                                        audioStartTime = audioLine.startTimeUs;  //start中会设置这个变量.
                                        pauseOffset = 0; //
                                        ts = 0;
                                    } else {
                                        if (audioStartTime < 0) {
                                            audioStartTime = audioLine.startTimeUs;
                                        }
                                        if (audioStartTime > 0) {
                                            long audioTime = System.currentTimeMillis() * 1000 - audioStartTime;
                                            audioTime = audioTime - pauseOffset;

                                            ts = audioTime * 1000; //转换为纳秒.
                                            if (audioDelay != 0) //如果有延迟,则添加:
                                            {
                                                ts += audioDelay * 1000;
                                            }
                                            // When the mp3 player has stopped, clearing running
                                            // ends the loop at the next check, so the recording
                                            // ends with the mp3.
                                            if (mp3Feeder != null && mp3Feeder.isRunning() == false) {
                                                running = false;//当mp3结束的时候,终止线程;
                                            }
                                        } // 返回的系统时间为纳秒!!!.
                                        else {
                                            ts = 0;
                                            // Until the line reports a positive start time, frames
                                            // get timestamp 0, which the encode check rejects once
                                            // any frame has been encoded.
                                            audioStartTime = audioLine.startTimeUs; //说明audioLine还没被及时的启动,
                                            Log.w(TAG, "audio play is too slow. drop this frame");
                                        }
                                    }
                                } else {
                                    // Without audio, timestamps come from the frame count: at 25
                                    // fps, frameCount 3 gives 1000000 * 3 / 25 = 120000 us, then
                                    // 120000000 ns after the multiply below.
                                    if (encodeFps <= 0) { //如果没有指定fps,则采用25fps;
                                        ts = 1000 * 1000 * frameCount / 25;   //最后再乘以1000,修正为纳秒.
                                    } else {
                                        ts = 1000 * 1000 * frameCount / encodeFps;
                                    }
                                    ts = ts * 1000;
                                    frameCount++;
                                }
                                /**
                                 * 加速: 如果声音是20秒, 加速的时候.原来1秒需要采集44100,现在假如调用1倍速,则已0.5秒快完成要求. 帧时间戳错乱.
                                 */
                                if (speedController != null) {
                                    // adjustTime maps the raw timestamp by the speed factor;
                                    // without a controller the raw value is used.
                                    currentTimestamp = speedController.adjustTime(ts);
                                } else {
                                    currentTimestamp = ts;
                                }
                            }

                            // Frames whose timestamp does not exceed the last encoded one are
                            // dropped, which keeps presentation times strictly increasing;
                            // lastTimestamp starts at -1, so a first frame at 0 passes.
                            if (encoderEglSurface != null && currentTimestamp > lastTimestamp) {
                                encoderEglSurface.makeCurrent(); //切换到编码上
                                GlHelper.setViewport(encodeWidth, encodeHeight);
                                LayerShader.buildLayer(0, 0, 0, 0, 1);

                                // Progress and run-time callbacks get microseconds, the nanosecond
                                // timestamp divided by 1000.
                                notifyThreadProgress(currentTimestamp / 1000);
                                sendRunTimeMessage(currentTimestamp / 1000);
                                updateLayers(true);
                                LayerShader.destoryLayer();
                                videoEncoder.drainVideo(false); //将视频编码.
                                lastTimestamp = currentTimestamp; //记录最后的编码时间戳;
                                // The presentation time is set before swapBuffers, which hands the
                                // frame to the encoder's input surface.
                                encoderEglSurface.setPresentationTime(currentTimestamp); //设置时间戳,

                                encoderEglSurface.swapBuffers();
                                // Switching back to the display surface and pad viewport leaves GL
                                // ready for the next display pass.
                                displayEglSurface.makeCurrent();
                                GlHelper.setViewport(padWidth, padHeight);
                            } else {
                                Log.e(TAG, "encoder error; drop this frame!! current TimeStamp (NS):"
                                    + currentTimestamp + " last :" + lastTimestamp);
                            }
                            // frameReady is cleared even when the frame was dropped, so each timer
                            // tick yields at most one encode attempt.
                            frameReady = false;
                        }

                        if (running) {
                            // renderOutFrame is skipped once running was cleared during this pass,
                            // for example by the end of the mp3.
                            renderOutFrame(currentTimestamp / 1000); //非阻塞操作,可以没有.
                        }
                    }
                }  // 具体工作的Lock
            } else {
                // While recording is paused but an encoder exists, the mic is paused. The branch
                // for a paused mic resumes it with timestamp 0 when recording resumes.
                if (encoderEglSurface != null) {
                    if (micLine != null && !micLine.paused) {
                        micLine.pause(); // 暂停;
                    }
                }
            }
            processPendingLayers(); // 注意需要放在渲染和drawFrame中间. 否则会出现渲染的时候,层被删除.导致无法播放的问题.
            // The short sleep gives other threads a chance to take the queue locks between passes.
            GlHelper.sleepMillis(1);

        }
        /**
         * running is false
         */
        if (videoEncoder != null) {
            videoEncoder.drainVideo(false); //执行最后的收尾工作;
        }

        // Shutdown runs in this order: shader, encoder and audio, layers with the camera, parent
        // resources, display surface, and the EGL core last, since both surfaces were made from
        // it.
        LayerShader.releaseLayer();
        running = false; //再次确保关闭.
        stopEncoder();
        releaseLayers();
        super.release(); //调用父类的release()函数;
        if (displayEglSurface != null) {
            displayEglSurface.release();
            displayEglSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        // Any segment stop thread is joined before the output files are muxed.
        waitSegmentStop();

        // The merge runs only outside segment mode and only when both a temporary video and a
        // finished audio file exist. The muxed file goes to encodePath, that path is reported, and
        // the temporary video is deleted.
        if (tempVideoPath != null && musicRecordPath != null && !this.segmenting) {

            audioMerging = true;
            muxVideoAudio(tempVideoPath, musicRecordPath, encodePath, 0f);
            sendRecordPathMessage(encodePath);

            OutputPaths.deleteFile(tempVideoPath);   //如果合成音频和视频,这个视频路径删除即可.
            audioMerging = false;
        } else if (tempVideoPath != null) {
            Log.e(TAG, "not  merge audio-----");
        }

        this.displaySurface = null; /**
         * 安全的停止掉;
         */

        encoderEnabled = false;
        // Recording must be enabled again with setEncoderEnable before the pad records again, and
        // the next start creates a new camera layer unless setExtCameraLayer is called again.
        cameraLayer = null;
        notifySignal(); // 通知线程已经退出;
        sendEndMessage();
    }

    /**
     * Display pass, skipped entirely while refresh is paused. If LayerShader.buildLayer fails, it
     * sends status -105 and returns without drawing or swapping.
     */
    private void drawFrame3() // CameraPad
    {
        if (displayEglSurface != null && !isRefreshPaused()) {

            displayEglSurface.makeCurrent();           //切换到显示Surface上来渲染;
            GlHelper.setViewport(padWidth, padHeight);

            boolean ret = LayerShader.buildLayer(0, 0, 0, 0, 1);
            if (!ret) {
                sendStatusMessage(-105);
                return;
            }
            synchronized (layers)
            {                
                ArrayList tmp = layers;
                for (Object layer : tmp) {
                    Layer l = (Layer) layer;
                    // Animations advance once per display pass, under the layers lock.
                    l.updateAnimations();
                }
            }
            // The first pass, and the first pass after runTimeReset, reports 0 and records the
            // start time; later passes report elapsed microseconds, so 1500 ms after the start
            // gives 1500000.
            if (lastFrameTime != 0 && !runTimeReset) {
                sendProgressMessage((System.currentTimeMillis() - lastFrameTime) * 1000);
            } else {
                sendProgressMessage(0);
                lastFrameTime = System.currentTimeMillis(); //初始化值.
                runTimeReset = false;
            }

            for (Object ol : this.layers) {
                Layer l = (Layer) ol;
                // Each layer's time is the last encoder timestamp in microseconds, so it stays 0
                // until recording produces frames and returns to 0 at each encoder start.
                l.setTimeUs(currentTimestamp / 1000);
            }
            updateLayers(false);

            LayerShader.destoryLayer();

            // A pending snapshot is taken after the layers are drawn and before the swap.
            if (isSnapShotPending()) {
                captureSnapShot();
            }
            displayEglSurface.setPresentationTime(currentTimestamp); //将时间戳设置完整;
            displayEglSurface.swapBuffers();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Only running is cleared here; nothing is released.
        if (running) {
            running = false;
        }
        running = false;

    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode updatemode, int fps) // 设置刷新模式.<br>
    {
        // Has no effect: every layer in this class gets the AUTO_FLUSH mode kept in updateMode.
        Log.e(TAG, "setUpdateMode is not used");
    }

    @Override
    public void pauseRecordDrawPad()
    {
        super.pauseRecordDrawPad();
        if (mp3Feeder != null) {
            mp3Feeder.pause();
        }
        // The pause start is kept in microseconds so that resumeRecordDrawPad can add the paused
        // span to pauseOffset.
        pauseStartTime = System.currentTimeMillis() * 1000;
    }

    @Override
    public void resumeRecordDrawPad()
    {
        super.resumeRecordDrawPad();

        if (mp3Feeder != null) {
            mp3Feeder.resume();
        }
        if (audioLine != null) {
            audioLine.resumeRecord();
        }

        // 计算一下暂停的时间差值;
        long pauseStopTime = System.currentTimeMillis() * 1000;
        // Paused at 3000000 us and resumed at 4200000 us adds 1200000 us to pauseOffset, which the
        // AudioLine branch subtracts. pauseOffset returns to 0 when an AudioLine starts in the
        // loop or an mp3 resumes in startEncoder.
        long offset = pauseStopTime - pauseStartTime; // 单位微秒.
        pauseOffset = pauseOffset + offset;
    }

    /**
     * ----------------------------------------分段录像功能相关函数--------------------
     */
    /**
     * 分段录制视频.<p>
     * setEncoderEnable()并启动滤镜后，需要重新指定一下
     */
    public void segmentStart()
    {
        // Starts a new segment: waits for the previous segment's stop thread, gives the segment a
        // fresh encodePath and clears the old audio path. With no encoder, recording is unpaused
        // so the loop starts the setup thread, and frameReady is set so the first frame is encoded
        // without waiting for a timer tick.
        this.segmenting = true;
        if (this.segmentStopping && this.segmentStopThread != null) {//检查和等待.
            LSLog.w("WARNNING:: warting for encoder stop...");
            waitSegmentStop();
        }
        this.encodePath = OutputPaths.newVideoPath();
        this.musicRecordPath = null;

        pendingSegmentStop = false;
        if (speedController != null) {
            speedController.reset();
        }
        lastTimestamp = -1;  //重新计算
        if (videoEncoder == null && encoderEglSurface == null) {
            setRecordPaused(false);// 运行录制
            frameReady = true;
        }
    }

    /////////////////////////////////麦克风录制函数(分段)///////////////////////////

    public void segmentStopAsync()
    {
        // Requests a stop without waiting: recording is paused, the mic is stopped at once, and
        // pendingSegmentStop makes the draw loop start the stop thread. Beyond the pause nothing
        // happens when no encoder and encoder surface exist. With an AudioLine, mergeAudio is
        // cleared so the audio is stopped and its file path stored.
        if (this.encoderStarting && this.encoderStartThread != null) { //如果启动线程还未结束,则需要等待.否则AudioLine的问题.
            LSLog.w("WARNNING: waiting encoder started");
            waitEncoderStart();
        }
        this.segmenting = true;
        setRecordPaused(true); // 继续推流,但不回调函数
        if (videoEncoder != null && encoderEglSurface != null) {
            synchronized (encoderLock) {

                if (this.audioLine != null) {
                    mergeAudio = false; //当使用Line来录制播放的时候，停止时，不再合成音频和视频.
                }

                pendingSegmentStop = true;
            }
            synchronized (audioLock) { //如果是录制麦克风线程的，直接停止；

                if (micLine != null) {
                    micLine.stopCapture(); //停止录制;
                    micLine.stopIfRunning();
                    micLine = null;
                }
            }
        }
    }
    /**
     * ******************************************************************************************<br>
     * 暂停滤镜视频编码录像.与之前的比特率,分辨率等参数相同.<p>
     * 该函数主要用来，按压屏幕拍摄的时候控制时。<p>
     * 拍摄结束后，调用相关函数即可。
     */

    public String segmentStop()
    {
        // Blocking form of segmentStopAsync: it returns encodePath after awaitSignal, or null at
        // once when nothing was recording. waitDone is cleared inside encoderLock before
        // pendingSegmentStop is set, and the loop reads that flag under the same lock, so the stop
        // cannot begin before waitDone is cleared.
        waitEncoderStart();
        this.segmenting = true;
        setRecordPaused(true); // 继续推流,但不回调函数
        if (videoEncoder != null && encoderEglSurface != null) {
            synchronized (encoderLock)
            {
                if (this.audioLine != null) {
                    mergeAudio = false; //当使用Line来录制播放的时候，停止时，不再合成音频和视频.
                }
                waitDone = false; // 停止线程的信号在等待前到达也保留.
                pendingSegmentStop = true;
            }
            synchronized (audioLock) { //如果是录制麦克风线程的，直接停止；

                if (micLine != null) {
                    micLine.stopCapture(); //停止录制;
                    micLine.stopIfRunning();
                    micLine = null;
                }
            }
            awaitSignal();
            return encodePath;
        } else {
            return null;
        }
    }

    /**
     * Requests the stop and returns encodePath without waiting, or null when nothing was
     * recording. When an AudioLine exists, isMergeAudio decides whether stopEncoder keeps the
     * audio for the next segment (true) or stops it and stores its path (false). The mic is
     * stopped before the encoder lock is taken.
     */
    public String segmentStop(boolean isMergeAudio)
    {
        waitEncoderStart();

        setRecordPaused(true); // 继续推流,但不回调函数
        this.segmenting = true;
        if (videoEncoder != null && encoderEglSurface != null) {
            synchronized (audioLock) {  //加对audioLock, 否则有可能出现Mic录制的时候，引起音频混乱.
                if (micLine != null) {
                    micLine.stopCapture(); //停止录制;
                    micLine.stopIfRunning();
                    micLine = null;
                }
            }

            synchronized (encoderLock) {
                if (this.audioLine != null) {
                    mergeAudio = isMergeAudio; // 最终是否合并音频.
                }
                pendingSegmentStop = true;
            }
            return encodePath;
        } else {
            return null;
        }
    }
    /**
     * Same request as segmentStop(boolean), with no return value.
     */
    public void segmentStopAsync(boolean isMergeAudio)
    {

        waitEncoderStart();

        setRecordPaused(true); // 继续推流,但不回调函数
        this.segmenting = true;
        if (videoEncoder != null && encoderEglSurface != null) {
            synchronized (audioLock) { //如果是录制麦克风线程的，直接停止；

                if (micLine != null) {
                    micLine.stopCapture(); //停止录制;
                    micLine.stopIfRunning();
                    micLine = null;
                }
            }

            synchronized (encoderLock) {
                if (this.audioLine != null) {
                    mergeAudio = isMergeAudio; // 最终是否合并音频.
                }
                pendingSegmentStop = true;
            }
        }
    }
    /**
     * ****************************************************************************************
     * ------------------------------往DrawPad里添加任意内容的层(图层)--------------------------------------------------
     * 添加几个常用的层;<p>
     * 1)VideoLayer<br>
     * 2)BitmapLayer<br>
     * 3)GifLayer<br>
     * 4)MVLayer<br>
     * 5)ViewLayer<br>
     * 6)YUVLayer<br>
     */
    /**
     * 获取{@link CameraLayer}层对象
     *
     * @return 相机图层对象
     */
    public CameraLayer getCameraLayer()
    {
        // Null before the draw thread creates it, after a failed start, and after the thread has
        // ended.
        return cameraLayer;
    }

    /**
     * Shared by every add method here: on the draw thread the layer is initialized and added at
     * once; on any other thread it is queued, prepareLayer runs on the caller's thread, and
     * processPendingLayers initializes and adds it on the next pass. This method does not check
     * running, so it can queue a layer before startDrawPad.
     */
    public VideoLayer addVideoLayer(int wid, int hei, LanSongFilter filter)
    {
        VideoLayer el = new VideoLayer(this.context, null, null, wid, hei, padWidth, padHeight, filter, updateMode);

        if (this.isDrawThread()) { //如果要求立即加载,
            el.initFilters();
            addLayer(el);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(el);
            }
            el.prepareLayer();   //运行在非绘制线程里
        }
        return el;
    }

    public boolean addCustemLayer(Layer customLayer)
    {
        // Always returns true; the layer is added or queued in the same way as the built-in kinds.
        if (this.isDrawThread()) { //如果要求立即加载,
            customLayer.initFilters();
            addLayer(customLayer);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(customLayer);
            }
            customLayer.prepareLayer(); //运行在非绘制线程里;
        }
        return true;
    }
    /**
     * 添加图片图层;<p>
     *
     * @param img    要加入的图片
     * @param filter 附加的滤镜(可以为空)
     * @return 返回添加的层对象
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap img, LanSongFilter filter)
    {
        BitmapLayer el = new BitmapLayer(img, padWidth, padHeight, filter, updateMode);
        if (this.isDrawThread()) { //如果要求立即加载,
            el.initFilters();
            addLayer(el);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(el);
            }
            el.prepareLayer();
        }
        return el;
    }

    /**
     * 添加数据图层的对象;
     *
     * @param w 数据的宽度.
     * @param h 数据的高度.
     * @return 返回生成的数据图层对象,
     */
    @Override
    public DataLayer addDataLayer(int w, int h)
    {
        DataLayer el = new DataLayer(w, h, padWidth, padHeight, null, updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            el.initFilters();
            addLayer(el);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(el);
            }
            el.prepareLayer();
        }
        return el;
    }

    /**
     * 往DrawPad中添加一个Gif图层;
     * DrawPad没有运行时返回null.
     * @param gifPath gif文件路径
     * @return 返回GifLayer对象
     */
    public GifLayer addGifLayer(String gifPath)
    {

        // Returns null while the pad is not running, so this kind of layer cannot be queued before
        // startDrawPad.
        if (!running) {
            return null;
        }
        GifLayer el = new GifLayer(gifPath, padWidth, padHeight, null, updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            el.initFilters();
            addLayer(el);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(el);
            }
            el.prepareLayer();
        }
        return el;
    }

    public GifLayer addGifLayer(int resId)
    {

        if (!running) {
            return null;
        }
        GifLayer el = new GifLayer(this.context, resId, padWidth, padHeight, null, updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            el.initFilters();
            addLayer(el);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(el);
            }
            el.prepareLayer();
        }
        return el;
    }
    /**
     * 添加MV特效图层
     *
     * @param alphaFileName mv模板的alpha视频
     * @param maskFileName  mask视频的文件名
     * @return 返回MV图层对象
     */
    public MVLayer addMVLayer(String alphaFileName, String maskFileName)
    {

        if (!running) {
            Log.e(TAG, "add MVLayer error!");
            return null;
        }
        MVLayer layer = new MVLayer(alphaFileName, maskFileName, false, false, padWidth, this.padHeight,
            updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }
    /**
     * 往DrawPad中添加一个View动作图层;<p>
     * @return 返回ViewLayer对象
     */
    public ViewLayer addViewLayer()
    {

        if (!running) {
            Log.e(TAG, "DrawPad is not running . add ViewLayer error!");
            return null;
        }
        ViewLayer layer = new ViewLayer(padWidth, this.padHeight, null, updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }

    /**
     * 往DrawPad中添加一个Canvas动作图层;
     */
    @Override
    public CanvasLayer addCanvasLayer()
    {
        if (!running) {
            return null;
        }
        CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }

    /**
     * 往DrawPad中添加一个YUV使用层
     * 该层专门用于展示YUV数据
     * @param videoW videoWidth
     * @param videoH videoHeight.
     * @return 返回YUVLayer对象
     */
    public YUVLayer addYUVLayer(int videoW, int videoH)
    {
        if (!running) {
            return null;
        }

        YUVLayer layer = new YUVLayer(this.context, videoW, videoH, padWidth, padHeight, null, updateMode);

        if (this.isDrawThread()) { //新AddLayer时，说明是在绘制线程了，所以可以直接添加并初始化;
            layer.initFilters();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                this.pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }
    /**
     * 从DrawPad中移除一个层;<p>
     * 注意: 移除一个层的时候,该层会被释放
     */
    @Override
    public void removeLayer(Layer layer)
    {

        // Removal is deferred: the layer is marked released at once, then detached and its
        // resources released on the draw thread by processPendingLayers. A null layer is ignored.
        if (layer != null) { //标记释放,在DrawPad线程中移除
            layer.markReleased();
            synchronized (removedLayers) {
                removedLayers.add(layer);
            }
        }
    }

    @Override
    public void removeAllLayer()
    {
        // Only sets a flag; releaseAllLayers runs on the draw thread after that pass's single
        // removals.
        synchronized (removedLayers) {
            removeAllPending = true; // 在DrawPad线程中释放;
        }
    }
    /**
     * 为指定的层切换滤镜列表(正常运行时);<p>
     *
     * @param targetLayer 需要设置的层对象;
     * @param newFilters  滤镜列表 ;此过程需要在渲染线程中操作;
     */
    public void switchFilterList(Layer targetLayer, ArrayList newFilters) // 切换滤镜的过程;
    {

        // Shares one slot with switchFilterTo, so the latest request before the next pass wins; a
        // null target is ignored.
        synchronized (filterLock) {
            if (targetLayer != null) {
                filterTargetLayer = targetLayer;
                filterList = newFilters;
                filterSwitchType = 2;
            }
        }
    }
    /**
     * 为指定的层切换滤镜;<p>
     * 调用该函数时：需要DrawPad已经启动并开始运行.
     *
     * @param targetLayer 需要设置的层对象;
     * @param filter      传入的新滤镜;
     */
    public boolean switchFilterTo(Layer targetLayer, LanSongFilter filter) // 切换滤镜的过程;
    {

        // Returns false only for a null target; true means the switch is queued, not yet applied.
        boolean result = false;
        synchronized (filterLock) {
            if (targetLayer != null) {
                filterTargetLayer = targetLayer;
                switchFilter = filter;
                filterSwitchType = 1;
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * 在DrawPad线程里处理相关图层的刷新
     */

    private void processPendingLayers()
    { // 释放过程.释放移除的层;

        // Runs on the draw thread twice per pass, in this order: removals, the remove-all flag,
        // queued additions, back and front moves, the position change, a filter switch, then
        // isRenderable and onInit on every layer. Each step holds only its own lock.
        synchronized (removedLayers)
        {
            // Iterates from the end, so removing index i leaves the indexes still to visit
            // unchanged.
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                Layer el = (Layer) removedLayers.get(i);
                detachLayer(el);

                el.releaseResources();
                removedLayers.remove(i);
            }
            removedLayers.clear();
            if (removeAllPending) {
                releaseAllLayers();
                removeAllPending = false;
            }
        }
        synchronized (pendingLayers){   // 添加的过程;  处理添加的层在DrawPad线程中调用render
            if (pendingLayers.size() > 0) {
                for (int i = 0; i < pendingLayers.size(); i++) {
                    Layer el = (Layer) pendingLayers.get(i);
                    // initFilters runs here on the draw thread, where the EGL context is current;
                    // prepareLayer already ran on the caller's thread.
                    el.initFilters();  //已经在绘制线程了,所以可以直接添加;
                    addLayer(el);
                }
                pendingLayers.clear();
            }
        }

        synchronized (layerOrderLock) {
            if (bringToBackLayer != null) {
                moveLayerToBottom(bringToBackLayer);
                bringToBackLayer = null;
            }
            if (bringToFrontLayer != null) {
                moveLayerToTop(bringToFrontLayer);  //置前,
                bringToFrontLayer = null;
            }
            if (pendingReorder != null) {
                changeLayerPosition2(pendingReorder); //移动或交换图层
                pendingReorder = null;
            }
        }

        synchronized (filterLock) {
            if (filterTargetLayer != null && filterSwitchType > 0) {
                if (filterSwitchType == 1) {
                    filterTargetLayer.setFilter(switchFilter);
                } else {
                    filterTargetLayer.setFilterList(filterList);
                }
                filterSwitchType = 0;
                filterTargetLayer = null; //调用完成,释放
                filterList = null;
                switchFilter = null;
            }
        }

        synchronized (layers)
        {
            for (Object ol : this.layers) {
                Layer l = (Layer) ol;
                l.isRenderable();
                l.onInit();
            }
        }
    }

    /**
     * Releases queued, removed and active layers in reverse order, the camera layer among the
     * active ones. Both callers run it on the draw thread before eglCore is released.
     */
    private                  void releaseLayers()
    { // 当程序关闭的时候,就不用继续remove;

        if (this.pendingLayers.size() > 0) {
            for (int i = pendingLayers.size() - 1; i >= 0; i--) {
                Layer el = (Layer) pendingLayers.get(i);
                el.releaseResources();
                pendingLayers.remove(i);
            }
            this.pendingLayers.clear();
        }
        if (removedLayers.size() > 0) {
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                Layer el = (Layer) removedLayers.get(i);
                el.releaseResources();
                removedLayers.remove(i);
            }
            this.removedLayers.clear();
        }

        if (this.layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer el = (Layer) layers.get(i);
                el.releaseResources();
                layers.remove(i);
            }
            this.layers.clear();
        }
    }

    /**
     * Blocks the caller until notifySignal. After an encoder has started, it waits in 2 s steps
     * until signalled, and leaves early if audio merging is under way. Otherwise it waits at most
     * 500 ms once, so the caller may continue before the signal. The callers clear waitDone before
     * the action that leads to the signal, so a signal sent before this wait is kept.
     */
    private void awaitSignal()
    { // 同步.
        synchronized (stopLock)
        {
            if (encoderStarted) {
                while (true) {
                    if (!waitDone) {
                        try {
                            stopLock.wait(2000);
                            if (audioMerging) {
                                Log.i(TAG, "record audio merge is false;...break");
                                break;
                            }
                        } catch (InterruptedException ieE) {
                            continue;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                try {
                    stopLock.wait(500);
                } catch (InterruptedException ieE) {
                }
            }
        }
    }

    final void notifySignal()
    {
        // waitDone is set under stopLock before notify, so a waiter that checks it before waiting
        // sees the signal even when notify came first; notify wakes a single waiting thread.
        synchronized (stopLock)
        {
            this.waitDone = true;
            stopLock.notify();
        }
    }
    /**
     * 将一个图层移到最后一层;<p>
     *
     * @param change 要移动的图层对象
     */
    public void bringToBack(Layer change)
    {
        // Only the last call before the next pass takes effect; the move happens in
        // processPendingLayers.
        synchronized (layerOrderLock) {
            bringToBackLayer = change;
        }
    }
    /**
     * 将一个图层移到最前面;最顶层
     *
     * @param change 要移动的图层对象
     */
    public void bringToFront(Layer change)
    {
        // Applied after any pending bringToBack in the same pass.
        synchronized (layerOrderLock) {
            bringToFrontLayer = change;
        }
    }
    /**
     * 调整图层所在的位置(图层顺序).
     * <p>  平面绘图是按照前后关系绘制的.
     *
     * @param layer         图层对象
     * @param changeToIndex changeToIndex
     */
    public void changeLayerLayPosition(Layer layer, int changeToIndex) //修改图层的位置
    {
        // Shares pendingReorder with swapTwoLayerPosition; whichever call came last before the
        // next pass is applied.
        synchronized (layerOrderLock) {
            this.pendingReorder = new LayerReorder(layer, changeToIndex);
        }
    }
    /**
     * 交换2个图层的位置
     *
     * @param layerA layerA
     * @param layerB layerB
     */
    public void swapTwoLayerPosition(Layer layerA, Layer layerB)
    {
        synchronized (layerOrderLock) {
            this.pendingReorder = new LayerReorder(layerA, layerB); // 将要交换层的位置.
        }
    }
}
