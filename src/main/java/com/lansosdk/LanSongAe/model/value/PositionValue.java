/*
 * Reads a keyframed point from an AE property; a missing property gives (0, 0), and a
 * one-component value is used as x with y 0.
 */
package com.lansosdk.LanSongAe.model.value;

import android.graphics.PointF;

import org.json.JSONObject;

/**
 * AE里的一个位置属性(像素), 可以有关键帧.
 */
public class PositionValue {
    private final Keyframes keyframes;

    public PositionValue(JSONObject prop) {
        keyframes = new Keyframes(prop, new float[]{0, 0});
    }

    public PointF getValue(float frame) {
        float[] v = keyframes.valueAt(frame);
        return new PointF(v[0], v.length > 1 ? v[1] : 0);
    }

    @Override
    public String toString() {
        return "PositionValue" + keyframes;
    }
}
