/*
 * Runs a DrawPadBitmapRunnable with encoding off for one second at 10 frames a second, with a red
 * 32x32 bitmap that a MoveAnimation carries across the pad, and prints each 160x120 out-frame with
 * its time. The pad starts with refresh paused, so the layer and its animation are in place before
 * resumeRefreshDrawPad lets frames run. The test then idles Robolectric's main looper, so that
 * whatever is posted to it can run, until the completed listener sets its flag or 20 seconds pass.
 */
package com.lansosdk.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The short example: one second of a moving picture at 10 frames a second, taken as Bitmaps.
 * The host's part is the Context, a temp folder and running the main looper; the rest is what an
 * app would write.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Creating a temp file and deleting it leaves a fresh path with nothing at it, which
        // becomes the pad's temp directory.
        File dir = File.createTempFile("example", "");
        dir.delete();
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(dir.getPath());

        // The arguments after the size are one second and 10 frames a second, the same order that
        // LayerTest.runPad uses.
        DrawPadBitmapRunnable pad = new DrawPadBitmapRunnable(context, 320, 240, 1, 10, 0,
                OutputPaths.newVideoPath());
        pad.setDisableEncode(true);
        final AtomicInteger frames = new AtomicInteger();
        final AtomicBoolean done = new AtomicBoolean();
        pad.setDrawpadOutFrameListener(160, 120, 10, (v, obj, type, ptsUs) -> {
            Bitmap frame = (Bitmap) obj;
            frames.incrementAndGet();
            System.out.println("frame at " + ptsUs + " us: " + frame.getWidth() + "x" + frame.getHeight());
        });
        pad.setDrawPadCompletedListener(v -> done.set(true));

        // true starts the pad with refresh paused until resumeRefreshDrawPad.
        pad.startDrawPad(true);
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        BitmapLayer layer = pad.addBitmapLayer(picture, null);
        // Moves from (0, 0) to (300, 200) over the first second, from time 0 to 1000000 us.
        layer.addAnimation(new MoveAnimation(0, 1000000, 0, 0, 300, 200));
        pad.resumeRefreshDrawPad();

        // Bounds the wait at 20 seconds, so the final line prints even if the pad never completes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("completed: " + done.get() + ", frames: " + frames.get()
                + ", layer ended at x=" + layer.getPositionX() + " y=" + layer.getPositionY());
    }
}
