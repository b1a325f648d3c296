/*
 * Layer that shows frames from a BoxFrameReader opened on a video path and a mask path, drawing
 * them through a GL texture. The constructor sizes the layer from the video info and prepares the
 * reader. initFilters then builds the drawer and projection on the GL side and sets ready, which
 * prepareLayer waits on. Each uploadFrame copies the reader's current RGBA buffer into the texture
 * and returns its timestamp, and drawLayer draws that texture. releaseResources frees the reader,
 * the drawer and the texture.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.IntBuffer;

public final class MvLayer extends Layer {
    private static final String TAG = LSLog.TAG;
    private final VertexArray quad;
    protected BoxMediaInfo mediaInfo;
    private Texture2dDrawer frameTexture;
    private int textureId;
    private float[] projectionMatrix;
    private IntBuffer pixelBuffer;
    private BoxFrameReader decoder;
    /**
     * Guards ready; initFilters notifies on it and prepareLayer waits on it.
     */
    private final Object initLock;
    private volatile boolean ready;

    private String videoPath;
    private String maskPath;
    /**
     * Stays -1 until the first uploadFrame; once the reader has ended, the last timestamp is
     * returned again.
     */
    private long currentPts;
    private boolean sourceEnded;
    private boolean finished;
    private long durationUs;

    public MvLayer(BoxMediaInfo videoInfo, BoxMediaInfo maskInfo) {
        this.quad = new VertexArray(FilterType.DEFAULT);
        this.textureId = -1;
        this.projectionMatrix = new float[16];
        this.pixelBuffer = null;
        this.ready = false;
        this.currentPts = -1L;
        this.sourceEnded = false;
        this.finished = false;
        this.decoder = null;

        this.initLock = new Object();
        this.videoPath = videoInfo.filePath;
        // Only the mask's path is used; size, padding and duration all come from the video info.
        this.maskPath = maskInfo.filePath;
        this.layerTransform = new LayerTransform(this.quad);
        this.layerWidth = videoInfo.vWidth;
        this.layerHeight = videoInfo.vHeight;
        this.mediaInfo=videoInfo;
        
        this.padWidth = this.layerWidth;
        this.padHeight = this.layerHeight;
        // vDuration is scaled by 1e6, so 2.5 becomes 2500000.
        this.durationUs = (long) (videoInfo.vDuration * 1E06F);
        this.decoder=new BoxFrameReader(this.videoPath,this.maskPath);
        this.decoder.prepare();
    }

    @Override
    protected final int initFilters() {
        super.initFilters();
        // A zero or negative size skips creating the drawer, which leaves frameTexture null.
        if(this.layerWidth > 0 && this.layerHeight > 0) {
            this.frameTexture = new Texture2dDrawer();
            // Orthographic projection with one unit per pixel of the padded size. The transform is
            // placed at its centre, for example (320, 240) for 640x480.
            Matrix.orthoM(this.projectionMatrix, 0, 0.0F, this.padWidth, 0.0F, this.padHeight, -1.0F, 1.0F);
            this.layerTransform.setSize(this.padWidth, this.padHeight);
            this.layerTransform.setPosition(this.padWidth / 2.0F, this.padHeight / 2.0F);
        }

        this.renderEffects();
        
        // ready is set under the lock, so a prepareLayer waiting on initLock wakes and sees true.
        synchronized(this.initLock) 
        {
            this.ready = true;
            this.initLock.notify();
        }

        return 0;
    }

    /**
     * Waits up to 500 ms for initFilters to notify, unless it already has. Returns false if no
     * signal came in time.
     */
    @Override
    protected final boolean prepareLayer() {
        synchronized(this.initLock) {
            try {
                if (!this.ready)
                    this.initLock.wait(500L);
            } catch (Exception e) {
                Log.e(TAG, "mvlayer  init timeout...");
            }

            return this.ready;
        }
    }


    @Override
    protected final void onInit() {
    }
    
    protected final long uploadFrame() {
    	// Once the reader has ended, nothing is fetched or uploaded, and the previous frame stays
    	// in the texture.
    	if(sourceEnded){
    		return currentPts;
    	}
    	
    	if(decoder!=null){
    		pixelBuffer=decoder.getBuffer();
    		currentPts=decoder.getCurrentTimestamp();
    		if(decoder.isEnd()){
    			sourceEnded=true;
    		}
    	}
	   int width = layerWidth;
	   int height=layerHeight;
	   int[] textures = new int[1];
	   // The first upload allocates a layerWidth x layerHeight RGBA texture from the buffer, and
	   // later uploads overwrite it in place. The buffer must therefore hold width*height*4 bytes
	   // on every call.
	   if(textureId == -1) {
	       GlUtil.genTextures(1, textures, 0);
	       GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
	
	       GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	       GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	       GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	       GlUtil.setTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	       GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
	   } else {
	       GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
	       GlUtil.updateTexture(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
	       textures[0] = textureId;
	   }
	   this.textureId=textures[0];
	   return currentPts;  
    }
    
    protected final long getDurationUs() {
    	return durationUs;
    }

    @Override
    protected final boolean isRenderable() {
        return true;
    }

    @Override
    protected final void updateAnimations() {
        super.updateAnimations();
    }

    @Override
    protected final void drawLayer() {
        // textureId stays -1 until the first uploadFrame, and becomes -1 again after
        // releaseResources.
        if(this.textureId != -1) {
            this.layerTransform.draw(this.frameTexture, this.projectionMatrix, this.textureId);
        } else {
            Log.e(TAG, "mvlayer  draw error. id:" + this.textureId);
        }

    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final void markReleased() {
    	synchronized (this) {
            finished = true;
    	} 
    }

    @Override
    protected final boolean isReleased() {
        return finished;
    }
    
    @Override
    protected final void applyPendingFilterOps() {
        super.applyPendingFilterOps();
    }

    protected final boolean isEndOfStream() {
    	// With no reader, as after releaseResources, the stream counts as ended.
    	if(decoder!=null){
    		return decoder.isEnd();
    	}else{
    		return true;
    	}
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
        // The reader is released and set to null, so isEndOfStream reports true afterwards.
        // Resetting textureId to -1 stops drawLayer from using the deleted texture.
        if(this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }

        if(this.frameTexture != null) {
            this.frameTexture.release();
            this.frameTexture = null;
        }
        if(this.textureId != -1) {
            GlUtil.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.textureId = -1;
        }
    }
}
