/*
 * Base class for a drawing pad that keeps an ordered list of layers, pause flags for refresh,
 * preview and recording, and capture of snapshots and per-frame output images. Subclasses supply
 * start, stop, release and drawFrame. The capture methods draw through drawFrame into an offscreen
 * buffer and then read the pixels back, with a PBO reader when DeviceLevel allows it and
 * glReadPixels otherwise. Results and events leave the render thread as numbered messages to a
 * handler bound to the creating thread's looper. Long values such as progress and run time travel
 * as two int halves.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 本抽象类是画板的父类.<br>
 *define the Main Drawpad Abstract class
 */
public abstract class DrawPad {
    private static final String logTag = LSLog.TAG;

    /**
     * Static, so it is shared by every pad: both constructors set it true, and isDrawPadBusy reads
     * it under busyLock.
     */
    protected static boolean padActive = false;
    private  static Object busyLock=new Object();

    protected Context context;

    protected int padWidth, padHeight;

    /**
     * Every method here that changes the list locks on the list itself, then renumbers each layer
     * through setIndexInDrawPad so a layer's stored index always matches its list position.
     */
    protected  ArrayList<Layer> layers=new ArrayList<>();

    /* 任务出错执行的错误码*/
    public static final int ERROR_EXECUTE = -101;

    /* encoder start error code**/
    public static final int ERROR_ENCODER_START=-102;

    public static final int ERROR_GPU_RENDER=-103;

    /* mediacodec drain 错误码**/
    public static final int ERROR_MediaCodec_DRAIN=-104;
    public static final int ERROR_LICENSE=-105;
    public static MediaFormat mediaFormat=null;

    /**
     * Set together by resetPadRunTime; nothing in this class reads them back.
     */
    protected boolean runTimeReset=false;
    protected long runTime=0L;
    /**
     * Raw list whose entries deleteTempFiles casts to String, so only file paths may be added.
     */
    protected ArrayList tempFiles=new ArrayList<>();

    protected boolean checkBitRate = true;

    /**
     * 是否检测画板的宽和高.
     */
    protected boolean  checkPadSize=true;

    /**
     * 用于把事件发送到创建画板的线程(或主线程)中执行.
     */
    private DrawPadHandler eventHandler;

    /**
     * 整个画板的状态锁
     */
    private Object stateLock = new Object();

    /**
     * The three pause flags are read and written only while holding stateLock.
     */
    private boolean refreshPaused = false;
    private boolean recordPaused = false;
    private boolean previewPaused = false;


    /**
     * Set by toggleSnapShot and cleared by captureSnapShot once pixels have been read and handed
     * on.
     */
    private boolean snapShotPending = false;
    /**
     * Only the two log helpers increment this counter; it decides whether they print.
     */
    private long frameCount = 0;


    private onDrawPadSnapShotListener snapShotListener = null;
    onDrawPadOutFrameListener outFrameListener = null;

    /**
     * 截图用的离屏缓冲和像素读取.
     */
    private OffscreenBuffer2 snapShotBuffer = null;
    private PboReader snapShotReader = null;
    private Object snapShotLock = new Object();
    private int snapShotWidth, snapShotHeight;
    /**
     * Size the snapshot buffer was built with, compared against the requested size to decide
     * whether the buffer can be reused.
     */
    private int snapShotBufferWidth, snapShotBufferHeight; // 缓冲和读取创建时的宽高

    /**
     * drawpad输出帧的每一帧的监听,视频帧
     */
    private boolean outFrameFlag = false;
    private OffscreenBuffer2 outFrameBuffer = null;
    private PboReader outFrameReader = null;

    /**
     * Timestamp held back one frame for the PBO path, whose read returns the previous frame's
     * pixels.
     */
    private long outFrameTime = 0;
    /**
     * Output image size after optional 32 alignment; renderOutFrame does nothing while either
     * value is 0 or less.
     */
    private int outWidth, outHeight;
    /**
     * Set only through setOutFrameEnabled; output capture needs this flag and a listener.
     */
    boolean outFrameEnabled = false;

    /**
     * Chooses between building the Bitmap and calling the listener on the render thread, or
     * posting FrameData to the handler thread.
     */
    private boolean outFrameInDrawPad=false;
    onDrawPadProgressListener progressListener = null;
    onDrawPadRunTimeListener runTimeListener=null;
    private onDrawPadThreadProgressListener threadProgressListener = null;
    private onDrawPadErrorListener errorListener = null;
    private onDrawPadCompletedListener completedListener = null;
    private onDrawPadRecordCompletedListener recordCompletedListener = null;

