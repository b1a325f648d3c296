/*
 * Turns one source video into a new file by decoding it as the bottom video layer on a dedicated
 * GL thread, drawing any added layers over each frame and encoding the result. Callers construct
 * it, set options and time effects, then call startDrawPad, which starts a thread running run()
 * and blocks in waitForFrame until that thread reports setup via notifyFrame. The stop, cancel and
 * release calls clear running and block the same way until the thread finishes. Layer additions,
 * removals, reordering and filter switches from other threads are queued under their own locks and
 * applied by applyPendingLayerChanges at the end of each loop pass. After encoding, audio is muxed
 * or merged onto the video track and the temporary files are deleted.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;

public class DrawPadVideoRunnable extends DrawPad implements Runnable {
    private static final String LOG_TAG = LSLog.TAG;
    private final String videoPath;
    private final String outputPath;
    /**
     * Monitor for the start/stop handshake with the draw thread; frameReady is the condition
     * waited on and set under it.
     */
    private final Object frameLock = new Object();
    private FrameEncoder encoder;
    /**
     * Checked against each main-video pts in drawVideoFrame; a frame whose pts fails checkPts is
     * skipped rather than encoded.
     */
    private FrameTimer ptsChecker = new FrameTimer(LOG_TAG);
    /**
     * Temporary file the encoder writes when audio must be added afterwards; it stays null when
     * the encoder writes straight to outputPath.
     */
    private String videoTrackPath = null;
    /**
     * Holds either the extracted audio file or, if extraction failed, the source path itself; it
     * is set to null on cancel so nothing is muxed.
     */
    private String processedAudioPath;
    private volatile boolean frameReady = false;
    private Object layerLock = new Object();
    private int videoWidth;
    private int videoHeight;
    /**
     * Zero means run computes a value with GlHelper.getBufferSize from the pad area.
     */
    private int encoderBitrate = 0;
    /**
     * Replaced in run by the source frame rate; mergeWithDuration uses it to add one frame's
     * length to the cut time.
     */
    private float frameRate = 25;
    private BoxMediaInfo mediaInfo;
    private LanSongFilter videoFilter = null;   //设置的滤镜

    /**
     * Microseconds into the source where decoding and the main audio start.
     */
    private long startTimeUs = 0;

    /**
     * Microseconds of output to produce; 0 means no limit, so the source plays to its end.
     */
    private long durationTimeUs = 0;

    /**
     * Returned by startDrawPad; set by encoder.start, set true once setup finishes, and set false
     * by onDrawError.
     */
    private boolean encodeSucceeded = false;

    /**
     * Layers added from other threads, waiting for the draw thread to run initFilters on them;
     * guarded by their own monitor.
     */
    private ArrayList pendingLayers;

    /**
     * Layers queued for detaching and releasing on the draw thread; this list's monitor also
     * guards removeAllPending.
     */
    private ArrayList removedLayers;


    /**
     * Set by removeAllLayer and handled before the individual removals in
     * applyPendingLayerChanges.
     */
    private boolean removeAllPending;//是否要删除所有图层

    private String mixedAudioPath = null;
    private AudioPad audioPad = null;

    /**
     * Becomes true once any addSubAudio call gets a layer; if still false when run starts, the
     * AudioPad is released and no mixing happens.
     */
    private boolean hasSubAudio = false;

    private FileAudioLayer mainAudioLayer = null;

    /**
     * layerToBack, layerToFront and pendingPositionChange are written under layerLock and consumed
     * once per loop pass, so only the latest request of each kind survives.
     */
    private Layer layerToBack = null;
    private Layer layerToFront = null;

    private LayerReorder pendingPositionChange = null;   //是否调整图层顺序的标记.
    private Object filterLock = new Object();

    /**
     * Guarded by filterLock together with filterTargetLayer, pendingFilter and pendingFilterList;
     * 0 means no switch is queued.
     */
    private int pendingFilterMode = 0;    //修改滤镜的标记.  1表示setFilter ,  2表示滤镜列表.
    private Layer filterTargetLayer = null;
    private ArrayList pendingFilterList = null;
    private LanSongFilter pendingFilter = null;

    private VideoLayer mainVideoLayer;
    /**
     * Last encoder frame time in microseconds; it ends up as the encoded duration and sets the -t
     * cut in mergeWithDuration.
     */
    private long lastPtsUs = 0;
    private Thread drawThread;
    /**
     * True only between the end of setup in run and a stop request, an encoder error or the
     * duration limit; the draw loop keeps going while it is true.
     */
    private boolean running = false;
    /**
     * Set by cancelDrawPad and releaseDrawPad so run drops the audio and sends no end message.
     */
    private boolean cancelled = false;



    /**
     * Pts of the main video's latest frame, valid only while mainPtsReady is true.
     */
    private long videoPtsUs = -1;
    private boolean mainPtsReady = false;
    /**
     * Passed to every layer created here; setUpdateMode does not change it.
     */
    private DrawPadUpdateMode updateMode=DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * These three lists of TimeRange are applied to the main video and audio layers in
     * createMainVideoLayer, so they must be filled before startDrawPad.
     */
    private List timeStretches=new ArrayList();
    private List timeFreezes =new ArrayList();
    private List timeRepeats =new ArrayList();



    /**
     * initMedia reads the source file's media info and builds the main audio layer right away, so
     * the path must be readable at construction.
     */
    public DrawPadVideoRunnable(Context ctx,String videoPath,int width,int height,int bitrate,LanSongFilter f,String outfile){
        super(ctx,width, height);
        this.videoPath=videoPath;
        removedLayers = new ArrayList();
        pendingLayers = new ArrayList();
        videoFilter=f;
        pendingFilterList=null;
        encoderBitrate=bitrate;
        outputPath=outfile;
        initMedia();
    }

    /**
     * startTimeUs is stored before initMedia so that a silent main audio length is measured from
     * it.
     */
    public DrawPadVideoRunnable(Context ctx, String videoPath,long startTimeUs,
                                int width, int height, int bitrate, LanSongFilter mainfilter, String outfile) {
        super(ctx, width, height);
        this.videoPath = videoPath;
        removedLayers = new ArrayList();
        pendingLayers = new ArrayList();
        videoFilter=mainfilter;
        encoderBitrate=bitrate;
        outputPath=outfile;
        this.startTimeUs=startTimeUs;
        initMedia();
    }

    public void  setScaleValue(int width,int height){
        // Ignored while running, because the encoder and layers were sized from padWidth and
        // padHeight at start; run may still round both up to multiples of 16.
        if(width>0 && height>0 && !isRunning()){
            padWidth=width;
            padHeight=height;
        }
    }

    /**
     * 设置编码器的码率,  内部已支持根据分辨率自行设置码率.
     * @param rate
     */
    public void  setEncoderBitrate(int rate){
        this.encoderBitrate=rate;
    }

    /**
     * 设置 编辑一个视频的时候,对源视频的 开始裁剪的时间.
     *
     * 和裁剪时间的意义相同.
     * @param startUs
     */
    public void setStartTimeUs(long startUs){
        // Zero or negative values leave the previous start unchanged.
        if(startUs>0)
            this.startTimeUs=startUs;
    }

    public void setDurationTimeUs(long us){
        // The duration must fit between the start and the end of the source: with vDuration 10 s
        // and startTimeUs 2,000,000, values up to 8,000,000 are kept and larger ones ignored.
        if(us>0 && us<=(mediaInfo.vDuration*1000000f)-startTimeUs){
            durationTimeUs=us;
        }
    }
    /**
     * 设置主画面的滤镜.
     * @param f
     */
    public void setVideoFilter(LanSongFilter f){
        videoFilter=f;
    }

    /**
     * 是否是在GL ES线程.
     *
     * @return
     */
    private boolean isDrawThread() {
        // Layer add methods use this to decide whether GL setup can run now or must be queued for
        // the draw thread.
        if (Thread.currentThread() == drawThread) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds the AudioPad and its main audio layer: from the source file's audio if it has any,
     * otherwise a silent track at 44100 Hz.
     */
    private void initMedia(){
        mediaInfo=new BoxMediaInfo(videoPath, false);
        mediaInfo.prepare();

        audioPad=new AudioPad(context);
        if (!mediaInfo.isHaveAudio()) {
            // The constructors call this before any setter, so durationTimeUs is still 0 there and
            // the silent length comes from the else branch.
            if(durationTimeUs>0){
                mainAudioLayer = (FileAudioLayer) audioPad.addMainAudio(durationTimeUs/1000000f, 44100);
            }else{
                // For example, vDuration 10 s and startTimeUs 2,000,000 give a silent main audio
                // of 8 s.
                float aTime = startTimeUs / 1000000f;
                float bTime = mediaInfo.vDuration - aTime;
                mainAudioLayer = (FileAudioLayer) audioPad.addMainAudio(bTime, 44100);
            }
        }else{
            mainAudioLayer = (FileAudioLayer) audioPad.addMainAudio(videoPath,startTimeUs,
                    (long)(mediaInfo.aDuration*1000*1000));
        }
    }



    public void setIngoreAudio(){
        // Only before start; with the pad gone, run still extracts the source audio and muxes it
        // back if the source has any.
        if(audioPad != null && !isRunning()){
            audioPad.release();
            audioPad=null;
        }
    }

    public void setAudioProgressListener(onAudioPadThreadProgressListener l){
        // Has no effect once the pad has been released, either by setIngoreAudio or by run when no
        // sub-audio was added.
        if(audioPad != null)
            audioPad.setAudioPadThreadProgressListener(l);
    }

    /**
     * 启动DrawPad线程；
     *
     * @return  返回启动的结果,如果为false, 则启动错误.
     */
    @Override
    public boolean startDrawPad() {
        // If already running, nothing is started and the earlier result is returned. frameReady is
        // cleared before the thread starts so waitForFrame blocks until run calls notifyFrame
        // after setup, after an encoder start failure or in onDrawError.
        if (!running) {
            setOutFrameEnabled(true);
            frameReady = false;
            (new Thread(this)).start();
            waitForFrame();
        }
        return  encodeSucceeded;
    }

    /**
     * Sets the refresh pause before starting, so the loop can start already stalled.
     */
    public boolean startDrawPad(boolean paused) {
        setRefreshPaused(paused);
        return startDrawPad();
    }

    /**
     * 立即停止Drawer的编码线程, 剩余的音频数据将被丢弃 ;无返回
     */
    public void cancelDrawPad() {
        // Clearing running ends the draw loop; cancelled makes run discard the audio and skip the
        // end message. waitForFrame then blocks until run's final notifyFrame.
        frameReady = false;
        if (running) {
            setOutFrameEnabled(false);
            running = false;
            cancelled = true;
            waitForFrame();
        }
        padActive = false;
        running=false;
    }

    /**
     * 延迟结束DrawPad编码的线程, 会等所有音频采样编码完毕后后才结束编码的线程. <br>
     * 剩余的音频会编码完毕后,和视频合并后结束.<br>
     */
    @Override
    public void stopDrawPad() {
        // Same handshake as cancelDrawPad, but with cancelled false run finishes the audio, merges
        // it onto the video and sends the end message.
        frameReady = false;
        if (running) {
            setOutFrameEnabled(false);
            running = false;
            cancelled = false;
            waitForFrame();
        }
        padActive = false;
        running=false;
    }


    /**
     * 立即停止Drawer编码线程并丢弃剩余的音频数据.
     */
    @Override
    public void releaseDrawPad() {
        // Behaves like cancelDrawPad: audio is discarded and no end message is sent.
        frameReady = false;
        if (running) {
            setOutFrameEnabled(false);
            running = false;
            cancelled = true;
            waitForFrame();
        }
        padActive = false;
        running=false;
    }

    @Override
    public void release() {
        // Unlike the other stop calls, this leaves the out-frame flag and cancelled as they are.
        frameReady = false;
        if (running) {
            running = false;
            waitForFrame();
        }
        running=false;
    }

    /**
     *  这里没有实现暂停和回复的接口; 所以此接口无法设置.
     *
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode m, int fps) {
        // The lock is taken and released with nothing done, so updateMode stays ALL_VIDEO_READY.
        synchronized (this) {
        }
    }


    /**
     * Caller side of the start/stop handshake with the draw thread. The caller clears frameReady
     * before it starts or stops the thread, so a notify from an earlier phase does not release this
     * wait and one sent before it begins is kept; interrupts are swallowed and the wait continues.
     */
    private void waitForFrame() {
        synchronized (frameLock) {
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private void notifyFrame() {
        // notify wakes a single waiter; frameReady stays true so a caller that starts waiting
        // later does not block.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
    }

    @Override
    public void run() {

        // Errors found before setup go through onDrawError, which also releases the caller blocked
        // in startDrawPad.
        if (videoPath==null || outputPath == null) {
            Log.e(LOG_TAG, "path is null! error");
            onDrawError();
            return;
        }
        // Taken from the source so the encoder and the merge step use the source frame rate.
        frameRate =mediaInfo.vFrameRate;

        // A zero bitrate or zero coded size is treated as unreadable media info.
        if(mediaInfo.vBitRate ==0 || mediaInfo.vCodecHeight ==0 || mediaInfo.vCodecWidth ==0){
            Log.e(LOG_TAG, "video do MediaInfo is error");
            onDrawError();
            return;
        }


        try {

            if (checkPadSize) {
                // Only when checkPadSize is set are both sizes rounded up to a multiple of 16.
                padWidth = GlHelper.alignTo16(padWidth);
                padHeight = GlHelper.alignTo16(padHeight);
            }
            // Recorded first so layer add calls made on this thread take the direct path instead
            // of the queue.
            drawThread = Thread.currentThread();

            if (checkBitRate || encoderBitrate == 0) {
                // Runs when checkBitRate is set or no bitrate was given, so a caller's rate can be
                // overridden.
                encoderBitrate = GlHelper.getBufferSize(padWidth * padHeight, encoderBitrate);
            }

            encoder = new FrameEncoder();
            encoder.createSource();

            // Without sub-audio the mixer is not needed; the source audio, if any, is muxed in at
            // the end instead.
            if (!hasSubAudio && audioPad != null) {    //没有增加后台声音时, 不需要AudioPad
                audioPad.release();    // delete audiopad.
                audioPad = null;
            }

            // With no pad and no source audio there is nothing to merge, so the encoder writes the
            // final file directly.
            if (audioPad == null && !mediaInfo.isHaveAudio()) {
                encodeSucceeded = encoder.start(padWidth, padHeight, encoderBitrate,
                        (int) mediaInfo.vFrameRate, outputPath);
            } else {
                // Otherwise the encoder writes to a temporary video track that is merged with
                // audio after encoding.
                videoTrackPath = OutputPaths.newVideoPath();
                tempFiles.add(videoTrackPath);

                // 把源视频中的音频单独提取出来, 失败时使用源视频.
                String extractedAudioPath = OutputPaths.newM4aPath();
                tempFiles.add(extractedAudioPath);
                BoxVideoEditor editor = new BoxVideoEditor();
                List<String> command = new ArrayList<String>();
                command.add("-i");
                command.add(videoPath);
                // The extracted audio is trimmed to the same start and length as the video.
                if (startTimeUs > 0) {
                    command.add("-ss");
                    command.add(String.valueOf(startTimeUs / 1000000f));
                }
                if (durationTimeUs > 0) {
                    command.add("-t");
                    command.add(String.valueOf(durationTimeUs / 1000000f));
                }
                // The arguments ask for no video and a stream copy of the audio, so nothing is
                // re-encoded.
                command.add("-vn");
                command.add("-acodec");
                command.add("copy");
                command.add("-y");
                command.add(extractedAudioPath);

                String[] command2 = new String[command.size()];
                for (int i = 0; i < command.size(); i++)
                    command2[i] = command.get(i);

                // A nonzero result falls back to the source file, from which the mux later takes
                // only the audio stream.
                processedAudioPath = editor.executeVideoEditor(command2) == 0 ? extractedAudioPath : videoPath;

                encodeSucceeded = encoder.start(padWidth, padHeight, encoderBitrate,
                        (int) mediaInfo.vFrameRate, videoTrackPath);
            }


            // notifyFrame here lets startDrawPad return the false result.
            if (!encodeSucceeded) {
                notifyFrame();
                return;
            }

            encoder.drawFrame();
            // Here, thread local has a current OpenGL ES context.
            GlUtil.setClearColor(0, 0, 0, 0);    //求证,是否真的设置了透明.
            GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT);

            // Needs the GL context made current above, since it runs initFilters on the new layer.
            createMainVideoLayer();


            // The main audio layer was built in initMedia, before the setters ran, so its start
            // and end are set again here.
            if(audioPad!=null){
                mixedAudioPath = OutputPaths.newM4aPath();
                tempFiles.add(mixedAudioPath);
                AudioEncodeInput audioInput=new AudioEncodeInput(mixedAudioPath);
                audioPad.setEncodeInput(audioInput);

                // The start and the duration limit are applied here rather than in initMedia,
                // because setStartTimeUs and setDurationTimeUs can be called after the constructor
                // built the main audio layer.
                if(mainAudioLayer != null){
                    mainAudioLayer.setStartUs(startTimeUs);
                }
                if(durationTimeUs> 0 && mainAudioLayer != null){
                    mainAudioLayer.setEndUs(startTimeUs + durationTimeUs);
                }
            }

            // The main video layer is added first, so it sits at the bottom of the draw order.
            addLayer(mainVideoLayer);

            // Starts encoding and the audio pad now unless paused; if paused, the loop starts them
            // on the first pass after resuming.
            if (!isStalled() && encoder != null) {
                startAudioTrack();
            }


            // running and encodeSucceeded are set before notifyFrame so startDrawPad returns true
            // and isRunning is already true.
            running = true;
            encodeSucceeded = true;  // 设置编码成功标志为true
            cancelled = false;

            notifyFrame();

            GlHelper.setViewport(padWidth, padHeight);  // glViewport.
            GlHelper.resetGlState();

            LayerShader.initLayer();    //初始化OES接口
            lastPtsUs = 0;
            long pts;
            // Ends when the main video has finished decoding, or when running is cleared by a stop
            // call, an encoder error or the duration limit.
            while (!mainVideoLayer.isDecodeFinished() && running) {

                // While paused, decoding and encoding are skipped, but renderLayers and the queued
                // layer changes still run each pass.
                if (!isStalled()) {

                    if (encoder != null && !encoder.isStarted()) {

                        startAudioTrack();
                    }
                    drainVideoLayers();
                    // Called before scanning the layers so lastPtsUs follows the encoder, which
                    // also reports encoder errors.
                    syncMainVideoPts();

                    scanVideoLayers();

                    // A frame is drawn only when scanVideoLayers found a new main pts and the main
                    // layer has a frame available.
                    if(mainPtsReady){
                        boolean mainFrameAvailable=false;
                        if(mainVideoLayer!=null){
                            mainFrameAvailable=mainVideoLayer.isAvailable();
                            // consumeFrame clears the new-frame mark without changing isAvailable,
                            // so the availability is read first.
                            mainVideoLayer.consumeFrame();//清脏,不改变isAvailable();
                        }
                        if (mainFrameAvailable){
                            updateOverlayLayers();
                            drawVideoFrame();
                            // Cleared so the next frame waits for a fresh pts from
                            // scanVideoLayers.
                            mainPtsReady=false;
                        }else{
                            syncMainVideoPts();
                        }
                    }else{
                        syncMainVideoPts();
                    }

                }

                // Runs on every pass, including paused ones.
                renderLayers();
                applyPendingLayerChanges();   //动态删除/替换图层
            }

            LayerShader.releaseLayer();   //很重要,必须release,
            // The encoder's own duration, when positive, replaces the last frame time as the
            // length used for the merge cut.
            if(encoder!=null && (pts=encoder.getDurationUs())>0){  //记录编码结束的时间.
                lastPtsUs=pts;
            }
            // The existing order keeps layer release before encoder release.
            releaseDrawLayers();//必须在encoder.release()前面,
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            // 0 means success; it stays 0 when no merge or mux runs.
            int mergeResult = 0;
            if(audioPad!=null && mainAudioLayer !=null ){  // videoTrackPath 视频轨, mixedAudioPath 音频混合轨.
               // On cancel the mixed audio is dropped and processedAudioPath cleared, so the check
               // below does not mux the source audio either.
               if(cancelled){//直接删除AudioPad.
                   audioPad.release();
                   audioPad=null;
                   processedAudioPath=null; // so the source's audio is not muxed in below either
               }else{
                   // The mixed track is merged only after joinSampleEnd returns.
                   audioPad.joinSampleEnd();
                   mergeResult = mergeWithDuration(videoTrackPath, mixedAudioPath, outputPath);
                   //合并到视频上,取等时间长度.
               }
            }

            // The path taken when the mixer was dropped but the source has audio: the extracted or
            // source audio is muxed onto the video track.
            if(audioPad==null && mediaInfo.isHaveAudio() && processedAudioPath!=null ){
                  mergeResult = muxAudioIntoVideo(videoTrackPath,processedAudioPath,outputPath);
            }
            if(audioPad !=null ){  //这里已经join完了.
                audioPad.release();
                audioPad=null;
            }

            running = false;
            // Runs after the merge, because the merge reads the temporary video and audio files.
            deleteTempFiles();
            // A failed merge leaves no output, so it is reported as an error instead of the end.
            if (!cancelled) {
                // A failed merge leaves no output, so it is reported as an error instead of the
                // end.
                if (mergeResult != 0) {
                    sendStatusMessage(ERROR_EXECUTE);
                } else {
                    sendEndMessage();
                }
            }

            cancelled = false;
            // The final handshake releases a caller blocked in stopDrawPad, cancelDrawPad or
            // releaseDrawPad.
            notifyFrame();

        } catch (Exception e) {
            // Releases layers, encoder and audio pad in the same order as the normal path, then
            // reports through onDrawError.
            Log.e(LOG_TAG, "DrawPad run is error!!!");
            LayerShader.releaseLayer();   //这里为了防止线程中断,最好在加一次
            releaseDrawLayers();//必须在encoder.release()前面,
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            if (audioPad != null) {
                audioPad.release();
                audioPad = null;
            }
            running = false;
            e.printStackTrace();
            onDrawError();
        }

    }

    /**
     * Marks the run as failed, reports ERROR_EXECUTE and releases any caller waiting in
     * startDrawPad.
     */
    private void onDrawError(){
        encodeSucceeded = false;  //这个DrawPad已经编码失败了.
        sendStatusMessage(ERROR_EXECUTE);
        notifyFrame();
    }


    /**
     * 将指定图层置于最底层. <br>
     * 这个动作可以在线程还没有开始时，也可以在启动后调用.
     * @param layer Layer
     */
    public void  bringToBack(Layer layer){
        synchronized (layerLock) {
            // Applied on the draw thread at the end of the next loop pass; a later call before
            // then replaces this one.
            layerToBack=layer;
        }
    }

    /**
     * 将当前图层置于最顶层. <br>
     * 这个动作可以在线程还没有开始时，也可以在启动后调用.
     * @param layer Layer
     */
    public void  bringToFront(Layer layer){
        synchronized (layerLock) {
            layerToFront=layer;
        }
    }


    /**
     * 调整图层的位置
     * @param f
     * @param t
     */
    public void  changeLayerPosition(Layer f,int t){
        synchronized (layerLock) {
           // Only the first request is kept until the draw thread applies it; calls made while one
           // is pending are dropped.
           if(pendingPositionChange == null){
               pendingPositionChange=new LayerReorder(f,t);
           }
        }
    }

    /**
     * 交换两个图层的位置. from,to都在layers中
     */
    public void  swapTwoLayerPosition(Layer f,Layer t){
        // Shares pendingPositionChange with changeLayerPosition, so the two calls compete for the
        // same single slot.
        synchronized (layerLock) {
            if(pendingPositionChange == null){
                pendingPositionChange=new LayerReorder(f,t);
            }
        }
    }




    /**
     * 主画面图层
     * @return VideoLayer
     */
    public VideoLayer getMainVideoLayer() {
        return mainVideoLayer;
    }

    /**
     * 主音频图层
     * @return AudioLayer
     */
    public AudioLayer getMainAudioLayer() {
        return mainAudioLayer;
    }

    /**
     * 新增一个后台声音.
     * @param f String
     */
    public AudioLayer addSubAudio(String f){
        // Returns null when the audio pad is gone, which happens after setIngoreAudio or once run
        // started without sub-audio, so sub-audio has to be added before startDrawPad.
        AudioDecodeLayer layer=null;
        if(audioPad != null){
            layer=audioPad.addSubAudio(f);
            if(layer != null){
                hasSubAudio=true;
            }
        }
        return layer;
    }

    /**
     * 新增一个后台声音.
     * @param f String
     * @param dstPts 长度
     * @param fadeOutTimeUs
     * @return AudioLayer
     */
    public AudioLayer addSubAudio(String f, long dstPts,long fadeOutTimeUs) {
        AudioDecodeLayer layer = null;
        if (audioPad != null) {
            // The third argument is fixed at 0.
            layer = audioPad.addSubAudio(f,dstPts,0,fadeOutTimeUs);
            if (layer != null) {
                hasSubAudio = true;
            }
        }
        return layer;
    }


    public AudioLayer addSubAudio(String path, long offsetUs, long startTimeUs, long endTimeUs) {
        AudioDecodeLayer layer = null;
        if (audioPad != null) {
            // The last argument passed is startTimeUs+endTimeUs, so endTimeUs works as a length:
            // start 1,000,000 and end 3,000,000 give 4,000,000.
            layer = audioPad.addSubAudio(path,offsetUs,startTimeUs,startTimeUs+endTimeUs);
            if (layer != null) {
                hasSubAudio = true;
            }
        }
        return layer;
    }

    /**
     *
     * @param timeStretch
     * @param start
     * @param end
     */
    public void  addTimeStretch(float timeStretch,long start,long end){
        // Ranges with end at or below zero, or not after start, are ignored; for example (2.0f,
        // 1,000,000, 3,000,000) is kept and (2.0f, 3,000,000, 1,000,000) is not.
        if(end >0 && end>start) {
            timeStretches.add(new TimeRange(start, end,timeStretch));
        }
    }

    /**
     * 主画面时间定格.
     * @param start
     * @param end
     */
    public void  addTimeFreeze(long start,long end){
        // Added without a range check, unlike addTimeStretch.
        timeFreezes.add(new TimeRange(start,end));
    }
    public void  addTimeRepeat(long start,long end,int repeatCnt){
        timeRepeats.add(new TimeRange(start,end,repeatCnt));
    }
    //外部自己设置.
    public void addTimeStretch(List stretchs){
        // Replaces the whole list instead of appending; a null list is skipped in
        // createMainVideoLayer.
        timeStretches=stretchs;
    }

    public void addTimeFreeze(List freezes){
        timeFreezes =freezes;
    }

    public void addTimeRepeat(List freezes){
        timeRepeats =freezes;
    }




    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap,LanSongFilter f) {
        BitmapLayer layer=new BitmapLayer(bitmap, padWidth, padHeight,f,updateMode);
        // On the draw thread GL setup can run at once; from other threads the layer is prepared
        // now and gets initFilters and addLayer in applyPendingLayerChanges. The add methods below
        // follow the same pattern.
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }



    @Override
    public DataLayer addDataLayer(int width,int height) {
        DataLayer layer=new DataLayer(width,height, padWidth, padHeight,null,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }

    /**
     *  添加一个视频图层, 内部会提取mediainfo.
     * @param path
     * @return
     */
    public VideoLayer addVideoLayer2(String path,LanSongFilter f){
        BoxMediaInfo v=new BoxMediaInfo(path, false);
        // Returns null unless the pad is running and the file's media info can be read.
        if(running && v.prepare()){
            int videoWidth,videoHeight;
            // On 5.0 and later, 90 or 270 degree video has width and height swapped; below 5.0 the
            // coded size is kept and the layer is rotated afterwards.
            if (v.vRotateAngle == 90
                    || v.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0
                                /*
                                 * 5.0以上系统, 有旋转角度时宽高对调.
                                 */
                    videoWidth = v.vCodecHeight;
                    videoHeight = v.vCodecWidth;
                } else {
                    videoWidth = v.vCodecWidth;
                    videoHeight = v.vCodecHeight;
                }
            } else {
                videoWidth = v.vCodecWidth;
                videoHeight = v.vCodecHeight;
            }
            VideoLayer layer=new VideoLayer(path,videoWidth, videoHeight, padWidth, padHeight,f,updateMode);
            if (isDrawThread()) {
                layer.initFilters();
                addLayer(layer);
            }else{
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.prepareLayer();
            }

            if ((v.vRotateAngle == 90 || v.vRotateAngle == 270)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            /*
                             * 如果手机版本低于5.0，需要按视频的旋转角度旋转图层.
                             */
                    if (v.vRotateAngle == 90) {
                        layer.setRotate(90);
                    } else if (v.vRotateAngle == 270) {
                        layer.setRotate(270);
                    }
                }
            }

            // The layer's own audio goes through the mixer, which only works while the audio pad
            // still exists.
            if(v.isHaveAudio()){
                addSubAudio(path);
            }


            return layer;
        }return null;
    }

    /**
     * 如果mask不在从零帧开始,则加上第三个参数;
     */
    public MVLayer addMVLayer(String maskPath, String maskFile, boolean isMaskFromNo0) {
        // Masks that do not start at frame 0 pass true as the last argument.
        MVLayer layer=new MVLayer(maskPath, maskFile, true, isMaskFromNo0, padWidth, padHeight,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }
    /**
     * 默认情况,mask是从0帧开始的.
     * @param videoPath
     * @param maskvideoPath
     * @return
     */
    public MVLayer addMVLayer(String videoPath, String maskvideoPath) {
        MVLayer layer=new MVLayer(videoPath, maskvideoPath, true,false, padWidth, padHeight,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }


    /**
     * 添加gif图片
     *
     * @param f
     * @return
     */
    public GifLayer addGifLayer(String f) {
        GifLayer layer = new GifLayer(f,  padWidth, padHeight,null,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }


    /**
     * 从资源id添加gif图片.
     */
    public GifLayer addGifLayer(int resGif) {
        GifLayer layer = new GifLayer(context, resGif, padWidth, padHeight,null,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }

    /**
     * 该接口添加的图层,可以自定义每帧的画面.
     *
     * @return
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer( padWidth, padHeight,null,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }

    public YUVLayer addYUVLayer(int videoWidth,int videoHeight) {
        YUVLayer layer = new YUVLayer(context, videoWidth, videoHeight,padWidth, padHeight,null,updateMode);
        if (isDrawThread()) {
            layer.initFilters();
            addLayer(layer);
        }else{
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.prepareLayer();
        }
        return layer;
    }

    @Override
    public void removeLayer(Layer layer) {

        if(layer!=null){

            // Marked at once, though detaching and freeing happen later on the draw thread.
            layer.markReleased();

            synchronized (removedLayers) {
                removedLayers.add(layer);
            }

        }else{
            return;
        }
    }

    /**
     * 标记删除所有图层, 在DrawPad线程中执行删除.
     */
    @Override
    public void removeAllLayer() {
        synchronized (removedLayers){
            // Handled on the next loop pass, before the individual removals, which it clears.
            removeAllPending=true;
        }
    }

    /**
     * 判断是drawPad是否在运行中.
     *
     * @return
     */
    public boolean isRunning() {
        return running;
    }
    /**
     * 执行动态删除/添加图层, 调整图层顺序和切换滤镜.
     */
    private void applyPendingLayerChanges() {

        ///以下是删除图层.
        synchronized (removedLayers) {
           if(removeAllPending) {     // 先删除现成的.
               // After all layers are released, pending single removals would be redundant, so the
               // list is cleared as well.
               this.releaseAllLayers();
               removedLayers.clear();
               removeAllPending=false;
           }

           if (removedLayers.size() > 0) {
               // Walks from the end so removing by index does not shift the entries still to
               // visit.
               for (int i = removedLayers.size() - 1; i >= 0; i--) {
                   Layer layer = (Layer) removedLayers.get(i);
                   this.detachLayer(layer);
                   layer.releaseResources();    // 释放该图层.
                   removedLayers.remove(i);
               }
               removedLayers.clear();
           }
        }

        ///添加新的图层.
        synchronized (pendingLayers) {
            if (pendingLayers.size() > 0) {  //需要加入的资源.
                // initFilters runs here because GL calls need the draw thread's context.
                for (int i = 0; i < pendingLayers.size(); i++) {
                    Layer layer = (Layer) pendingLayers.get(i);
                    layer.initFilters();    //初始化GL相关信息
                    this.addLayer(layer);
                }
                pendingLayers.clear();
            }
        }

        //修改图层的位置.
        synchronized (layerLock) {
            // Applied in this order: the queued reorder, then bring-to-back, then bring-to-front,
            // so a front request issued in the same pass ends on top.
            if (pendingPositionChange != null) {
                changeLayerPosition2(pendingPositionChange);
                pendingPositionChange = null;
            }

            if (layerToBack != null) {
                moveLayerToBottom(layerToBack);
                layerToBack = null;
            }

            if (layerToFront != null) {
                moveLayerToTop(layerToFront);
                layerToFront = null;
            }
        }

        synchronized (filterLock) {
            // Mode 1 sets a single filter, mode 2 a filter list; all filter fields are reset
            // afterwards so the switch happens once.
            if(pendingFilterMode>0 && filterTargetLayer!=null){
                if(pendingFilterMode==1){  //修改滤镜的方式
                    filterTargetLayer.setFilter(pendingFilter);
                }else{
                    filterTargetLayer.setFilterList(pendingFilterList);
                }
                filterTargetLayer=null;
                pendingFilterMode=0;
                pendingFilterList=null;
                pendingFilter=null;
            }
        }

    }

    /**
     * 为DrawPad中的某一个层切换滤镜, 在DrawPad线程中执行.
     *
     * @param layer Layer
     * @param f LanSongFilter
     */
    public void  switchFilterTo(Layer layer, LanSongFilter f) {
        synchronized (filterLock) {
            // A null layer leaves any earlier queued switch untouched.
            if(layer!=null){
                filterTargetLayer=layer;
                pendingFilterMode=1;
                pendingFilter=f;
                pendingFilterList=null;
            }
        }
    }

    public void  switchFilterList(Layer layer,ArrayList flist) {
        synchronized (filterLock) {
            if(layer!=null){
                filterTargetLayer=layer;
                pendingFilterMode=2;
                // Replaces any single-filter switch queued for this pass.
                pendingFilterList=flist;
                pendingFilter=null;
            }
        }
    }

    /**
     * 安全释放所有图层.包括待添加的, 待删除的和运行中的;
     */
    private void releaseDrawLayers() {

        //先安全释放掉pendingLayers
        if (pendingLayers.size() > 0) {  //需要加入的资源
            // Pending and removed layers are released first, then the live layers, all walked from
            // the end.
            for (int i = pendingLayers.size() - 1; i >= 0; i--) {
                Layer layer = (Layer) pendingLayers.get(i);
                layer.releaseResources();    // 释放该图层.
                pendingLayers.remove(i);
            }
            pendingLayers.clear();
        }


        //remove待删除的layers;
        if (removedLayers.size() > 0) {
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                Layer layer = (Layer) removedLayers.get(i);
                layer.releaseResources();    // 释放该图层.
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }


        //删除还在执行种的layers;
        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer layer = layers.get(i);
                layer.releaseResources();    // 释放该图层.
                layers.remove(i);
            }
            layers.clear();
        }
    }


    private void createMainVideoLayer(){
        // Same size rule as addVideoLayer2: swapped on 5.0 and later for 90 or 270 degree video.
        if (mediaInfo.vRotateAngle == 90
                || mediaInfo.vRotateAngle == 270) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0
                /*
                  5.0以上系统, 有旋转角度时宽高对调.
                */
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

        // Both branches build the same layer; a start of 0 or below decodes from the beginning.
        if(startTimeUs>0){
            mainVideoLayer = new VideoLayer(context,videoPath,startTimeUs,
                    videoWidth, videoHeight, padWidth, padHeight,videoFilter,updateMode);
        }else{
            mainVideoLayer = new VideoLayer(context,videoPath,0,
                    videoWidth, videoHeight, padWidth, padHeight,videoFilter,updateMode);
        }

        if(timeStretches!=null){
            // Each time effect is applied to both the video and the main audio layer so the sound
            // stays in step with the picture.
            for(Object obj:timeStretches){
                TimeRange n=(TimeRange)obj;
                mainVideoLayer.addTimeStretchForExecute(n.timeRate,n.startUs,n.endUs);
                if(mainAudioLayer!=null){
                    mainAudioLayer.addTimeStretch(n.startUs,n.endUs,n.timeRate);
                }
            }
        }

        if(timeFreezes!=null){
            for(Object obj: timeFreezes){
                TimeRange n=(TimeRange)obj;
                mainVideoLayer.addTimeFreezeForExecute(n.startUs,n.endUs);
                if(mainAudioLayer!=null){
                    mainAudioLayer.addTimeFreeze(n.startUs,n.endUs);
                }
            }
        }

        if(timeRepeats!=null){
            for(Object obj:timeRepeats){
                TimeRange n=(TimeRange)obj;
                mainVideoLayer.addTimeRepeatForExecute(n.startUs,n.endUs,n.loopCnt);
                if(mainAudioLayer!=null){
                    mainAudioLayer.addTimeRepeat(n.startUs,n.endUs,n.loopCnt);
                }
            }
        }


        /*
         * 如果本地视频有旋转角度，则在此进行弥补.
         */
        mainVideoLayer.initFilters();
        // Below 5.0 the picture is rotated by the complement: 90 becomes 270 and 270 becomes 90.
        if ((mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                /*
                 * 如果手机版本低于5.0，需要把画面旋转回去.
                 */
                   mainVideoLayer.setRotate(360-mediaInfo.vRotateAngle);

            }
        }
    }

    private  void syncMainVideoPts(){
        long pts;
        // -2 from the encoder means an error: it is reported and the loop stopped. Only positive
        // times are kept.
        if((pts = encoder.getFrameTimeUs(mainVideoLayer.isDecodeFinished())) == -2){
            sendStatusMessage(ERROR_MediaCodec_DRAIN);  //编码器出错.

            running = false;
        }
        if(pts>0){
            lastPtsUs=pts;
        }
    }

    private void startAudioTrack(){
        // Starts the encoder, then the audio pad if one is still present.
        encoder.startEncoding();
        if(audioPad !=null ){
            audioPad.start();
        }
    }

    private boolean isStalled() {
        // Either the record pause or the refresh pause stalls the loop.
        return isRecordPaused() || isRefreshPaused();
    }



    /**
     *
     * 和父类的调用方式不同. 这里在进入该接口前清屏,在接口中绘制各个图层.
     *
     */
    @Override
    protected final void drawFrame() {

        // Each layer's coordinates are fixed before drawing and cleared right after.
        for (Layer layer:layers) {
            layer.fixCoordinate();
            layer.drawLayer();
            layer.clearCoordinate();
        }

    }

    private void  drawVideoFrame(){

        // Paused recording draws nothing and encodes nothing.
        if(isRecordPaused()){
            return ;
        }

        if (!ptsChecker.checkPts(videoPtsUs)) {
            LSLog.w("WARNNING::  check video pts Error. ignore this frame");
            return;
        }

        long pts=videoPtsUs;

        // Every layer gets the main video's pts, so overlays animate on the same clock as the
        // encoded frame.
        for (Layer layer:layers) {
            layer.setTimeUs(pts);
        }
        notifyThreadProgress(pts);
        sendRunTimeMessage(pts);

        // 2: OES绘制到FBO的模式.
        if (!LayerShader.buildLayer(0.0f, 0.0f, 0f, 0f, 2)) {
            // -105 is sent when the layer shader cannot be built.
            sendStatusMessage(-105);
            return;
        }


        // Drawing is skipped once the encoder has been released.
        synchronized(this){
            if(encoder!=null){
                 for(Layer layer:layers){
                     //在这里update一下时间图层;在这里可以进行动画等操作.
                     layer.updateAnimations();
                     layer.drawLayer();  //层再次绘制
                 }
            }
        }


        LayerShader.destoryLayer();


        // The frame is encoded first, then passed on for output.
        onFrameDrawn(pts);

        // Compares pts directly with durationTimeUs: with duration 5,000,000 the first frame at or
        // past 5 s is encoded and then the loop stops.
        if(durationTimeUs>0 && ((pts) >= durationTimeUs) ){
            running = false;
        }
    }

    private void onFrameDrawn(long ptsUs) {
        // The encoder can already be null, and then only the out-frame step runs.
        if(encoder != null){
            encoder.encodeFrame(ptsUs);
        }
        renderOutFrame(ptsUs);
    }


    /**
     * Only the main layer's pts sets videoPtsUs and mainPtsReady; other video layers just update
     * their own time. MV and GIF layers advance their frames here too.
     */
    private void scanVideoLayers() {
        for (Layer layer : layers) {
            if(layer instanceof VideoLayer){
                VideoLayer vlayer=(VideoLayer)layer;
                long pts=vlayer.updatePresentationTime();//更新所有的视频的pts.
                if(pts>=0){
                    if(vlayer == mainVideoLayer){
                       videoPtsUs=pts;
                       mainPtsReady=true;
                    }
                }
            }

            if(layer instanceof MVLayer){
                ((MVLayer)layer).updateFrame();
            }

            if(layer instanceof GifLayer){
                ((GifLayer)layer).advanceFrame();
            }
        }
    }


    //持续的对VideoLayer进行解码.
    private void drainVideoLayers() {
        // Each video layer is decoded until canDecodeFrame returns false, so its decoder is fully
        // fed before the pts scan.
        for (Layer layer : layers) {
            if(layer instanceof VideoLayer){
                VideoLayer vlayer=(VideoLayer)layer;
                while(vlayer.canDecodeFrame());
            }
        }
    }

    /**
     * @return 如果有子层更新了.
     */
    private boolean updateOverlayLayers() {  //这里只会刷新overlay层, 不刷新背景层;
        // ret is overwritten by each video overlay, so it reflects only the last one in layer
        // order.
        boolean ret = false;
        for (Layer layer : layers) {
            if (layer != mainVideoLayer) {   //不刷新背景层.
                if (layer instanceof VideoLayer) {
                    VideoLayer vLayer=(VideoLayer) layer;
                    ret=vLayer.isAvailable();
                    vLayer.consumeFrame();    //必须清脏.
                }
                // Canvas layers are refreshed only when the main frame is about to be drawn.
                if(layer instanceof CanvasLayer){
                    ((CanvasLayer) layer).onInit();//每层更新一遍数据
                }
            }
        }
        return ret;
    }

    // 把音频合并到视频上.
    private static int muxAudioIntoVideo(String videoPath, String audioPath,String outPath) {
        // The first input is the audio and the second the video; the maps take audio from input 0
        // and video from input 1, both copied without re-encoding. The result is the editor's exit
        // code, where 0 means success.
        List<String> command = new ArrayList<String>();
        command.add("-i");
        command.add(audioPath);
        command.add("-i");
        command.add(videoPath);

        command.add("-map");
        command.add("0:a");
        command.add("-map");
        command.add("1:v");
        command.add("-acodec");
        command.add("copy");
        command.add("-vcodec");
        command.add("copy");
        command.add("-absf");
        command.add("aac_adtstoasc");
        command.add("-y");
        command.add(outPath);

        String[] command2 = new String[command.size()];
        for (int i = 0; i < command.size(); i++)
            command2[i] = command.get(i);

        return new BoxVideoEditor().executeVideoEditor(command2);
    }


    //合并指定时间,视频的时间为准.
    private int mergeWithDuration(String videoPath, String audioPath,String outPath) {
        // Joins the encoded video track with the mixed audio, copying both streams, and cuts the
        // output to the video length when that is over one second.
        List<String> command = new ArrayList<String>();
        command.add("-i");
        command.add(videoPath);
        command.add("-i");
        command.add(audioPath);

        if(lastPtsUs>0){
            // The cut ends one frame after the last frame's time, so that frame is kept.
            float duration=(lastPtsUs+1000000f/frameRate)/1000000f;
            // Short outputs are merged uncut. For example lastPtsUs 2,460,000 at 25 fps gives
            // "-t 2.5", while 760,000 (0.8 s) adds no "-t".
            if(duration>1){   //大于1秒时才指定切割时间.
                command.add("-t");
                command.add(String.valueOf(duration));
            }
        }

        command.add("-vcodec");
        command.add("copy");
        command.add("-acodec");
        command.add("copy");
        command.add("-y");
        command.add(outPath);

        String[] command2 = new String[command.size()];
        for (int i = 0; i < command.size(); i++)
            command2[i] = command.get(i);

        return new BoxVideoEditor().executeVideoEditor(command2);
    }

}
