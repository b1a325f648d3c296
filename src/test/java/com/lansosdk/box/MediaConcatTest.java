package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaConcatTest.TimedExtractor.class)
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

    private static final int SAMPLE = 100;

    /** Registers a file with a video track of 3 samples and, if audio, an audio track of 2. */
    private String register(String name, int videoByte, int audioByte) {
        String path = new File(tmp.getRoot(), name).getPath();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 48);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, fill(3 * SAMPLE, videoByte));
        if (audioByte > 0) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, fill(2 * SAMPLE, audioByte));
        }
        return path;
    }

    private static byte[] fill(int n, int value) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    private static byte[] join(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    @Test(timeout = 10000)
    public void writesEverySampleOfBothFilesInOrder() throws Exception {
        String a = register("a.mp4", 1, 2);
        String b = register("b.mp4", 3, 4);
        File out = new File(tmp.getRoot(), "out.mp4");
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, b), out.getPath()));
        // The host's muxer writes the sample bytes as they come: video then audio of each file.
        assertArrayEquals(join(fill(300, 1), fill(200, 2), fill(300, 3), fill(200, 4)), Files.readAllBytes(out.toPath()));
    }

    @Test(timeout = 10000)
    public void laterAudioIsLeftOutWhenTheFirstFileHasNone() throws Exception {
        String a = register("a.mp4", 1, 0);
        String b = register("b.mp4", 3, 4);
        File out = new File(tmp.getRoot(), "out.mp4");
        assertTrue(new VideoConcat().concatVideo(Arrays.asList(a, b), out.getPath()));
        assertArrayEquals(join(fill(300, 1), fill(300, 3)), Files.readAllBytes(out.toPath()));
    }
}
