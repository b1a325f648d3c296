/*
 * Runs DrawPadAePreviewRunnable under Robolectric on a Surface made from a SurfaceTexture,
 * watching its current frame and the run times it reports. The helper start registers the run-time
 * listener before startDrawPad so the first time is caught, and lastTimes builds on it by waiting
 * for completion and checking that the times rise strictly. The tests cover an AE-only pad, a
 * start with neither layers nor surface, and pads whose timing follows a video or an MV layer.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AePreviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void previewRunsOnTheHostSurfaceAndStopsCleanly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init();
        DrawPadAePreviewRunnable pad = new DrawPadAePreviewRunnable(ctx);
        pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(250)));
        List<Long> times = start(pad);
        assertTrue(pad.isRunning());
        // Polls up to 500 times 10 ms, about 5 s, for the render thread to pass frame 5.
        for (int i = 0; i < 500 && pad.getCurrentFrame() < 5; i++) {
            Thread.sleep(10);
        }
        assertTrue(pad.getCurrentFrame() >= 5);
        pad.stopDrawPad();
        assertFalse(pad.isRunning());
        // Once stopDrawPad returns, the frame count must not move during the next 100 ms, which
        // shows the render thread has ended rather than lagging.
        int frames = pad.getCurrentFrame();
        Thread.sleep(100);
        assertEquals(frames, pad.getCurrentFrame());

        // With only an AE layer the frame times come from the animation: from 0, never -1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(times.size() >= 5);
        for (int i = 0; i < times.size(); i++) {
            assertTrue(times.get(i) >= (i == 0 ? 0 : times.get(i - 1)));
        }
    }

    @Test(timeout = 10000)
    public void startWithoutLayersOrSurfaceFailsWithoutAHang() throws Exception {
        LanSoEditorBox.init();
        DrawPadAePreviewRunnable pad = new DrawPadAePreviewRunnable(RuntimeEnvironment.getApplication());
        // With no layers and no surface, startDrawPad must return false; the 10 s timeout turns a
        // hang into a failure.
        assertFalse(pad.startDrawPad());
        pad.addBitmapLayer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // A bitmap layer alone still leaves the pad without a surface, so the start still fails.
        assertFalse(pad.startDrawPad());
    }

    @Test(timeout = 60000)
    public void previewTimesRiseAndStopAtTheSourcesLastFrame() throws Exception {
        File dir = tmp.getRoot();
        String video = MediaInfoTest.ffmpeg(new File(dir, "base.mp4"), "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=2", "-pix_fmt", "yuv420p").getPath();
        File mv = MediaInfoTest.colorMp4(new File(dir, "mv.mp4"), "red", 160, 120, 1.5);
        File mask = MediaInfoTest.colorMp4(new File(dir, "mask.mp4"), "white", 160, 120, 1.5);
        LanSoEditorBox.init();
        DrawPadAePreviewRunnable withVideo = new DrawPadAePreviewRunnable(RuntimeEnvironment.getApplication(), video);
        // The video is 25 fps for 2 s, so frames are 40 ms apart and the last two are frames 48
        // and 49: 48 x 40000 = 1920000 us and 49 x 40000 = 1960000 us.
        assertEquals(Arrays.asList(1920000L, 1960000L), lastTimes(withVideo, 2));
        DrawPadAePreviewRunnable mvOnly = new DrawPadAePreviewRunnable(RuntimeEnvironment.getApplication());
        mvOnly.addMVLayer(mv.getPath(), mask.getPath());
        // With only the 1.5 s MV layer, the last two times are 100 ms apart and end at 1.4 s,
        // short of the clip's 1.5 s end.
        assertEquals(Arrays.asList(1300000L, 1400000L), lastTimes(mvOnly, 2));
    }

    /** Starts the preview on a host surface; the list gets each run time that the pad reports. */
    private static List<Long> start(DrawPadAePreviewRunnable pad) {
        final List<Long> times = new ArrayList<>();
        pad.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad v, long runTimeUs) {
                times.add(runTimeUs);
            }
        });
        pad.setSurface(new Surface(new SurfaceTexture(1)));
        assertTrue(pad.startDrawPad());
        return times;
    }

    /** Runs the preview to its end; checks that its times only rise and gives the last n. */
    private static List<Long> lastTimes(DrawPadAePreviewRunnable pad, int n) throws Exception {
        List<Long> times = start(pad);
        // Blocks until the pad reports completion, so the list is read only after the run has
        // ended.
        DrawPadEncodersTest.awaitCompleted(pad);
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.toString(), times.get(i) > times.get(i - 1));
        }
        return times.subList(times.size() - n, times.size());
    }
}
