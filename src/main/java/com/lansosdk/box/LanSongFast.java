/*
 * Keeps one lazily created shared instance whose native methods act on a long handle that prepare
 * returns for a path. The final wrappers forward that handle to their native counterparts, and
 * release is given the handle back.
 */
package com.lansosdk.box;

public class LanSongFast {

    private static LanSongFast instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    protected static LanSongFast getInstance() {
        if (instance == null) {
            instance = new LanSongFast();
        }
        return instance;
    }

    protected native long prepare(String path);

    protected native void release(long object);

    /**
     * Each final wrapper passes the handle unchanged to its native call; where the native result
     * is an int, it is widened to the long return type here.
     */
    protected final long readNVoP(long object) {
        return GetNVoP(object);
    }

    protected final void resetNVKFlag(long object) {
        ResetNVK(object);
    }

    protected final void resetNAPFlag(long object) {
        ResetNAP(object);
    }

    protected final long readNAoP(long object) {
        return GetNAoP(object);
    }

    protected final long readNVoKP(long object) {
        return GetNVoKP(object);
    }

    protected native int A0(long object);

    protected native int A1(long object);

    protected native int V0(long object);

    protected native int V1(long object);

    protected native int ResetNVP(long object);

    protected native int ResetNAP(long object);

    protected native int ResetNVK(long object);

    protected native int GetNVoP(long object);

    protected native int GetNVoKP(long object);

    protected native int GetNAoP(long object);
}
