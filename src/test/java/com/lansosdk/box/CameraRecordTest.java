/*
 * Records with DrawPadCameraRunnable on shadow cameras and a shadow microphone, then checks the
 * files with MediaInfoTest's helpers. The setup reuses CameraLayerTest's cameras and installs a
 * mic source that sleeps as long as each read's samples would last and counts the reads. Each test
 * starts the pad and waits until it runs. It then feeds preview frames by hand and runs the main
 * looper until a run-time or completed listener marks the target, and segmentStop returns the
 * recorded path. The cases are a single mic segment, repeated segments and a music recording
 * reported on completion, and a mic-off recording whose stop must return.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 in every test; the
     * mic-off test expects it to stay 0.
     */
    private final AtomicInteger micReads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        CameraLayerTest.setUpCameras(ctx);
        // The microphone: each read of 16-bit mono at 44100 Hz takes as long as its samples last.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                micReads.incrementAndGet();
                try {
                    // size bytes of 16-bit mono are size / 2 samples; e.g. 4410 bytes is 2205
                    // samples, and 2205 * 1000 / 44100 gives 50 ms.
                    Thread.sleep(size / 2 * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports every requested byte as read and leaves the buffer as it was.
                return size;
            }
        });
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
    }

    @Test(timeout = 90000)
    public void recordsASegmentFromPreviewFramesAndTheMicrophone() throws Exception {
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(ctx, 160, 120);
        final List<Integer> errors = new ArrayList<>();
        pad.setDrawPadErrorListener(new onDrawPadErrorListener() {
            @Override
            public void onError(DrawPad v, int what) {
                errors.add(what);
            }
        });
        final AtomicBoolean recorded = new AtomicBoolean();
        pad.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad v, long runTimeUs) {
                // Turns true once the run time reaches 1000000 us, one second, which ends the
                // frame loop below.
                recorded.set(runTimeUs >= 1000000);
            }
        });
        // The display is a Surface over a SurfaceTexture, so no view is needed.
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(1)));
        pad.setEncoderEnable(160, 120, 500000, 25, new File(tmp.getRoot(), "out.mp4").getPath());
        assertNotNull(pad.setRecordMic(true));
        pad.pauseRecordDrawPad(); // a preview until the first press, so the segment's path is the one recorded
        assertTrue(pad.startDrawPad());
        // Up to 2000 polls 10 ms apart, about 20 s, for the pad to start running.
        for (int i = 0; i < 2000 && !pad.isRunning(); i++) {
            Thread.sleep(10);
        }
        Camera camera = pad.getCameraLayer().getCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        // The camera gives preview frames, as a device's does, until a second has been recorded.
        Camera.Size size = camera.getParameters().getPreviewSize();
        pad.segmentStart();
        while (!recorded.get()) {
            // A YUV 4:2:0 buffer at the current preview size: width * height * 3 / 2 bytes.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            // Runs the main looper for up to 40 ms per frame, about 25 frames a second, and
            // returns as soon as the target is reached.
            DrawPadBitmapRunnableTest.pump(recorded, 40);
        }
        String path = pad.segmentStop();
        pad.stopDrawPad();
        assertFalse(pad.isRunning());
        // The camera may be released after stopDrawPad returns, so its release is polled like the
        // start.
        for (int i = 0; i < 2000 && !shadowOf(camera).isReleased(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(errors.isEmpty());
        // The segment must hold at least the second that was recorded, with both video and audio
        // frames.
        assertTrue(MediaInfoTest.seconds(path) >= 1.0);
        assertTrue(MediaInfoTest.frames(path, "v") > 0);
        assertTrue(MediaInfoTest.frames(path, "a") > 0);
    }

    @Test(timeout = 90000)
    public void eachMicSegmentAndAMusicRecordingAreReportedOnceWritten() throws Exception {
        // Two mic segments of half a second each, as an app records them with press and release.
        List<String> reported = new ArrayList<>();
        DrawPadCameraRunnable pad = recordingPad("mic.mp4", reported);
        final AtomicBoolean recorded = new AtomicBoolean();
        pad.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad v, long runTimeUs) {
                // Half a second per segment.
                recorded.set(runTimeUs >= 500000);
            }
        });
        assertNotNull(pad.setRecordMic(true));
        pad.pauseRecordDrawPad(); // a preview until the first press
        assertTrue(pad.startDrawPad());
        List<String> segments = new ArrayList<>();
        for (int s = 0; s < 2; s++) {
            // Cleared for each segment; left true from the first, it would end the second segment
            // at once.
            recorded.set(false);
            pad.segmentStart();
            giveFrames(pad, recorded);
            segments.add(pad.segmentStop());
        }
        pad.stopDrawPad();
        // Delivers the record-completed callbacks still queued after the stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MediaInfoTest.frames(segments.get(1), "a") > 0);
        // Each segment is reported once, in order, and its file existed when reported; an
        // unwritten one would carry the "not yet written" mark and fail the comparison.
        assertEquals(segments, reported);

        // A recording with music ends with the music; its file is written by the merge after it.
        List<String> merged = new ArrayList<>();
        DrawPadCameraRunnable music = recordingPad("music.mp4", merged);
        final AtomicBoolean ended = new AtomicBoolean();
        music.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                ended.set(true);
            }
        });
        // The music is the one-second tone; the recording ends with it, the completed listener
        // marks that, and giveFrames stops there.
        assertNotNull(music.setRecordExtraMp3(AudioPadTest.tone(new File(tmp.getRoot(), "tone.mp3"), 1.0, 44100, 2)));
        assertTrue(music.startDrawPad());
        giveFrames(music, ended);
        // A single report: the final path, whose file already existed when the listener ran.
        assertEquals(Arrays.asList(new File(tmp.getRoot(), "music.mp4").getPath()), merged);
    }

    @Test(timeout = 90000)
    public void aRecordingWithTheMicrophoneOffUsesNoneAndItsStopReturns() throws Exception {
        // The app's thread is held after it ends the pad's loop, so the pad's thread ends and signals first.
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(ctx, 160, 120) {
            // Once the pad is no longer running, this holds the calling thread for a second; while
            // it runs, it adds no delay.
            @Override
            public void pauseRefreshDrawPad() {
                super.pauseRefreshDrawPad();
                GlHelper.sleepMillis(isRunning() ? 0 : 1000);
            }
        };
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(1)));
        pad.setEncoderEnable(160, 120, 500000, 25, new File(tmp.getRoot(), "video.mp4").getPath());
        // With the mic off, the source installed in setUp must never be read.
        pad.setRecordMic(false);
        AtomicBoolean recorded = new AtomicBoolean();
        pad.setDrawPadRunTimeListener((v, runTimeUs) -> recorded.set(runTimeUs >= 500000));
        assertTrue(pad.startDrawPad());
        giveFrames(pad, recorded);
        String path = pad.segmentStop();
        // The stop runs on its own daemon thread, so a stop that never returns shows as a live
        // thread after the 10 s join rather than as the test's timeout.
        Thread stop = new Thread(pad::stopDrawPad);
        stop.setDaemon(true);
        stop.start();
        stop.join(10000);
        assertFalse(stop.isAlive());
        assertEquals(0, micReads.get());
        assertTrue(MediaInfoTest.frames(path, "v") > 0);
    }

    /** A pad that records to the named file; each record-completed path goes to the list, marked if not yet written. */
    private DrawPadCameraRunnable recordingPad(String name, final List<String> reported) {
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(ctx, 160, 120);
        pad.setDrawPadRecordCompletedListener(new onDrawPadRecordCompletedListener() {
            @Override
            public void onRecordCompleted(DrawPad v, String path) {
                // Existence is checked at the moment of the report, which is what the callers
                // compare against.
                reported.add(new File(path).exists() ? path : "not yet written: " + path);
            }
        });
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(1)));
        pad.setEncoderEnable(160, 120, 500000, 25, new File(tmp.getRoot(), name).getPath());
        return pad;
    }

    /** Once the pad runs, the camera gives preview frames, as a device's does, until done or some eight seconds have passed. */
    private static void giveFrames(DrawPadCameraRunnable pad, AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 2000 && !pad.isRunning(); i++) {   // startDrawPad may return before the camera is set up
            Thread.sleep(10);
        }
        Camera camera = pad.getCameraLayer().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 200 && !done.get(); i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            DrawPadBitmapRunnableTest.pump(done, 40);
        }
    }
}
