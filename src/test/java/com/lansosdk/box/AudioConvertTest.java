/*
 * Tests AudioConcatManager, which joins audio files and millisecond ranges of raw PCM into one
 * output, and WavConverter, which turns a file into wav at a given rate. Each test's output is
 * checked with ffprobe, and where timing matters with ffmpeg's volumedetect, through
 * AudioPadTest's helpers. setUp starts the library and gives it a per-test folder for its
 * temporary files, and the inputs are generated sine tones, some written as headerless 16-bit
 * little-endian PCM.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Concatenation and wav conversion, which run through the native stand-in's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class AudioConvertTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    /**
     * Writes a 440 Hz tone whose container and codec follow the file name's extension, and returns
     * its path.
     */
    private String tone(String name, double seconds, int rate, int channels) throws Exception {
        return AudioPadTest.tone(new File(tmp.getRoot(), name), seconds, rate, channels);
    }

    @Test(timeout = 30000)
    public void concatenatesFilesOfOneCodecAndRate() throws Exception {
        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(mgr.addAudio(tone("a.m4a", 1.0, 44100, 2)));
        assertTrue(mgr.addAudio(tone("b.m4a", 2.0, 44100, 2)));
        String out = mgr.executeConcat();
        mgr.release();
        // 1 s plus 2 s, both 44100 Hz stereo, gives 3.0 s at the same rate and channel count.
        assertEquals("44100 2 3.0", AudioPadTest.probe(out));
    }

    @Test(timeout = 60000)
    public void joinsOtherCodecsAsStereoPcmThroughTheEncoder() throws Exception {
        String mono = tone("mono.m4a", 1.0, 44100, 1);
        File pcm = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "b.pcm"), "-f", "lavfi", "-i",
                "sine=sample_rate=44100:duration=1", "-ac", "2", "-f", "s16le");

        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(mgr.addAudio(mono));
        // The PCM range runs from 0 to 1000 ms of a 2-channel 44100 Hz file, so 1 s of mono plus 1
        // s of PCM gives 2.0 s.
        assertTrue(mgr.addAudioPCM(pcm.getPath(), 2, 44100, 0, 1000, false));
        // the mono track doubled to stereo, then the pcm, encoded to AAC
        assertEquals("44100 2 2.0", AudioPadTest.aac(mgr.executeConcat()));
    }

    @Test(timeout = 60000)
    public void joinsPcmAddedFirstAsItsChannelsAndTrim() throws Exception {
        File mono = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "mono.pcm"), "-f", "lavfi", "-i",
                "sine=sample_rate=44100:duration=1", "-ac", "1", "-f", "s16le");
        File stereo = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "stereo.pcm"), "-f", "lavfi", "-i",
                "sine=sample_rate=44100:duration=3", "-ac", "2", "-f", "s16le");

        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(mgr.addAudioPCM(mono.getPath(), 1, 44100, 0, 1000, false));
        // The second range, 1000 to 2000 ms, takes the middle second of the 3 s stereo file.
        assertTrue(mgr.addAudioPCM(stereo.getPath(), 2, 44100, 1000, 2000, false));
        // 1 s of mono doubled to stereo, then 1 s to 2 s of the stereo pcm; the pcm files stay
        assertEquals("44100 2 2.0", AudioPadTest.aac(mgr.executeConcat()));
        assertTrue(mono.exists() && stereo.exists());
    }

    @Test(timeout = 60000)
    public void trimsPcmToTheMillisecondAndFromTheStart() throws Exception {
        // 3 s of stereo pcm, silent for its first half second
        File pcm = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "a.pcm"), "-f", "lavfi", "-i",
                "sine=sample_rate=44100:duration=3", "-af", "volume=0:enable='lt(t,0.5)'", "-ac", "2", "-f", "s16le");

        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        // Both ranges come from the same file: 1.5 s and then 2.0 s, 3.5 s in all.
        assertTrue(mgr.addAudioPCM(pcm.getPath(), 2, 44100, 0, 1500, false));
        assertTrue(mgr.addAudioPCM(pcm.getPath(), 2, 44100, 500, 2500, false));
        String out = mgr.executeConcat();
        // 0 to 1.5 s, then 0.5 s to 2.5 s, whose tone starts where it is joined
        assertEquals("44100 2 3.5", AudioPadTest.aac(out));
        // Output 0.6 to 1.4 s lies in the first piece's tone; output 1.55 to 1.95 s is source 0.55
        // to 0.95 s of the second piece. Had its 500 ms start been ignored, that stretch would be
        // the source's silent first half second and far quieter, so equal levels within 1 dB prove
        // the trim.
        assertEquals(AudioPadTest.meanVolume(out, 0.6, 1.4), AudioPadTest.meanVolume(out, 1.55, 1.95), 1);
    }

    @Test(timeout = 30000)
    public void convertsMonoToStereoWavAtTheRateAsked() throws Exception {
        WavConverter cvt = new WavConverter();
        String wav = cvt.convertToWav(tone("m.mp3", 1.5, 22050, 1), 44100);
        assertTrue(wav.endsWith(".wav"));
        assertEquals("44100 2 1.5", AudioPadTest.probe(wav));
        // A missing input gives null instead of a path.
        assertNull(cvt.convertToWav(new File(tmp.getRoot(), "missing.mp3").getPath(), 44100));
    }
}
