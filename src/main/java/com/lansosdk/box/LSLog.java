/*
 * Thin static wrappers over android.util.Log at four levels (debug, info, warn and error), each
 * passing the shared TAG unchanged.
 */
package com.lansosdk.box;

import android.util.Log;

/**
 * 盒子内部统一的日志输出, 所有的打印都用同一个TAG.
 */
public class LSLog {
    public static final String TAG = "LanSongSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
