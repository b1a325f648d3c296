package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansosdk.LanSongAe.LSOAEVideoSetting;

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
// Reading a frame's pixels needs the host's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AeFrameDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void aeFrameDecoderDropsFramesToTheTargetRate() throws Exception {
        LanSoEditorBox.init();
        File video = new File(tmp.getRoot(), "in.mp4");
        // each frame a grey of its own, lighter frame by frame
        MediaInfoTest.ffmpeg(video, "-f", "lavfi", "-i", "color=size=64x48:rate=30:duration=1,geq=lum=16+7*N:cb=128:cr=128",
                "-pix_fmt", "yuv420p");
        MediaInfoReader info = new MediaInfoReader(video.getPath());
        assertTrue(info.prepare());

        // At the video's own rate, nothing is dropped and frames come at the configured size.
        List<Integer> all = decode(info, 30, 0);
        assertEquals(30, all.size());
        // At half the rate, every second frame: from the start, and from 0.45 s on (frame 14).
        List<Integer> even = new ArrayList<>();
        for (int i = 0; i < 30; i += 2) {
            even.add(all.get(i));
        }
        assertEquals(even, decode(info, 15, 0));
        assertEquals(even.subList(7, 15), decode(info, 15, 450000));
    }

    /** The grey of the middle pixel of each frame that an AeFrameDecoder gives at the rate from the start, each checked for its 32x24 size. */
    private static List<Integer> decode(MediaInfoReader info, int rate, long startUs) {
        AeFrameDecoder decoder = new AeFrameDecoder(info);
        decoder.configure(32, 24, rate, new LSOAEVideoSetting());
        assertTrue(decoder.start(startUs, 0));
        List<Integer> pixels = new ArrayList<>();
        BitmapFrame frame;
        while ((frame = decoder.nextFrame()) != null && frame.bitmap != null) {
            assertEquals(32, frame.bitmap.getWidth());
            assertEquals(24, frame.bitmap.getHeight());
            pixels.add(frame.bitmap.getPixel(16, 12) & 0xff);
        }
        decoder.release();
        return pixels;
    }
}
