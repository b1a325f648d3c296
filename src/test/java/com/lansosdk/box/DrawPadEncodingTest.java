package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawPadEncodingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;

    @Before
    public void setUp() {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.getRoot().getPath());
        ctx = RuntimeEnvironment.getApplication();
    }

    private Bitmap bmp() {
        return Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    }

    @Test(timeout = 90000)
    public void liveCompositionAppliesLayerChangesInOrderAndRecordsSegments() throws Exception {
        EncodingDrawPad pad = new EncodingDrawPad(ctx, 320, 240);
        pad.setEncoderEnable(160, 120, 500000, 25);
        pad.setUpdateMode(DrawPadUpdateMode.AUTO_FLUSH, 25);
        final List<Long> progress = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        final Thread[] padThread = new Thread[1];
        pad.setDrawPadProgressListener((v, us) -> progress.add(us));
        pad.setDrawPadErrorListener((v, what) -> errors.add(what));
        final AtomicInteger composed = new AtomicInteger();
        pad.setDrawPadThreadProgressListener((v, us) -> {
            padThread[0] = Thread.currentThread();
            composed.incrementAndGet();
        });
        assertTrue(pad.startDrawPad());

        BitmapLayer a = pad.addBitmapLayer(bmp(), null);
        BitmapLayer b = pad.addBitmapLayer(bmp(), null);
        BitmapLayer c = pad.addBitmapLayer(bmp(), null);
        BitmapLayer d = pad.addBitmapLayer(bmp(), null);
        pad.bringLayerToBack(c);              // c a b d
        pad.swapTwoLayerPosition(c, a);       // a c b d; the other order would give c b a d
        pad.changeLayerLayPosition(b, 0);     // b a c d
        pad.removeLayer(d);                   // b a c
        DrawPadBitmapRunnableTest.ThreadFilter filter = new DrawPadBitmapRunnableTest.ThreadFilter();
        a.switchFilterTo(filter);
        AtomicBoolean gotProgress = new AtomicBoolean();
        for (int i = 0; i < 400 && (progress.isEmpty() || filter.initThread == null); i++) {
            DrawPadBitmapRunnableTest.pump(gotProgress, 5);
        }
        assertEquals(3, pad.getLayerSize());
        assertEquals(0, b.getIndexLayerInDrawPad());
        assertEquals(1, a.getIndexLayerInDrawPad());
        assertEquals(2, c.getIndexLayerInDrawPad());
        assertSame(padThread[0], filter.initThread);
        assertFalse(progress.isEmpty());

        // Each segment records from its start to its stop into a file of its own.
        final AtomicBoolean recorded = new AtomicBoolean();
        pad.setDrawPadRunTimeListener((v, us) -> recorded.set(us >= 400000));
        String[] segments = new String[2];
        for (int n = 0; n < 2; n++) {
            pad.segmentStart();
            DrawPadBitmapRunnableTest.pump(recorded, 30000);
            segments[n] = pad.segmentStop();
            // segmentStop waits at most 500 ms for the pad's thread to close the file, which the
            // host's muxer can take longer to write; the thread's second frame after it comes later,
            // and so do the segment's last run times.
            int next = composed.get() + 2;
            while (composed.get() < next) {
                DrawPadBitmapRunnableTest.pump(gotProgress, 5);
            }
            DrawPadBitmapRunnableTest.pump(gotProgress, 5);
            recorded.set(false);
        }
        pad.releaseDrawPad();
        assertFalse(pad.isRunning());
        assertFalse(DrawPadEncodersTest.padThreadAlive(EncodingDrawPad.class));
        assertTrue(errors.isEmpty());
        assertNotEquals(segments[0], segments[1]);
        for (String path : segments) {
            int frames = MediaInfoTest.frames(path, "v");
            assertTrue(frames >= 10);
            // within two frames: a segment's first frame, at time 0, is not submitted, so it starts at 40 ms
            assertEquals(frames / 25.0, MediaInfoTest.seconds(path), 0.081);
        }
    }

    @Test(timeout = 30000)
    public void viewPadsDrawOnTheirSurfaceOrReportNone() throws Exception {
        DrawPadViewRender2 pad = new DrawPadViewRender2(ctx, 320, 240);
        pad.setDisplaySurface(new Surface(new SurfaceTexture(0)));
        pad.setUpdateMode(DrawPadUpdateMode.AUTO_FLUSH, 25);
        final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        final AtomicReference<Bitmap> shot = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        pad.setDrawpadOutFrameListener(64, 64, 25, (v, obj, type, us) -> {
            frames.add((Bitmap) obj);
            done.set(shot.get() != null); // out-frames go on, so both have come once this is set
        });
        pad.setDrawpadSnapShotListener((v, bitmap) -> shot.set(bitmap));
        assertTrue(pad.startDrawPad());
        assertNotNull(pad.addBitmapLayer(bmp(), null));
        pad.toggleSnapShot(64, 64);
        DrawPadBitmapRunnableTest.pump(done, 10000);
        assertEquals(64, shot.get().getWidth());
        assertFalse(frames.isEmpty());
        // a later snapshot of another size comes at its own size
        shot.set(null);
        done.set(false);
        pad.toggleSnapShot(128, 96);
        DrawPadBitmapRunnableTest.pump(done, 10000);
        assertEquals(128, shot.get().getWidth());
        assertEquals(96, shot.get().getHeight());
        pad.releaseDrawPad();
        assertFalse(DrawPadEncodersTest.padThreadAlive(EncodingDrawPad.class));

        DrawPadViewRender camera = new DrawPadViewRender(ctx, 320, 240);
        assertFalse(camera.startDrawPad()); // no display surface was set
        camera.releaseDrawPad();
    }
}