    /**
     DrawPad,最常用的画板.
     * @param context 上下文
     * @param w  画板的宽度
     * @param h  画板的高度
     */
    public DrawPad(Context context,int w, int h) {
        // The width and height given here are used as the pad size when the capture buffers are
        // built.
        this.context = context;
        padWidth = w;
        padHeight = h;
        padActive=true;

        Looper looper;
        // Handler messages run on the thread of the chosen looper: the calling thread's looper if
        // it has one, otherwise the main looper. If neither exists, every send method below drops
        // its message.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new DrawPadHandler(this,this, looper);
        }else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new DrawPadHandler(this,this, looper);
        } else {
            eventHandler = null;
        }
    }

    /**
     * Drawpad.用于画板尺寸需要后续设置的情况.
     * @param context 上下文
     */
    public DrawPad(Context context) {
        // Pad width and height stay 0 until updateDrawPadSize is called, and capture buffers built
        // before then get a 0 pad size.
        this.context = context;

        padActive=true;

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new DrawPadHandler(this,this, looper);
        }else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new DrawPadHandler(this,this, looper);
        } else {
            eventHandler = null;
        }
    }

    protected   void updateDrawPadSize(int w,int h) {
        padWidth = w;
        padHeight = h;
    }

    /**
     * 是否已有画板被创建.
     * @return boolean true or false.
     */
    public static boolean isDrawPadBusy()
    {
        // Only reports the static flag, so any pad created in the process makes this return true.
        synchronized (busyLock){
          return  padActive;
        }
    }
    protected final void logPadNotRunning() {
        frameCount++;
        // Integer division: frameCount / 100 is 0 only while frameCount is below 100, so the
        // warning prints on the first 99 calls and never after.
        if (frameCount / 100 == 0)
        {
            Log.w(logTag, "drawpad container is not Run.  no layer or paused...");
        }
    }

    protected final void logPadNoLayer() {

        frameCount++;
        if (frameCount / 100 == 0)
        {
            Log.w(logTag, "drawpad container is not Run.  no layer..");
        }
    }

    /**
     *设置一个Drawpad是否做视频编辑.<br>
     * 设置为true时,启用LayerShader的编辑模式.
     * @param editMode 模式
     */
    public void setEditModeVideo(boolean editMode)
    {
        // Passing false does nothing; it does not undo an earlier setEditMode.
        if(editMode){
            LayerShader.setEditMode();
        }
    }

    /**
     * 画板中创建bitmap位图层。由子类实现,父类中只打印错误.
     *
     * @param bmp  位图,Bitmap
     * @param filter  滤镜
     * @return  错误时返回null
     */
    public BitmapLayer addBitmapLayer(Bitmap bmp ,LanSongFilter filter){
        Log.e(logTag,"error call father addbitmapLayer");
        return null;
    }

    /**
     *画板中创建Canvas层.由子类实现,父类中只打印错误.
     *
     * @return  错误时返回null
     */
    public CanvasLayer addCanvasLayer(){
        Log.e(logTag,"error call father.");
       return null;
    }
    /**
     * 画板中创建数据层.由子类实现,父类中只打印错误.
     *
     * @param width 宽
     * @param height 高
     * @return  错误时返回null
     */
    public DataLayer addDataLayer(int width,int height){
        Log.e(logTag,"error call father.");
        return null;
    }


    /**
     * 从画板中删除一个层.由子类实现.
     * remove a layer from the videoFrame.
     * @param layer 要删除的层
     */
    public void removeLayer(Layer layer){
        Log.e(logTag,"error call father ");
    }
    /**
     * 删除画板中的所有层.由子类实现.
     * delete all layerUtils in the videoFrame.
     */
    public void removeAllLayer(){
        Log.e(logTag,"error call father addbitmapLayer");
    }

    
    /**
     * 返回画板的宽度
     * @return  width
     */
    public int getPadWidth() {
        return padWidth;
    }

    /**
     * 返回画板的高度
     * @return   height
     */
    public int getPadHeight() {
        return padHeight;
    }

    /**
     * A layer already in the list is ignored. A new layer goes to the end and gets index size-1.
     */
    protected final void addLayer(Layer layer) {
        synchronized (layers){
            if (!layers.contains(layer)) {
                layers.add(layer);
                refreshLayerIndexes();
            }
        }
    }

    /**
     * A layer not in the list is left alone. Otherwise it is moved to the end and takes the
     * highest index.
     */
    protected final void moveLayerToTop(Layer layer) {
        synchronized (layers){
            if (layers.contains(layer)) {
                layers.remove(layer);
                layers.add(layer);
                refreshLayerIndexes();
            }
        }
    }

    /**
     * Inserting at 0 shifts every other layer's index up by one before the renumbering.
     */
    protected final void moveLayerToBottom(Layer layer) {
        synchronized (layers){
            if (layers.contains(layer)) {
                layers.remove(layer);
                layers.add(0,layer);
                refreshLayerIndexes();
            }
        }
    }


    /**
     * Walks the list in order and lets each layer apply its queued filter changes.
     */
    protected final void renderLayers() {
        for(Iterator iterator=layers.iterator(); iterator.hasNext();){
           Layer layer=(Layer) iterator.next();
            layer.applyPendingFilterOps();
        }
    }




    /**
     * 改变图层的顺序.
     * mode为0时,把层移动到指定位置;mode为1时,交换两个层的位置.
     * @param changePosition 层
     */
    protected final void changeLayerPosition2(LayerReorder changePosition)
    {
        if(changePosition!=null)
        {
            synchronized (layers){
                // The bound is checked before removal, when the list is one longer, so any
                // position up to size-1 is valid. Example: [A,B,C] moving A to 2 passes 3 > 2,
                // removal gives [B,C], and inserting at 2 gives [B,C,A].
                if(changePosition.mode==0
                        && changePosition.layer != null && layers.contains(changePosition.layer)
                        && layers.size() > changePosition.position)
                {
                        layers.remove(changePosition.layer);
                        layers.add(changePosition.position,changePosition.layer);
                        refreshLayerIndexes();
                }else if(changePosition.mode==1&& changePosition.layer != null
                        && changePosition.otherLayer!=null && layers.contains(changePosition.layer)
                        && layers.contains(changePosition.otherLayer))
                {
                    // Example: swapping A and C in [A,B,C] gives [C,B,A]. Passing the same layer
                    // twice swaps an index with itself and changes nothing.
                    int indexA=layers.indexOf(changePosition.layer);
                    int indexB=layers.indexOf(changePosition.otherLayer);
                    Collections.swap(layers,indexA,indexB);

                    refreshLayerIndexes();
                }
                else
                {
                    // Reached for an unknown mode, a null or missing layer, or a position that is
                    // too large; the list is left unchanged.
                    Log.e("drawpad","postion error.");
                }
            }
        }
    }

    /**
     * Callers hold the list lock while this runs, so indexes are never set from a half-changed
     * list.
     */
    private void refreshLayerIndexes() {
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            layer.setIndexInDrawPad(i);
        }
    }

    /**
     * 从画板的层列表中移除一个层,并更新各层的序号.
     *remove a layer from the videoFrame.
     * @param layerA 要删除的层
     */
    protected final void detachLayer(Layer layerA) {
        // Only takes the layer out of the list; unlike releaseAllLayers it does not call
        // releaseResources.
        synchronized (layers)
        {
            if (layers.contains(layerA)) {
            	layers.remove(layerA);
                refreshLayerIndexes();
            }
        }
     
    }

    /**
     * 释放所有层的资源,并清空层列表.
     * delete all layerUtils in the videoFrame.
     */
    protected final void releaseAllLayers() {
        synchronized (layers){
            // Goes from the end so that removing index i leaves the entries still to be visited, 0
            // to i-1, in place.
            for (int i = layers.size() - 1; i >=0; i--) {
                Layer layerA = layers.get(i);
                layerA.releaseResources();
                layers.remove(i);
            }
            layers.clear();
        }
    	
    }

 
    /**
     * 获取画板中的层数
     * @return  number of layers
     */
    public int  getLayerSize(){
         return layers.size();
    }

    
    
    /**
     * 设置画板的刷新模式.由子类实现,父类中只打印错误.
     *
     * @param updateMode    刷新模式
     * @param timerMode    模式参数
     */
    public void setUpdateMode(final DrawPadUpdateMode updateMode,
                              final int timerMode) {
        Log.e("drawpad","error call");
    }


    /**
     * 暂停刷新画面.
     */
    public void pauseRefreshDrawPad() {
        synchronized (stateLock) {
            refreshPaused = true;
        }
    }

    /**
     * 继续刷新画面.
     */
    public void resumeRefreshDrawPad() {
        synchronized (stateLock) {
            refreshPaused = false;
        }
    }
    /**
     * internal method. 设置刷新的暂停状态
     * @param ispause 暂停与否
     */
    protected final void setRefreshPaused(boolean ispause){
    	synchronized (stateLock) {
    		 refreshPaused =ispause;
         }
    }
    /**
     * internel method.
     * 获取刷新的暂停状态
     */
    protected final boolean isRefreshPaused(){
        synchronized (stateLock) {
            return refreshPaused;
        }
    }

    /**
     * internal methed.
     *  设置预览暂停,参数不起作用,总是暂停.
     */
    protected final void setPreviewPausedFlag(boolean ispause ) {
        // The argument is not used.
        synchronized (stateLock) {
            previewPaused = true;
        }
    }
    /**
     * internal method.
     *  获取预览的暂停状态
     */
    protected final boolean isPreviewPaused()
    {
        synchronized (stateLock) {
            return previewPaused;
        }
    }

    /**
     * 暂停预览.
     */
    public void pausePreviewDrawPad() {
        synchronized (stateLock) {
            previewPaused = true;
        }
    }
    /**
     * 恢复预览
     * call to resume preview thread.
     */
    public void resumePreviewDrawPad() {
        // Also clears refreshPaused, so resuming preview also undoes pauseRefreshDrawPad.
        synchronized (stateLock) {
            refreshPaused = false;
            previewPaused = false;
        }

    }
    /**
     * internal method.
     *  设置录制的暂停状态.
     * @param ispause 是否暂停
     */
    protected final void setRecordPaused(boolean ispause ) {
        synchronized (stateLock) {
            recordPaused = ispause;
        }
    }

    /**
     * 暂停录制.
     */
    public void pauseRecordDrawPad() {
        synchronized (stateLock) {
            recordPaused = true;
        }
    }
    /**
     * 恢复录制.
     */
    public void resumeRecordDrawPad() {
        // Like resumePreviewDrawPad, this clears the refresh pause as well.
        synchronized (stateLock) {
            refreshPaused = false;
            recordPaused = false;
        }
    }

    /**
     * Returns the raw paused flag, the opposite sense of isPreviewing.
     */
    public boolean isPreviewing2()
    {
        synchronized (stateLock) {
            return previewPaused;
        }
    }
    /**
     * 是否在预览中.
     *
     *@return 预览没有暂停时返回true
     */
    public boolean isPreviewing(){
        synchronized (stateLock) {
            return !previewPaused;
        }
    }
    
    /**
     * internal method.
     *  获取录制的暂停状态
     */
    protected final boolean isRecordPaused() {
        synchronized (stateLock) {
            return recordPaused;
        }
    }

    /**
     * 是否在录制中
     * @return 录制没有暂停时返回true,否则返回false.
     */
    public boolean isRecording(){
        synchronized (stateLock) {
            return !recordPaused;
        }
    }

    /**
     * 设置快照监听器
     * set listener for take a snapshot of videoFrame.
     * @param dpl 监听接口,用于返回一个Bitmap
     */
    public void setDrawpadSnapShotListener(onDrawPadSnapShotListener dpl) {
        this.snapShotListener = dpl;
    }

    /**
     * 设置输出帧的监听,每一帧图像都会回调给用户.<br>
     * 宽高会进行32字节对齐.<br>
     * @param outWidth output bitmap width 输出的Bitmap宽度
     * @param outHeight output bitmap height 输出的Bitmap高度
     * @param outFrameRate 帧率,当前未使用
     * @param dpl listener
     */
    public void setDrawpadOutFrameListener(int outWidth,
                                      int outHeight,int outFrameRate,onDrawPadOutFrameListener dpl) {
        // Only the size and listener are stored. renderOutFrame builds its buffer only when none
        // exists, so a new size takes effect after resetOutFrames drops the old buffer.
        this.outWidth =  GlHelper.alignTo32(outWidth);
        this.outHeight = GlHelper.alignTo32(outHeight);
        this.outFrameListener = dpl;
    }
    /**
     * 设置输出帧的监听,每一帧图像都会回调给用户.<br>
     * @param outWidth output bitmap width 输出的Bitmap宽度
     * @param outHeight output bitmap height 输出的Bitmap高度
     * @param   align 是否向上进行32字节对齐
     * @param outFrameRate 帧率,当前未使用
     * @param dpl listener
     */
    public void setDrawpadOutFrameListener(int outWidth,
                                           int outHeight,boolean align,int outFrameRate, onDrawPadOutFrameListener dpl) {

        if(align)
        {
            this.outWidth =  GlHelper.alignTo32(outWidth);
            this.outHeight = GlHelper.alignTo32(outHeight);
        }
        else
        {
            // With align false the size is kept exactly as given.
            this.outWidth=outWidth;
            this.outHeight=outHeight;
        }
        this.outFrameListener = dpl;
    }

    public void resetOutFrames()
    {
        // Both references are cleared, so the next renderOutFrame builds a new buffer and reader
        // at the current output size.
        if(outFrameReader!=null)
        {
            outFrameReader=null;
        }
        if (outFrameBuffer!= null) {
            outFrameBuffer.release();
            outFrameBuffer = null;
        }
    }
    /**
     *调用回调,发送监听事件信息.
     * @param bitmap 返回的bitmap
     */
    protected final void notifySnapShot(Bitmap bitmap) {
        if (snapShotListener != null) {
            snapShotListener.onSnapShot(this, bitmap);
        }
    }

    /**
     * 调用回调,发送out Frame监听事件信息.
     * @param frameTime 这一帧的时间戳
     **/
    protected final void notifyOutFrame( Bitmap bitmap,long frameTime)
    {
        if(outFrameListener!=null)
        {
          outFrameListener.onDrawPadOutFrame( this, bitmap,1, frameTime);
        }
    }

    /**
     * Message 308 carries the FrameData as its obj; it is dropped when there is no handler.
     */
    private void sendOutFrameMessage(FrameData frameData)
    {
        if (eventHandler != null) {
            eventHandler.sendMessage(eventHandler.obtainMessage(308, frameData));
        }
    }
    /**
     * 抓取当前显示的画面,读取像素后发送给事件线程.
     */
    protected final void captureSnapShot() {
        synchronized (snapShotLock) {

                // Nothing happens until toggleSnapShot has set a positive size.
                if (snapShotWidth > 0 && snapShotHeight > 0)
                {
                    // The snapshot buffer and reader keep the size they were created with and are
                    // reused for requests of that size; a request of another size builds new ones.
                    // release() drops them so the next capture builds new ones.
                    if (snapShotBuffer != null && (snapShotBufferWidth != snapShotWidth || snapShotBufferHeight != snapShotHeight)) {
                        snapShotBuffer.release();
                        snapShotBuffer = null;
                        snapShotReader = null;
                    }
                    if (snapShotBuffer == null) {
                        snapShotBuffer = new OffscreenBuffer2(snapShotWidth, snapShotHeight, padWidth, padHeight);
                        snapShotBufferWidth = snapShotWidth;
                        snapShotBufferHeight = snapShotHeight;
                    }

                    if(snapShotBuffer!=null){
                        int width=snapShotWidth;
                        int height=snapShotHeight;
                        // Between begin and end, drawFrame from the subclass renders into the
                        // offscreen buffer at snapshot size instead of to the screen.
                        snapShotBuffer.begin();
                        LayerShader.buildLayer(0.0f,0.0f,0f,0f,7);
                        drawFrame();
                        LayerShader.destoryLayer();

                        IntBuffer ib = null;
                        if(DeviceLevel.isFastPathAllowed()) //如果支持PBO,则使用PBO来进行截图.
                        {
                            if (snapShotReader == null) {
                                snapShotReader = new PboReader(width, height);
                            }
                            snapShotReader.readPixels();
                            ByteBuffer bb = snapShotReader.readPixels();
                            // snapShotPending is cleared only when the reader returned a buffer,
                            // so a null result leaves the request pending. Message 305 carries
                            // width and height in arg1 and arg2.
                            if (bb != null) {
                                if (eventHandler != null) {
                                    eventHandler.sendMessage(eventHandler.obtainMessage(305,width,height, bb));
                                }

                                snapShotPending = false;
                            }
                        }
                        else{   //使用普通的方式来截图.

                            // One int per RGBA pixel: a 720x1280 snapshot allocates 921600 ints.
                            // Message 309 carries this IntBuffer with the same arguments as 305.
                            ib = IntBuffer.allocate(width * height);
                            GlUtil.glReadPixels(0, 0, width,height,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,ib);
                            snapShotPending = false;

                            if (eventHandler != null) {
                                eventHandler.sendMessage(eventHandler.obtainMessage(309,width, height, ib));
                            }
                            snapShotPending = false;
                        }
                        // The buffer is ended only after the pixels are read, because reading has
                        // to happen while it is still bound.
                        snapShotBuffer.end();
                    }
                }
            }
    }


    /**
     * 请求截图,下一次截图时按此宽高输出.
     * 宽高会进行32字节对齐.
     * @param w 要输出的Bitmap宽度
     * @param h 要输出的Bitmap高度
     */
    public void toggleSnapShot(int w, int h) {
        // While a request is pending, new calls are ignored, so a second size asked for before the
        // capture has no effect.
        if (!snapShotPending) {
            synchronized (snapShotLock) {
                snapShotPending = true;
                snapShotHeight = GlHelper.alignTo32(h);
                snapShotWidth = GlHelper.alignTo32(w);
            }
        }
    }
    /**
     * 获取快照Pending状态.
     */
    protected final boolean isSnapShotPending() {
        synchronized (snapShotLock) {
            return snapShotPending;
        }
    }

    /**
     * 绘制画板中的每个层.由子类实现.*/
    protected void drawFrame(){
      // Called by captureSnapShot and renderOutFrame while their offscreen buffer is bound.
      Log.e("DrawPad","error call");
    }
    /**
     * 绘制输出帧,读取像素后回调或发送给事件线程.
     * @param frameTime  该帧的时间戳
     */
    protected final void renderOutFrame(long frameTime) {

        if (outFrameListener != null && outWidth > 0 && outHeight > 0&& outFrameEnabled) {

            // The buffer and reader are built once and then reused on every frame.
            if (outFrameBuffer == null)
            {
                outFrameBuffer = new OffscreenBuffer2(outWidth, outHeight, padWidth, padHeight);
            }
            if(outFrameBuffer!=null)
            {
                int width=outWidth;
                int height=outHeight;
                outFrameBuffer.begin();
                LayerShader.buildLayer(0.0f,0.0f,0f,0f,7);
                drawFrame();
                LayerShader.destoryLayer();

                IntBuffer ib = null;
                if(DeviceLevel.isFastPathAllowed())
                {
                    if (outFrameReader == null) {
                        outFrameReader = new PboReader(width, height);
                    }
                    ByteBuffer buffer = outFrameReader.readPixels();
                    if (buffer != null && outFrameListener != null) {
                        // In the direct branch the Bitmap is built and the listener runs
                        // synchronously on the render thread. Otherwise the raw buffer goes to the
                        // handler thread as message 308.
                        if(outFrameInDrawPad && outFrameEnabled)
                        {
                            Bitmap bmp= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                            bmp.copyPixelsFromBuffer(buffer);
                            outFrameListener.onDrawPadOutFrame( this, bmp,1,outFrameTime);
                        }else{
                            sendOutFrameMessage(new FrameData(width ,height, buffer ,1,outFrameTime));
                        }
                    }
                    // PBO读取到的是上一帧,所以保存本帧时间给下一次使用.
                    outFrameTime = frameTime;
                }
                else{
                    // glReadPixels returns this frame's pixels at once, so the current frameTime
                    // is used, not the held-back one.
                    ib = IntBuffer.allocate(width * height);
                    GlUtil.glReadPixels(0, 0, width,height,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,ib);
                    if (ib != null && outFrameListener != null) {
                        if(outFrameInDrawPad && outFrameEnabled)
                        {
                            Bitmap bmp= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                            bmp.copyPixelsFromBuffer(ib);
                            outFrameListener.onDrawPadOutFrame( this, bmp,1, frameTime);
                        }else{
                            sendOutFrameMessage(new FrameData(width ,height, ib ,1,frameTime));
                        }
                    }
                }
                if(outFrameBuffer!=null)
                {
                    outFrameBuffer.end();
                }
            }
        }
    }
    /**
     *  设置是否输出帧.
     *
     * @param enable true的话,每一帧会读取像素并给予回调
     */
    protected final void  setOutFrameEnabled(boolean enable)
    {
        outFrameEnabled=enable;
    }

    /**
     * 设置是否在画板线程中直接生成bitmap并回调OutFrameListener;
     *
     * 如果为false,则在GL线程读取数据后,把FrameData发送给事件线程.
     * 如果为true,在画板线程中转换为bitmap并直接回调.
     * @param inDrawPad true or false
     *          默认为false.
     */
    public void setOutFrameInDrawPad(boolean inDrawPad)
    {
        outFrameInDrawPad=inDrawPad;
    }
    /**
     * 设置进度监听
     * @param opl 事件监听
     * @see onDrawPadProgressListener
     */
    public void setDrawPadProgressListener(onDrawPadProgressListener opl) {
        progressListener = opl;
    }

    /**
     * 调用进度监听.
     */
    void notifyProgress(long progress) {
        if (progressListener != null) {
            progressListener.onProgress(this, progress);
        }
    }

    protected final void sendRunTimeMessage(long newRunTime) {
        if (eventHandler != null)
        {
            // The long is split into arg1 = high 32 bits and arg2 = low 32 bits. To get it back,
            // use (arg1 << 32) | (arg2 & 0xFFFFFFFFL). Example: 5000000000 becomes arg1 1 and arg2
            // 705032704.
            eventHandler.sendMessage(eventHandler.obtainMessage(303, (int) (newRunTime >> 32), (int) newRunTime));
        }else{
            LSLog.w(" event handler is null. send messege error.");
        }
    }

    /**
     * 设置执行时间的回调
     *@see onDrawPadRunTimeListener
     */
    public void setDrawPadRunTimeListener(onDrawPadRunTimeListener ol) {
        runTimeListener = ol;
    }

    /**
     * 调用执行时间监听.
     */
    void notifyRunTime(long time) {
        if (runTimeListener != null) {
            runTimeListener.onRunTime(this, time);
        }
    }


    /**
     * 发送当前的进度消息.
     * @param progress 时间值,拆分为高32位和低32位发送
     */
    protected final void sendProgressMessage( long progress) {
        if (eventHandler != null)
        {
            // Same split as sendRunTimeMessage, sent as message 310.
            eventHandler.sendMessage(eventHandler.obtainMessage(310, (int) (progress >> 32), (int) progress));
        }
    }



    /**
     * 重置时间
     * @param us 时间
     */
    public void resetPadRunTime(long us)
    {
        // Stores the new time and raises runTimeReset.
        runTimeReset=true;
        runTime=us;
    }



    /**
     * 设置画板线程的监听
     * @param tpl 监听接口,用于回调
     */
    public void setDrawPadThreadProgressListener(onDrawPadThreadProgressListener tpl) {
        synchronized (stateLock) {
            threadProgressListener = tpl;
        }
    }

    /**
     *  在画板线程中直接回调进度.
     * send current progress to the progress listener.
     */
    protected final void notifyThreadProgress(long pts) {
        // The listener runs on the calling thread while stateLock is held. Other threads calling
        // pause or resume wait until it returns; the same thread may call them, because the lock
        // is reentrant.
        synchronized (stateLock) {
            if (threadProgressListener != null) {
                threadProgressListener.onThreadProgress(this, pts);
            }
        }
    }

    /**
     * 错误监听
     * @param epl 监听
     */
    public void setDrawPadErrorListener(onDrawPadErrorListener epl) {
        synchronized (stateLock) {
            errorListener = epl;
        }
    }

    /**
     * 通知监听,错误的代码
     */
    protected final void notifyError(int err) {
        // Like notifyThreadProgress, the error listener runs synchronously under stateLock on the
        // thread that reports the error.
        synchronized (stateLock) {
            if (errorListener != null) {
                errorListener.onError(this, err);
            }
        }
    }

    protected final void sendStatusMessage(int msg) {
        if (eventHandler != null) {
            // Message 312 carries the status code in arg1.
            eventHandler.sendMessage(eventHandler.obtainMessage(312, msg, 0));
        }
    }

    /**
     * 设置执行完成后的监听
     * @param cpl 执行完成后的监听
     */
    public void setDrawPadCompletedListener(onDrawPadCompletedListener cpl) {
        completedListener = cpl;
    }

    /**
     * 触发执行完成的监听.
     */
    public void doOnCompletedListener()
    {
        if (completedListener != null) {
            completedListener.onCompleted(this);
        }
    }

    /**
     * 完成后,发送结束的Message.
     */
    protected final void sendEndMessage(){
        if (eventHandler != null) {
            // Message 304 carries no data.
            eventHandler.sendMessage(eventHandler.obtainMessage(304));
        }
    }

    public void setDrawPadRecordCompletedListener(
            onDrawPadRecordCompletedListener cpl) {

        recordCompletedListener = cpl;

    }

    public void doOnRecordCompletedListener(String  path) {

        if (recordCompletedListener != null) {
            recordCompletedListener.onRecordCompleted(this,path);
        }
    }
    protected final void sendRecordPathMessage(String path)
    {
        if (eventHandler != null) {
            // Message 311 carries the output path as its obj.
            Message m = eventHandler.obtainMessage(311);
            m.obj=path;
            eventHandler.sendMessage(m);
        }
    }



    /**
     * 启动画板.
     * start drawPad.
     * @return true for initialize drawpad ok.
     */
    public abstract boolean startDrawPad();

    /**
     * 停止画板.
     * call this method to stop drawPad.
     */
    public abstract void stopDrawPad();


    /**
     * 释放画板.
     */
    public abstract void releaseDrawPad();

    protected final void deleteTempFiles()
    {
        // Each entry is cast to String and deleted through OutputPaths. The list is then emptied,
        // so a second call deletes nothing.
        for(Iterator iterator=tempFiles.iterator(); iterator.hasNext(); ){
            String path = (String) iterator.next();
            OutputPaths.deleteFile(path);
        }
        tempFiles.clear();
    }
    protected void release() {
        
        if(eventHandler!=null)
        {
        	// Queued 308 and 305 messages are removed so frame data captured before release is not
        	// handed out after it.
        	eventHandler.removeMessages(308);
        	eventHandler.removeMessages(305);
        	eventHandler.removeMessages(308);
           
        }
        if (snapShotBuffer != null) {
            snapShotBuffer.release();
            snapShotBuffer= null;
        }
        if(snapShotReader!=null)
        {
        	snapShotReader=null;
        }
        // Output-frame capture is torn down the same way as the snapshot objects above it.
        resetOutFrames();

    }

    /**
     * 将字节转成INT
     * @param bytes 字节
     * @return 数值
     */
    public int[] toIntArray(byte[] bytes) {
        // The length is rounded up to whole ints; 6 bytes give 2 ints. The trailing bytes of the
        // last int come from the zero-filled allocation.
        int[] ret = new int[bytes.length / 4 + (bytes.length % 4 == 0 ? 0 : 1)];
        ByteBuffer buf = ByteBuffer.allocate(ret.length * 4); //一个int占四个byte
        buf.put(bytes);
        // Little-endian order: the bytes 01 00 00 00 become the int 1.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();
        IntBuffer ib = buf.asIntBuffer();
        ib.get(ret);
        return ret;
    }


    public void setNotCheckBitRate()
    {
        // Only clears the flag; any use of it lies outside this class.
        checkBitRate=false;
    }


    /**
     * 不检测画板的大小
     */
    public void setNotCheckDrawPadSize()
    {
        checkPadSize=false;
    }
    /**设置是否检测画板的大小是否合理*/
    public void setCheckDrawPadSize(boolean check)
    {
        checkPadSize=check;
    }

    /**
     * 输入视频和音频,合成输出视频.
     * @param videoPath 视频路径
     * @param audioPath 音频路径
     * @param outputPath 输出路径
     * @param rate 未使用
     */
    protected static void muxVideoAudio(String videoPath, String audioPath, String outputPath,float rate)
    {
        // Builds ffmpeg-style arguments that copy both streams without re-encoding, apply the
        // aac_adtstoasc bitstream filter to the audio, and overwrite the output with -y. The video
        // comes from the first input and the audio from the second.
        BoxVideoEditor editor=new BoxVideoEditor();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("-i");
        cmdList.add(videoPath);
        cmdList.add("-i");
        cmdList.add(audioPath);

        cmdList.add("-vcodec");
        cmdList.add("copy");
        cmdList.add("-acodec");
        cmdList.add("copy");

        cmdList.add("-absf");
        cmdList.add("aac_adtstoasc");

        cmdList.add("-y");
        cmdList.add(outputPath);

        String[] command = new String[cmdList.size()];
        for (int i = 0; i < cmdList.size(); i++) {
            command[i] = cmdList.get(i);
        }
        editor.executeVideoEditor(command);
    }


}
