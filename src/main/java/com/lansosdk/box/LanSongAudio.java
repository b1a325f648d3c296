package com.lansosdk.box;

/**
 * 16位PCM的音量缩放和混音. 样点为小端的有符号16位, 结果限制在16位的范围内.
 */
public final class LanSongAudio {

    /**
     * Scales every sample of in by volume into out. bytesPerSample is 2 for 16-bit PCM.
     */
    public static void audio1(int bytesPerSample, byte[] in, float volume, byte[] out) {
        int n = Math.min(in.length, out.length) / bytesPerSample * bytesPerSample;
        for (int i = 0; i < n; i += 2) {
            putSample(out, i, getSample(in, i) * volume);
        }
    }

    /**
     * Mixes: out = input + decoded * volume, sample by sample.
     */
    public static void sampleLS3(byte[] decoded, byte[] input, float volume, byte[] out) {
        int n = Math.min(Math.min(decoded.length, input.length), out.length) & ~1;
        for (int i = 0; i < n; i += 2) {
            putSample(out, i, getSample(input, i) + getSample(decoded, i) * volume);
        }
    }

    private static int getSample(byte[] b, int i) {
        return (short) ((b[i] & 0xff) | (b[i + 1] << 8));
    }

    private static void putSample(byte[] b, int i, float v) {
        int s = Math.round(v);
        if (s > Short.MAX_VALUE) s = Short.MAX_VALUE;
        if (s < Short.MIN_VALUE) s = Short.MIN_VALUE;
        b[i] = (byte) s;
        b[i + 1] = (byte) (s >> 8);
    }
}
