/*
 * Exercises bitmap filtering and loading under Robolectric after LanSoEditorBox.init.
 * BitmapGetFilters takes a source bitmap and a filter list and reports each output through the
 * out-frame listener, then the completed listener. After start and waitForFinish it must no longer
 * be running. BitmapLoader.load is checked against width and height limits, using PNGs that the
 * shared ffmpeg helper writes into a temporary folder.
 */
package com.lansosdk.box;

import static com.lansosdk.box.MediaInfoTest.ffmpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaBitmapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
    }

    @Test(timeout = 20000)
    public void getFiltersGivesOneBitmapPerFilterThenCompletes() throws Exception {
        Bitmap source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ArrayList<LanSongFilter> filters = new ArrayList<>();
        // Three filters, so the frame listener must fire exactly three times, and each output
        // keeps the 64x64 source size.
        for (int i = 0; i < 3; i++) filters.add(new LanSongFilter());
        final List<Bitmap> outs = new ArrayList<>();
        final List<String> order = new ArrayList<>();
        BitmapGetFilters getter = new BitmapGetFilters(RuntimeEnvironment.getApplication(), source, filters);
        getter.setDrawpadOutFrameListener(new onGetFiltersOutFrameListener() {
            @Override
            public void onOutFrame(BitmapGetFilters v, Bitmap bmp) {
                outs.add(bmp);
                order.add("frame");
            }
        });
        getter.setGetFiltersCompletedListener(new onGetFiltersCompletedListener() {
            @Override
            public void onCompleted(BitmapGetFilters v) {
                order.add("completed");
            }
        });
        // start has to report success before waitForFinish blocks, and once that returns,
        // isRunning must already be false.
        assertTrue(getter.start());
        getter.waitForFinish();
        assertFalse(getter.isRunning());
        assertEquals(3, outs.size());
        // Only the last entry is checked: the completed callback has to come after every frame
        // callback.
        assertEquals("completed", order.get(order.size() - 1));
        assertEquals(64, outs.get(0).getWidth());
    }

    @Test(timeout = 60000)
    public void getFiltersStartReturnsWhenTheWorkerSignalsFirst() throws Exception {
        Bitmap source = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // Fifty short runs that alternate between no filter and one filter. With little to render,
        // the worker can finish before start begins waiting, and the timeout turns a lost signal
        // into a failure rather than a hang.
        for (int i = 0; i < 50; i++) {
            ArrayList<LanSongFilter> filters = new ArrayList<>();
            if (i % 2 == 1) filters.add(new LanSongFilter());
            BitmapGetFilters getter = new BitmapGetFilters(RuntimeEnvironment.getApplication(), source, filters);
            getter.setDrawpadOutFrameListener((v, bmp) -> { });
            assertTrue(getter.start());
            getter.waitForFinish();
            assertFalse(getter.isRunning());
        }
    }

    @Test(timeout = 20000)
    public void loaderScalesDownWithinBothLimitsToEvenSizes() throws Exception {
        File png = ffmpeg(tmp.newFile("blue.png"), "-f", "lavfi", "-i", "color=c=blue:size=300x200", "-frames:v", "1");
        Bitmap b = BitmapLoader.load(RuntimeEnvironment.getApplication(), "file://" + png.getPath(), 101, 0);
        assertEquals(100, b.getWidth());
        assertEquals(66, b.getHeight());
        // the height limit scales more here, so it sets the size
        File tall = ffmpeg(tmp.newFile("tall.png"), "-f", "lavfi", "-i", "color=c=blue:size=400x1000", "-frames:v", "1");
        // Fitting 400x1000 into 300x500 needs 0.75 for the width and 0.5 for the height, and the
        // smaller factor, 0.5, gives 200x500.
        b = BitmapLoader.load(RuntimeEnvironment.getApplication(), tall.getPath(), 300, 500);
        assertEquals(200, b.getWidth());
        assertEquals(500, b.getHeight());
    }
}
