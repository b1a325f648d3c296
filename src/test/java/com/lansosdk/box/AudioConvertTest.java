package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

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

    private String tone(String name, double seconds, int rate, int channels) throws Exception {
        File f = new File(tmp.getRoot(), name);
        AudioPadTest.run("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate + ":duration=" + seconds,
                "-ac", String.valueOf(channels), f.getPath());
        return f.getPath();
    }

    @Test(timeout = 30000)
    public void concatenatesFilesOfOneCodecAndRate() throws Exception {
        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(mgr.addAudio(tone("a.m4a", 1.0, 44100, 2)));
        assertTrue(mgr.addAudio(tone("b.m4a", 2.0, 44100, 2)));
        String out = mgr.executeConcat();
        mgr.release();
        assertEquals("44100 2 3.0", AudioPadTest.probe(out));
    }

    @Test(timeout = 30000)
    public void joinsOtherCodecsAsStereoPcmThroughTheEncoder() throws Exception {
        AudioPadTest.hostCodecs();
        String mono = tone("mono.m4a", 1.0, 44100, 1);
        byte[] track = AudioPadTest.samples(4 * 2048, i -> i % 300 - 150);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mono), format, track);
        File pcm = new File(tmp.getRoot(), "b.pcm");
        byte[] stereo = AudioPadTest.samples(3 * 2048, i -> i % 7);
        Files.write(pcm.toPath(), stereo);

        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(mgr.addAudio(mono));
        assertTrue(mgr.addAudioPCM(pcm.getPath(), 2, 44100, 0, 1000, false));
        String out = mgr.executeConcat();

        // the mono track doubled to stereo, then the pcm; the host's encoder passes them through
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(AudioPadTest.samples(8 * 2048, i -> i / 2 % 300 - 150));
        expected.write(stereo);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(Paths.get(out)));
    }

    @Test(timeout = 30000)
    public void joinsPcmAddedFirstAsItsChannelsAndTrim() throws Exception {
        AudioPadTest.hostCodecs();
        File mono = new File(tmp.getRoot(), "mono.pcm");
        Files.write(mono.toPath(), AudioPadTest.samples(2048, i -> i % 300 - 150));
        File stereo = new File(tmp.getRoot(), "stereo.pcm");
        byte[] threeSeconds = AudioPadTest.samples(3 * 88200, i -> i % 7);
        Files.write(stereo.toPath(), threeSeconds);

        AudioConcatManager mgr = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(mgr.addAudioPCM(mono.getPath(), 1, 44100, 0, 1000, false));
        assertTrue(mgr.addAudioPCM(stereo.getPath(), 2, 44100, 1000, 2000, false));
        String out = mgr.executeConcat();

        // the mono pcm doubled to stereo, then 1 s to 2 s of the stereo pcm, then the silence that
        // fills the encoder's last 4096-byte frame; the pcm files stay
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(AudioPadTest.samples(2 * 2048, i -> i / 2 % 300 - 150));
        expected.write(threeSeconds, 176400, 176400);
        expected.write(new byte[4096 - expected.size() % 4096]);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(Paths.get(out)));
        assertTrue(mono.exists() && stereo.exists());
    }

    @Test(timeout = 30000)
    public void convertsMonoToStereoWavAtTheRateAsked() throws Exception {
        WavConverter cvt = new WavConverter();
        String wav = cvt.convertToWav(tone("m.mp3", 1.5, 22050, 1), 44100);
        assertTrue(wav.endsWith(".wav"));
        assertEquals("44100 2 1.5", AudioPadTest.probe(wav));
        assertNull(cvt.convertToWav(new File(tmp.getRoot(), "missing.mp3").getPath(), 44100));
    }
}
