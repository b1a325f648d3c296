package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AeExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts the library and makes a 25 fps video with a tone, of the given seconds. */
    private File video(String seconds) throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        return MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", seconds,
                "-pix_fmt", "yuv420p");
    }

    @Test(timeout = 90000)
    public void exportsAnAeTemplateOverAVideoWithItsAudio() throws Exception {
        File video = video("1");
        File out = new File(tmp.getRoot(), "ae.mp4");

        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, video.getPath(), out.getPath());
        assertNotNull(pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(25))));
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        assertEquals(1.0, MediaInfoTest.seconds(out.getPath()), 0.081);
        // each of the video's frames at its own time
        FrameTimesTest.assertSteps(out.getPath(), 25, 40000);
        assertTrue(MediaInfoTest.frames(out.getPath(), "a") > 0);
    }

    @Test(timeout = 90000)
    public void exportWithMusicKeepsEveryFrameAndEndsTheAudioWithTheVideo() throws Exception {
        File video = video("2");
        String mp3 = AudioPadTest.tone(new File(tmp.getRoot(), "music.mp3"), 3.0, 44100, 2);
        File out = new File(tmp.getRoot(), "ae.mp4");

        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, video.getPath(), out.getPath());
        assertNotNull(pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(50))));
        assertNotNull(pad.addSubAudio(mp3));
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        FrameTimesTest.assertSteps(out.getPath(), 50, 40000);
        assertEquals(2.0, DrawPadEncodersTest.audioSeconds(out.getPath()), 0.03);
    }
}
