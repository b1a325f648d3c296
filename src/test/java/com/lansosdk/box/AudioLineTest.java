/*
 * Pushes raw PCM frames into an AudioLine and checks the AAC file whose path stop returns: rate,
 * channels, length and count of 1024-sample chunks, plus a single started callback.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    @Test(timeout = 60000)
    public void encodesEveryPushedFrame() throws Exception {
        AudioLine line = new AudioLine(2, 44100, 64000);
        int[] started = {0};
        line.setOnAudioLineStartedListener(v -> started[0]++);
        line.prepare();
        line.start();
        // 43 frames of 1024 samples: one second at 44100 Hz
        for (int n = 0; n < 43; n++) {
            // Each frame is getFrameSize bytes and filled with its own byte value, so no two
            // frames are alike.
            byte[] frame = new byte[line.getFrameSize()];
            java.util.Arrays.fill(frame, (byte) n);
            line.pushAudioData(frame);
        }
        String path = line.stop();
        line.release();
        assertNotNull(path);
        assertEquals(1, started[0]);
        assertEquals("44100 2 1.0", AudioPadTest.aac(path));
        // 43 x 1024 = 44032 samples, 0.998 s, which rounds to 1.0 s and to 43 chunks.
        assertEquals(43, AudioPadTest.chunks(path));
    }
}
