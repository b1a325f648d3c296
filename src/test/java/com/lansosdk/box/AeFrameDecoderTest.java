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

        // Started half way, it still keeps every other frame: about 7 in the last half second.
        decoder = new AeFrameDecoder(info);
        decoder.configure(32, 24, 15, setting);
        assertTrue(decoder.start5(500000, 0));
        count = 0;
        while ((frame = decoder.nextFrame()) != null && frame.bitmap != null) {
            count++;
        }
        assertTrue("frames: " + count, count >= 6 && count <= 8);
        decoder.release();

        // At the video's own rate, nothing is dropped and frames come at the configured size.
        decoder = new AeFrameDecoder(info);
        decoder.configure(32, 24, 30, setting);
        assertTrue(decoder.start5(0, 0));
        count = 0;
        while ((frame = decoder.nextFrame()) != null && frame.bitmap != null) {
            assertEquals(24, frame.bitmap.getHeight());
            count++;
        }
        assertEquals(30, count);
        decoder.release();
    }
}
