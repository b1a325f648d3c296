/*
 * Holds a native handle from LayerShader.st1 and passes byte buffers to LayerShader.st2 with the
 * stretch factor, its reciprocal and the stored sample rate. release and finalize both free the
 * handle with st3 and then zero it, so it is freed at most once, and processSamples returns 0 from
 * then on.
 */
package com.lansosdk.box;

import android.util.Log;

public final class AudioStretcher {
    private long handle = 0L;
    private int sampleRate = 0;

    public AudioStretcher(int sampleRate) {
        this.handle = LayerShader.st1();
        this.sampleRate = sampleRate;
    }

    public final int processSamples(byte[] buffer, int nbytes, float stretchFactor) {
        return this.handle != 0L ? LayerShader.st2(this.handle, buffer, stretchFactor, 1.0F / stretchFactor, nbytes, 2, 2, this.sampleRate) : 0;
    }

    public final void release() {
        if(this.handle != 0L) {
            LayerShader.st3(this.handle);
            Log.i("St", "lansong sound stretch realsed");
            this.handle = 0L;
        }

    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        if(this.handle != 0L) {
            LayerShader.st3(this.handle);
            this.handle = 0L;
        }

    }
}
