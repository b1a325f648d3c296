/*
 * Parses one AE property into parallel arrays of keyframe times, values and hold flags, and
 * answers its value at a frame. The constructor treats "k" as animated only when it is a non-empty
 * array whose first element is an object. Otherwise the whole "k" becomes one held keyframe at
 * time 0, or the given default when "k" is absent. valueAt and colorAt both locate the segment
 * with segment and interpolate with fraction.
 */
package com.lansosdk.LanSongAe.model.value;

import com.lansosdk.LanSongAe.utils.ColorEvaluator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * 一个AE属性({"a":0/1,"k":...})的关键帧. Static values are one keyframe. Between keyframes the
 * value is linear in the frame (easing curves are not applied); "h":1 holds the start value.
 */
final class Keyframes {
    private final float[] times;
    private final float[][] values;
    private final boolean[] holds;

    Keyframes(JSONObject prop, float[] defaultValue) {
        Object k = prop != null ? prop.opt("k") : null;
        if (k instanceof JSONArray && ((JSONArray) k).length() > 0
                && ((JSONArray) k).opt(0) instanceof JSONObject) {
            JSONArray frames = (JSONArray) k;
            int n = frames.length();
            times = new float[n];
            values = new float[n][];
            holds = new boolean[n];
            for (int i = 0; i < n; i++) {
                JSONObject f = frames.optJSONObject(i);
                times[i] = (float) f.optDouble("t", 0);
                holds[i] = f.optInt("h", 0) == 1;
                if (f.has("s")) {
                    values[i] = toFloats(f.opt("s"));
                } else if (i > 0) {
                    // The last keyframe of older exports has only "t": it ends at the previous "e".
                    JSONObject prev = frames.optJSONObject(i - 1);
                    values[i] = prev.has("e") ? toFloats(prev.opt("e")) : values[i - 1];
                } else {
                    values[i] = defaultValue;
                }
            }
        } else {
            times = new float[]{0};
            values = new float[][]{k != null ? toFloats(k) : defaultValue};
            holds = new boolean[]{true};
        }
    }

    float[] valueAt(float frame) {
        int i = segment(frame);
        if (i < 0) {
            return values[0];
        }
        // Before the first keyframe the first value holds, at or after the last keyframe the last
        // value holds, and a hold flag keeps the segment's start value.
        if (i >= times.length - 1 || holds[i]) {
            return values[i];
        }
        float f = fraction(i, frame);
        float[] a = values[i];
        float[] b = values[i + 1];
        // Example: times 0 and 10 with values [0] and [100] give 50 at frame 5; vectors of unequal
        // length are cut to the shorter one.
        float[] out = new float[Math.min(a.length, b.length)];
        for (int c = 0; c < out.length; c++) {
            out[c] = a[c] + f * (b[c] - a[c]);
        }
        return out;
    }

    /**
     * The value is an AE colour [r,g,b,a] in 0..1 (0..255 in old exports); the keyframes are
     * blended as ARGB by ColorEvaluator.
     */
    int colorAt(float frame) {
        int i = segment(frame);
        if (i < 0) {
            return toArgb(values[0]);
        }
        if (i >= times.length - 1 || holds[i]) {
            return toArgb(values[i]);
        }
        return ColorEvaluator.evaluate(fraction(i, frame), toArgb(values[i]), toArgb(values[i + 1]));
    }

    /** Index of the last keyframe at or before frame, -1 before the first one. */
    private int segment(float frame) {
        int i = -1;
        // A linear scan from the start; a frame exactly on a keyframe time picks that keyframe.
        while (i + 1 < times.length && times[i + 1] <= frame) {
            i++;
        }
        return i;
    }

    private float fraction(int i, float frame) {
        float span = times[i + 1] - times[i];
        // Two keyframes at the same time give fraction 1, jumping to the later value instead of
        // dividing by zero.
        return span > 0 ? (frame - times[i]) / span : 1f;
    }

    private static int toArgb(float[] c) {
        // If any component is above 1, the whole colour, alpha included, is read as 0..255 and
        // divided by 255.
        float scale = 1f;
        for (float v : c) {
            if (v > 1f) {
                scale = 1f / 255f;
            }
        }
        float a = c.length > 3 ? c[3] * scale : 1f;
        // Each channel is clamped to 0..1 and rounded: [0.5, 0.25, 0, 1] gives alpha 255, red 128,
        // green 64 and blue 0, and a colour without a fourth component is opaque.
        return channel(a) << 24 | channel(c[0] * scale) << 16 | channel(c[1] * scale) << 8 | channel(c[2] * scale);
    }

    private static int channel(float v) {
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
    }

    private static float[] toFloats(Object v) {
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            float[] out = new float[arr.length()];
            for (int i = 0; i < out.length; i++) {
                out[i] = (float) arr.optDouble(i, 0);
            }
            return out;
        }
        if (v instanceof Number) {
            return new float[]{((Number) v).floatValue()};
        }
        // Strings, nulls and other types read as a single 0.
        return new float[]{0};
    }

    @Override
    public String toString() {
        return times.length == 1 ? Arrays.toString(values[0]) : times.length + " keyframes";
    }
}
