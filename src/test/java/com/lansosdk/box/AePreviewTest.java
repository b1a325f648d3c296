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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AePreviewTest {

    @Test(timeout = 60000)
    public void previewRunsOnTheHostSurfaceAndStopsCleanly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init();
        DrawPadAePreviewRunnable pad = new DrawPadAePreviewRunnable(ctx);
        pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(250)));
        final List<Long> times = new ArrayList<>();
        pad.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad v, long runTimeUs) {
                times.add(runTimeUs);
            }
        });
        pad.setSurface(new Surface(new SurfaceTexture(1)));
        assertTrue(pad.startDrawPad());
        assertTrue(pad.isRunning());
        for (int i = 0; i < 500 && pad.getCurrentFrame() < 5; i++) {
            Thread.sleep(10);
        }
        assertTrue(pad.getCurrentFrame() >= 5);
        pad.stopDrawPad();
        assertFalse(pad.isRunning());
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
        assertFalse(pad.startDrawPad());
        pad.addBitmapLayer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        assertFalse(pad.startDrawPad());
    }
}
