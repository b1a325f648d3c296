package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioPadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    /** Runs Debian's ffmpeg, or ffprobe when the first argument is "ffprobe"; returns its output. */
    static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        if (!"ffprobe".equals(args[0])) {
            cmd.addAll(0, Arrays.asList("ffmpeg", "-v", "error", "-y"));
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
        assertEquals(sb.toString(), 0, p.waitFor());
        return sb.toString();
    }

    /** "rate channels duration" of the first audio stream, as ffprobe reads the file. */
    static String probe(String path) throws Exception {
        String[] v = run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=sample_rate,channels:format=duration", "-of", "csv=p=0", path).trim().split("[,\\n]");
        return v[0] + " " + v[1] + " " + String.format("%.1f", Double.parseDouble(v[2]));
    }

    /** probe(path) of a file whose first audio stream is AAC. */
    static String aac(String path) throws Exception {
        assertEquals("aac", run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", path).trim());
        return probe(path);
    }

    /** The file's length in 1024-sample frames at 44100 Hz, as ffprobe reads it. */
    static long chunks(String path) throws Exception {
        return Math.round(MediaInfoTest.seconds(path) * 44100 / 1024);
    }

    /** A 440 Hz sine of the given length, rate and channels, in the format the name asks for. */
    static String tone(File out, double seconds, int rate, int channels) throws Exception {
        return MediaInfoTest.ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + rate
                + ":duration=" + seconds, "-ac", String.valueOf(channels)).getPath();
    }

    /** The mean volume in dB of the file between two times (seconds), as ffmpeg's volumedetect reads it. */
    static double meanVolume(String path, double from, double to) throws Exception {
        String log = run("-v", "info", "-ss", String.valueOf(from), "-t", String.valueOf(to - from), "-i", path,
                "-af", "volumedetect", "-f", "null", "-");
        Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(log);
        assertTrue(log, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test(timeout = 60000)
    public void mixesMainAndSubWithTheirVolumesIntoTheOutput() throws Exception {
        String main = tone(new File(tmp.getRoot(), "main.m4a"), 1.0, 44100, 2);
        String sub = tone(new File(tmp.getRoot(), "sub.m4a"), 0.5, 44100, 2);
        String out = new File(tmp.getRoot(), "mix.m4a").getPath();

        AudioPad pad = new AudioPad(RuntimeEnvironment.getApplication(), out);
        List<Long> progress = new ArrayList<>();
        List<Long> threadProgress = new ArrayList<>();
        boolean[] completed = {false};
        pad.setAudioPadProgressListener((v, us) -> progress.add(us));
        pad.setAudioPadThreadProgressListener((v, us) -> threadProgress.add(us));
        pad.setAudioPadCompletedListener(v -> completed[0] = true);
        AudioLayer mainLayer = pad.addMainAudio(main);
        assertNotNull(mainLayer);
        mainLayer.setVolume(0.5f);
        pad.addSubAudio(sub).setVolume(2.0f);
        assertTrue(pad.start());
        pad.joinSampleEnd();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("44100 2 1.0", aac(out));
        // both tones start in phase: main * 0.5 + sub * 2.0 is 2.5 times the tone (+8 dB) while
        // the sub lasts, then main * 0.5 (-6 dB)
        double level = meanVolume(main, 0, 1);
        assertEquals(level + 8, meanVolume(out, 0.05, 0.45), 1);
        assertEquals(level - 6, meanVolume(out, 0.55, 0.95), 1);
        // a progress for each 1024-sample chunk written
        assertEquals(chunks(out), threadProgress.size());
        assertEquals(threadProgress, progress);
        assertTrue(completed[0]);
    }

    @Test(timeout = 60000)
    public void aFreezeInsertsSilenceAndAMutedSubIsNotMixed() throws Exception {
        String main = tone(new File(tmp.getRoot(), "main.m4a"), 1.0, 44100, 2);
        String sub = tone(new File(tmp.getRoot(), "sub.m4a"), 1.0, 44100, 2);
        String out = new File(tmp.getRoot(), "mix.m4a").getPath();

        AudioPad pad = new AudioPad(RuntimeEnvironment.getApplication(), out);
        pad.addMainAudio(main).addTimeFreeze(200000, 700000);
        pad.addSubAudio(sub).setMute(true);
        assertTrue(pad.start());
        pad.joinSampleEnd();

        // half a second of silence at 0.2 s, then the main goes on alone
        assertEquals("44100 2 1.5", aac(out));
        assertTrue(meanVolume(out, 0.3, 0.6) < -60);
        assertEquals(meanVolume(main, 0, 1), meanVolume(out, 0.8, 1.4), 1);
    }

    @Test(timeout = 60000)
    public void aRepeatCarriesOnlyTheSoundOfItsRange() throws Exception {
        // 2 s of main: silent for its first second, then the tone
        String main = MediaInfoTest.ffmpeg(new File(tmp.getRoot(), "main.wav"), "-f", "lavfi", "-i",
                "aevalsrc=sin(2*PI*440*t)*gte(t\\,1)/8:s=44100:d=2", "-ac", "2").getPath();
        String out = new File(tmp.getRoot(), "mix.m4a").getPath();

        AudioPad pad = new AudioPad(RuntimeEnvironment.getApplication(), out);
        pad.addMainAudio(main).addTimeRepeat(500000, 990000, 1);
        assertTrue(pad.start());
        pad.joinSampleEnd();

        // 0 s to 0.99 s, then from 0.5 s again to the end: silent up to the tone at 1.5 s, with no
        // tone from past the range at the jump back
        assertEquals("44100 2 2.5", aac(out));
        assertTrue(meanVolume(out, 0, 1.4) < -60);
        assertEquals(meanVolume(main, 1, 2), meanVolume(out, 1.6, 2.4), 1);
    }

    @Test(timeout = 60000)
    public void aMainTrimmedFromTheStartEndsAtTheTrimsEnd() throws Exception {
        String main = tone(new File(tmp.getRoot(), "main.m4a"), 2.0, 44100, 2);
        String out = new File(tmp.getRoot(), "mix.m4a").getPath();

        AudioPad pad = new AudioPad(RuntimeEnvironment.getApplication(), out);
        pad.addMainAudio(main, 0, 1000000);
        assertTrue(pad.start());
        pad.joinSampleEnd();

        assertEquals("44100 2 1.0", aac(out));
    }
}
