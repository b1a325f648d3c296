package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import host.HostMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    /** Bytes of PCM the decoder gives for the whole file, read in 4096-byte blocks. */
    private static int decodeAll(String path, float speed) {
        AudioDecoder decoder = new AudioDecoder(path, 44100);
        if (speed != 1.0f) {
            decoder.addTimeRange(speed, 0, 60000000, false);
        }
        assertTrue(decoder.start());
        int length = 0;
        byte[] buf = new byte[4096];
        while (decoder.readSamples(buf)) {
            length += buf.length;
        }
        decoder.release();
        return length;
    }

    /** A device's decoder that fails on the file's data, as on a damaged file. */
    @Implements(MediaCodec.class)
    public static class FailingCodec extends HostMediaCodec {
        @Override
        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            throw new IllegalStateException("bad data");
        }
    }

    /** 2 s of stereo wav whose left and right samples hold the frame's number. */
    private String numberedWav() throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int k = 0; k < 88200; k++) {
            pcm.write(new byte[] {(byte) k, (byte) (k >> 8), (byte) (k >> 16), 0}, 0, 4);
        }
        File raw = tmp.newFile("a.pcm");
        java.nio.file.Files.write(raw.toPath(), pcm.toByteArray());
        return MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "a.wav"), "-f", "s16le", "-ar", "44100", "-ac", "2",
                "-i", raw.getPath()).getPath();
    }

    @Test(timeout = 60000)
    public void seeksAfterTheFileIsDecoded() throws Exception {
        AudioDecoder decoder = new AudioDecoder(numberedWav(), 44100);
        assertTrue(decoder.start());
        assertTrue(decoder.readSamples(new byte[16384]));
        while (!decoder.ended) { // the decode thread has put the whole file into its buffer
            Thread.sleep(10);
        }
        assertTrue(decoder.seekTo(1000000));
        byte[] next = new byte[70560]; // 0.4 s
        assertTrue(decoder.readSamples(next));
        // it goes on from 1 s, to within one of the extractor's 1024-frame samples, frame after frame
        int first = frame(next, 0);
        assertEquals(44100, first, 1024);
        assertEquals(first + next.length / 4 - 1, frame(next, next.length / 4 - 1));
        decoder.release();
    }

    @Test(timeout = 60000)
    public void everySeekWhileDecodingLandsWhereAsked() throws Exception {
        AudioDecoder decoder = new AudioDecoder(numberedWav(), 44100);
        assertTrue(decoder.start());
        byte[] next = new byte[4096];
        for (int i = 0; i < 40; i++) { // each seek while the thread is still decoding the last one's rest
            int target = 1000 + i * 2111;
            assertTrue(decoder.seekTo(target * 1000000L / 44100));
            assertTrue(decoder.readSamples(next));
            assertEquals("seek " + i, target, frame(next, 0), 1024);
            assertEquals(frame(next, 0) + 1023, frame(next, 1023));
        }
        decoder.release();
    }

    private static int frame(byte[] pcm, int i) {
        return (pcm[4 * i] & 0xff) | (pcm[4 * i + 1] & 0xff) << 8 | (pcm[4 * i + 2] & 0xff) << 16;
    }

    @Test(timeout = 30000)
    @Config(shadows = FailingCodec.class)
    public void startEndsWhenTheDecoderFails() throws Exception {
        AudioDecoder failing = new AudioDecoder(AudioPadTest.tone(new File(tmp.getRoot(), "a.wav"), 1.0, 44100, 2), 44100);
        failing.start();
        assertFalse(failing.readSamples(new byte[4096]));
        failing.release();
    }

    @Test(timeout = 60000)
    public void returnsTheTrackAtSpeedOneAndLessOrMoreAtOtherSpeeds() throws Exception {
        String f = AudioPadTest.tone(new File(tmp.getRoot(), "a.wav"), 1.0, 44100, 2);
        // 16-bit stereo at 44100 Hz for the file's duration, in whole blocks
        double bytes = MediaInfoTest.seconds(f) * 44100 * 4;

        assertEquals(bytes, decodeAll(f, 1.0f), 4096);
        assertEquals(bytes / 2, decodeAll(f, 2.0f), 0.1 * bytes);
        assertEquals(bytes * 2, decodeAll(f, 0.5f), 0.2 * bytes);
    }
}
