/*
 * Robolectric tests that make short test clips with ffmpeg through the MediaInfoTest helpers, run
 * DrawPadAERunnable to completion, and check the output's length, frame times and audio. Each test
 * works in its own temporary folder, which also becomes the library's temp file dir.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;
import java.util.List;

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

    /** Starts the library and makes a video of the given size and rate with a tone at the volume, of the given seconds. */
    private File video(String size, int rate, int volume, String seconds) throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        // Uses lavfi's testsrc picture and sine tone; volume=0 gives a silent track, and -t limits
        // the output to the given seconds.
        return MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=" + rate, "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", seconds,
                "-af", "volume=" + volume, "-pix_fmt", "yuv420p");
    }

    @Test(timeout = 90000)
    public void exportsAnAeTemplateOverAVideoWithItsAudio() throws Exception {
        File video = video("160x120", 25, 1, "1");
        File out = new File(tmp.getRoot(), "ae.mp4");

        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, video.getPath(), out.getPath());
        // json(25) is 25 frames at 25 fps, one second, which matches the clip's length.
        assertNotNull(pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(25))));
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        // The 0.081 s tolerance is just over two frames of 40 ms.
        assertEquals(1.0, MediaInfoTest.seconds(out.getPath()), 0.081);
        // each of the video's frames at its own time
        FrameTimesTest.assertSteps(out.getPath(), 25, 40000);
        // Checks that the output also carries audio frames, here from the clip's tone.
        assertTrue(MediaInfoTest.frames(out.getPath(), "a") > 0);
    }

    @Test(timeout = 90000)
    public void exportWithMusicKeepsEveryFrameAndEndsTheAudioWithTheVideo() throws Exception {
        File video = video("160x120", 25, 1, "2");
        // Three seconds of music against a two-second video, so the music has to be cut.
        String mp3 = AudioPadTest.tone(new File(tmp.getRoot(), "music.mp3"), 3.0, 44100, 2);
        File out = new File(tmp.getRoot(), "ae.mp4");

        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, video.getPath(), out.getPath());
        assertNotNull(pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(50))));
        assertNotNull(pad.addSubAudio(mp3));
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        FrameTimesTest.assertSteps(out.getPath(), 50, 40000);
        // The audio must end within 30 ms of the video's 2 s.
        assertEquals(2.0, DrawPadEncodersTest.audioSeconds(out.getPath()), 0.03);
    }

    @Test(timeout = 90000)
    public void aWideTemplateFitsANarrowVideoAndMusicEndsAtItsPadEnd() throws Exception {
        File out = new File(tmp.getRoot(), "ae.mp4");
        // An 80x160 portrait clip with volume 0, so any sound in the output comes from the music.
        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, video("80x160", 25, 0, "2").getPath(), out.getPath());
        AEJsonLayer ae = pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(50)));
        String mp3 = AudioPadTest.tone(new File(tmp.getRoot(), "music.mp3"), 3.0, 44100, 2);
        // The music is placed from 500000 to 1500000 µs, that is, 0.5 s to 1.5 s.
        assertNotNull(pad.addSubAudio(mp3, 500000, 1500000));
        assertTrue(pad.startDrawPad());
        // The 100x80 template is shrunk to the 80 pixels of the pad's width.
        assertEquals(80f, ae.getScaleWidth(), 0.01f);
        // 100x80 scaled by 80 / 100 = 0.8 keeps its aspect ratio and gives 80 by 64.
        assertEquals(64f, ae.getScaleHeiht(), 0.01f);
        DrawPadEncodersTest.awaitCompleted(pad);
        // The music sounds from 0.5 s to 1.5 s of the silent video, and not after.
        assertTrue(AudioPadTest.meanVolume(out.getPath(), 0.7, 1.3) > -40);
        assertTrue(AudioPadTest.meanVolume(out.getPath(), 1.6, 1.95) < -60);
    }

    @Test(timeout = 90000)
    public void anMvLayerAloneIsExportedAtItsOwnRate() throws Exception {
        File mv = video("160x120", 30, 1, "1");
        // A white mask of the same size, rate and length as the MV clip.
        File mask = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "mask.mp4"), "-f", "lavfi", "-i",
                "color=c=white:size=160x120:rate=30:duration=1", "-pix_fmt", "yuv420p");
        File out = new File(tmp.getRoot(), "mv.mp4");

        // Made with no input video, so the MV layer alone sets the frames.
        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, out.getPath());
        pad.addMVLayer(mv.getPath(), mask.getPath());
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        List<Long> times = FrameTimesTest.videoTimes(out.getPath());
        for (int i = 0; i < times.size(); i++) {
            // Frame i must sit at 1000000 * i / 30 µs with integer division, for example 0, 33333,
            // 66666.
            assertEquals(1000000L * i / 30, (long) times.get(i));
        }
    }
}
