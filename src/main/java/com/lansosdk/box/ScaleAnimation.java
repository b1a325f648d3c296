package com.lansosdk.box;

import android.view.View;

/**
 * Scale runs linearly from startScale to endScale over the window starting at startTime. run() keeps
 * going for 40 ms after endTime and holds endScale there.
 */
public class ScaleAnimation extends Animation {
    private long startTime; // 开始时间
    private long endTime; // 结束时间
    private float duration = 1f; // 持续时间,秒级别
    private float scaleRange = 1.0f;
    private float startScale;

    /**
     * If durationUs is zero or negative, every field keeps its default and run does nothing.
     */
    public ScaleAnimation(long startUs, long durationUs, float startScale, float endScale) {
        if (durationUs > 0) {
            this.startTime = startUs;
            this.endTime = startTime + durationUs;
            this.duration = durationUs / 1000000f;
            this.scaleRange = endScale - startScale;
            this.startScale = startScale;
        }
    }

    @Override
    public void run(Layer layer, long currentTimeUs) {
        if (endTime == startTime || currentTimeUs < startTime || currentTimeUs > (endTime + 40000)) {
            return;
        }
        if (layer == null)
            return;
        if(show){
            layer.setVisibility(View.VISIBLE);
        }
       
        // ---计算当前时间在动画时间中的时间;
        float current = (currentTimeUs - startTime) / 1000000f;
        // Example: startScale 0.5, endScale 1.5, duration 2 s. At 1 s the rate is 0.5, so the
        // scale is 1.0. At endTime + 40 ms the rate is held at 1, so the scale is 1.5.
        float rate = Math.min(current / duration, 1f);

        layer.setScale(startScale + (rate * scaleRange));

    }
}
