package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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
