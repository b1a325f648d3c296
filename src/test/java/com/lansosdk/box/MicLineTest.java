package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class MicLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AtomicInteger reads = new AtomicInteger();
    /** What the muxer's AAC encoder is given. */
    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        ShadowAudioRecord.setSource(MicRecorderTest.countingMic(reads));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            synchronized (encoded) {
                byte[] b = new byte[in.remaining()];
                in.get(b);
                encoded.write(b, 0, b.length);
                out.put(b);
            }
        }));
    }

    @Test(timeout = 20000)
    public void feedsTheMuxerWhatTheListenerKeepsAtItsVolume() throws Exception {
        MediaEncodeMuxer muxer = new MediaEncodeMuxer();
        muxer.configureVideo(320, 240, 1000000, 25, new File(tmp.getRoot(), "v.mp4").getPath());
        muxer.configureAudio(44100, 2, 64000);
        muxer.start();

        MicLine mic = new MicLine(false);
        mic.setVolume(2.0f);
        // keeps the even reads only
        mic.setOnMicDataListener(pcm -> (pcm[0] & 1) == 0 ? pcm : null);
        mic.attachMuxer(muxer);
        mic.start();
        Thread.sleep(300);
        mic.stopCapture();

        byte[] got;
        synchronized (encoded) {
            got = encoded.toByteArray();
        }
        assertTrue(got.length > 10 * 4096);
        assertEquals(0, got.length % 4096);
        for (int i = 0; i < got.length; i += 2) {
            // block k holds read 2(k+1), doubled by the volume
            assertEquals(4 * (i / 4096 + 1), (got[i] & 0xff) | (got[i + 1] << 8));
        }
    }
}
