package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GIF frames as GifFrameTask reads them through BoxDecoder. Video frames, encoding and stretching
 * are tested through their jobs (MediaFrameTest, MicRecorderTest, AudioDecoderTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    @Test(timeout = 60000)
    public void gifFramesComeInOrderAndStartAgainAfterTheEnd() throws Exception {
        String gif = MediaInfoTest.ffmpeg(tmp.newFile("anim.gif"), "-f", "lavfi", "-i", "color=c=blue:s=32x24:r=5:d=1").getPath();
        long handle = BoxDecoder.decoderInit(gif);
        assertTrue(handle != 0);
        int[] argb = new int[32 * 24];
        List<Long> pts = new ArrayList<>();
        // as GifFrameTask reads it: the next frame until the end, then from time 0 again
        for (long t = BoxDecoder.decoderFrame(handle, -1, argb); !BoxDecoder.decoderIsEnd(handle);
                t = BoxDecoder.decoderFrame(handle, -1, argb)) {
            pts.add(t);
        }
        assertEquals(Arrays.asList(0L, 200000L, 400000L, 600000L, 800000L), pts);
        // bytes R, G, B, A in memory, as the GL_RGBA upload reads them (the GIF's blue is dithered)
        assertEquals(0xff, argb[0] >>> 24);
        assertTrue(Integer.toHexString(argb[0]), ((argb[0] >> 16) & 0xff) > 150
                && (argb[0] & 0xff) < 40 && ((argb[0] >> 8) & 0xff) < 40);
        assertEquals(0, BoxDecoder.decoderFrame(handle, 0, argb));
        assertFalse(BoxDecoder.decoderIsEnd(handle));
        BoxDecoder.decoderRelease(handle);
        assertEquals(0, BoxDecoder.decoderInit(new File(tmp.getRoot(), "none.gif").getPath()));
    }
}
