/*
 * Drives layers either directly, without a pad, or through LayerTest.runPad, recording the
 * presentation time or frame contents they expose at each step. GifLayer, MVLayer, MvLayer and
 * VideoLayer are built from clips made with ffmpeg. A test calls initFilters before polling, polls
 * isRenderable or canDecodeFrame with updatePresentationTime, and ends with releaseResources. A
 * layer reports the same time over many polls, so addNew keeps one entry per frame and the lists
 * can be compared with exact timestamp sequences.
 */
package com.lansosdk.box;

import static com.lansosdk.box.MediaInfoTest.colorMp4;
import static com.lansosdk.box.MediaInfoTest.ffmpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
    }

    /** Adds t to the list when it differs from the last one. */
    private static void addNew(List<Long> list, long t) {
        // The comparison unboxes the stored Long, so values are compared, not references.
        if (list.isEmpty() || list.get(list.size() - 1) != t) list.add(t);
    }

    @Test(timeout = 20000)
    public void gifLayerAdvancesFrameByFrameAndLoops() throws Exception {
        File gif = ffmpeg(tmp.newFile("anim.gif"), "-f", "lavfi", "-i", "color=c=blue:size=64x48:rate=10:duration=0.5");
        GifLayer layer = new GifLayer(gif.getPath(), 320, 240, null, DrawPadUpdateMode.AUTO_FLUSH);
        assertEquals(64, layer.layerWidth);
        layer.initFilters();
        List<Long> pts = new ArrayList<>();
        addNew(pts, layer.currentPts); // the first frame, decoded at creation
        // Polls for 900 ms, long enough to run past the GIF's five frames into its second loop.
        long end = System.currentTimeMillis() + 900;
        while (System.currentTimeMillis() < end) {
            layer.isRenderable();
            addNew(pts, layer.currentPts);
            Thread.sleep(2);
        }
        // 100 ms a frame, on past the 5 frames of the GIF as it starts again
        assertTrue(pts.toString(), pts.size() >= 7);
        for (int i = 0; i < pts.size(); i++) {
            // Timestamps keep rising by 100000 across the loop point instead of returning to 0, so
            // the second loop's first frame reads 500000.
            assertEquals(i * 100000L, (long) pts.get(i));
        }
        assertEquals(500000L, layer.loopOffset); // one loop, the GIF's length
        // the pixels of the file, bytes R, G, B, A in memory as the GL_RGBA upload reads them
        int pixel = layer.frameBuffer.get(0);
        // The check expects full alpha in the top byte, blue above 150 in bits 16 to 23, and red
        // and green below 40; the hex value serves as the failure message.
        assertTrue(Integer.toHexString(pixel), pixel >>> 24 == 0xff && ((pixel >> 16) & 0xff) > 150
                && (pixel & 0xff) < 40 && ((pixel >> 8) & 0xff) < 40);
        layer.releaseResources();
        assertTrue(decodeThreadEnds(layer, GifLayer.class));
    }

    /** Whether the layer's decode thread ends within two seconds. */
    private static boolean decodeThreadEnds(Layer layer, Class<?> c) throws Exception {
        // Reads the executor field declared in c by reflection through LayerTest.field;
        // awaitTermination returns false if the thread is still running after the wait.
        return ((ExecutorService) LayerTest.field(layer, c, "executor")).awaitTermination(2, TimeUnit.SECONDS);
    }

    @Test(timeout = 30000)
    public void gifLayerInAPadShowsEachFrameForItsLengthInEveryLoop() throws Exception {
        // Four frames of 100 ms, and a pad frame every 50 ms for a second: two and a half loops.
        File gif = ffmpeg(tmp.newFile("four.gif"), "-f", "lavfi", "-i", "testsrc=size=32x24:rate=10:duration=0.4");
        final GifLayer[] layer = new GifLayer[1];
        final List<Integer> decoded = new ArrayList<>();
        // Each pad frame hashes the GIF layer's current frame buffer, so identical pictures give
        // equal hashes and a change marks a newly decoded frame.
        LayerTest.runPad(20, pad -> layer[0] = pad.addGifLayer(gif.getPath()),
                pad -> decoded.add(Arrays.hashCode(layer[0].frameBuffer.array())));
        // The next frame is decoded as each one is shown: count the pad frames each is shown for.
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < decoded.size(); i++) {
            // Run-length counting: a new count starts whenever the hash changes, and otherwise the
            // last count grows by one.
            if (i == 0 || !decoded.get(i).equals(decoded.get(i - 1))) shown.add(0);
            shown.set(shown.size() - 1, shown.get(shown.size() - 1) + 1);
        }
        // The first and the last are cut by the pad's start and end.
        assertTrue(shown.toString(), shown.size() > 8);
        // Every inner frame must be shown for exactly two pad frames, 100 ms of GIF time at 50 ms
        // per pad frame, in every loop.
        assertEquals(Collections.nCopies(shown.size() - 2, 2), shown.subList(1, shown.size() - 1));
    }

    @Test(timeout = 30000)
    public void mvLayerInAPadReportsTheTimeOfTheFrameItShows() throws Exception {
        File video = colorMp4(tmp.newFile("mv.mp4"), "magenta", 64, 48, 1);
        File mask = colorMp4(tmp.newFile("mask.mp4"), "white", 64, 48, 1);
        final MVLayer[] layer = new MVLayer[1];
        final List<Long> pts = new ArrayList<>();
        // The pad adds the MV layer, and each pad frame records the time it reports; only the
        // first ten distinct times are compared.
        LayerTest.runPad(10, pad -> layer[0] = pad.addMVLayer(video.getPath(), mask.getPath()),
                pad -> addNew(pts, layer[0].getCurrentFramePts()));
        assertTrue(pts.toString(), pts.size() >= 10);
        assertEquals(Arrays.asList(0L, 100000L, 200000L, 300000L, 400000L, 500000L, 600000L, 700000L, 800000L, 900000L),
                pts.subList(0, 10));
    }

    @Test(timeout = 20000)
    public void mvLayerAdvancesFrameByFrameAndReportsItsEnd() throws Exception {
        File video = colorMp4(tmp.newFile("mv.mp4"), "magenta", 64, 48, 1);
        File mask = colorMp4(tmp.newFile("mask.mp4"), "white", 64, 48, 1);
        MVLayer layer = new MVLayer(video.getPath(), mask.getPath(), false, true, 320, 240, DrawPadUpdateMode.AUTO_FLUSH);
        layer.setEndMode(MVLayerENDMode.INVISIBLE);
        final int[] ends = {0};
        layer.setOnMVLayerEndListener(new onMVLayerEndListener() {
            @Override
            public void onMVLayerEnd(Layer l) {
                ends[0]++;
            }
        });
        layer.initFilters();
        assertTrue(layer.prepareLayer()); // set up before the wait
        List<Long> pts = new ArrayList<>();
        // 1600 ms runs well past the one-second clip, so the list must stop at 900000 and the end
        // listener must fire once, not again on later polls.
        long end = System.currentTimeMillis() + 1600;
        while (System.currentTimeMillis() < end) {
            layer.isRenderable();
            addNew(pts, layer.getCurrentFramePts());
            // Idling the main looper lets any end callback queued there run during the loop.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertEquals(Arrays.asList(0L, 100000L, 200000L, 300000L, 400000L, 500000L, 600000L, 700000L, 800000L, 900000L), pts);
        assertEquals(1, ends[0]);
        layer.releaseResources();

        // decoding ahead on its own thread, which ends at release
        MVLayer ahead = new MVLayer(video.getPath(), mask.getPath(), true, true, 320, 240, DrawPadUpdateMode.AUTO_FLUSH);
        ahead.initFilters();
        assertTrue(ahead.prepareLayer());
        ahead.releaseResources();
        assertTrue(decodeThreadEnds(ahead, MVLayer.class));
        // MvLayer is built from BoxMediaInfo objects for video and mask, and here it only has to
        // prepare and release.
        MvLayer mv = new MvLayer(new BoxMediaInfo(video.getPath()), new BoxMediaInfo(mask.getPath()));
        mv.initFilters();
        assertTrue(mv.prepareLayer());
        mv.releaseResources();
    }

    @Test(timeout = 20000)
    public void videoLayerPlaysAtItsSpeedAndReportsProgress() throws Exception {
        File video = colorMp4(tmp.newFile("clip.mp4"), "blue", 64, 48, 1);

        VideoLayer layer = new VideoLayer(video.getPath(), 64, 48, 320, 240, null, DrawPadUpdateMode.AUTO_FLUSH);
        final List<Long> progress = new ArrayList<>();
        layer.setVideoLayerProgressListener(new onVideoLayer2ProgressListener() {
            @Override
            public void onProgress(Layer l, long currUs) {
                progress.add(currUs);
            }
        });
        // At speed 2.0 the presentation times must be half the file's times, while the progress
        // listener reports the file's own times.
        layer.setSpeedForExecute(2.0f);
        layer.initFilters();
        List<Long> out = new ArrayList<>();
        while (!layer.isDecodeFinished()) {
            layer.canDecodeFrame();
            long t = layer.updatePresentationTime();
            if (t >= 0) addNew(out, t);
        }
        // Idling the main looper before the checks lets progress callbacks queued there run.
        shadowOf(Looper.getMainLooper()).idle();
        // ten frames 100 ms apart, played at twice the speed
        List<Long> played = new ArrayList<>();
        List<Long> decoded = new ArrayList<>();
        // Builds the expected lists: file times 0 to 900000 in steps of 100000, and played times
        // at half of each, 0 to 450000.
        for (long us = 0; us < 1000000; us += 100000) {
            played.add(us / 2);
            decoded.add(us);
        }
        assertEquals(played, out);
        assertEquals(decoded, progress);
        layer.releaseResources();

        // made with a frame callback, the layer plays its file and calls back for each frame
        final int[] frames = {0};
        // This constructor takes a context and a per-frame callback and uses ALL_VIDEO_READY; the
        // loop is bounded to five seconds, and all ten frames must reach the callback.
        layer = new VideoLayer(RuntimeEnvironment.getApplication(), (l, us) -> frames[0]++, video.getPath(), 64, 48,
                320, 240, null, DrawPadUpdateMode.ALL_VIDEO_READY);
        layer.initFilters();
        for (long end = System.currentTimeMillis() + 5000; !layer.isDecodeFinished() && System.currentTimeMillis() < end; ) {
            layer.canDecodeFrame();
            layer.updatePresentationTime();
        }
        assertEquals(10, frames[0]);
        layer.releaseResources();
    }
}
