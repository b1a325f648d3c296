/*
 * Drives a MediaEncodeMuxer from OpenGL. createSource must run first; start then configures the
 * video, builds a recordable EGL context and binds a SurfaceLayer to the encoder's input surface.
 * Each frame is cleared by drawFrame and then stamped and swapped into the encoder by encodeFrame.
 * Output is drained through getFrameTimeUs or getDurationUs. release frees muxer, surface and
 * context in that order.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * Renders frames with OpenGL into the encoder's input surface and encodes them.
 */
public final class FrameEncoder{
    private EglCore  eglCore;
    private SurfaceLayer encoderSurface =null;
    private MediaEncodeMuxer videoSource = null;
    private long lastPtsUs=0;

    protected final void  createSource(){
        videoSource=new MediaEncodeMuxer();
    }

    protected final boolean start(int width, int height, int bitrate, int frameRate, String dstPath){
        videoSource.configureVideo(width,height,bitrate,frameRate,dstPath);  
        // flag value 1: recordable config
        eglCore =new EglCore(null,1);
        encoderSurface =new SurfaceLayer(eglCore,videoSource.getInputSurface(),false);
        boolean ret=encoderSurface.renderToSurface();
        // If the surface cannot be set up, everything built here is released and false is
        // returned, leaving encoderSurface null so drawFrame does nothing.
        if(ret==false){
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (videoSource != null) {
                videoSource.release();
                videoSource.release();
            }
            encoderSurface.release();
            encoderSurface = null;
            return ret;
        }else{
            return true;
        }
    }
    protected final  void  drawFrame(){
        if(encoderSurface!=null){
            encoderSurface.makeCurrent();
            GlUtil.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlUtil.clearBuffers(GLES20.GL_COLOR_BUFFER_BIT); 
        }
    }
    protected final  void startEncoding(){
        videoSource.start();
    }
     
    protected final boolean isStarted(){
        return videoSource.mStarted;
    }
 
    protected final long getFrameTimeUs(boolean force){
        return  videoSource.drainVideo(force);
    }
  
    protected final long getDurationUs(){
        return videoSource.drainVideoAll(); 
    } 
     
    protected final long encodeFrame(long pts){  
        // Frames arriving under 15000 µs after the last encoded one return -1; a lastPtsUs of 0
        // lets the first frame through. With last 40000, pts 50000 is dropped and 60000 kept.
        if(lastPtsUs!=0 && (pts-lastPtsUs)< 15000){
            LSLog.w(" this frame pts is <= last frame. drop this frame.framePtsUs:"+pts+" lastEncoderPtsUs:"+ lastPtsUs);
            return -1; 
        }
        // pts is in microseconds and EGL takes nanoseconds, hence the factor 1000. The stamp has
        // to be set before swapBuffers submits the frame.
        encoderSurface.setPresentationTime(pts*1000);
        encoderSurface.swapBuffers(); 
        lastPtsUs=pts;
        return pts;
    }

    protected final void release(){
        if (videoSource != null) {
            videoSource.release();
            videoSource.release();
            videoSource=null;
        }
        if(encoderSurface !=null){
            encoderSurface.release();
            encoderSurface =null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
       
    } 
}
