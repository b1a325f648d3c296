/*
 * Reads a keyframed width and height; a missing property gives 0 by 0, and a one-component value
 * such as [40] is used for both, giving 40 by 40.
 */
package com.lansosdk.LanSongAe.model.value;

import android.graphics.PointF;

import org.json.JSONObject;

/**
 * AE里的一个宽高属性(像素), x是宽, y是高, 可以有关键帧.
 */
public class SizeValue {
    private final Keyframes keyframes;

    public SizeValue(JSONObject prop) {
        keyframes = new Keyframes(prop, new float[]{0, 0});
    }

    public PointF getValue(float frame) {
        float[] v = keyframes.valueAt(frame);
        return new PointF(v[0], v.length > 1 ? v[1] : v[0]);
    }

    @Override
    public String toString() {
        return "SizeValue" + keyframes;
    }
}
