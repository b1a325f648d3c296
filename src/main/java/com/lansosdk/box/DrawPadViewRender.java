package com.lansosdk.box;

import android.content.Context;

public class DrawPadViewRender extends DrawPadCameraRunnable {

    /**
     * Only forwards context and surface size to DrawPadCameraRunnable; adds nothing.
     */
    public DrawPadViewRender(Context context, int surfaceW, int surfaceH) {
        super(context,surfaceW,surfaceH);
    }
}
