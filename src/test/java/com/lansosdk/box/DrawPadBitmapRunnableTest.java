/*
 * Runs DrawPadBitmapRunnable on Robolectric in two ways. With encoding off, each frame comes out
 * as a Bitmap through the out-frame listener; with encoding on, the result is an mp4 checked by
 * MediaInfoTest. Other tests share two of its helpers: pump, which runs the main looper where the
 * pad's events arrive until a flag is set or time runs out, and ThreadFilter, which records the
 * thread its filter is set up on.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawPadBitmapRunnableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;

    @Before
    public void setUp() {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.getRoot().getPath());
        ctx = RuntimeEnvironment.getApplication();
    }

    /** The pad's events arrive on the main looper: run it until done or the time is up. */
    static void pump(AtomicBoolean done, long ms) throws InterruptedException {
        // The deadline is absolute, so time spent in idle counts toward it.
        long end = System.currentTimeMillis() + ms;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle after the loop delivers events posted during the final sleep, even when done
        // is already true or the time is up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A filter an app could write; it records the thread it is set up on. */
    static class ThreadFilter extends LanSongFilter {
        /**
         * Volatile because the pad's thread writes it and the test thread reads it.
         */
        volatile Thread initThread;

        @Override
        public void onInit(int program) {
            super.onInit(program);
            initThread = Thread.currentThread();
        }
    }

    @Test(timeout = 30000)
    public void encodingOffGivesABitmapPerFrameAtTheRateForTheLength() throws Exception {
        // From the checks below, 1 and 10 give a job one second long at 10 frames a second.
        DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(ctx, 320, 240, 1, 10, 0,
                new File(tmp.getRoot(), "unused.mp4").getPath());
        pad.setDisableEncode(true);
        final List<Long> framePts = new ArrayList<>();
        final List<Long> runTimes = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();
        final Thread[] padThread = new Thread[1];
        final int[] runTimesAtCompletion = {-1};
        final AtomicBoolean done = new AtomicBoolean();
        final BitmapLayer[] layer = new BitmapLayer[1];
        // Frames are requested at 160x120, half the pad's size, and the listener checks the width
        // it receives.
        pad.setDrawpadOutFrameListener(160, 120, 10, (v, obj, type, ptsUs) -> {
            assertTrue(obj instanceof Bitmap);
            assertEquals(160, ((Bitmap) obj).getWidth());
            framePts.add(ptsUs);
        });
        pad.setDrawPadThreadProgressListener((v, us) -> {
            padThread[0] = Thread.currentThread();
            xs.add(layer[0].getPositionX());
        });
        pad.setDrawPadRunTimeListener((v, us) -> runTimes.add(us));
        pad.setDrawPadCompletedListener(v -> {
            runTimesAtCompletion[0] = runTimes.size();
            done.set(true);
        });

        assertTrue(pad.startDrawPad(true)); // refresh paused until the layer is set up
        layer[0] = pad.addBitmapLayer(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), null);
        // The final check needs x to have grown by more than 200 between the second progress
        // report and the last.
        layer[0].addAnimation(new MoveAnimation(0, 1000000, 0, 0, 300, 200));
        ThreadFilter filter = new ThreadFilter();
        // Set from the test thread; assertSame below shows that onInit ran on the thread that
        // calls the progress listener.
        pad.switchFilterTo(layer[0], filter);
        pad.resumeRefreshDrawPad();
        pump(done, 20000);

        assertTrue(done.get());
        List<Long> expected = new ArrayList<>();
        // 0, 100000, ... 1000000: 11 values, with both ends included.
        for (long us = 0; us <= 1000000; us += 100000) {
            expected.add(us);
        }
        assertEquals(expected, framePts);
        assertEquals(expected, runTimes);
        // All 11 run-time reports arrive before the completed callback, not after it.
        assertEquals(expected.size(), runTimesAtCompletion[0]);
        // Compared from index 1 rather than 0, after the first progress report.
        assertTrue(xs.get(xs.size() - 1) - xs.get(1) > 200);
        assertSame(padThread[0], filter.initThread);
        assertFalse(pad.isRunning());
    }

    @Test(timeout = 60000)
    public void encodingOnGivesAnMp4OfAFramePerTickForTheLength() throws Exception {
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(ctx, 160, 120, 1, 25, 0, out);
        assertTrue(pad.startDrawPad(true));
        pad.addBitmapLayer(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), null);
        pad.resumeRefreshDrawPad();
        DrawPadEncodersTest.awaitCompleted(pad);
        assertFalse(pad.isRunning());
        // frames at 0, 40 ms, ... 1 s
        assertEquals(1.0, MediaInfoTest.seconds(out), 0.041);
        // A frame every 40 ms from 0 to 1 s: 1000 / 40 = 25 intervals, plus one frame, gives 26.
        assertEquals(26, MediaInfoTest.frames(out, "v"));
    }
}
