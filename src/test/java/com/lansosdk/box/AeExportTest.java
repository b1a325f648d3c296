package com.lansosdk.box;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;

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

    @Test(timeout = 60000)
    public void exportOfAnAeTemplateReachesTheEncoderErrorWithoutAHang() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        File out = new File(tmp.getRoot(), "ae.mp4");

        DrawPadAERunnable pad = new DrawPadAERunnable(ctx, out.getPath());
        AEJsonLayer layer = pad.addAeLayer(LSOAeDrawable.create(AeDrawableTest.json(10)));
        assertNotNull(layer);
        // The host's encoder gives no input surface, so the pad stops before its first frame.
        assertFalse(pad.startDrawPad());
        assertFalse(pad.isRunning());
        pad.stopDrawPad();
        assertFalse(out.exists());
    }
}
