package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        hostCodecs();
    }

    /** The host's AAC encoder and raw-PCM decoder: pass-through with buffers of 8192 bytes. */
    static void hostCodecs() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, copy);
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

    /** A stereo 44100 Hz wav that the probe reads, whose track for the host's extractor is pcm. */
    static File pcmFile(TemporaryFolder tmp, String name, byte[] pcm) throws Exception {
        File f = new File(tmp.getRoot(), name);
        run("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", "1", f.getPath());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / 4 * 1000000L / 44100);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), format, pcm);
        return f;
    }

    /** 16-bit samples f(i) for i in [0, count). */
    static byte[] samples(int count, java.util.function.IntUnaryOperator f) {
        ByteBuffer b = ByteBuffer.allocate(count * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) b.putShort((short) f.applyAsInt(i));
        return b.array();
    }

    @Test(timeout = 30000)
    public void mixesMainAndSubWithTheirVolumesIntoTheOutput() throws Exception {
        File main = pcmFile(tmp, "main.wav", samples(8 * 2048, i -> (i % 200) * 2 - 200));
        File sub = pcmFile(tmp, "sub.wav", samples(4 * 2048, i -> i % 50 - 25));
        File out = new File(tmp.getRoot(), "mix.m4a");

        AudioPad pad = new AudioPad(RuntimeEnvironment.getApplication(), out.getPath());
        List<Long> progress = new ArrayList<>();
        List<Long> threadProgress = new ArrayList<>();
        boolean[] completed = {false};
        pad.setAudioPadProgressListener((v, us) -> progress.add(us));
        pad.setAudioPadThreadProgressListener((v, us) -> threadProgress.add(us));
        pad.setAudioPadCompletedListener(v -> completed[0] = true);
        AudioLayer mainLayer = pad.addMainAudio(main.getPath());
        assertNotNull(mainLayer);
        mainLayer.setVolume(0.5f);
        pad.addSubAudio(sub.getPath()).setVolume(2.0f);
        assertTrue(pad.start());
        pad.joinSampleEnd();
        shadowOf(Looper.getMainLooper()).idle();

        // main * 0.5, plus sub * 2.0 while the sub track lasts
        byte[] expected = samples(8 * 2048, i -> ((i % 200) * 2 - 200) / 2 + (i < 4 * 2048 ? (i % 50 - 25) * 2 : 0));
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
        assertEquals(8, threadProgress.size());
        assertEquals(threadProgress, progress);
        assertTrue(completed[0]);
    }

    @Test(timeout = 30000)
    public void aFreezeInsertsSilenceAndAMutedSubIsNotMixed() throws Exception {
        byte[] pcm = samples(6 * 2048, i -> i / 2048 + 1);   // chunk k holds k+1
        File main = pcmFile(tmp, "main.wav", pcm);
        File sub = pcmFile(tmp, "sub.wav", samples(6 * 2048, i -> 1000));
        File out = new File(tmp.getRoot(), "mix.m4a");

        AudioPad pad = new AudioPad(RuntimeEnvironment.getApplication(), out.getPath());
        pad.addMainAudio(main.getPath()).addTimeFreeze(50000, 100000);
        pad.addSubAudio(sub.getPath()).setMute(true);
        assertTrue(pad.start());
        pad.joinSampleEnd();

        // chunks at 69659 and 92879 us fall in the freeze: silence, then the file goes on
        ByteBuffer expected = ByteBuffer.allocate(pcm.length + 2 * 4096);
        expected.put(pcm, 0, 3 * 4096).put(new byte[2 * 4096]).put(pcm, 3 * 4096, 3 * 4096);
        assertArrayEquals(expected.array(), Files.readAllBytes(out.toPath()));
    }
}
