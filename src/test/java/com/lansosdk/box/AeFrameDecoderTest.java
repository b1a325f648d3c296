package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansosdk.LanSongAe.LSOAEVideoSetting;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AeFrameDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void aeFrameDecoderDropsFramesToTheTargetRate() throws Exception {
        LanSoEditorBox.init();
        File video = new File(tmp.getRoot(), "in.mp4");
        MediaInfoTest.ffmpeg(video, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=30:duration=1", "-pix_fmt", "yuv420p");
        MediaInfoReader info = new MediaInfoReader(video.getPath());
        assertTrue(info.prepare());

        int count = decode(info, 15, 0);
        assertTrue("frames: " + count, count >= 14 && count <= 16);
        // Started half way, it still keeps every other frame: about 7 in the last half second.
        count = decode(info, 15, 500000);
        assertTrue("frames: " + count, count >= 6 && count <= 8);
        // At the video's own rate, nothing is dropped and frames come at the configured size.
        assertEquals(30, decode(info, 30, 0));
    }

    /** Frames that an AeFrameDecoder gives at the rate from the start, each checked for its 32x24 size. */
    private static int decode(MediaInfoReader info, int rate, long startUs) {
        AeFrameDecoder decoder = new AeFrameDecoder(info);
        decoder.configure(32, 24, rate, new LSOAEVideoSetting());
        assertTrue(decoder.start5(startUs, 0));
        int count = 0;
        BitmapFrame frame;
        while ((frame = decoder.nextFrame()) != null && frame.bitmap != null) {
            assertEquals(32, frame.bitmap.getWidth());
            assertEquals(24, frame.bitmap.getHeight());
            count++;
        }
        decoder.release();
        return count;
    }
}
