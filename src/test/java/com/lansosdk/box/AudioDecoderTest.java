package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
