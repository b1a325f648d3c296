/*
 * Checks the presentation times in the files that pads encode by reading each file's video packet
 * times back with ffprobe and comparing them with the steps that the frame rate or the source
 * video gives. videoTimes runs ffprobe through AudioPadTest.run and turns each seconds value into
 * whole microseconds. assertSteps compares the whole list against 0, step, 2*step and so on, so a
 * missing, extra or shifted frame fails it. awaitProgress idles the main looper until the run-time
 * listener reports a given time, and the live pads' tests call it before stopDrawPad.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The times that pads give their frames, read back from what they encode. */
@RunWith(RobolectricTestRunner.class)
public class FrameTimesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        // Each test gets its own fresh temp directory under the rule's root.
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        ctx = RuntimeEnvironment.getApplication();
    }

    /** The presentation times of a file's video packets, in microseconds. */
    static List<Long> videoTimes(String path) throws Exception {
        List<Long> times = new ArrayList<>();
        // "v:0" picks the first video stream, and "csv=p=0" prints one bare pts_time per packet
        // line, such as 0.040000.
        for (String t : AudioPadTest.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "packet=pts_time", "-of", "csv=p=0", path).trim().split("\n")) {
            // Rounding absorbs floating error: 0.04 * 1000000 is slightly above 40000 as a double,
            // and rounds to exactly 40000.
            times.add(Math.round(Double.parseDouble(t) * 1000000));
        }
        return times;
    }

    /** The file's video has the given number of frames, one step apart from 0. */
    static void assertSteps(String path, int frames, long stepUs) throws Exception {
        List<Long> expected = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            // i is promoted to long; for 30 frames at 40000 this gives 0, 40000, up to 1160000.
            expected.add(i * stepUs);
        }
        assertEquals(expected, videoTimes(path));
    }

    @Test(timeout = 120000)
    public void aeOnlyExportStampsEachFrameWithTheTimeOfTheFrameDrawn() throws Exception {
        String out = new File(tmp.getRoot(), "ae.mp4").getPath();
        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, out);
        pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(30)));
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        // Expects 30 frames 40 ms apart, starting at 0.
        assertSteps(out, 30, 40000);
    }

    /** Runs the main looper until the pad reports a time of at least the given one. */
    static void awaitProgress(DrawPad pad, final long timeUs) throws InterruptedException {
        final boolean[] reached = {false};
        pad.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad v, long runTimeUs) {
                // The OR keeps the flag set once the time is reached, even if a later report is
                // lower.
                reached[0] |= runTimeUs >= timeUs;
            }
        });
        // This wait has no bound of its own; each test's timeout ends it.
        while (!reached[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test(timeout = 120000)
    public void padFollowingItsVideoGivesTheVideosTimes() throws Exception {
        String video = DrawPadEncodersTest.makeVideo(tmp.getRoot(), "v.mp4");
        String out = new File(tmp.getRoot(), "all.mp4").getPath();
        // The third argument is the pad's frame rate, 25 here; the video's own times, not this
        // rate, should appear in the output.
        DrawPadAllExecute pad = new DrawPadAllExecute(ctx, 160, 120, 25, 0, out);
        // In this mode the pad composes when the video layer has a frame ready, so each output
        // frame takes the video's time.
        pad.setUpdateMode(DrawPadUpdateMode.ALL_VIDEO_READY, 10);
        assertTrue(pad.startDrawPad());
        pad.addVideoLayer(video, null);
        // 900000 us is the time of the tenth frame at 100 ms steps, index 9.
        awaitProgress(pad, 900000);
        pad.stopDrawPad();
        // the video's ten frames at their own times, from its first
        List<Long> times = videoTimes(out);
        for (int i = 0; i < 10; i++) {
            assertEquals(i * 100000L, (long) times.get(i));
        }
    }

    @Test(timeout = 120000)
    public void padComposingAtItsFrameRateGivesFramesAtThatRate() throws Exception {
        String out = new File(tmp.getRoot(), "rate.mp4").getPath();
        // 10 frames a second, so frames should be 100000 us apart.
        DrawPadAllExecute pad = new DrawPadAllExecute(ctx, 160, 120, 10, 0, out);
        assertTrue(pad.startDrawPad());
        pad.addBitmapLayer(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), null);
        awaitProgress(pad, 1000000);
        pad.stopDrawPad();
        List<Long> times = videoTimes(out);
        // Compares neighbours, not absolute times, so the check holds whatever the first frame's
        // time is; the list is the failure message.
        for (int i = 1; i < 10; i++) {
            assertEquals(times.toString(), 100000L, times.get(i) - times.get(i - 1));
        }
    }

    @Test(timeout = 120000)
    public void freezeHoldsItsFrameForItsLength() throws Exception {
        // testsrc at 25 frames a second for 2 seconds gives 50 source frames, 40 ms apart.
        String video = MediaInfoTest.ffmpeg(tmp.newFile("v.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-t", "2", "-pix_fmt", "yuv420p").getPath();
        String out = new File(tmp.getRoot(), "freeze.mp4").getPath();
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(ctx, video, 160, 120, 0, null, out);
        // The freeze spans 1200000 - 1000000 = 200000 us, which at 40 ms a frame is 5 extra
        // frames.
        pad.addTimeFreeze(1000000, 1200000);
        assertTrue(pad.startDrawPad());
        DrawPadEncodersTest.awaitCompleted(pad);
        // fifty frames and five held ones, every 40 ms
        assertSteps(out, 55, 40000);
    }

    @Test(timeout = 120000)
    public void pausedPadHoldsItsFramesAndGoesOnFromWhereItStopped() throws Exception {
        EncodingDrawPad pad = new EncodingDrawPad(ctx, 160, 120);
        pad.setUpdateMode(DrawPadUpdateMode.AUTO_FLUSH, 25);
        final List<Long> progress = new CopyOnWriteArrayList<>();
        pad.setDrawPadProgressListener((v, us) -> progress.add(us));
        assertTrue(pad.startDrawPad());
        pad.addBitmapLayer(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), null);
        // never stays false, so no pump call below is cut short by it and each one runs its full
        // length.
        AtomicBoolean never = new AtomicBoolean();
        DrawPadBitmapRunnableTest.pump(never, 300);
        pad.pauseRefreshDrawPad();
        // The extra 100 ms lets progress reports already on their way arrive before the count is
        // taken.
        DrawPadBitmapRunnableTest.pump(never, 100);
        int atPause = progress.size();
        DrawPadBitmapRunnableTest.pump(never, 400);
        // No progress is reported during 400 ms of pause.
        assertEquals(atPause, progress.size());
        pad.resumeRefreshDrawPad();
        DrawPadBitmapRunnableTest.pump(never, 300);
        pad.releaseDrawPad();
        assertTrue(progress.size() > atPause);
        // Times never go backwards across the pause, so the pad resumes from its last time instead
        // of restarting.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
    }
}
