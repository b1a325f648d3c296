/*
 * Tests MicLine under Robolectric, with the shadowed AudioRecord fed by MicRecorderTest's counting
 * source, so each sample of read n holds the value n. Before each test, LanSoEditorBox is
 * initialised and its temp directory is pointed into a fresh temporary folder. The first test
 * starts a muxer, attaches it to a MicLine and checks what lands in the MP4: only the reads the
 * listener keeps, scaled by the volume. The other tests cover the PCM-only file and a microphone
 * that cannot be opened.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts the reads the source has served; it is bumped on the capture thread and read here, so
     * it is atomic.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        ShadowAudioRecord.setSource(MicRecorderTest.countingMic(reads));
    }

    @Test(timeout = 60000)
    public void feedsTheMuxerWhatTheListenerKeepsAtItsVolume() throws Exception {
        String out = new File(tmp.getRoot(), "v.mp4").getPath();
        MediaEncodeMuxer muxer = new MediaEncodeMuxer();
        // Both tracks are configured before start: 320x240 video at 25 fps, and 44.1 kHz stereo
        // audio.
        muxer.configureVideo(320, 240, 1000000, 25, out);
        muxer.configureAudio(44100, 2, 64000);
        muxer.start();
        muxer.drainVideo(false);         // the pad's part: the video track's format

        MicLine mic = new MicLine(false);
        mic.setVolume(2.0f);
        // keeps the even reads only
        mic.setOnMicDataListener(pcm -> (pcm[0] & 1) == 0 ? pcm : null);
        mic.attachMuxer(muxer);
        mic.start();
        // Waits for 60 reads; if the capture never reads, the 60 s timeout ends the test.
        while (reads.get() < 60) {
            Thread.sleep(10);
        }
        mic.stopCapture();
        muxer.release();

        // a frame of 1024 samples for each kept read, but those still queued at the stop
        String[] info = AudioPadTest.aac(out).split(" ");
        assertEquals("44100 2", info[0] + " " + info[1]);
        long frames = AudioPadTest.chunks(out);
        assertTrue(frames > 0);
        // At most one frame for each even read, so no more than half the reads.
        assertTrue(frames <= reads.get() / 2);
        // frame k holds read 2(k+1), doubled by the volume
        double sum = 0;
        for (int k = 0; k < frames; k++) {
            // Frame k carries read 2(k+1), doubled by the volume to 4(k+1), whose square is
            // 16(k+1)²; for k = 0 that is read 2, value 4, square 16.
            sum += 16.0 * (k + 1) * (k + 1);
        }
        // Expected level is the mean power against full scale in dB, with 1 dB of tolerance; with
        // one frame, 10·log10(16/2³⁰) ≈ −78.3.
        assertEquals(10 * Math.log10(sum / frames / 32768 / 32768), AudioPadTest.meanVolume(out, 0, 60), 1);
    }

    @Test(timeout = 30000)
    public void pcmOnlyWritesTheStereoPcmToItsFile() throws Exception {
        MicLine mic = new MicLine(true);
        // No muxer is given; only the PCM file is checked.
        mic.attachMuxer(null);
        mic.start();
        Thread.sleep(300);
        mic.stopCapture();
        byte[] pcm = Files.readAllBytes(Paths.get(mic.pcmPath));
        // every 2048-byte mono read becomes 4096 bytes of stereo holding the same samples
        assertEquals(reads.get() * 4096, pcm.length);
        // The last sample, read little-endian (low byte unsigned, high byte shifted), equals the
        // last read's number; 300 reads end in the bytes 0x2C 0x01.
        assertEquals(reads.get(), (pcm[pcm.length - 2] & 0xff) | (pcm[pcm.length - 1] << 8));
    }

    @Test(timeout = 20000)
    @Config(shadows = MicRecorderTest.BusyMic.class)
    public void startAndStopReturnWhenTheMicCannotBeOpened() {
        MicLine mic = new MicLine(false);
        mic.attachMuxer(null);
        mic.start();
        mic.stopCapture();
        // the capture thread has ended and released the microphone
        assertNull(mic.audioRecord);
    }
}
