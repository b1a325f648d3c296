package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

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
        AudioPadTest.hostCodecs();
    }

    @Test(timeout = 20000)
    public void encodesEveryPushedFrame() throws Exception {
        AudioLine line = new AudioLine(2, 44100, 64000);
        int[] started = {0};
        line.setOnAudioLineStartedListener(v -> started[0]++);
        line.prepare();
        line.start();
        ByteArrayOutputStream pushed = new ByteArrayOutputStream();
        for (int n = 0; n < 20; n++) {
            byte[] frame = new byte[line.getFrameSize()];
            java.util.Arrays.fill(frame, (byte) n);
            line.pushAudioData(frame);
            pushed.write(frame);
        }
        String path = line.stop();
        line.release();
        assertNotNull(path);
        assertEquals(1, started[0]);
        // The host's encoder passes bytes through and its muxer writes the samples as they come.
        assertArrayEquals(pushed.toByteArray(), Files.readAllBytes(Paths.get(path)));
    }
}
