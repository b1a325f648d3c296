/*
 * Redirects this layout's drawing into a bound ViewLayer. While a layer is bound, draw paints the
 * children onto the canvas from the layer's lockCanvas instead of the system canvas; without one
 * it draws normally. lock guards viewLayer and needsLayout, so binding from another thread cannot
 * interleave with a draw.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Relative Layout类, 绑定 ViewLayer 后把自身内容画到 ViewLayer 的画布上.
 */
public class ViewLayerRelativeLayout extends RelativeLayout {


    private final Object lock = new Object();

    private ViewLayer viewLayer;

    private boolean needsLayout = false;

    public ViewLayerRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ViewLayerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewLayerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Forces a software layer, and at construction sends empty message 0 to a RedrawHandler
        // built for this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        redrawHandler = new RedrawHandler(this);
        redrawHandler.sendEmptyMessage(0);

    }

    Handler redrawHandler;


    @Override
    public void draw(Canvas canvas) {
        synchronized (lock) {
            if (viewLayer != null) {
                // The system canvas is discarded here. If lockCanvas returns null nothing is drawn
                // this pass, but unlockCanvas is still called.
                canvas = viewLayer.lockCanvas();
                if (canvas != null) {
                    super.draw(canvas);
                }
                viewLayer.unlockCanvas();
                // After a bind, the first draw requests one new layout pass, then clears the flag.
                if (needsLayout) {
                    requestLayout();
                    needsLayout = false;
                }
            } else {
                super.draw(canvas);
            }
        }
    }

    /**
     * 绑定 ViewLayer, 之后的绘制都画到它的画布上.
     *
     * @param viewLayer 要绑定的 ViewLayer
     */
    public void bindViewLayer(ViewLayer viewLayer) {
        synchronized (lock) {
            this.viewLayer = viewLayer;
            needsLayout = true;
        }
    }

    /**
     * Following draws go back to the system canvas.
     */
    public void unBindViewLayer() {
        synchronized (lock) {
            viewLayer = null;
        }
    }



}
