/*
 * Reads media metadata through MediaInfoReader and BoxMediaInfo from files generated on the ffmpeg
 * command line. It also holds the static helpers the other media tests share: ffmpeg writes a
 * file, frames and seconds measure one with ffprobe, and colorMp4 makes a one-colour clip. prepare
 * has to succeed before fields such as vWidth or aSampleRate are read.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
    }

    /** Runs Debian's ffmpeg with the arguments, writing out; the media tests share it. */
    static File ffmpeg(File out, String... args) throws Exception {
        // -y lets ffmpeg overwrite the output, which TemporaryFolder.newFile has already created
        // empty, and -v error limits the log to errors; the output path goes last, after every
        // option.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        // inheritIO sends ffmpeg's messages to the test console, and a non-zero exit fails the
        // calling test at once.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** Frames (packets) of the file's first stream of a kind ("v" or "a"), as ffprobe counts them; 0 if none. */
    static int frames(String path, String kind) throws Exception {
        // -count_packets makes ffprobe read the whole stream to fill nb_read_packets, and csv=p=0
        // prints the bare number; a missing stream prints nothing.
        String n = AudioPadTest.run("ffprobe", "-v", "error", "-select_streams", kind + ":0", "-count_packets",
                "-show_entries", "stream=nb_read_packets", "-of", "csv=p=0", path).trim();
        return n.isEmpty() ? 0 : Integer.parseInt(n);
    }

    /** The file's duration in seconds, as ffprobe reads it. */
    static double seconds(String path) throws Exception {
        return Double.parseDouble(AudioPadTest.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).trim());
    }

    /** A video of one colour, w x h at 10 fps, mpeg4 in mp4. */
    static File colorMp4(File out, String color, int w, int h, double seconds) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "color=c=" + color + ":size=" + w + "x" + h + ":rate=10:duration=" + seconds,
                "-c:v", "mpeg4", "-q:v", "2");
    }

    @Test(timeout = 30000)
    public void readsAVideoWithAudioAndAGif() throws Exception {
        // -shortest ends the output at the shorter of the one-second video and audio, and -ac 2
        // makes the audio stereo for the channel check.
        File raw = ffmpeg(tmp.newFile("raw.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=1",
                "-f", "lavfi", "-i", "sine=sample_rate=44100:duration=1", "-ac", "2", "-c:v", "mpeg4", "-b:v", "200k",
                "-c:a", "aac", "-shortest");
        // ffmpeg 5 turns this tag into the track matrix that Android reads as 90 degrees clockwise.
        File mp4 = ffmpeg(tmp.newFile("clip.mp4"), "-i", raw.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=270");

        MediaInfoReader info = new MediaInfoReader(mp4.getPath());
        assertTrue(info.prepare());
        assertTrue(info.isHaveVideo());
        assertTrue(info.isHaveAudio());
        assertEquals("mp4", info.fileSuffix);
        // The codec size stays 160x120 as coded, while vWidth and getHeight give the shown size
        // after 90 degrees, 120x160.
        assertEquals(160, info.vCodecWidth);
        assertEquals(120, info.vCodecHeight);
        assertEquals(90f, info.vRotateAngle, 0f);
        assertEquals(120, info.vWidth);
        assertEquals(160, info.getHeight());
        assertEquals(1.0f, info.vDuration, 0.05f);
        assertEquals(25f, info.vFrameRate, 0.01f);
        assertTrue(info.vBitRate > 0);
        assertEquals(44100, info.aSampleRate);
        assertEquals(2, info.aChannels);
        assertTrue(info.aBitRate > 0);
        assertEquals(1.0f, info.aDuration, 0.05f);
        assertEquals("aac", info.aCodecName);

        // A 0.5 s GIF at 10 fps and 64x48, with no audio stream.
        File gif = ffmpeg(tmp.newFile("anim.gif"), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=0.5");
        BoxMediaInfo gifInfo = new BoxMediaInfo(gif.getPath());
        assertTrue(gifInfo.prepare());
        assertEquals(64, gifInfo.vWidth);
        assertEquals(48, gifInfo.vHeight);
        assertEquals(10f, gifInfo.vFrameRate, 0.01f);
        assertEquals(0.5f, gifInfo.vDuration, 0.05f);
        assertFalse(gifInfo.isHaveAudio());
    }

    @Test(timeout = 10000)
    public void failsOnMissingAndNonMediaFiles() throws Exception {
        // false is passed as the second argument for both the missing file and the text file; a
        // null path must also make prepare fail rather than throw.
        assertFalse(new BoxMediaInfo(new File(tmp.getRoot(), "none.mp4").getPath(), false).prepare());
        assertFalse(new BoxMediaInfo(null).prepare());
        // This file has an .mp4 name but holds text, so the suffix alone must not make it count as
        // media, and no video is reported after the failed prepare.
        File text = tmp.newFile("notes.mp4");
        try (FileWriter w = new FileWriter(text)) {
            w.write("not a media file, only some text.");
        }
        BoxMediaInfo info = new BoxMediaInfo(text.getPath(), false);
        assertFalse(info.prepare());
        assertFalse(info.isHaveVideo());
    }
}
