package com.lansosdk.box;

import android.content.Context;

public class DrawPadViewRender2 extends EncodingDrawPad {

    /**
     * Only forwards context and surface size to EncodingDrawPad; adds nothing.
     */
    public DrawPadViewRender2(Context context, int surfaceW, int surfaceH) {
        super(context,surfaceW,surfaceH);
    }
}
