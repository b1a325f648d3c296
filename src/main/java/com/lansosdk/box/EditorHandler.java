/*
 * Relays messages posted to the given looper back to the editor. Only code 203 is handled: it
 * passes arg1 to doOnProgressListener. Other codes are ignored, and once the weakly held editor
 * has been collected, messages are logged and dropped.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 用于处理子线程和UI线程的通讯
 *
 */
final class EditorHandler extends Handler {

    private final WeakReference editorRef;

    private BoxVideoEditor editor;

    public EditorHandler(BoxVideoEditor editor, BoxVideoEditor weakEditor, Looper looper) {
        super(looper);
        this.editor = editor;
        editorRef = new WeakReference<>(weakEditor);
    }

    @Override
    public final void handleMessage(Message msg) {
        BoxVideoEditor videoEditor = (BoxVideoEditor) editorRef.get();
        if (videoEditor == null) {
            Log.e(BoxVideoEditor.TAG, "VideoExtractBitmap went away with unhandled events");
            return;
        }

        switch (msg.what) {
            case 203: // 进度消息
                videoEditor.doOnProgressListener(msg.arg1);
                break;
            default:
                break;
        }
    }

}
