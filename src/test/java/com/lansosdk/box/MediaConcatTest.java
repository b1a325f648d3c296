/*
 * Checks VideoConcat.concatVideo, which joins the listed files in order into one output and
 * returns whether it succeeded. Inputs come from the shared ffmpeg helper and from
 * DrawPadEncodersTest.makeVideo. The output is measured with ffprobe through MediaInfoTest's
 * helpers.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaConcatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
    }

    /** A 1 s clip, 160x120 at 10 fps, with a sine track. */
    private String clipWithAudio(String name) throws Exception {
        // -t 1 cuts both lavfi sources, since the sine source would otherwise never end, so each
        // clip holds 10 frames and one second of audio.
        return MediaInfoTest.ffmpeg(new File(tmp.getRoot(), name), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "1", "-pix_fmt", "yuv420p").getPath();
    }

    @Test(timeout = 60000)
    public void writesEverySampleOfBothFilesInOrder() throws Exception {
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(clipWithAudio("a.mp4"), clipWithAudio("b.mp4")), out));
        // Two one-second clips must give 2.0 s and 20 video packets, and the audio summary must
        // cover both clips.
        assertEquals(2.0, MediaInfoTest.seconds(out), 0.05);
        assertEquals(20, MediaInfoTest.frames(out, "v"));
        assertEquals("44100 1 2.0", AudioPadTest.aac(out));
    }

    @Test(timeout = 60000)
    public void laterAudioIsLeftOutWhenTheFirstFileHasNone() throws Exception {
        String a = DrawPadEncodersTest.makeVideo(tmp.getRoot(), "a.mp4");
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, clipWithAudio("b.mp4")), out));
        // video only, as the first file has no audio
        assertTrue(MediaInfoTest.frames(out, "v") > 0);
        assertEquals(0, MediaInfoTest.frames(out, "a"));
    }

    @Test(timeout = 60000)
    public void theNextFileStartsOneFrameAfterTheLastFrame() throws Exception {
        String a = DrawPadEncodersTest.makeVideo(tmp.getRoot(), "a.mp4");
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, a), out));
        // Joining a file to itself gives 20 frames and 2.0 s only if the second copy's first frame
        // is placed one frame interval after the first copy's last frame. Placing it at that same
        // time would shorten the result by one frame.
        assertEquals(20, MediaInfoTest.frames(out, "v"));
        assertEquals(2.0, MediaInfoTest.seconds(out), 0.05);
    }

    @Test(timeout = 60000)
    public void anOutputThatCannotBeOpenedFails() throws Exception {
        String a = DrawPadEncodersTest.makeVideo(tmp.getRoot(), "a.mp4");
        // The parent directory none does not exist, so the output cannot be created and
        // concatVideo must return false.
        assertFalse(new VideoConcat().concatVideo(Arrays.asList(a), new File(tmp.getRoot(), "none/out.mp4").getPath()));
    }
}
