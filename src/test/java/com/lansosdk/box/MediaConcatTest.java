package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@RunWith(RobolectricTestRunner.class)
public class MediaConcatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The host's extractor, with what a device's extractor also does: each sample has a time (40 ms
     * apart) and the sync flag, and reading sets the buffer to the sample read (API 21+).
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private int track = -1;
        private final Map<Integer, Integer> index = new HashMap<>();

        @Implementation
        protected void selectTrack(int i) {
            super.selectTrack(i);
            track = i;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            buffer.clear();
            buffer.position(offset);
            int size = super.readSampleData(buffer, offset);
            if (size >= 0) {
                buffer.limit(offset + size);
                buffer.position(offset);
            }
            return size;
        }

        @Implementation
        protected boolean advance() {
            index.merge(track, 1, Integer::sum);
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            return index.getOrDefault(track, 0) * 40000L;
        }

        @Implementation
        protected int getSampleFlags() {
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }
    }

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
    }

    /** A 1 s clip, 160x120 at 10 fps, with a sine track. */
    private String clipWithAudio(String name) throws Exception {
        return MediaInfoTest.ffmpeg(new File(tmp.getRoot(), name), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "1", "-pix_fmt", "yuv420p").getPath();
    }

    @Test(timeout = 60000)
    public void writesEverySampleOfBothFilesInOrder() throws Exception {
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(clipWithAudio("a.mp4"), clipWithAudio("b.mp4")), out));
        assertEquals(2.0, MediaInfoTest.seconds(out), 0.05);
        assertEquals(20, MediaInfoTest.frames(out, "v"));
        assertEquals("44100 1 2.0", AudioPadTest.aac(out));
    }

    @Test(timeout = 60000)
    public void laterAudioIsLeftOutWhenTheFirstFileHasNone() throws Exception {
        String a = DrawPadEncodersTest.makeVideo(tmp.getRoot(), "a.mp4");
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, clipWithAudio("b.mp4")), out));
        // video only, as the first file has no audio
        assertTrue(MediaInfoTest.frames(out, "v") > 0);
        assertEquals(0, MediaInfoTest.frames(out, "a"));
    }
}
