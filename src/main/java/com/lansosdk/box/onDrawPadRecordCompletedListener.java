package com.lansosdk.box;

public interface onDrawPadRecordCompletedListener {
    /**
     * Reports the path of the file that recording has finished.
     */
    public void onRecordCompleted(DrawPad v, String path);
}
