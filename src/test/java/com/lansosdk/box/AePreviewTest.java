package com.lansosdk.box;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AePreviewTest {

    @Test(timeout = 30000)
    public void previewRunsOnTheHostSurfaceAndStopsCleanly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init();
        DrawPadAePreviewRunnable pad = new DrawPadAePreviewRunnable(ctx);
        pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(250)));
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
        assertTrue(frames == pad.getCurrentFrame());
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
