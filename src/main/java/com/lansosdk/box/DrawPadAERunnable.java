/*
 * Renders a stack of layers frame by frame into an encoded video on a worker thread, then adds
 * audio to the result. The layers are an optional base video, bitmaps, AE JSON animations and MV
 * videos with masks. Callers build the pad, add layers and audio, then call startDrawPad. That
 * spawns a thread running run(), which sizes the pad, sets up the encoder, signals readiness and
 * loops until the timing layer ends. It then releases everything and muxes audio in through a
 * BoxVideoEditor command. The caller and worker share the running and cancelled flags, and they
 * meet through a lock-guarded signaled flag.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.ArrayList;
import java.util.List;

public class DrawPadAERunnable extends DrawPad implements Runnable {
    private static final String LOG_TAG = LSLog.TAG;
    /**
     * Guards only the signaled handshake between waitForSignal and sendSignal.
     */
    private final Object lock = new Object();
    private FrameEncoder muxer;
    /**
     * Cleared by the caller before it starts or stops the worker, and set by the worker each time
     * it has something to report.
     */
    private volatile boolean signaled = false;
    /**
     * ready is what startDrawPad returns; running keeps the render loop alive and is cleared by
     * stop, cancel, release or a GPU error; cancelled makes the run skip audio and delete the
     * output.
     */
    private boolean ready = false, running = false, cancelled = false;
    /**
     * Taken from the base video at construction, otherwise from an MV or AE layer in run(), and
     * possibly aligned to 16 before encoding.
     */
    private int width = 0, height = 0;
    /**
     * encodePath equals outputPath unless audio must be merged afterwards, in which case it is a
     * temporary video path.
     */
    private String sourcePath, encodePath, outputPath;
    private BitmapLayer2 mainVideoLayer; //视频层.
    private int encodeBitrate = 0;
    private long frameCounter = 0;  //音频为空时,需要framecounter
    /**
     * After the loop it is replaced by the muxer's duration when that is positive, and it feeds
     * the -t trim of the audio merge.
     */
    private long lastTimestamp = 0; //记录每一次的时间, 也用于最后视频的时间长度
    /**
     * Zero means run() derives the rate from the base video, the AE composition or the MV video,
     * falling back to 25.
     */
    private int frameRate = 0;
    private Context context2;
    /**
     * Built only when sub audio is added, and released before encoding if no sub audio was added
     * successfully.
     */
    private AudioPad audioPad=null;
    private String audioTempPath;
    private AudioLayer mainAudioLayer=null; //主音频
    /**
     * Drawn in insertion order each frame; with the video constructor the base video layer is
     * always first.
     */
    private ArrayList<Layer> layers2;
    /**
     * Set to the base video if it has audio, otherwise to the first successfully added MV video
     * that has audio.
     */
    private String audioSourcePath;  //音频主路径.
    private boolean hasSubAudio; //如果有其他副音频,则优先使用AudioPad.
    private boolean hasMvLayer=false;
    private boolean hasAeLayer=false;
    /**
     * All three durations use -1 for not yet computed.
     */
    private long cachedDuration=-1;
    private long mvDuration=-1;
    private long aeDuration=-1;
    /**
     * Both counters are reset at the start of each run.
     */
    private int timestampCount, renderedFrames;

    /**
     *
     * @param videoPath  底图视频的路径.
     * @param dstPath  最后合成后的输出路径.
     */
    public DrawPadAERunnable(Context context,String videoPath,String dstPath) {
        super(context);
        this.context2=context;
        this.outputPath = dstPath;
        layers2=new ArrayList<>();
        // If prepare fails, no layer is added and width and height stay 0, so run() must get its
        // size from an MV or AE layer.
        BoxFrameReader videoSource=new BoxFrameReader(videoPath);
        if(videoSource.prepare()){
            this.sourcePath=videoPath;
            this.width = videoSource.mediaInfo.getWidth();
            this.height = videoSource.mediaInfo.getHeight();
            mainVideoLayer = new BitmapLayer2(videoSource, width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
            layers2.add(mainVideoLayer); //添加视频层.
            if(videoSource.mediaInfo.isHaveAudio()){
                audioSourcePath=videoPath;
            }
        }
    }

    /**
     * AE  DrawPad构造函数, 无底图视频
     * @param dstPath 输出路径
     */
    public DrawPadAERunnable(Context context,String dstPath) {
        // Without a base video, the size, frame rate, timing and end all come from an AE or MV
        // layer added later.
        super(context);
        this.context2=context;
        this.outputPath = dstPath;
        layers2=new ArrayList<>();
    }


    /**
     * 创建AudioPad, 并添加主音频.
     */
    private void createAudioPad() {
       // Only the first call builds the pad. Main audio is attached only if audioSourcePath is
       // already set at that moment, so an MV layer added after the first sub audio won't provide
       // it.
       if(audioPad==null){
           audioPad=new AudioPad(context);
           if(audioSourcePath!=null){
               mainAudioLayer=audioPad.addMainAudio(audioSourcePath);
           }else{
               LSLog.e("当前暂时不支持Ae模板中无音频的场景...");
           }
       }
    }

    /**
     * 底图视频的声音层,
     */
    public AudioLayer getMainAudioLayer(){
        return mainAudioLayer;
    }

    /**
     * 为DrawPad添加一个音乐
     *
     * @param path 音乐路径.
     * @return 返回此音乐Layer
     */
    public AudioLayer addSubAudio(String path) {
        // hasSubAudio turns true only on success; it decides whether the pad survives into run().
        createAudioPad();
        if (audioPad != null) {
            AudioDecodeLayer aLayer = audioPad.addSubAudio(path);
            if (aLayer != null) {
                hasSubAudio = true;
            }
            return aLayer;
        }
        return null;
    }

    /**
     * 为DrawPad添加一个音乐
     *
     * @param path    音乐路径.
     * @param startPadUs  音乐在视频里开始的时间(微秒)
     * @param endPadUs  音乐在视频里显示的结束时间(微秒)
     * @return 返回此音乐Layer
     */
    public AudioLayer addSubAudio(String path, long startPadUs, long endPadUs) {
        createAudioPad();
        if (audioPad != null) {
            // The source start is 0, and it plays for the pad range, so its end in the source is
            // endPadUs - startPadUs: a pad range of 2 s to 5 s plays the first 3 s.
            AudioDecodeLayer aLayer = audioPad.addSubAudio(path, startPadUs, 0,endPadUs-startPadUs);
            if (aLayer != null) {
                hasSubAudio = true;
            }
            return aLayer;
        }
        return null;
    }

    /**
     * 为DrawPad添加一个音乐
     *
     * @param path    音乐路径.
     * @param startPadUs  音乐在视频里开始的时间(微秒)
     * @param startPathUs 音乐从mp3哪个地方开始添加(微秒)
     * @param durationPadUs 音乐在视频里显示的时长(微秒)
     * @return 返回此音乐Layer
     */
    public AudioLayer addSubAudio(String path, long startPadUs, long startPathUs,long durationPadUs) {
        createAudioPad();
        if (audioPad != null) {
            // The source range ends at startPathUs + durationPadUs, so starting 10 s into the file
            // for 4 s plays source 10 s to 14 s.
            AudioDecodeLayer aLayer = audioPad.addSubAudio(path, startPadUs, startPathUs,startPathUs+durationPadUs);
            if (aLayer != null) {
                hasSubAudio = true;
            }
            return aLayer;
        }
        return null;
    }
    /**
     * Attaches only if the pad already exists, so add sub audio first.
     */
    public void setAudioProgressListener(onAudioPadThreadProgressListener l) {
        if (audioPad != null) {
            audioPad.setAudioPadThreadProgressListener(l);
        }
    }

    public void setEncodeBitrate(int encodeBitrate) {
        this.encodeBitrate = encodeBitrate;
    }

    /**
     * Zero leaves the rate to be derived in run().
     */
    public void setFrateRate(int rate) {
        this.frameRate = rate;
    }

    @Override
    public boolean startDrawPad() {
        if (outputPath == null) {
            return false;
        }
        if (!running) {
            signaled = false;
            Thread thread = new Thread(this);
            thread.start();
            waitForSignal();
        }
        return ready;
    }

    @Override
    public void run() {
        // With no layers there is nothing to draw, so the run fails at once and releases the
        // waiting caller.
        if (layers2.size() == 0) {
            ready = false;
            sendSignal();
            return;
        }

        // 如果width和height之前没有被设置，就从MV层或者AE层中取值，否则按照原有的值不动
        if (width == 0 || height == 0) {
            // The loop keeps overwriting, so the last MV or AE layer in the list sets the size.
            for (Layer layer : layers2) {
                if (layer instanceof MvLayer) {
                    MvLayer mv = (MvLayer) layer;
                    width = mv.layerWidth;
                    height = mv.layerHeight;
                }
                if(layer instanceof AEJsonLayer){
                    AEJsonLayer ae=(AEJsonLayer)layer;
                    this.width=ae.width;
                    this.height=ae.height;
                }
            }
        }
        if (width <= 0 || height <= 0) {
            ready = false;
            sendSignal();
            return;
        }

        // Layers get the size from before the 16-alignment below.
        for(Layer lay:layers2){
            lay.setPadSize(width, height);
        }

        try {

            cancelled = false;

            super.updateDrawPadSize(width, height);

            // The default is 1.5 times the source bitrate, for example 4,000,000 becomes
            // 6,000,000.
            if (encodeBitrate <= 0 && mainVideoLayer!=null) {
                encodeBitrate = (int)(mainVideoLayer.bitmapSource.mediaInfo.vBitRate*1.5f);
            }
            muxer = new FrameEncoder();
            muxer.createSource();
            renderedFrames = timestampCount = 0;

            if (mainVideoLayer != null) {
                if (encodeBitrate == 0) {
                    encodeBitrate = (int)(mainVideoLayer.bitmapSource.mediaInfo.vBitRate*1.5f);
                }

                // The cast truncates, so 29.97 fps gives 29.
                if (frameRate == 0) {
                    frameRate = (int) mainVideoLayer.bitmapSource.mediaInfo.vFrameRate;
                }
            }else if(hasAeLayer){

                for(Layer layer:layers2){
                    if(layer instanceof AEJsonLayer){
                        AEJsonLayer ae=(AEJsonLayer)layer;
                        // Adding 0.5 before the cast rounds, so 29.97 becomes 30.
                        this.frameRate=(int)(ae.getDrawable().getComposition().getFrameRate()+0.5f);
                        break;
                    }
                }
            }else if(hasMvLayer){
                // With no base video or AE layer, the MV layer gives a frame at each pad frame, so
                // the pad runs at its rate.
                for(Layer layer:layers2){
                    if(layer instanceof MvLayer){
                        this.frameRate=(int)(((MvLayer)layer).mediaInfo.vFrameRate+0.5f);
                        break;
                    }
                }
            }

            if (this.frameRate == 0) {
                Log.w(LOG_TAG, "enc frame rate is 0; setting to 25");
                this.frameRate = 25;
            }

            // align the encode width and height to 16
            if (this.width * this.height != 960 * 540 || DeviceLevel.isHi6210 || DeviceLevel.isHi6620) {
                this.width = GlHelper.alignTo16(this.width);
                this.height = GlHelper.alignTo16(this.height);
            }

            // Recomputed from the encode pixel count whenever no bitrate was set or checkBitRate
            // is on.
            if (encodeBitrate == 0 || checkBitRate) {
                encodeBitrate = GlHelper.getBufferSize(this.width * this.height, encodeBitrate);
            }

            encodePath = outputPath;

            // Audio from the base video or MV is merged in afterwards, so the encoder writes to a
            // temporary file that deleteTempFiles removes at the end.
            if (audioSourcePath != null) {
                encodePath = OutputPaths.newVideoPath();
                tempFiles.add(encodePath);
            }

            if (hasSubAudio == false && audioPad != null) {  //没有成功添加副音频时, 不使用AudioPad.
                audioPad.release();
                audioPad = null;
            }

            // The pad's mixed audio is encoded into its own temporary m4a, which is joined with
            // the video after the loop.
            if (audioPad != null) {
                audioTempPath = OutputPaths.newM4aPath();
                audioPad.setEncodeInput(new AudioEncodeInput(audioTempPath));
                tempFiles.add(audioTempPath);
            }

            // The encoder gets the aligned size, so the output can differ slightly from the size
            // the layers were given.
            ready = muxer.start(this.width, this.height, encodeBitrate, frameRate, encodePath);
            if (!ready) {
                muxer.release();
                // The run ends here, so the layers (and an AE layer's render thread) are released.
                for (Layer layer : layers2) {
                    layer.releaseResources();
                }

                if (audioPad != null) {
                    audioPad.release();
                    audioPad = null;
                }
                sendSignal();
                return;
            }
            // GL setup runs after the encoder has started: the buffer is cleared to transparent
            // black, the viewport is set and GL state is reset.
            muxer.drawFrame();
            GlUtil.setClearColor(0, 0, 0, 0);
            GlUtil.clearBuffers(
                    GLES20.GL_COLOR_BUFFER_BIT);

            GlHelper.setViewport(this.width, this.height);
            GlHelper.resetGlState();
            LayerShader.initLayer();

            lastTimestamp = 0;

            muxer.startEncoding();

            // Audio encoding proceeds alongside the video loop; joinSampleEnd is called on it
            // before the merge.
            if (audioPad != null) {
                audioPad.start();
            }

            // Filters are initialised only after the GL setup above.
            for (Layer layer : layers2) {
                layer.initFilters();
            }

            running = true;
            ready = true;

            // Releases startDrawPad with ready true; from here stop, cancel and release wait for
            // the end of the loop.
            sendSignal();

            while (!isEnded() && running) {

                if (!isEnded()) {
                    // 对每一个增加的层, 调用更新帧函数.
                    for(Layer layer:layers2){
                        // MV layers must upload their next frame before their animations update.
                        if(layer instanceof MvLayer){
                            MvLayer mv=(MvLayer)layer;
                            mv.uploadFrame();
                        }
                        layer.updateAnimations();
                    }
                    // get the timeus
                    long timeUs = -1;
                    // Timestamp priority is the base video first, then the first AE layer (the
                    // time of the frame it draws next), then a frame counter.
                    if (this.mainVideoLayer != null) {
                        timeUs = mainVideoLayer.getSourceTimestamp();
                    }
                    if (timeUs == -1 && hasAeLayer) { //AE存在时,
                        AEJsonLayer ae=null;
                        for(Layer lay:layers2){
                            if(lay instanceof AEJsonLayer){
                                ae=(AEJsonLayer)lay;
                                break;
                            }
                        }
                        if(ae!=null){
                            timeUs=ae.getNextFrameTimeUs();
                        }
                    }

                    // The counter fallback spaces frames evenly, for example frame 50 at 25 fps
                    // gives 2,000,000 µs.
                    if (timeUs == -1) { // 返回-1表示是个空的mainVideoLayer或者没有video layer
                        if (this.frameRate <= 0) {
                            timeUs = 1000000 * this.frameCounter / 25;
                        } else {
                            timeUs = 1000000 * this.frameCounter / this.frameRate;
                        }
                        this.frameCounter++;
                    }
                    advanceTimestamp();

                    // A build failure is reported as status -105, but the frame is still drawn and
                    // encoded.
                    if (!LayerShader.buildLayer(0, 0, 0, 0,3)) { //调用着色器画上去.
                        sendStatusMessage(-105);
                    }
                    // Every layer is drawn at the same timestamp, in list order.
                    for (Layer layer:layers2) {
                        layer.setTimeUs(timeUs);
                        layer.drawLayer();
                    }
                    LayerShader.destoryLayer();
                    ++renderedFrames;
                    // A positive value from encodeFrame is forwarded as a runtime message.
                    long useTime = muxer.encodeFrame(timeUs);
                    if (useTime > 0) {
                        sendRunTimeMessage(useTime);
                    }
                }
                advanceTimestamp();
            }

            // Releasing the layers also ends an AE layer's render thread, as in the failed-start
            // path.
            for (Layer layer:layers2) {
                layer.releaseResources();
            }
            mainVideoLayer = null;

            long durationUs = muxer.getDurationUs();
            if (durationUs > 0) {
                lastTimestamp = durationUs;
            }
            // release muxer
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }

            // exchange video and audio

            if (audioPad != null) {
                // A cancelled run drops the encoded audio and skips the merge.
                if (cancelled) {
                    audioPad.release();
                    audioPad = null;
                } else {
                    audioPad.joinSampleEnd();
                    List<String> commands = new ArrayList<String>();
                    commands.add("-i");
                    commands.add(encodePath);
                    commands.add("-i");
                    commands.add(audioTempPath);
                    // The -t trim, one frame after the last frame's time, is added only for outputs
                    // longer than 1 s. For example, 3,460,000 µs at 25 fps becomes "-t 3.5",
                    // keeping every frame and cutting audio that runs past the video. Both
                    // streams are copied, not re-encoded.
                    if (lastTimestamp > 0) {
                        float durationS = (lastTimestamp + 1000000 / frameRate) / 1000000.0f;
                        if (durationS > 1.0f) {
                            commands.add("-t");
                            commands.add(String.valueOf(durationS));
                        }
                    }
                    commands.add("-vcodec");
                    commands.add("copy");
                    commands.add("-acodec");
                    commands.add("copy");
                    commands.add("-y");
                    commands.add(outputPath);

                    // The command list is copied into the array form executeVideoEditor takes.
                    String[] command = new String[commands.size()];
                    for (int i = 0; i < commands.size(); i++) {
                        command[i] = commands.get(i);
                    }
                    BoxVideoEditor editor = new BoxVideoEditor();
                    editor.executeVideoEditor(command);
                }
            } else if (audioSourcePath != null && cancelled == false) {
                mergeAudioVideo(encodePath, audioSourcePath, outputPath);
            }

            // Only reached with a live pad after a merge, since the cancel branch has already
            // nulled it.
            if (audioPad != null) {
                audioPad.release();
                audioPad = null;
                mainAudioLayer = null;
            }

            // The order matters: temporary files go first, a cancelled output is deleted, and the
            // signal comes last, so a caller blocked in stop or cancel returns only after cleanup.
            running = false;

            deleteTempFiles();

            if (cancelled) {
                OutputPaths.deleteFile(outputPath);
            } else {
                sendEndMessage();
            }
            sendSignal();

        } catch (Exception e) {
            // On any exception the caller gets an error status, the shader layer and muxer are
            // released, and the waiting caller is signalled so it cannot block forever.
            Log.e(LOG_TAG, "DrawPad run is error!!!");
            sendStatusMessage(ERROR_EXECUTE);
            LayerShader.releaseLayer();
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            running = false;
            e.printStackTrace();
            sendSignal();
        }
    }


    /**
     * 当前模板是否已经渲染结束.
     */
    private boolean isEnded() {

        // The base video decides the end first, then the first AE layer, then the first MV layer.
        // With only bitmap layers this returns false, and the loop runs until running is cleared.
        if (mainVideoLayer != null) {
            return mainVideoLayer.isSourceReady(); // 判断是否结束;
        }

        for(Layer layer:layers2){
            if(layer instanceof AEJsonLayer){
                AEJsonLayer aeLayer=(AEJsonLayer)layer;
                return  aeLayer.isRendererFinished();
            }
        }
        for(Layer layer:layers2){
            if(layer instanceof MvLayer){
                MvLayer mv=(MvLayer)layer;
                return mv.isEndOfStream();
            }
        }
        return false;
    }

    private void advanceTimestamp() {
        // A result of -2 reports a GPU render error and stops the loop; a positive result is
        // counted and stored as the latest frame time.
        long ret = muxer.getFrameTimeUs(isEnded());
        if (ret == -2) {
            sendStatusMessage(ERROR_GPU_RENDER);
            running = false;
        }
        if (ret > 0) {
            ++timestampCount;
            lastTimestamp = ret;
        }
    }

    /**
     * Bitmap layers carry no timing, so they affect neither the size, frame rate, duration nor the
     * end of the run.
     */
    public BitmapLayer addBitmapLayer(Bitmap bmp) {
        // 如果bitmap为空，或者大小错误，则返回null.
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return null;
        }
        BitmapLayer layer = new BitmapLayer(bmp);
        layers2.add(layer);
        return layer;
    }

    public AEJsonLayer addAeLayer(LSOAeDrawable ae) {
        // Rejected while running or without a composition; the layer is sized to its composition.
        if (running || ae==null || ae.getComposition()==null){
            return null;
        }
        AEJsonLayer layer = new AEJsonLayer(ae , ae.getComposition().getWidth(), ae.getComposition().getHeight());
        hasAeLayer=true;
        layers2.add(layer);
        return layer;
    }


    /**
     * 添加一个MV视频和遮罩视频
     */
    public void addMVLayer(String mvPath, String maskPath) {
        BoxMediaInfo mvInfo = new BoxMediaInfo(mvPath,false);
        BoxMediaInfo maskInfo=new BoxMediaInfo(maskPath,false);
        // Both files must prepare and the pad must not be running, otherwise nothing is added and
        // nothing is reported.
        if(mvInfo.prepare() && maskInfo.prepare() && !running){
            MvLayer mvlayer = new MvLayer(mvInfo,maskInfo);
            layers2.add(mvlayer);
            hasMvLayer=true;
            if(mvInfo.isHaveAudio() && audioSourcePath==null){
                audioSourcePath=mvPath;
            }
        }
    }

    /**
     * 返回当前模板的长度(微秒), 最小为1000.
     */
    public long getDuration() {
        // Computed once and cached. The priority is base video, then MV, then AE, which differs
        // from the order in isEnded; for example a base video of 3.5 s gives 3,500,000 µs.
        if(cachedDuration==-1) {
            if (mainVideoLayer != null) {
                cachedDuration = (long) (mainVideoLayer.bitmapSource.mediaInfo.vDuration * 1000000.0f);
            } else if(hasMvLayer){
                if(mvDuration==-1){
                    for(Layer layer:layers2){
                        if(layer instanceof MvLayer){
                            MvLayer mv=(MvLayer)layer;
                            mvDuration=mv.getDurationUs();
                            break;
                        }
                    }
                }
                cachedDuration=mvDuration;

            }else if(hasAeLayer){
                if(aeDuration==-1){
                    for(Layer layer:layers2){
                        if(layer instanceof AEJsonLayer){
                            AEJsonLayer aeLayer=(AEJsonLayer)layer;
                            // The drawable's duration is multiplied by 1000 to give microseconds.
                            aeDuration=aeLayer.getDrawable().getDuration()*1000L;
                            break;
                        }
                    }
                }
                cachedDuration=aeDuration;
            }else{
                cachedDuration=1000L;
            }
        }
        // The 1000 µs floor also applies when a layer reports zero or a negative duration.
        if(cachedDuration < 1000) cachedDuration=1000;
        return cachedDuration;
    }

    public BitmapLayer2 getMainVideoLayer() {
        return mainVideoLayer;
    }

    @Override
    public void stopDrawPad() {
        // Stopping keeps the output and finishes the audio merge; only cancelDrawPad discards it.
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // signaled is cleared before running is dropped, so the worker's end-of-run signal is not
        // missed; the call blocks until the run finishes.
        signaled = false;
        if (running) {
            running = false;
            waitForSignal();
        }
        this.running = false;
    }

    public void cancelDrawPad() {
        // Marks the run cancelled before stopping it, so the worker deletes the output and skips
        // the audio merge.
        signaled = false;
        if (running) {
            running = false;
            cancelled = true;
            waitForSignal();
        }
        this.running = false;
    }


    @Override
    public void release() {
        signaled = false;
        if (running) {
            running = false;
            waitForSignal();
        }
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Waits until sendSignal sets the flag, which the caller clears before it starts or stops the
     * thread, so a signal sent before this wait begins is kept. An interrupt is swallowed and the
     * wait goes on, so this returns only after the worker thread signals.
     */
    private void waitForSignal() {
        synchronized (lock) {
            while (!signaled) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * notify wakes a single waiter, which suits the one caller that waits at a time here.
     */
    private void sendSignal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    @Override
    public void finalize() {
        this.release();
    }

    /**
     * Audio is input 0 and video input 1; the maps take audio from the first and video from the
     * second, both are copied, and the aac_adtstoasc filter repackages the audio for the
     * container. run() ignores the returned result.
     */
    private static int mergeAudioVideo(String videofile, String audiofile, String outputfile) {
        List<String> commands = new ArrayList<String>();
        commands.add("-i");
        commands.add(audiofile);
        commands.add("-i");
        commands.add(videofile);

        commands.add("-map");
        commands.add("0:a");
        commands.add("-map");
        commands.add("1:v");

        commands.add("-acodec");
        commands.add("copy");
        commands.add("-vcodec");
        commands.add("copy");
        commands.add("-absf");
        commands.add("aac_adtstoasc");
        commands.add("-y");
        commands.add(outputfile);

        String[] command = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            command[i] = commands.get(i);
        }
        BoxVideoEditor ffmpeg = new BoxVideoEditor();
        return ffmpeg.executeVideoEditor(command);
    }
}
