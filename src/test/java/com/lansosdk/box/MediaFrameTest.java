/*
 * Checks frame-by-frame decoding of short mpeg4 clips made by MediaInfoTest.colorMp4 and ffmpeg.
 * It covers BoxFrameReader pulled through getBitmap or getBuffer, LanSongGetMVFrame combining a
 * video with a mask video, the VideoFrameDecoder thread, MVLayer reaching its end, and
 * ExtractVideoFrame callbacks. Each test prepares a reader and pulls frames until it gets null or
 * an end flag, then compares counts, microsecond timestamps and pixel colours. The default clip is
 * 64x48 magenta at 10 fps for one second, so ten frames at 0 to 900000 us are expected.
 */
package com.lansosdk.box;

import static com.lansosdk.box.MediaInfoTest.colorMp4;
import static com.lansosdk.box.MediaInfoTest.ffmpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Magenta reads the same in either byte order a host's bitmaps may use. */
    private File video;

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        video = colorMp4(tmp.newFile("magenta.mp4"), "magenta", 64, 48, 1);
    }

    /**
     * Compares channel by channel, allowing 8 for alpha and 12 for each colour to absorb lossy
     * mpeg4 and YUV conversion.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.alpha(expected), Color.alpha(actual), 8);
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }

    @Test(timeout = 20000)
    public void frameReaderGivesEveryFrameOnceThenEnds() throws Exception {
        BoxFrameReader reader = new BoxFrameReader(video.getPath());
        assertTrue(reader.prepare());
        List<Long> times = new ArrayList<>();
        Bitmap first = null;
        // getBitmap(false) returns null once the frames run out, which ends the loop; the first
        // bitmap is kept for the size and colour checks.
        for (Bitmap b; (b = reader.getBitmap(false)) != null; ) {
            if (first == null) first = b;
            times.add(reader.getTimestamp());
        }
        assertTrue(reader.isEnd());
        assertEquals(10, times.size());
        assertEquals(0L, (long) times.get(0));
        assertEquals(900000L, (long) times.get(9));
        assertEquals(64, first.getWidth());
        assertColor(Color.MAGENTA, first.getPixel(20, 20));
        reader.release();
    }

    @Test(timeout = 20000)
    public void atItsEndTheReaderKeepsTheLastFrameThenPlaysFromTheStartAgain() throws Exception {
        BoxFrameReader reader = new BoxFrameReader(video.getPath());
        assertTrue(reader.prepare());
        Bitmap last = null;
        for (int i = 0; i < 10; i++) {
            last = reader.getBitmap(false);
        }
        // After the tenth frame, a call with true hands back the same bitmap object instead of
        // null, and the reader reports its end.
        assertSame(last, reader.getBitmap(true));
        assertTrue(reader.isEnd());
        IntBuffer frame = null;
        // getBuffer then starts again from the first frame, so ten calls give timestamps 0, 100000
        // and on through 900000.
        for (int i = 0; i < 10; i++) {
            frame = reader.getBuffer();
            assertEquals(i * 100000L, reader.getTimestamp());
        }
        // isEnd stays false after the tenth buffer; only the eleventh call, which returns the same
        // buffer and keeps 900000, sets it.
        assertFalse(reader.isEnd());
        assertSame(frame, reader.getBuffer());
        assertTrue(reader.isEnd());
        assertEquals(900000L, reader.getTimestamp());
        reader.release();
    }

    @Test(timeout = 20000)
    public void mvFrameTakesColourFromTheVideoAndAlphaFromTheMask() throws Exception {
        File mask = colorMp4(tmp.newFile("mask.mp4"), "gray", 64, 48, 1);
        LanSongGetMVFrame mv = new LanSongGetMVFrame(video.getPath(), mask.getPath());
        assertTrue(mv.prepare());
        // Magenta is 255,0,255, so at alpha near 128 the premultiplied value is about 128,0,128.
        Bitmap b = mv.getMVFrame();
        // Gray mask: half alpha; the host's bitmap gives back the premultiplied colour as stored.
        assertColor(Color.argb(128, 128, 0, 128), b.getPixel(5, 5));
        int frames = 1;
        while (mv.getMVFrame() != null) {
            frames++;
        }
        assertEquals(10, frames);
        assertTrue(mv.isEnd());
        // after the end a position is still reachable
        b = mv.getMVFrame(500000);
        // Asking for 500000 us lands on that exact timestamp and clears the end flag set by the
        // earlier run.
        assertEquals(500000L, mv.getCurrentFramePts());
        assertColor(Color.argb(128, 128, 0, 128), b.getPixel(60, 40));
        assertFalse(mv.isEnd());
        mv.release();
    }

    @Test(timeout = 20000)
    public void frameReaderTurnsARotatedFileAndScalesTheMaskToIt() throws Exception {
        File raw = ffmpeg(tmp.newFile("raw.mp4"), "-f", "lavfi", "-i",
                "color=c=white:size=64x48:rate=10:duration=0.3,drawbox=x=32:w=32:h=48:color=black:t=fill", "-c:v", "mpeg4", "-q:v", "2");
        // ffmpeg 5 turns this tag into the matrix read as 90 degrees clockwise: white on top, black below
        File turned = ffmpeg(tmp.newFile("turned.mp4"), "-i", raw.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=270");
        // a mask twice the 48x64 shown size: white on its left two thirds, black on the rest
        File mask = ffmpeg(tmp.newFile("mask.mp4"), "-f", "lavfi", "-i",
                "color=c=white:size=96x128:rate=10:duration=0.3,drawbox=x=64:w=32:h=128:color=black:t=fill", "-c:v", "mpeg4", "-q:v", "2");

        // The mask is scaled to the 48x64 shown size, half of 96x128, so its black band starting
        // at x=64 lands at x=32.
        BoxFrameReader reader = new BoxFrameReader(turned.getPath(), mask.getPath());
        assertTrue(reader.prepare());
        Bitmap b = reader.getBitmap(false);
        // A width of 48 shows that the rotation was applied. (10,10) lies in the white top and
        // (10,54) in the black bottom.
        assertEquals(48, b.getWidth());
        assertColor(Color.WHITE, b.getPixel(10, 10));
        assertColor(Color.BLACK, b.getPixel(10, 54));
        // (40,10) is past x=32, where the scaled mask is black, so its alpha is about 0.
        assertEquals(0, Color.alpha(b.getPixel(40, 10)), 8);
        reader.release();
    }

    @Test(timeout = 20000)
    public void anMvDecoderStartedAgainBeforeItHasPreparedRunsOneThread() throws Exception {
        // Video and mask are the same file. start is called twice before any frame exists, to
        // check that the second call adds no second decode thread.
        VideoFrameDecoder decoder = new VideoFrameDecoder(video.getPath(), video.getPath(), 64, 48);
        decoder.start();
        decoder.start();
        while (decoder.pollFrame() == null) {
            Thread.sleep(5);
        }
        int threads = 0;
        // Counts stack frames of VideoFrameDecoder.run across all live threads; each running
        // decode thread contributes one, so exactly one is expected.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement s : stack) {
                threads += s.getClassName().equals(VideoFrameDecoder.class.getName()) && s.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, threads);
        decoder.stop();
    }

    @Test(timeout = 30000)
    public void clipsWhoseWidthIsNoMultipleOf16DecodeWithTheirPixelsAndPlayToTheirEnd() throws Exception {
        // Widths 120 and 100 are not multiples of 16; each clip lasts one second at 10 fps.
        for (int[] size : new int[][]{{120, 90}, {100, 60}}) {
            int w = size[0], h = size[1];
            // white on the left half, black on the right half to the last column
            File clip = ffmpeg(tmp.newFile(w + ".mp4"), "-f", "lavfi", "-i", "color=c=white:size=" + w + "x" + h
                    + ":rate=10:duration=1,drawbox=x=" + w / 2 + ":w=" + w / 2 + ":h=" + h + ":color=black:t=fill", "-c:v", "mpeg4", "-q:v", "2");
            BoxFrameReader reader = new BoxFrameReader(clip.getPath());
            assertTrue(reader.prepare());
            int frames = 0;
            for (Bitmap b; (b = reader.getBitmap(false)) != null; frames++) {
                assertEquals(w, b.getWidth());
                // The bottom row is read at both edges: column 0 must be white and the last column
                // black, so every pixel up to the edge survives decoding.
                assertColor(Color.WHITE, b.getPixel(0, h - 1));
                assertColor(Color.BLACK, b.getPixel(w - 1, h - 1));
            }
            assertEquals(10, frames);
            reader.release();

            // The same clip serves as video and mask with the INVISIBLE end mode, and the loop
            // below stops only once the end listener has set the flag.
            MVLayer layer = new MVLayer(clip.getPath(), clip.getPath(), false, true, 320, 240, DrawPadUpdateMode.AUTO_FLUSH);
            layer.setEndMode(MVLayerENDMode.INVISIBLE);
            final boolean[] ended = {false};
            layer.setOnMVLayerEndListener(l -> ended[0] = true);
            layer.initFilters();
            while (!ended[0]) {   // as the pad's thread draws it, frame by frame
                layer.isRenderable();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(2);
            }
            // The last frame shown is the tenth, at 900000 us.
            assertEquals(900000L, layer.getCurrentFramePts());
            layer.releaseResources();
        }
    }

    @Test(timeout = 20000)
    public void extractVideoFrameRunsToItsCompletedCallback() throws Exception {
        final List<Long> frames = new ArrayList<>();
        final boolean[] completed = {false};
        // An anonymous subclass records each frame's timestamp and sets the flag when onCompleted
        // runs.
        ExtractVideoFrame extract = new ExtractVideoFrame(video.getPath()) {
            @Override
            protected void onReceiveBitmap(Bitmap bmp, long ptsUs) {
                frames.add(ptsUs);
            }

            @Override
            protected void onCompleted() {
                completed[0] = true;
            }
        };
        assertTrue(extract.start());
        // Robolectric runs work posted to the main looper only when the test idles it, so the loop
        // idles it on each pass until onCompleted has set the flag.
        while (!completed[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(extract.isRunning());
        assertEquals(10, frames.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(i * 100000L, (long) frames.get(i));
        }
        // A file that does not exist makes start return false.
        assertFalse(new ExtractVideoFrame(new File(tmp.getRoot(), "none.mp4").getPath()).start());
    }
}
