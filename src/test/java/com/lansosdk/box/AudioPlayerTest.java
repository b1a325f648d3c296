/*
 * Checks that an AudioPlayer decoding a one-second mp3 tone feeds all of it into an AudioLine. The
 * player starts before the line records and stops itself at the end of the file. The m4a that the
 * line's stop returns is then checked for its format, its length and its frame count.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    @Test(timeout = 60000)
    public void feedsTheAudioLineUntilTheFileEnds() throws Exception {
        String mp3 = AudioPadTest.tone(tmp.newFile("music.mp3"), 1.0, 44100, 2);

        // Two channels at 44100 Hz, the same layout as the generated tone; the format check below
        // expects the same two values back.
        AudioLine line = new AudioLine(2, 44100, 128000);
        line.prepare();
        AudioPlayer player = new AudioPlayer(mp3, line);
        player.start();
        Thread.sleep(200);               // nothing is lost before the line records
        line.start();
        // isRunning turns false by itself once the file has been read through, so the loop waits
        // for the end of the data rather than for a fixed time.
        while (player.isRunning()) {
            Thread.sleep(10);
        }
        player.stop();
        assertFalse(player.isRunning());
        // every whole frame of the file (1 s is 43 frames of 1024 samples) is in the line's m4a
        String out = line.stop();
        assertEquals("44100 2 1.0", AudioPadTest.aac(out));
        assertEquals(43, AudioPadTest.chunks(out));
    }
}
