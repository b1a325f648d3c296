package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onDrawPadSnapShotListener {
    /**
     * Reports the picture taken after toggleSnapShot().
     */
    public void onSnapShot(DrawPad v, Bitmap bmp);
}
