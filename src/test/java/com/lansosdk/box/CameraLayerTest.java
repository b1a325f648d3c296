/*
 * Drives a CameraLayer against Robolectric's shadow cameras. The setup registers a back camera
 * with a flash and a front camera, builds the layer at 640x480, configures it and sets up its
 * filters, and each test releases it afterwards. One test pushes focus, zoom and flash through to
 * the camera's parameters, and feeds preview buffers through the shadow's callback to the listener
 * and the texture. Another checks that a shake followed by stillness refocuses on the centre. A
 * third maps the drawn quads through their matrices to check that the camera and its slide layer
 * cover the pad.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {
    private Context ctx;
    private CameraLayer layer;

    /** The host's two cameras: a back one with a flash, a front one. */
    static void setUpCameras(Context ctx) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        setUpCameras(ctx);
        LanSoEditorBox.init();
        // 640x480 matches the frame buffers of 640 * 480 * 3 / 2 bytes and the pad rectangle that
        // drawnRect assumes.
        layer = new CameraLayer(ctx, false, 640, 480, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.configureCamera(25, false);
        layer.initFilters();   // as the pad does on its GL thread
    }

    @After
    public void tearDown() {
        layer.releaseResources();
    }

    @Test(timeout = 60000)
    public void controlsReachTheCameraAndPreviewFramesTheListener() throws Exception {
        assertTrue(layer.prepareLayer());   // the pad set the layer up before this wait began
        assertTrue(layer.isPreviewing());
        Camera back = layer.getCamera();
        assertTrue(shadowOf(back).isPreviewing());
        Camera.Parameters p = back.getParameters();
        // These keys declare zoom up to 10 and the flash modes off and torch; the zoom limit and
        // the flash toggle below depend on them.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        p.set("flash-mode-values", "off,torch");

        // (40, 40) lies near the top-left of the 640x480 view, so its focus area lands in a corner
        // of the camera's -1000..1000 space.
        layer.doFocus(40, 40);
        Rect area = back.getParameters().getFocusAreas().get(0).rect;
        assertTrue(area.centerX() < -500 || area.centerY() < -500);   // a corner, in -1000..1000

        layer.setZoom(4);
        assertEquals(4, back.getParameters().getZoom());
        // 40 is above max-zoom 10, so the layer clamps the value to 10 instead of passing it on.
        layer.setZoom(40);
        assertEquals(10, layer.getZoom());

        assertTrue(layer.flashEnable());
        // Each call toggles between the two listed modes: off to torch here, then back to off.
        layer.changeFlash();
        assertEquals("torch", back.getParameters().getFlashMode());
        layer.changeFlash();
        assertEquals("off", back.getParameters().getFlashMode());

        final byte[][] got = new byte[1][];
        layer.setOnCameraLayerPreviewListener(new onCameraLayerPreviewListener() {
            @Override
            public void onCameraLayerFrame(byte[] data, Camera camera) {
                got[0] = data;
            }
        });
        // 640 * 480 * 3 / 2 = 460800 bytes, one YUV 4:2:0 frame at the preview size.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(back).invokePreviewCallback(frame);
        // assertSame checks that the listener receives the very buffer the camera delivered, not a
        // copy.
        assertSame(frame, got[0]);
        // The pad's per-frame step uploads it into the camera texture and hands the buffer back.
        final int[] tex = {0};
        layer.setOnCameraLayerTextureIdListener((id, w, h) -> tex[0] = id);
        // Called on the test thread in place of the pad's frame step; a texture id above 0 shows
        // the frame was uploaded.
        layer.updateAnimations();
        assertTrue(tex[0] > 0);
        assertTrue(shadowOf(back).getAddedCallbackBuffers().contains(frame));
        // A preview size of another height and the same width: its frames are uploaded at their size.
        CameraRenderer renderer = (CameraRenderer) field(field(layer, "cameraSource"), "imageCamera");
        int texture = renderer.textureId;
        Camera.Size size = p.getPreviewSize();
        // The height drops to three quarters, e.g. 480 to 360, so the buffer below is width *
        // height * 9 / 8 bytes, which is width * (3/4 height) * 3 / 2.
        p.setPreviewSize(size.width, size.height * 3 / 4);
        shadowOf(back).invokePreviewCallback(new byte[size.width * size.height * 9 / 8]);
        layer.updateAnimations();
        assertEquals(size.height * 3 / 4, renderer.frameHeight);
        // A frame of a new size gets a new texture instead of reusing the old one.
        assertNotEquals(texture, renderer.textureId);

        // Switching releases the back camera, opens id 1 and starts its preview; the front camera
        // has no flash.
        layer.changeCamera();
        assertTrue(layer.isFront());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertNotEquals(back, layer.getCamera());
        assertTrue(shadowOf(layer.getCamera()).isPreviewing());
        assertFalse(layer.flashEnable());
    }

    @Test(timeout = 60000)
    public void aShakeThenStillnessRefocusesOnTheCentre() throws Exception {
        SensorManager sm = ShakeDetectorTest.sensors(ctx);
        Camera cam = layer.getCamera();
        // Motion focus is on before the motion starts; doFocus first moves the focus to a corner
        // so that a return to the centre can be seen.
        layer.setMotionFocus(true);
        layer.doFocus(40, 40);
        ShakeDetectorTest.moveThenStandStill(sm);
        Rect area = cam.getParameters().getFocusAreas().get(0).rect;
        // Within 5 units of 0, the centre of the -1000..1000 focus space.
        assertTrue(Math.abs(area.centerX()) <= 5 && Math.abs(area.centerY()) <= 5);
        layer.setMotionFocus(false);
    }

    @Test(timeout = 60000)
    public void cameraAndItsSlideLayersCoverThePadAtScaleOne() throws Exception {
        // The pad in pixels: left, top, right, bottom.
        float[] pad = {0, 0, 640, 480};
        assertArrayEquals(pad, drawnRect(layer.layerTransform), 0.5f);
        ArrayList<LanSongFilter> filters = new ArrayList<>(Arrays.asList(new LanSongFilter(), new LanSongFilter()));
        layer.setSlideFilterArray(filters);
        // The slide call runs on its own daemon thread so that the test thread can act as the
        // pad's thread; the loop keeps applying pending ops until the call has returned.
        Thread app = new Thread(() -> layer.slideFilterToRight(0.5f));
        app.setDaemon(true);
        app.start();
        while (app.isAlive()) {   // the pad's thread sets up the queued slide layer at each frame
            layer.applyPendingFilterOps();
            app.join(10);
        }
        assertArrayEquals(pad, drawnRect(((SubLayer) field(layer, "rightSlideLayer")).layerTransform), 0.5f);
        // The app turns sliding off and the user lets go: the slide is cancelled, the app's list kept.
        layer.setSlideFilterArray(null);
        layer.cancelSlideFilter();
        assertFalse(layer.isSlideFilterEnable());
        assertEquals(2, filters.size());
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The drawn quad's left, top, right and bottom on the 640x480 pad, in pixels with y from the top. */
    private static float[] drawnRect(LayerDrawer t) throws Exception {
        float[] proj = new float[16];
        Matrix.orthoM(proj, 0, 0, 640, 0, 480, -1, 1);
        float[] mvp = t.getMvpMatrix(proj);
        FloatBuffer quad = ((VertexArray) field(t, "vertexArray")).getVertexArray();
        float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // The quad holds four vertices as x, y pairs, eight floats; z = 0 and w = 1 make each one
        // a point.
        for (int i = 0; i < 8; i += 2) {
            float[] out = new float[4];
            Matrix.multiplyMV(out, 0, mvp, 0, new float[]{quad.get(i), quad.get(i + 1), 0, 1}, 0);
            // Clip space runs from -1 to 1: x = -1 maps to 0 and x = 1 to 640, and y is flipped so
            // that clip y = 1 gives 0 at the top.
            float x = (out[0] + 1) / 2 * 640, y = 480 - (out[1] + 1) / 2 * 480;
            // Taking the min and max over the corners makes the result independent of the order of
            // the vertices and of any flip.
            r[0] = Math.min(r[0], x);
            r[1] = Math.min(r[1], y);
            r[2] = Math.max(r[2], x);
            r[3] = Math.max(r[3], y);
        }
        return r;
    }
}
