package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** Makes an mp3 with Debian's ffmpeg and registers it with the host's extractor. */
    static byte[] makeMp3(File out, double seconds) throws Exception {
        MediaInfoTest.ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + seconds,
                "-ac", "2", "-b:a", "128k");
        byte[] data = Files.readAllBytes(out.toPath());
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1000000));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(out.getPath()), format, data);
        return data;
    }

    @Test(timeout = 60000)
    public void feedsTheAudioLineUntilTheFileEnds() throws Exception {
        File mp3 = tmp.newFile("music.mp3");
        byte[] data = makeMp3(mp3, 1.0);

        AudioLine line = new AudioLine(2, 44100, 128000);
        line.prepare();
        AudioPlayer player = new AudioPlayer(mp3.getPath(), line);
        player.start();
        Thread.sleep(200);               // nothing is lost before the line records
        line.start();
        while (player.isRunning()) {
            Thread.sleep(10);
        }
        // The host's decoder passes bytes through, so every whole frame of the file arrives.
        int frames = Math.round(line.ptsOffsetNs / (1024 * 1e9f / 44100));
        assertEquals(data.length / line.getFrameSize(), frames);
        assertTrue(line.startTimeUs > 0);
        player.stop();
        line.stop();
        assertFalse(player.isRunning());
    }
}
