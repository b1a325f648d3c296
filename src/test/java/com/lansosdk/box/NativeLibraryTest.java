package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native library's own work: decoding video and GIF frames (BoxDecoder), encoding pushed PCM
 * to .m4a (BoxEncoder) and stretching PCM in time (AudioStretcher). Media files are made with
 * the ffmpeg program and read back with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString().trim();
    }

    private String make(String name, String lavfi, String... vf) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", lavfi));
        cmd.addAll(Arrays.asList(vf));
        cmd.add(path);
        run(cmd.toArray(new String[0]));
        return path;
    }

    /** 16-bit stereo sine, as MicRecorder hands it on after its mono-to-stereo step. */
    private static byte[] sine(int frames, int offset) {
        byte[] b = new byte[frames * 4];
        for (int k = 0; k < frames; k++) {
            short s = (short) (8000 * Math.sin((offset + k) * 2 * Math.PI * 441 / 44100));
            b[4 * k] = b[4 * k + 2] = (byte) s;
            b[4 * k + 1] = b[4 * k + 3] = (byte) (s >> 8);
        }
        return b;
    }

    @Test(timeout = 60000)
    public void mvFrameTakesColourFromTheVideoAndAlphaFromTheMask() throws Exception {
        String colour = make("colour.mp4", "color=c=red:s=64x48:r=10:d=1", "-pix_fmt", "yuv420p");
        String mask = make("mask.mp4", "color=c=white:s=64x48:r=10:d=1",
                "-vf", "drawbox=x=32:y=0:w=32:h=48:c=black:t=fill", "-pix_fmt", "yuv420p");
        LanSongGetMVFrame reader = new LanSongGetMVFrame(colour, mask);

        Bitmap first = reader.getMVFrame();
        assertNotNull(first);
        assertEquals(0, reader.getCurrentFramePts());
        // the bitmap's own bytes: R, G, B, A per pixel
        IntBuffer raw = IntBuffer.allocate(64 * 48);
        first.copyPixelsToBuffer(raw);
        int left = raw.get(24 * 64 + 8), right = raw.get(24 * 64 + 56);
        assertTrue(Integer.toHexString(left), left >>> 24 > 240 && (left & 0xff) > 200
                && ((left >> 8) & 0xff) < 40 && ((left >> 16) & 0xff) < 40);
        assertTrue(Integer.toHexString(right), right >>> 24 < 16);
        assertNotNull(reader.getMVFrame());
        assertEquals(100000, reader.getCurrentFramePts());

        // a time is sought; past the last frame the reader ends
        assertNotNull(reader.getMVFrame(500000));
        assertEquals(500000, reader.getCurrentFramePts());
        assertNull(reader.getMVFrame(5000000));
        assertTrue(reader.isEnd());
        reader.release();
    }

    @Test(timeout = 60000)
    public void gifFramesComeInOrderAndStartAgainAfterTheEnd() throws Exception {
        String gif = make("anim.gif", "color=c=blue:s=32x24:r=5:d=1");
        long handle = BoxDecoder.decoderInit(gif);
        assertTrue(handle != 0);
        int[] argb = new int[32 * 24];
        List<Long> pts = new ArrayList<>();
        // as GifFrameTask reads it: the next frame until the end, then from time 0 again
        for (long t = BoxDecoder.decoderFrame(handle, -1, argb); !BoxDecoder.decoderIsEnd(handle);
                t = BoxDecoder.decoderFrame(handle, -1, argb)) {
            pts.add(t);
        }
        assertEquals(Arrays.asList(0L, 200000L, 400000L, 600000L, 800000L), pts);
        // bytes R, G, B, A in memory, as the GL_RGBA upload reads them (the GIF's blue is dithered)
        assertEquals(0xff, argb[0] >>> 24);
        assertTrue(Integer.toHexString(argb[0]), ((argb[0] >> 16) & 0xff) > 150
                && (argb[0] & 0xff) < 40 && ((argb[0] >> 8) & 0xff) < 40);
        assertEquals(0, BoxDecoder.decoderFrame(handle, 0, argb));
        assertFalse(BoxDecoder.decoderIsEnd(handle));
        BoxDecoder.decoderRelease(handle);
        assertEquals(0, BoxDecoder.decoderInit(new File(tmp.getRoot(), "none.gif").getPath()));
    }

    @Test(timeout = 60000)
    public void encoderWritesAnM4aAsLongAsThePushedAudio() throws Exception {
        String path = new File(tmp.getRoot(), "mic.m4a").getPath();
        BoxEncoder encoder = new BoxEncoder();
        assertTrue(encoder.start(path, 2, 44100, 64000));
        // 2 s in MicRecorder's 4096-byte blocks, and an odd tail
        for (int i = 0; i < 86; i++) encoder.writeAudio(sine(1024, i * 1024), i);
        encoder.writeAudio(sine(136, 86 * 1024), 86);
        encoder.release();

        String info = run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name,sample_rate,channels:format=duration", "-of", "default=nw=1", path);
        assertTrue(info, info.contains("codec_name=aac") && info.contains("sample_rate=44100") && info.contains("channels=2"));
        double seconds = Double.parseDouble(info.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        assertEquals(2.0, seconds, 0.01);
    }

    @Test(timeout = 60000)
    public void stretcherChangesLengthByTheRateAndKeepsThePitch() throws Exception {
        for (float rate : new float[] {2.0f, 0.5f}) {
            AudioStretcher stretcher = new AudioStretcher(44100);
            byte[] buffer = new byte[10 * 44100];
            List<Short> left = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                System.arraycopy(sine(1024, i * 1024), 0, buffer, 0, 4096);
                int n = stretcher.processSamples(buffer, 4096, rate);
                for (int k = 0; k < n; k += 4) left.add((short) ((buffer[k] & 0xff) | (buffer[k + 1] << 8)));
            }
            stretcher.release();
            // about one frame (30 ms) stays inside the stretcher
            assertEquals(102400 / rate, left.size(), 2500 / rate);
            int crossings = 0;
            for (int k = 1; k < left.size(); k++) if ((left.get(k - 1) < 0) != (left.get(k) < 0)) crossings++;
            assertEquals(441.0, crossings / 2.0 / (left.size() / 44100.0), 5.0);
        }
    }
}
