/*
 * Combines a keyframed colour with a keyframed opacity into one ARGB int per frame; a missing
 * colour defaults to opaque black and a missing opacity to 100.
 */
package com.lansosdk.LanSongAe.model.value;

import org.json.JSONObject;

/**
 * AE填充("fl")的颜色和不透明度(0..100), 都可以有关键帧.
 */
public class FillValue {
    private final Keyframes color;
    private final Keyframes opacity;

    public FillValue(JSONObject color, JSONObject opacity) {
        this.color = new Keyframes(color, new float[]{0, 0, 0, 1});
        this.opacity = new Keyframes(opacity, new float[]{100});
    }

    /**
     * The ARGB colour at frame, its alpha multiplied by the opacity.
     */
    public int getColor(float frame) {
        int argb = color.colorAt(frame);
        float o = Math.max(0f, Math.min(100f, opacity.valueAt(frame)[0])) / 100f;
        // Opacity is clamped to 0..100 and scales only the alpha byte: alpha 255 at opacity 50
        // becomes round(127.5) = 128, while the RGB bits are kept.
        int alpha = Math.round((argb >>> 24) * o);
        return (alpha << 24) | (argb & 0x00ffffff);
    }

    @Override
    public String toString() {
        return "FillValue{color=" + color + ", opacity=" + opacity + '}';
    }
}
