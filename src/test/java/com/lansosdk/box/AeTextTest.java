package com.lansosdk.box;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;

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

    @Test(timeout = 60000)
    public void textTemplatePlaysThenExportReachesTheEncoderErrorWithoutAHang() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        File out = new File(tmp.getRoot(), "text.mp4");

        LSOAeTextRunnable pad = new LSOAeTextRunnable(RuntimeEnvironment.getApplication());
        final boolean[] ended = {false};
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                ended[0] = true;
            }
        });
        pad.setDrawable(LSOAeDrawable.create(AeDrawableTest.json(250)), null);
        pad.setSurface(new Surface(new SurfaceTexture(1)));
        assertTrue(pad.startDrawPad());
        for (int i = 0; i < 500 && pad.getCurrentFrame() < 5; i++) {
            Thread.sleep(10);
        }
        assertTrue(pad.getCurrentFrame() >= 5);

        // The running preview hands over to the export, whose encoder gets no input surface.
        pad.startExport(out.getPath());
        assertTrue(pad.isExportMode());
        for (int i = 0; i < 500 && !ended[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ended[0]);
        assertFalse(pad.isRunning());
        assertFalse(out.exists());

        // Export alone needs no surface; it returns once its encoder has failed.
        LSOAeTextRunnable exportOnly = new LSOAeTextRunnable(RuntimeEnvironment.getApplication());
        exportOnly.setDrawable(LSOAeDrawable.create(AeDrawableTest.json(10)), null);
        exportOnly.startExport(out.getPath());
        assertFalse(out.exists());
    }
}
