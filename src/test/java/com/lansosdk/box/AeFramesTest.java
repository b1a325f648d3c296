package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.LanSongAe.LSOAEVideoSetting;
import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AeFramesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void frameRendererGivesOneBitmapPerFrame() throws Exception {
        LanSoEditorBox.init();
        LSOAeDrawable d = LSOAeDrawable.create(AeDrawableTest.json(10));
        FrameRenderer renderer = new FrameRenderer(d, 100, 80);
        assertTrue(renderer.start2());
        List<Bitmap> frames = new ArrayList<>();
        Bitmap bmp;
        while ((bmp = renderer.getFrame()) != null) {
            frames.add(bmp);
        }
        assertEquals(10, frames.size());
        assertEquals(Color.BLUE, frames.get(0).getPixel(20, 40));
        assertEquals(Color.RED, frames.get(9).getPixel(20, 20));
        assertEquals(0, frames.get(9).getPixel(20, 40));     // frame 9: centre x 50 + 24
        assertEquals(255, Color.alpha(frames.get(9).getPixel(74, 40)));
        // Once finished, the layer infos of any frame are drawn on the caller's thread.
        assertEquals(2, renderer.getLayerInfos(3).size());
        renderer.stop();
    }

    @Test(timeout = 30000)
    public void aeFrameDecoderDropsFramesToTheTargetRate() throws Exception {
        LanSoEditorBox.init();
        File video = new File(tmp.getRoot(), "in.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=64x48:rate=30:duration=1", "-pix_fmt", "yuv420p", video.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        MediaInfoReader info = new MediaInfoReader(video.getPath());
        assertTrue(info.prepare());

        AeFrameDecoder decoder = new AeFrameDecoder(info);
        LSOAEVideoSetting setting = new LSOAEVideoSetting();
        decoder.configure(32, 24, 15, setting);
        assertTrue(decoder.start5(0, 0));
        int count = 0;
        BitmapFrame frame;
        while ((frame = decoder.nextFrame()) != null && frame.bitmap != null) {
            assertEquals(32, frame.bitmap.getWidth());
            count++;
        }
        assertTrue("frames: " + count, count >= 14 && count <= 16);
        decoder.release();
    }
}
