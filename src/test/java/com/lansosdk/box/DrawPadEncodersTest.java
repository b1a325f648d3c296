/*
 * Runs the video edit, layer compose, two-video blend and concatenation pads on clips made by
 * ffmpeg. Their outputs' lengths, frame counts and audio are checked with MediaInfoTest and
 * AudioPadTest. Each test writes its files into its own temporary folder. It waits through
 * awaitCompleted or errorsOrNull, both of which run the main looper where the pad's callbacks
 * arrive. Further cases cover a trim mixed with music, a cancelled edit, an output folder that
 * does not exist and an empty clip list.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pads that encode through MediaCodec's input surface, run on files made by ffmpeg: each gives
 * an mp4 that ffprobe reads with the length and the frames of the job.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawPadEncodersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private String video;

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.getRoot().getPath());
        ctx = RuntimeEnvironment.getApplication();
        // A 160x120 source, one second at 10 frames a second, so 10 video frames and no audio.
        video = makeVideo(tmp.getRoot(), "src.mp4");
    }

    static String makeVideo(File dir, String name) throws Exception {
        // lavfi's testsrc pattern, cut to one second with -t 1; yuv420p gives a pixel format the
        // decoder takes.
        return MediaInfoTest.ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p").getPath();
    }

    /** True while some thread still runs code of the given pad class. */
    static boolean padThreadAlive(Class<?> pad) throws InterruptedException {
        // Up to 200 checks 10 ms apart, about 2 s; true only if the thread is still there at the
        // end.
        for (int i = 0; i < 200; i++) {
            boolean alive = false;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement s : e.getValue()) {
                    // Matches only frames whose class name equals the pad's own class and whose
                    // method is run, so a subclass or inner class does not count.
                    alive |= s.getClassName().equals(pad.getName()) && s.getMethodName().equals("run");
                }
            }
            if (!alive) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private String out() {
        return new File(tmp.getRoot(), "out.mp4").getPath();
    }

    /** Waits for a pad's completed callback, running the main looper that delivers it. */
    static void awaitCompleted(DrawPad pad) throws InterruptedException {
        final boolean[] done = {false};
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                done[0] = true;
            }
        });
        // No time limit here; the test's own timeout ends a pad that never completes. The callback
        // runs during idle on this same thread, so a plain array is enough.
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test(timeout = 60000)
    public void editOneVideo() throws Exception {
        // Two seconds of 25 fps video with a sine tone, so the pad has sound to carry through.
        String clip = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "2",
                "-pix_fmt", "yuv420p").getPath();
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(ctx, clip, 500000, 160, 120, 0, null, out());
        // Cut to one second: 25 frames at 25 fps, give or take one.
        pad.setDurationTimeUs(1000000);
        pad.addBitmapLayer(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), null);
        assertTrue(pad.startDrawPad());
        awaitCompleted(pad);
        assertEquals(1.0, MediaInfoTest.seconds(out()), 0.041);
        assertEquals(25, MediaInfoTest.frames(out(), "v"), 1);
        assertTrue(MediaInfoTest.frames(out(), "a") > 0);
    }

    /** The length in seconds of the file's first audio stream, as ffprobe reads it. */
    static double audioSeconds(String path) throws Exception {
        // csv=p=0 prints only the duration value, which trim strips of its newline.
        return Double.parseDouble(AudioPadTest.run("ffprobe", "-v", "error", "-select_streams", "a:0",
                "-show_entries", "stream=duration", "-of", "csv=p=0", path).trim());
    }

    @Test(timeout = 60000)
    public void trimmedEditKeepsTheSourcesSoundOfTheTrimWithTheMusic() throws Exception {
        // the source's tone starts at 0.4 s; the music is quiet
        String clip = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "2",
                "-af", "volume=enable='lt(t,0.4)':volume=0", "-ac", "2", "-pix_fmt", "yuv420p").getPath();
        String music = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "music.m4a"), "-f", "lavfi", "-i",
                "sine=frequency=220:sample_rate=44100:duration=1.5", "-af", "volume=0.1").getPath();
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(ctx, clip, 160, 120, 0, null, out());
        // The trim covers 0.4 to 1.4 s of the source, where the tone plays throughout.
        pad.setStartTimeUs(400000);
        pad.setDurationTimeUs(1000000);
        assertNotNull(pad.addSubAudio(music));
        assertTrue(pad.startDrawPad());
        awaitCompleted(pad);
        assertEquals(1.0, audioSeconds(out()), 0.05);
        // Music at volume 0.1 is 20 dB down, so the output's mean volume should stay within 1 dB
        // of the source's tone over a matching window.
        assertEquals(AudioPadTest.meanVolume(clip, 0.5, 1.5), AudioPadTest.meanVolume(out(), 0.05, 0.95), 1);
    }

    @Test(timeout = 120000)
    public void cancelledEditWithMusicLeavesNoOutput() throws Exception {
        String clip = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "2",
                "-pix_fmt", "yuv420p").getPath();
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(ctx, clip, 160, 120, 0, null, out());
        assertNotNull(pad.addSubAudio(clip));
        assertTrue(pad.startDrawPad());
        FrameTimesTest.awaitProgress(pad, 400000);
        pad.cancelDrawPad();
        // After a cancel, no output file remains, even with music still to be merged.
        assertFalse(new File(out()).exists());
    }

    @Test(timeout = 60000)
    public void composeLayersAtAFrameRate() throws Exception {
        DrawPadAllExecute pad = new DrawPadAllExecute(ctx, 160, 120, 25, 0, out());
        pad.setUpdateMode(DrawPadUpdateMode.AUTO_FLUSH, 25);
        final AtomicBoolean second = new AtomicBoolean();
        // Pausing refresh once progress reaches one second stops new frames; releaseDrawPad then
        // finishes a file of 25 frames.
        pad.setDrawPadThreadProgressListener((v, us) -> {
            if (us >= 1000000) {
                pad.pauseRefreshDrawPad();
                second.set(true);
            }
        });
        assertTrue(pad.startDrawPad());
        // The video layer is added after the pad has started.
        assertNotNull(pad.addVideoLayer(video, null));
        DrawPadBitmapRunnableTest.pump(second, 50000);
        pad.releaseDrawPad();
        assertEquals(1.0, MediaInfoTest.seconds(out()), 0.041);
        assertEquals(25, MediaInfoTest.frames(out(), "v"));
    }

    @Test(timeout = 60000)
    public void blendTwoVideos() throws Exception {
        String effect = makeVideo(tmp.getRoot(), "effect.mp4");
        DrawPadTwoVideoExecute pad = new DrawPadTwoVideoExecute(ctx, video, effect, 160, 120, 0, out());
        assertTrue(pad.startDrawPad());
        awaitCompleted(pad);
        assertEquals(1.0, MediaInfoTest.seconds(out()), 0.1);
        // Two one-second clips at 10 fps blend into 10 frames.
        assertEquals(10, MediaInfoTest.frames(out(), "v"));
    }

    @Test(timeout = 60000)
    public void concatenateClips() throws Exception {
        List<LSOVideoBody> clips = Arrays.asList(new LSOVideoBody(video),
                new LSOVideoBody(makeVideo(tmp.getRoot(), "b.mp4")), new LSOVideoBody(makeVideo(tmp.getRoot(), "c.mp4")));
        DrawPadConcatVideoRunnable pad = new DrawPadConcatVideoRunnable(ctx, clips, out());
        // Three one-second clips, within 0.1 s.
        assertEquals(3000000, pad.getTotalDurationUs(), 100000);
        assertTrue(pad.startDrawPad());
        awaitCompleted(pad);
        assertEquals(3.0, MediaInfoTest.seconds(out()), 0.1);
        assertEquals(30, MediaInfoTest.frames(out(), "v"));
        // The makeVideo clips have no audio, yet the concatenation has an audio stream.
        assertTrue(MediaInfoTest.frames(out(), "a") > 0);
    }

    /** Runs the pad to its end and returns the errors it reported; null if it completed. */
    private static List<Integer> errorsOrNull(DrawPad pad) throws Exception {
        final List<Integer> errors = new ArrayList<>();
        final AtomicBoolean ended = new AtomicBoolean();
        // An error also ends the wait, so pump returns on either outcome.
        pad.setDrawPadErrorListener((v, what) -> {
            errors.add(what);
            ended.set(true);
        });
        pad.setDrawPadCompletedListener(v -> ended.set(true));
        assertTrue(pad.startDrawPad());
        DrawPadBitmapRunnableTest.pump(ended, 30000);
        assertTrue(ended.get());
        // null means the pad completed; otherwise the list holds every error code reported.
        return errors.isEmpty() ? null : errors;
    }

    @Test(timeout = 120000)
    public void exportsIntoAMissingFolderReportAnErrorInsteadOfSuccess() throws Exception {
        // the output's folder does not exist: the blend's encoder cannot start, and the others'
        // last step, the merge with the audio, fails
        String missing = new File(tmp.getRoot(), "missing/out.mp4").getPath();
        String clip = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "1",
                "-pix_fmt", "yuv420p").getPath();
        assertEquals(Arrays.asList(DrawPad.ERROR_EXECUTE), errorsOrNull(new DrawPadConcatVideoRunnable(ctx,
                Arrays.asList(new LSOVideoBody(video)), missing)));
        assertEquals(Arrays.asList(DrawPad.ERROR_EXECUTE),
                errorsOrNull(new DrawPadVideoRunnable(ctx, clip, 160, 120, 0, null, missing)));
        DrawPadVideoRunnable mixed = new DrawPadVideoRunnable(ctx, clip, 160, 120, 0, null, missing);
        assertNotNull(mixed.addSubAudio(clip));
        assertEquals(Arrays.asList(DrawPad.ERROR_EXECUTE), errorsOrNull(mixed));
        // The blend fails at its start instead of reporting an error later.
        assertFalse(new DrawPadTwoVideoExecute(ctx, video, video, 160, 120, 0, missing).startDrawPad());
        // None of the four attempts leaves a file behind.
        assertFalse(new File(missing).exists());
    }

    @Test(timeout = 20000)
    public void concatenatingNoClipsReturnsFalseInsteadOfHanging() throws Exception {
        DrawPadConcatVideoRunnable pad =
                new DrawPadConcatVideoRunnable(ctx, new ArrayList<LSOVideoBody>(), out());
        // With no clips the start returns false; the 20 s timeout catches a hang.
        assertFalse(pad.startDrawPad());
    }
}
