/*
 * Drives layers directly on the test thread with frame(), which repeats the per-frame calls of a
 * pad's draw loop in their order, or through runPad, which runs a DrawPadBitmapRunnable with
 * encoding off for one second and calls a step on its draw thread each frame. The tests read back
 * transforms, animation results, filter set-up order, texture uploads and listener delivery,
 * partly through reflection on private fields with field(). drawnCentre projects a layer's MVP
 * matrix with an orthographic pad projection, so position checks cover what is drawn and not only
 * the getters.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowView;

/**
 * Layers driven frame by frame the way a pad's draw thread drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerTest {
    /**
     * A 4:3 pad; a bitmap smaller than it keeps its own size, and larger sources are fitted into
     * it.
     */
    private static final int PAD_W = 640;
    private static final int PAD_H = 480;

    @Before
    public void setUp() {
        LanSoEditorBox.init();
    }

    /** One frame, in the order of DrawPadBitmapRunnable's loop and drawFrame. */
    static void frame(Layer layer, long timeUs) {
        // Queued filter changes go in first, so a filter switched since the last frame is set up
        // before this draw. The time is set before updateAnimations so the animations read this
        // frame's time.
        layer.applyPendingFilterOps();
        layer.setTimeUs(timeUs);
        layer.updateAnimations();
        layer.fixCoordinate();
        layer.drawLayer();
        layer.clearCoordinate();
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        // getDeclaredField looks only at c itself, so c must be the class that declares the field,
        // not a subclass.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static float alphaOf(Layer layer) throws Exception {
        // Reads the private alpha that setAlphaPercent and AlphaAnimation write.
        return (Float) field(layer.effectParams, EffectParams.class, "alpha");
    }

    static BitmapLayer bitmapLayer() {
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapLayer layer = new BitmapLayer(bmp, PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH);
        // Every layer built directly in these tests has initFilters called before its first frame.
        layer.initFilters();
        return layer;
    }

    /** An app's step on a running pad. */
    interface PadStep {
        /**
         * Declared to throw Exception so that steps can call the reflection helpers.
         */
        void run(DrawPadBitmapRunnable pad) throws Exception;
    }

    /**
     * Runs a pad as an app does, encoding off, for one second at the frame rate: setUp adds the
     * layers, then eachFrame runs on the draw thread once a frame.
     */
    static void runPad(int frameRate, PadStep setUp, final PadStep eachFrame) throws Exception {
        // One second at frameRate; the output path is null because encoding is turned off below.
        DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(RuntimeEnvironment.getApplication(), PAD_W, PAD_H,
                1, frameRate, 0, null);
        pad.setDisableEncode(true);
        // The layers are drawn, and their animations run, for the out frames.
        pad.setDrawpadOutFrameListener(32, 32, frameRate, (v, obj, type, us) -> { });
        // Runs on the pad's draw thread once a frame; checked exceptions from the step are
        // rethrown as AssertionError.
        pad.setDrawPadThreadProgressListener((v, us) -> {
            try {
                eachFrame.run((DrawPadBitmapRunnable) v);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final AtomicBoolean done = new AtomicBoolean();
        pad.setDrawPadCompletedListener(v -> done.set(true));
        assertTrue(pad.startDrawPad(true)); // refresh paused until the layers are set up
        setUp.run(pad);
        pad.resumeRefreshDrawPad();
        // Waits up to 20 seconds for the completed listener.
        DrawPadBitmapRunnableTest.pump(done, 20000);
        assertTrue(done.get());
    }

    static Bitmap bitmap40x20() {
        return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    }

    /** Where the drawn quad's centre lands, in pad pixels with y from the top. */
    static float[] drawnCentre(Layer layer) {
        float[] proj = new float[16];
        // Maps x 0..PAD_W and y 0..PAD_H to -1..1, with y pointing up.
        Matrix.orthoM(proj, 0, 0, PAD_W, 0, PAD_H, -1, 1);
        float[] mvp = layer.layerTransform.getMvpMatrix(proj);
        float[] out = new float[4];
        // The quad's centre is the model origin, so the MVP times (0, 0, 0, 1) gives its position
        // in normalised coordinates.
        Matrix.multiplyMV(out, 0, mvp, 0, new float[]{0, 0, 0, 1}, 0);
        // Converts back to pixels and flips y so it counts from the top; for example an x of 0
        // gives 320.
        return new float[]{(out[0] + 1) / 2 * PAD_W, PAD_H - (out[1] + 1) / 2 * PAD_H};
    }

    @Test(timeout = 20000)
    public void transformFollowsSettersAndAnimationsFrameByFrame() throws Exception {
        BitmapLayer layer = bitmapLayer();
        // A 200x100 bitmap fits in the pad and is centred.
        assertEquals(200f, layer.getScaleWidth(), 0.01f);
        assertEquals(PAD_W / 2f, drawnCentre(layer)[0], 0.5f);

        // Setters take effect in the next frame, which is why the values are read after frame.
        layer.setPosition(100, 50);
        layer.setScale(0.5f);
        layer.setRotate(30);
        layer.setAlphaPercent(0.25f);
        frame(layer, 0);
        assertEquals(100f, layer.getPositionX(), 0.01f);
        assertEquals(50f, layer.getPositionY(), 0.01f);
        assertEquals(100f, drawnCentre(layer)[0], 0.5f);
        assertEquals(50f, drawnCentre(layer)[1], 0.5f);
        // Half of the 200 px width.
        assertEquals(100f, layer.getScaleWidth(), 0.01f);
        assertEquals(30f, layer.getRotation(), 0.01f);
        assertEquals(0.25f, alphaOf(layer), 0.001f);

        // All four animations start at 1 s and last 1 s. They replace what the setters gave
        // instead of adding to it: at 1 s the position is (0, 0) rather than (100, 50), the width
        // is 200 rather than 100, and alpha is 0 rather than 0.25.
        layer.addAnimation(new MoveAnimation(1000000, 1000000, 0, 0, 200, 100));
        layer.addAnimation(new ScaleAnimation(1000000, 1000000, 1f, 2f));
        layer.addAnimation(new RotateAnimation(1000000, 1000000, 90));
        layer.addAnimation(new AlphaAnimation(1000000, 1000000, 0f, 1f));
        // Start, middle and end; at 1.5 s the layer is at (100, 50), 300 px wide, turned 45
        // degrees, with alpha 0.5.
        long[] times = {1000000, 1500000, 2000000};
        float[] f = {0f, 0.5f, 1f};
        for (int i = 0; i < times.length; i++) {
            frame(layer, times[i]);
            assertEquals(200 * f[i], layer.getPositionX(), 0.01f);
            assertEquals(100 * f[i], layer.getPositionY(), 0.01f);
            assertEquals(200 * f[i], drawnCentre(layer)[0], 0.5f);
            assertEquals(200 * (1 + f[i]), layer.getScaleWidth(), 0.01f);
            assertEquals(90 * f[i], layer.getRotation(), 0.01f);
            assertEquals(f[i], alphaOf(layer), 0.001f);
        }
    }

    @Test(timeout = 30000)
    public void animationsHoldTheirEndAndOnesOfNoLengthLeaveTheLayerAlone() throws Exception {
        final BitmapLayer[] l = new BitmapLayer[2];
        final List<float[]> states = new ArrayList<float[]>();
        runPad(25, pad -> {
            // 40x20 grows to 80x40 and turns to -90 degrees over 400 ms.
            l[0] = pad.addBitmapLayer(bitmap40x20(), null);
            l[0].addAnimation(new ScaleAnimation(0, 400000, 1f, 2f));
            l[0].addAnimation(new RotateAnimation(0, 400000, -90));
            l[1] = pad.addBitmapLayer(bitmap40x20(), null);
            l[1].setPosition(100, 50);
            // Animations of zero length on the second layer should leave its position (100, 50),
            // its 40 px width and its full alpha unchanged.
            l[1].addAnimation(new MoveAnimation(0, 0, 0, 0, 200, 100));
            l[1].addAnimation(new ScaleAnimation(0, 0, 1f, 2f));
            l[1].addAnimation(new AlphaAnimation(0, 0, 0f, 1f));
        }, pad -> states.add(new float[]{l[0].getScaleWidth(), l[0].getRotation(),
                l[1].getPositionX(), l[1].getScaleWidth(), alphaOf(l[1])}));
        boolean halfway = false;
        for (float[] s : states) {
            // Never past the end values, on any frame.
            assertTrue(Arrays.toString(s), s[0] <= 80f && s[1] >= -90f);
            // At 25 frames a second the frame at 200 ms falls halfway: 40 + 0.5 * 40 = 60 px and
            // -45 degrees.
            halfway |= Math.abs(s[0] - 60f) < 0.01f && Math.abs(s[1] + 45f) < 0.01f;
            // Compared exactly, with a delta of 0.
            assertArrayEquals(new float[]{100f, 40f, 1f}, Arrays.copyOfRange(s, 2, 5), 0f);
        }
        assertTrue(halfway);
        float[] last = states.get(states.size() - 1);
        // After 400 ms the end values are held for the rest of the second.
        assertEquals(80f, last[0], 0f);
        assertEquals(-90f, last[1], 0f);
    }

    @Test(timeout = 30000)
    public void subLayerAnimationRunsOnItsParentsTime() throws Exception {
        final SubLayer[] sub = new SubLayer[1];
        final List<Float> xs = new ArrayList<Float>();
        // 20 frames a second puts a frame at 250 ms, halfway through the 500 ms move, where x is
        // 100.
        runPad(20, pad -> {
            sub[0] = pad.addBitmapLayer(bitmap40x20(), null).addSubLayer();
            sub[0].addAnimation(new MoveAnimation(0, 500000, 0, 0, 200, 100));
        }, pad -> xs.add(sub[0].getPositionX()));
        assertTrue(xs.toString(), xs.contains(100f));
        // The last frame comes after 500 ms, so the move's end is held.
        assertEquals(200f, xs.get(xs.size() - 1), 0f);
    }

    @Test(timeout = 30000)
    public void switchBitmapLeavesTheAppsBitmapUnrecycled() throws Exception {
        final Bitmap next = bitmap40x20();
        // The layer is made from one bitmap, then switched to the app's own bitmap, next.
        runPad(10, pad -> pad.addBitmapLayer(bitmap40x20(), null).switchBitmap(next), pad -> { });
        assertFalse(next.isRecycled());
        // nor the one a layer with mipmaps is made from
        Bitmap first = bitmap40x20();
        // true is the mipmap flag; the source bitmap must survive initFilters.
        new BitmapLayer(first, true, PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH).initFilters();
        assertFalse(first.isRecycled());
    }

    @Test(timeout = 30000)
    public void canvasLayerIsDrawnInItsDisplayTimeRangeOnly() throws Exception {
        final List<Long> times = new ArrayList<Long>();
        // 10 frames a second gives frames every 100 ms.
        runPad(10, pad -> {
            CanvasLayer layer = pad.addCanvasLayer();
            layer.addDisplayTimeRange(300000, 600000);
            layer.addCanvasRunnable((l, canvas, us) -> times.add(us));
        }, pad -> { });
        // Both ends of the range count, so 300000 and 600000 are drawn, and nothing outside it.
        assertEquals("[300000, 400000, 500000, 600000]", times.toString());
    }

    @Test(timeout = 20000)
    public void layerAddedFromAnotherThreadReturnsWhenThePadSetsItUpFirst() throws Exception {
        // the pad's thread may take a queued layer before the adding thread starts to wait for it
        final CanvasLayer layer = new CanvasLayer(64, 64, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        // No frame is drawn in this test, so prepareLayer has to return by itself; join's bound
        // keeps a hang from blocking the test, and isAlive then shows it.
        Thread adder = new Thread(layer::prepareLayer);
        adder.setDaemon(true);
        adder.start();
        adder.join(5000);
        assertFalse(adder.isAlive());
        // the layers whose wait is bounded report the set-up as done instead of timing out
        TextureLayer texture = new TextureLayer(1, 64, 64, PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH);
        texture.initFilters();
        assertTrue(texture.prepareLayer());
        assertTrue(bitmapLayer().prepareLayer());
    }

    @Test(timeout = 20000)
    public void twoVideoLayerFitsInThePadAndReturnsThePositionItWasGiven() throws Exception {
        // 4:3 on a 16:9 pad fills its height; a square fills it too, narrower than the pad
        int[][] videos = {{64, 48, 120}, {48, 48, 90}};
        for (int[] v : videos) {
            TwoVideoLayer layer = new TwoVideoLayer(RuntimeEnvironment.getApplication(), null, null, null, v[0], v[1],
                    160, 90, DrawPadUpdateMode.AUTO_FLUSH);
            layer.initFilters();
            assertEquals(v[2], layer.getScaleX(), 0f);
            assertEquals(90f, layer.getScaleY(), 0f);
            layer.setPosition(40, 30);
            assertEquals(40f, layer.getPositionX(), 0.01f);
            assertEquals(30f, layer.getPositionY(), 0.01f);
            // the layer's own coordinates span the pad: 40 of 160 pixels is 30 of 120
            assertEquals(40f * v[2] / 160, layer.layerTransform.getPositionX(), 0.01f);
        }
    }

    /** A filter an app could write: it records its set-up and the order of its draw steps. */
    static class RecordingFilter extends LanSongFilter {
        final List<String> log = new ArrayList<String>();
        /**
         * -2 differs from -1, which glGetUniformLocation returns for a missing uniform, and from
         * any real location, so the test can tell that onInit ran.
         */
        int location = -2;

        @Override
        public void onInit(int program) {
            super.onInit(program);
            location = android.opengl.GLES20.glGetUniformLocation(getProgram(), "inputImageTexture");
            // Logs whether the program passed in is the one getProgram returns.
            log.add("init " + (program == getProgram()));
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            // Setting a level during set-up queues a "set 0.5" entry, which must run before the
            // first draw.
            setLevel(0.5f);
        }

        void setLevel(final float v) {
            setFloat(location, v);
            // The log entry is queued with runOnDraw, so it shows when the queued draw-time tasks
            // run relative to onDrawArraysPre.
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    log.add("set " + v);
                }
            });
        }

        @Override
        public void onDrawArraysPre() {
            log.add("draw");
        }
    }

    @Test(timeout = 20000)
    public void filterIsInitialisedAndItsQueuedSettersRunBeforeItsDraw() throws Exception {
        BitmapLayer layer = bitmapLayer();
        RecordingFilter filter = new RecordingFilter();
        layer.switchFilterTo(filter);
        // switchFilterTo only queues the filter; it is set up inside frame.
        assertFalse(filter.isInited());
        frame(layer, 0);
        assertTrue(filter.isInited());
        assertNotEquals(0, filter.getProgram());
        assertEquals(filter.getProgram(), filter.getProgramId());
        assertNotEquals(-2, filter.location);
        // Set between frames, it must run before the next draw, which gives the order in the log
        // below.
        filter.setLevel(0.8f);
        frame(layer, 40000);
        assertEquals("[init true, set 0.5, draw, set 0.8, draw]", filter.log.toString());

        // A blur becomes two passes, each set up with its own program.
        LanSongBlurFilter blur = new LanSongBlurFilter();
        // Switching to a blur replaces the recording filter from the next frame on.
        layer.switchFilterTo(blur);
        frame(layer, 80000);
        assertTrue(blur.getBlurWidth().isInited());
        assertTrue(blur.getBlurHeight().isInited());
        assertNotEquals(0, blur.getBlurWidth().getProgram());
    }

    @Test(timeout = 20000)
    public void canvasRunnableIsCalledForEachFrameDrawn() throws Exception {
        CanvasLayer layer = new CanvasLayer(PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        final List<Long> times = new ArrayList<Long>();
        layer.addCanvasRunnable(new CanvasRunnable() {
            @Override
            public void onDrawCanvas(CanvasLayer l, Canvas canvas, long currentTimeUs) {
                canvas.drawColor(Color.RED);
                times.add(currentTimeUs);
            }
        });
        for (int i = 0; i < 3; i++) {
            // Frames at 0, 40 and 80 ms; the runnable is called once for each.
            frame(layer, i * 40000L);
        }
        assertEquals("[0, 40000, 80000]", times.toString());
    }

    @Test(timeout = 20000)
    public void bitmapPushedIntoDataLayerIsUploadedAsItsTexture() throws Exception {
        DataLayer layer = new DataLayer(64, 32, PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        frame(layer, 0);
        // With nothing pushed yet, no texture exists and textureId stays -1.
        assertEquals(-1, ((Integer) field(layer, DataLayer.class, "textureId")).intValue());

        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // false is passed as the second argument; the app's bitmap must stay unrecycled after it
        // is uploaded.
        layer.pushBitmapWithCycle(bmp, false);
        frame(layer, 40000);
        int tex = (Integer) field(layer, DataLayer.class, "textureId");
        assertNotEquals(-1, tex);
        // Without a filter, the uploaded texture is what the layer outputs.
        assertEquals(tex, layer.getFilterOutput());
        assertFalse(bmp.isRecycled());
    }

    @Test(timeout = 20000)
    public void subLayerAddedFromAppThreadIsSetUpByTheDrawThreadAndShowsItsParent() throws Exception {
        final BitmapLayer layer = bitmapLayer();
        final SubLayer[] sub = new SubLayer[1];
        Thread app = new Thread(new Runnable() {
            @Override
            public void run() {
                // addSubLayer does not return until the layer's draw side has set up the
                // sub-layer, so it runs on its own thread while this thread draws frames.
                sub[0] = layer.addSubLayer();
            }
        });
        app.start();
        long t = 0;
        // Keeps drawing frames until the app thread's addSubLayer returns.
        while (app.isAlive()) {
            frame(layer, t += 40000);
            Thread.sleep(5);
        }
        sub[0].setPosition(10, 20);
        frame(layer, t + 40000);
        assertEquals(10f, sub[0].getPositionX(), 0.01f);
        // The sub-layer takes its parent's 200 px width and draws from the parent's texture.
        assertEquals(200f, sub[0].getScaleWidth(), 0.01f);
        assertEquals(field(layer, BitmapLayer.class, "textureId"), sub[0].textureId);
    }

    @Test(timeout = 20000)
    public void mirrorBorderAndListenersReachWhereTheyAreRead() throws Exception {
        // The pad calls clearCoordinate after each draw; it must not undo the app's mirror.
        BitmapLayer layer = bitmapLayer();
        layer.setLayerMirror(true, false);
        frame(layer, 0);
        float[] proj = new float[16];
        Matrix.setIdentityM(proj, 0);
        // With an identity projection, a horizontal mirror makes the MVP's x scale, element 0,
        // negative.
        assertTrue(layer.layerTransform.getMvpMatrix(proj)[0] < 0);

        // A red border 4 px wide on the 200 px wide layer.
        layer.setVisibleRectBorder(1f, 0f, 0f, 4f, 1f);
        assertEquals(1f, (Float) field(layer.effectParams, EffectParams.class, "edgeRed"), 0f);
        assertEquals(0f, (Float) field(layer.effectParams, EffectParams.class, "edgeBlue"), 0f);
        assertEquals(0.02f, (Float) field(layer.effectParams, EffectParams.class, "edgeSize"), 1e-6f);

        // Each message reaches its own listener, even when only that one is set.
        final List<String> calls = new ArrayList<String>();
        layer.mvLayerEndListener = new onMVLayerEndListener() {
            @Override
            public void onMVLayerEnd(Layer l) {
                calls.add("end");
            }
        };
        layer.notifyMVLayerEnd();
        // Idling the main looper after each notify delivers what it posted before the next
        // listener is set, so the list shows which listener got which message.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        layer.setOnLayerAvailableListener(new onLayerAvailableListener() {
            @Override
            public void onAvailable(Layer l) {
                calls.add("available");
            }
        });
        layer.notifyAvailable();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[end, available]", calls.toString());
    }

    @Test(timeout = 20000)
    public void nv21PushedIntoYuvLayerReachesItsPlaneUploadsAndIsDrawnFromItsOwnTexture() throws Exception {
        YUVLayer layer = new YUVLayer(RuntimeEnvironment.getApplication(), 8, 4, PAD_W, PAD_H, null,
                DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        YuvFrameBuffer frames = (YuvFrameBuffer) field(layer, YUVLayer.class, "frameUploader");
        frame(layer, 0);
        // No drawer exists until a frame of data has been pushed.
        assertEquals(null, field(frames, YuvFrameBuffer.class, "drawer"));

        // NV21 for 8x4 takes 8 * 4 * 3 / 2 = 48 bytes: 32 luma bytes, then 16 interleaved chroma
        // bytes.
        byte[] nv21 = new byte[8 * 4 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Distinct byte values, so the plane copies are checked position by position.
            nv21[i] = (byte) i;
        }
        float[][] texCoords = new float[4][];
        for (int i = 0; i < 4; i++) {
            // i = 0 is plain, 1 mirrored, 2 rotated, 3 both.
            layer.pushNV21DataToTexture(nv21, nv21.length, i % 2 == 1, i >= 2); // mirror, rotate
            frame(layer, 40000 * (i + 1));
            // The luma plane holds the first 32 bytes, and the chroma plane holds the 16 after
            // them.
            assertArrayEquals(Arrays.copyOf(nv21, 32), (byte[]) field(frames, YuvFrameBuffer.class, "yData"));
            assertArrayEquals(Arrays.copyOfRange(nv21, 32, 48), (byte[]) field(frames, YuvFrameBuffer.class, "uvData"));
            // Cleared once the frame has been uploaded.
            assertFalse((Boolean) field(frames, YuvFrameBuffer.class, "frameReady"));
            Object drawer = field(frames, YuvFrameBuffer.class, "drawer");
            assertTrue((Boolean) field(drawer, YuvTextureDrawer.class, "initialized"));
            texCoords[i] = (float[]) field(drawer, YuvTextureDrawer.class, "texCoords");
            assertEquals(frames.getTextureId(), layer.getFilterOutput());
        }
        // The mirrored frame is sampled right to left; turned by 90 degrees, its rows run along t.
        assertEquals(1f - texCoords[0][0], texCoords[1][0], 0f);
        assertEquals(texCoords[0][1], texCoords[1][1], 0f);
        assertEquals(texCoords[2][0], texCoords[3][0], 0f);
        assertEquals(1f - texCoords[2][1], texCoords[3][1], 0f);
    }

    @Test(timeout = 20000)
    public void textureLayerFitsAndDrawsTheAppsTexture() throws Exception {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        // 1920x1080 is 16:9, so on the 640x480 pad it fits to the full width: 640x360.
        TextureLayer layer = new TextureLayer(tex[0], 1920, 1080, PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        frame(layer, 0);
        assertEquals(tex[0], layer.getFilterOutput());
        assertEquals(640f, layer.getScaleWidth(), 0.01f);
        assertEquals(360f, layer.getScaleHeiht(), 0.01f);
        assertEquals(PAD_W / 2f, drawnCentre(layer)[0], 0.5f);

        // With a filter, the filter's output is drawn instead of the app's texture.
        layer.switchFilterTo(new RecordingFilter());
        frame(layer, 40000);
        // The filter writes to a texture of its own, which is what the layer now outputs.
        assertNotEquals(tex[0], layer.getFilterOutput());
    }

    @Test(timeout = 20000)
    public void viewInBoundLayoutDrawsIntoTheViewLayerEachTimeAndIsRedrawnEvery25Ms() throws Exception {
        final ViewLayer layer = new ViewLayer(PAD_W, PAD_H, null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.initFilters();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewLayerRelativeLayout root = new ViewLayerRelativeLayout(activity);
        final List<Boolean> intoLayer = new ArrayList<Boolean>();
        root.addView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                try {
                    intoLayer.add(canvas == field(layer, ViewLayer.class, "canvas"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 50, 40);
        activity.setContentView(root);
        root.bindViewLayer(layer);
        Canvas screen = new Canvas();
        // While bound, each draw of the layout goes into the layer's canvas.
        root.draw(screen);
        root.draw(screen);
        layer.onInit();
        frame(layer, 0);
        // After unbinding, draws go to the given canvas again, which gives the third entry, false.
        root.unBindViewLayer();
        root.draw(screen);
        assertEquals("[true, true, false]", intoLayer.toString());

        // an unbind from another thread while a draw waits for the lock leaves that draw on the screen
        root.bindViewLayer(layer);
        final Throwable[] thrown = new Throwable[1];
        Thread drawer = new Thread(() -> {
            try {
                root.draw(screen);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // Holding the layout's lock makes the drawer thread block inside draw; the loop waits for
        // BLOCKED, so the unbind happens while that draw is waiting.
        synchronized (field(root, ViewLayerRelativeLayout.class, "lock")) {
            drawer.start();
            while (drawer.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            root.unBindViewLayer();
        }
        // Once the lock is released, the waiting draw must finish on the screen canvas without
        // throwing.
        drawer.join(5000);
        assertEquals(null, thrown[0]);
        assertEquals("[true, true, false, false]", intoLayer.toString());
        // The layer outputs the texture of the framebuffer that the view draws into.
        assertEquals(((FrameBuffer) field(layer, ViewLayer.class, "canvasRenderer")).getTextureId(),
                layer.getFilterOutput());

        ShadowView shadow = Shadows.shadowOf(root);
        for (int i = 0; i < 3; i++) {
            // Clearing the flag first means each check counts only the invalidation from that 25
            // ms step.
            shadow.clearWasInvalidated();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            assertTrue(shadow.wasInvalidated());
        }
    }
}
