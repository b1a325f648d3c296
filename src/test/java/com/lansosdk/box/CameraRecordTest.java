package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void recordsASegmentAsFarAsTheHostAllowsThenStopsAndReleases() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CameraLayerTest.setUpCameras(ctx);
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());

        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(ctx, 640, 480);
        final List<Integer> errors = new ArrayList<>();
        pad.setDrawPadErrorListener(new onDrawPadErrorListener() {
            @Override
            public void onError(DrawPad v, int what) {
                errors.add(what);
            }
        });
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(1)));
        pad.setEncoderEnable(640, 480, 1000000, 25, new File(tmp.getRoot(), "out.mp4").getPath());
        File mp3 = tmp.newFile("music.mp3");
        AudioPlayerTest.makeMp3(mp3, 1.0);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        assertNotNull(pad.setRecordExtraMp3(mp3.getPath()));
        assertTrue(pad.startDrawPad());
        for (int i = 0; i < 2000 && !pad.isRunning(); i++) {
            Thread.sleep(10);
        }
        assertTrue(pad.isRunning());
        CameraLayer cameraLayer = pad.getCameraLayer();
        assertNotNull(cameraLayer);
        Camera camera = cameraLayer.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        // The encoder is set up on its own thread; the host gives it no input surface (-102).
        pad.segmentStart();
        for (int i = 0; i < 2000 && !errors.contains(DrawPad.ERROR_ENCODER_START); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(errors.contains(DrawPad.ERROR_ENCODER_START));
        pad.segmentStop();

        pad.stopDrawPad();
        assertFalse(pad.isRunning());
        for (int i = 0; i < 2000 && !shadowOf(camera).isReleased(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(camera).isReleased());
    }
}
