package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        AudioPadTest.hostCodecs();
    }

    private static byte[] decodeAll(File f, float speed) {
        AudioDecoder decoder = new AudioDecoder(f.getPath(), 44100);
        if (speed != 1.0f) {
            decoder.addTimeRange(speed, 0, 60000000, false);
        }
        assertTrue(decoder.start());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (decoder.readSamples(buf)) {
            out.write(buf, 0, buf.length);
        }
        decoder.release();
        return out.toByteArray();
    }

    /**
     * The host's extractor with what a device's also does for a 44100 Hz stereo pcm track: each
     * sample has the time of its first byte, and seeking goes to the sample holding the time.
     */
    @Implements(MediaExtractor.class)
    public static class SeekingExtractor extends ShadowMediaExtractor {
        private int[] position() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        private int track() {
            return ReflectionHelpers.getField(this, "selectedTrackIndex");
        }

        @Implementation
        protected long getSampleTime() {
            return position()[track()] / 4 * 1000000L / 44100;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            position()[track()] = (int) (timeUs * 44100 / 1000000 * 4) / 8192 * 8192;
        }
    }

    @Test(timeout = 30000)
    @Config(shadows = SeekingExtractor.class)
    public void seeksAfterTheFileIsDecodedAndStartEndsWhenTheDecoderFails() throws Exception {
        byte[] pcm = AudioPadTest.samples(2 * 44100 * 2, i -> i % 20000 - 10000); // 2 s
        AudioDecoder decoder = new AudioDecoder(AudioPadTest.pcmFile(tmp, "a.wav", pcm).getPath(), 44100);
        assertTrue(decoder.start());
        assertTrue(decoder.readSamples(new byte[16384]));
        while (!decoder.ended) { // the decode thread has put the whole file into its buffer
            Thread.sleep(10);
        }
        assertTrue(decoder.seekTo(1000000));
        byte[] next = new byte[70560]; // 0.4 s
        assertTrue(decoder.readSamples(next));
        // the extractor's samples are the host decoder's 8192 bytes: the first at or after 1 s
        // starts at byte 180224
        assertArrayEquals(Arrays.copyOfRange(pcm, 180224, 180224 + next.length), next);
        decoder.release();

        // a decoder that fails on the file's data, as a device's does on a damaged file
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> { throw new IllegalStateException("bad data"); }));
        File bad = tmp.newFile("bad.mp3");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(bad.getPath()), format, new byte[4 * 8192]);
        AudioDecoder failing = new AudioDecoder(bad.getPath(), 44100);
        failing.start();
        assertFalse(failing.readSamples(new byte[4096]));
        failing.release();
    }

    @Test(timeout = 30000)
    public void returnsTheTrackAtSpeedOneAndLessOrMoreAtOtherSpeeds() throws Exception {
        byte[] pcm = AudioPadTest.samples(40 * 2048, i -> (int) (8000 * Math.sin(i / 2 * 0.06)));
        File f = AudioPadTest.pcmFile(tmp, "a.wav", pcm);

        assertArrayEquals(pcm, decodeAll(f, 1.0f));
        int fast = decodeAll(f, 2.0f).length;
        int slow = decodeAll(f, 0.5f).length;
        assertTrue("2x gave " + fast, fast > pcm.length * 0.4 && fast < pcm.length * 0.6);
        assertTrue("0.5x gave " + slow, slow > pcm.length * 1.8 && slow < pcm.length * 2.2);
    }
}
