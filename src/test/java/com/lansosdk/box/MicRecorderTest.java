/*
 * Tests MicRecorder under Robolectric, with the shadowed AudioRecord fed by a source that fills
 * read n with the sample value n and counts the reads. The tests check three things about the
 * output. Its size and content match the number of reads, in both the stereo-PCM and the m4a mode.
 * A second start after a stop writes a new file and leaves the first one as it was. A microphone
 * that cannot be opened still lets start and stop return. checkMicPermission is also checked
 * against a source that reads nothing. countingMic and BusyMic are shared with MicLineTest.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts reads on the capture thread; the tests compare file sizes and durations with it after
     * stop.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init();
        LanSoEditorBox.setTempFileDir(tmp.newFolder("box").getPath());
        ShadowAudioRecord.setSource(countingMic(reads));
    }

    /** The host's microphone: read n (from 1) fills the buffer with the sample value n. */
    static ShadowAudioRecord.AudioRecordSource countingMic(AtomicInteger reads) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The count is taken first so the samples of this read carry the same number the
                // counter now shows.
                int n = reads.incrementAndGet();
                // Writes whole 16-bit little-endian samples; with an odd size, the last byte is
                // left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) n;
                    data[i + 1] = (byte) (n >> 8);
                }
                // Each read takes at least 2 ms, so the capture thread does not spin and a test's
                // sleep bounds how many reads happen.
                try { Thread.sleep(2); } catch (InterruptedException e) { }
                // Reports the whole request as read, as a blocking read on a device would.
                return size;
            }
        };
    }

    @Test(timeout = 20000)
    public void recordsStereoPcm() throws Exception {
        MicRecorder rec = new MicRecorder(true);
        rec.start();
        Thread.sleep(300);
        String path = rec.stop();
        byte[] pcm = Files.readAllBytes(Paths.get(path));
        // every 2048-byte mono read becomes 4096 bytes of stereo holding the same samples
        assertEquals(reads.get() * 4096, pcm.length);
        for (int i = 0; i < pcm.length; i += 2) {
            // Byte i belongs to read i/4096 + 1: i = 4096 is the first sample of read 2. The high
            // byte is not masked, which holds while n stays below 128·256.
            assertEquals(i / 4096 + 1, (pcm[i] & 0xff) | (pcm[i + 1] << 8));
        }
    }

    @Test(timeout = 30000)
    public void recordsAnM4aOfTheRecordedLength() throws Exception {
        MicRecorder rec = new MicRecorder(false);
        rec.start();
        Thread.sleep(500);
        String path = rec.stop();
        String[] info = AudioPadTest.probe(path).split(" ");
        assertEquals("44100", info[0]);
        assertEquals("2", info[1]);
        // Each read is 2048 bytes of mono, so 1024 samples at 44100 Hz; 200 reads give about 4.64
        // s, and the third probe field must be within 0.15 s of that.
        assertEquals(reads.get() * 1024 / 44100.0, Double.parseDouble(info[2]), 0.15);
    }

    @Test(timeout = 20000)
    public void micPermissionFailsWhenTheMicReadsNothing() {
        // With the counting source, the check sees data and passes.
        assertTrue(LanSoEditorBox.checkMicPermission(RuntimeEnvironment.getApplication()));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        // A source that returns 0 bytes for every read makes the same check fail.
        assertFalse(LanSoEditorBox.checkMicPermission(RuntimeEnvironment.getApplication()));
    }

    @Test(timeout = 30000)
    public void startsAgainAfterAStopIntoANewFile() throws Exception {
        // Runs the same start, stop, start, stop sequence in both output modes.
        for (boolean pcmOnly : new boolean[] {true, false}) {
            MicRecorder rec = new MicRecorder(pcmOnly);
            rec.start();
            Thread.sleep(300);
            String first = rec.stop();
            long firstLength = new File(first).length();
            rec.start();
            Thread.sleep(300);
            String second = rec.stop();
            // the first recording is kept as it was; the second has its own sound
            assertNotEquals(first, second);
            // The second recording must not have written into, or truncated, the first file.
            assertEquals(firstLength, new File(first).length());
            if (pcmOnly) {
                assertTrue(new File(second).length() > 0);
            } else {
                assertTrue(Double.parseDouble(AudioPadTest.aac(second).split(" ")[2]) > 0);
            }
        }
    }

    /** A device's microphone that cannot be opened: no permission, or another app holds it. */
    @Implements(AudioRecord.class)
    public static class BusyMic {
        /**
         * The signature must match AudioRecord's native setup for the shadow to replace it; every
         * argument is ignored.
         */
        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask,
                int format, int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return AudioRecord.ERROR;
        }
    }

    @Test(timeout = 20000)
    @Config(shadows = BusyMic.class)
    public void startAndStopReturnWhenTheMicCannotBeOpened() {
        MicRecorder rec = new MicRecorder(true);
        rec.start();
        // stop gives null when nothing could be recorded, and it must return rather than wait on a
        // capture that never ran.
        assertNull(rec.stop());
    }
}
