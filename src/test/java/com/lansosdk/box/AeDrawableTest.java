/*
 * Robolectric tests that build a small two-layer animation JSON in code. They check, pixel by
 * pixel, what LSOAeDrawable draws at given frames and what FrameRenderer returns for each frame.
 * They also check that an AEJsonLayer set up the way a pad does prepares quickly.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// Drawing on a Bitmap's Canvas needs the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AeDrawableTest {

    /**
     * 100x80 at 25 fps, frames 0..op. Layer "top": a red 20x10 rectangle centred at (20,20) inside
     * a group. Layer "moving" at (50,40): a 10x10 rectangle whose centre goes from x -30 to +30 and
     * whose fill goes from blue to green over frames 0..10.
     */
    static String json(int op) {
        // op sets the end frame of the composition and of both layers, so json(10) lasts 10
        // frames, 0..9.
        return "{\"v\":\"5.5.0\",\"fr\":25,\"ip\":0,\"op\":" + op + ",\"w\":100,\"h\":80,\"layers\":["
                + "{\"ty\":4,\"nm\":\"top\",\"ind\":1,\"ip\":0,\"op\":" + op + ",\"st\":0,"
                + "\"ks\":{\"p\":{\"a\":0,\"k\":[0,0,0]},\"a\":{\"a\":0,\"k\":[0,0,0]}},"
                + "\"shapes\":[{\"ty\":\"gr\",\"it\":["
                + "{\"ty\":\"rc\",\"nm\":\"red\",\"p\":{\"a\":0,\"k\":[20,20]},\"s\":{\"a\":0,\"k\":[20,10]},\"r\":{\"a\":0,\"k\":0}},"
                + "{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[1,0,0,1]},\"o\":{\"a\":0,\"k\":100}},"
                + "{\"ty\":\"tr\",\"p\":{\"a\":0,\"k\":[0,0]},\"a\":{\"a\":0,\"k\":[0,0]}}]}]},"
                + "{\"ty\":4,\"nm\":\"moving\",\"ind\":2,\"ip\":0,\"op\":" + op + ",\"st\":0,"
                + "\"ks\":{\"p\":{\"a\":0,\"k\":[50,40,0]},\"a\":{\"a\":0,\"k\":[0,0,0]}},"
                + "\"shapes\":[{\"ty\":\"rc\",\"nm\":\"blue\",\"p\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[-30,0]},{\"t\":10,\"s\":[30,0]}]},"
                + "\"s\":{\"a\":0,\"k\":[10,10]}},"
                + "{\"ty\":\"fl\",\"c\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0,0,1,1]},{\"t\":10,\"s\":[0,1,0,1]}]},\"o\":{\"a\":0,\"k\":100}}]}]}";
    }

    @Test(timeout = 20000)
    public void drawsTheRectanglesOfTheFrameItIsSetTo() throws Exception {
        LanSoEditorBox.init();
        LSOAeDrawable d = LSOAeDrawable.create(json(10));
        assertEquals(100, d.getComposition().getWidth());
        // 10 frames at 25 fps last 0.4 s, reported as 400.
        assertEquals(400, d.getDuration());

        Bitmap bmp = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        d.seekToFrame(0, false);
        d.draw(new Canvas(bmp));
        assertEquals(Color.RED, bmp.getPixel(11, 16));       // red: x 10..30, y 15..25
        assertEquals(Color.RED, bmp.getPixel(28, 24));
        // Pixels just right of and just below the red rectangle stay transparent.
        assertEquals(0, bmp.getPixel(31, 20));
        assertEquals(0, bmp.getPixel(20, 26));
        assertEquals(Color.BLUE, bmp.getPixel(20, 40));      // moving: centre (20,40) at frame 0
        // At frame 0 the moving square spans x 15..25, so the layer's own position is still empty.
        assertEquals(0, bmp.getPixel(50, 40));

        bmp.eraseColor(0);
        d.seekToFrame(5, true);
        d.draw(new Canvas(bmp));
        // Frame 5 of 10 gives progress 5 / 10 = 0.5.
        assertEquals(0.5f, d.getProgress(), 1e-6);
        // At frame 5 the square's offset is -30 + 60 * 5 / 10 = 0, so its centre is at x 50 and it
        // spans x 45..55 and y 35..45.
        assertEquals(0, bmp.getPixel(20, 40));
        int mid = bmp.getPixel(50, 40);                      // centre (50,40), half way blue to green
        assertEquals(255, Color.alpha(mid));
        // Halfway from blue (0,0,1) to green (0,1,0), both channels are near 128 and there is no
        // red.
        assertTrue(Color.green(mid) > 100 && Color.blue(mid) > 100 && Color.red(mid) == 0);
        assertEquals(mid, bmp.getPixel(46, 36));
        assertEquals(0, bmp.getPixel(44, 40));
        assertEquals(0, bmp.getPixel(56, 40));
        // One entry each for the layers named top and moving.
        assertEquals(2, d.getCurrentLayerInfos().size());

        // Drawn to a canvas twice the size, the composition is scaled to fill it.
        Bitmap big = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        // The asserts below find red but nothing at the moving square's scaled centre, so skipping
        // entry 1 leaves out the second layer.
        List skip = new ArrayList();
        skip.add(1);
        d.draw(new Canvas(big), skip);
        // At scale 2 the red rectangle covers x 20..60 and y 30..50.
        assertEquals(Color.RED, big.getPixel(22, 32));
        assertEquals(0, big.getPixel(100, 80));
    }

    @Test(timeout = 20000)
    public void frameRendererGivesOneBitmapPerFrame() throws Exception {
        LanSoEditorBox.init();
        LSOAeDrawable d = LSOAeDrawable.create(AeDrawableTest.json(10));
        FrameRenderer renderer = new FrameRenderer(d, 100, 80);
        assertTrue(renderer.start());
        List<Bitmap> frames = new ArrayList<>();
        Bitmap bmp;
        // getFrame returns null after the last frame, which ends the loop.
        while ((bmp = renderer.getFrame()) != null) {
            frames.add(bmp);
        }
        // json(10) gives frames 0..9, one bitmap each.
        assertEquals(10, frames.size());
        assertEquals(Color.BLUE, frames.get(0).getPixel(20, 40));
        assertEquals(Color.RED, frames.get(9).getPixel(20, 20));
        assertEquals(0, frames.get(9).getPixel(20, 40));     // frame 9: centre x 50 + 24
        // At frame 9 the square spans x 69..79; only alpha is checked because its fill is 90% of
        // the way to green.
        assertEquals(255, Color.alpha(frames.get(9).getPixel(74, 40)));
        // Once finished, the layer infos of any frame are drawn on the caller's thread.
        assertEquals(2, renderer.getLayerInfos(3).size());
        renderer.stop();
    }

    @Test(timeout = 20000)
    public void aeLayerSetUpByThePadBeforeItsPrepareIsReadyAtOnce() throws Exception {
        LanSoEditorBox.init();
        AEJsonLayer layer = new AEJsonLayer(LSOAeDrawable.create(json(10)), 100, 80);
        // These two calls do the set-up that the test name ascribes to the pad, before
        // prepareLayer.
        layer.setPadSize(100, 80);
        layer.initFilters();
        long start = System.currentTimeMillis();
        assertTrue(layer.prepareLayer());
        assertTrue(System.currentTimeMillis() - start < 400);
        layer.releaseResources();
    }
}
