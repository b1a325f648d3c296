/*
 * Exercises LSOAeTextRunnable, which plays an AE template on a surface and writes it to an MP4
 * through startExport, either taking over from a running preview or with no surface at all.
 * Completion and run-time callbacks are collected through listeners, and the wait loops idle the
 * main looper so callbacks queued there get delivered. The tests check the export's length and
 * frame count, exactly one completion and one run time per frame, and that cancelDrawPad ends an
 * export without a completion.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AeTextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 90000)
    public void textTemplatePlaysThenExportsItsFile() throws Exception {
        LanSoEditorBox.init();
        // Points the library's intermediate files at a folder that the rule deletes after the
        // test.
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        File out = new File(tmp.getRoot(), "text.mp4");

        LSOAeTextRunnable pad = new LSOAeTextRunnable(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener set a flag that the test reads.
        final boolean[] ended = {false};
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                ended[0] = true;
            }
        });
        pad.setDrawable(LSOAeDrawable.create(AeDrawableTest.json(100)), null);
        pad.setSurface(new Surface(new SurfaceTexture(1)));
        assertTrue(pad.startDrawPad());
        for (int i = 0; i < 500 && pad.getCurrentFrame() < 5; i++) {
            Thread.sleep(10);
        }
        assertTrue(pad.getCurrentFrame() >= 5);

        // The running preview (4 s) hands over to the export, which writes the whole template.
        pad.startExport(out.getPath());
        assertTrue(pad.isExportMode());
        // Waits up to 6000 x 10 ms, 60 s, idling the main looper each turn so the completed
        // callback can run.
        for (int i = 0; i < 6000 && !ended[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ended[0]);
        assertFalse(pad.isRunning());
        // 100 frames over 4 s is 25 fps, so the 0.041 s tolerance allows about one 40 ms frame of
        // difference.
        assertEquals(4.0, MediaInfoTest.seconds(out.getPath()), 0.041);
        assertEquals(100, MediaInfoTest.frames(out.getPath(), "v"));

        // Export alone needs no surface.
        File alone = new File(tmp.getRoot(), "alone.mp4");
        LSOAeTextRunnable exportOnly = new LSOAeTextRunnable(RuntimeEnvironment.getApplication());
        // A 25-frame template at the same 25 fps makes a 1 s file.
        exportOnly.setDrawable(LSOAeDrawable.create(AeDrawableTest.json(25)), null);
        exportOnly.startExport(alone.getPath());
        DrawPadEncodersTest.awaitCompleted(exportOnly);
        assertEquals(1.0, MediaInfoTest.seconds(alone.getPath()), 0.041);
    }

    /** Starts the library; a pad with a template of the given frames, whose completed calls are counted. */
    private LSOAeTextRunnable pad(int frames, final AtomicInteger completed) throws Exception {
        // TemporaryFolder.newFolder throws if "box" already exists, so a test may call this helper
        // at most once and must not create that folder itself.
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        LSOAeTextRunnable pad = new LSOAeTextRunnable(RuntimeEnvironment.getApplication());
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                completed.incrementAndGet();
            }
        });
        pad.setDrawable(LSOAeDrawable.create(AeDrawableTest.json(frames)), null);
        return pad;
    }

    @Test(timeout = 60000)
    public void exportCallsCompletedOnceAndRunTimeOnceAFrame() throws Exception {
        final AtomicInteger completed = new AtomicInteger();
        LSOAeTextRunnable pad = pad(25, completed);
        pad.setSurface(new Surface(new SurfaceTexture(1)));
        assertTrue(pad.startDrawPad());
        pad.startExport(new File(tmp.getRoot(), "fromPreview.mp4").getPath());
        for (int i = 0; i < 3000 && completed.get() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once completion is seen the export thread must already be gone; the extra idle then
        // flushes any second completed call still queued, so a count of 1 also rules out a
        // duplicate.
        assertFalse(DrawPadEncodersTest.padThreadAlive(LSOAeTextRunnable.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.get());

        final List<Long> times = new ArrayList<>();
        LSOAeTextRunnable exportOnly = new LSOAeTextRunnable(RuntimeEnvironment.getApplication());
        exportOnly.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad v, long runTimeUs) {
                times.add(runTimeUs);
            }
        });
        exportOnly.setDrawable(LSOAeDrawable.create(AeDrawableTest.json(25)), null);
        exportOnly.startExport(new File(tmp.getRoot(), "alone.mp4").getPath());
        DrawPadEncodersTest.awaitCompleted(exportOnly);
        // One run-time call per frame: 25 for the 25-frame template.
        assertEquals(25, times.size());
    }

    @Test(timeout = 60000)
    public void cancelStopsAnExportStartedAlone() throws Exception {
        AtomicInteger completed = new AtomicInteger();
        // 2500 frames, about 100 s at 25 fps, so the export is still running when cancelled.
        LSOAeTextRunnable pad = pad(2500, completed);
        pad.startExport(new File(tmp.getRoot(), "cancelled.mp4").getPath());
        for (int i = 0; i < 500 && pad.getCurrentFrame() < 5; i++) {
            Thread.sleep(10);
        }
        pad.cancelDrawPad();
        // cancelDrawPad must stop the thread before returning: the count read right after must lie
        // between 5 and 2500 and then stay unchanged.
        int frames = pad.getCurrentFrame();
        assertTrue(frames >= 5 && frames < 2500);
        assertFalse(DrawPadEncodersTest.padThreadAlive(LSOAeTextRunnable.class));
        assertEquals(frames, pad.getCurrentFrame());
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled export reports no completion, even after the main looper is idled.
        assertEquals(0, completed.get());
    }
}
