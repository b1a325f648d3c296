/*
 * Interpolates two ARGB ints channel by channel and packs the result back; fractions at or beyond
 * 0 and 1 return the matching end colour unchanged.
 */
package com.lansosdk.LanSongAe.utils;

/**
 * 两个ARGB颜色之间的插值. The colour channels are blended in linear light (sRGB decoded with a
 * 2.2 gamma) and encoded back, alpha is blended directly.
 */
public class ColorEvaluator {

    public static int evaluate(float fraction, int startArgb, int endArgb) {
        if (fraction <= 0f) {
            return startArgb;
        }
        if (fraction >= 1f) {
            return endArgb;
        }
        float a = blend(fraction, (startArgb >>> 24) / 255f, (endArgb >>> 24) / 255f, false);
        float r = blend(fraction, ((startArgb >> 16) & 0xff) / 255f, ((endArgb >> 16) & 0xff) / 255f, true);
        float g = blend(fraction, ((startArgb >> 8) & 0xff) / 255f, ((endArgb >> 8) & 0xff) / 255f, true);
        float b = blend(fraction, (startArgb & 0xff) / 255f, (endArgb & 0xff) / 255f, true);
        return Math.round(a * 255f) << 24 | Math.round(r * 255f) << 16 | Math.round(g * 255f) << 8 | Math.round(b * 255f);
    }

    private static float blend(float fraction, float start, float end, boolean gamma) {
        if (!gamma) {
            return start + fraction * (end - start);
        }
        float s = (float) Math.pow(start, 2.2);
        float e = (float) Math.pow(end, 2.2);
        // Halfway from black to white, a channel becomes 0.5 raised to 1/2.2, about 0.730, so 186
        // rather than 128 after scaling to 255.
        return (float) Math.pow(s + fraction * (e - s), 1.0 / 2.2);
    }
}
