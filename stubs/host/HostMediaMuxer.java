/*
 * Host stand-in for a device's MediaMuxer (see README). Robolectric's writes the raw sample bytes;
 * this one keeps the samples and writes a real mp4 (or m4a) at stop() through Debian's ffmpeg. Each
 * video sample becomes one frame at its time, at the track's size; the frames are blank, as the GL
 * stand-in draws nothing. Audio samples, 16-bit PCM on this host (the host's codecs copy through),
 * are encoded to AAC at the track's rate and channels.
 */
package host;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class HostMediaMuxer extends ShadowMediaMuxer {

    private static final Map<Long, Output> OUTPUTS = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    private static final class Output {
        final String path;
        final List<Track> tracks = new ArrayList<>();

        Output(String path) {
            this.path = path;
        }
    }

    private static final class Track {
        MediaFormat format;
        final TreeSet<Long> videoTimes = new TreeSet<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long firstUs = -1;
    }

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
        OUTPUTS.put(handle, new Output(path));
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Track track = new Track();
        track.format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object value = values[i];
            if (value instanceof Integer) {
                track.format.setInteger(keys[i], (Integer) value);
            } else if (value instanceof Long) {
                track.format.setLong(keys[i], (Long) value);
            } else if (value instanceof Float) {
                track.format.setFloat(keys[i], (Float) value);
            } else if (value instanceof String) {
                track.format.setString(keys[i], (String) value);
            }
        }
        OUTPUTS.get(handle).tracks.add(track);
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset,
            int size, long presentationTimeUs, int flags) {
        Track track = OUTPUTS.get(handle).tracks.get(trackIndex);
        synchronized (track) {
            if (track.firstUs < 0) {
                track.firstUs = presentationTimeUs;
            }
            if (track.format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                track.videoTimes.add(presentationTimeUs);
            } else {
                byte[] data = new byte[size];
                ByteBuffer source = buffer.duplicate();
                source.position(offset);
                source.get(data);
                track.pcm.write(data, 0, size);
            }
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        ShadowMediaMuxer.nativeStop(handle);
        Output output = OUTPUTS.remove(handle);
        try {
            write(output);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }

    private static void write(Output output) throws IOException {
        File dir = Files.createTempDirectory("muxer").toFile();
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-y");
        List<String> codecs = new ArrayList<>();
        int inputs = 0;
        for (Track track : output.tracks) {
            if (track.firstUs < 0) {
                continue;
            }
            command.add("-itsoffset");
            command.add(seconds(track.firstUs));
            if (!track.videoTimes.isEmpty()) {
                int width = track.format.getInteger(MediaFormat.KEY_WIDTH);
                int height = track.format.getInteger(MediaFormat.KEY_HEIGHT);
                File blank = new File(dir, "blank.pgm");
                try (OutputStream out = new FileOutputStream(blank)) {
                    out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[width * height]);
                }
                File list = new File(dir, "frames.txt");
                long last = 40000;
                try (Writer out = Files.newBufferedWriter(list.toPath(), StandardCharsets.US_ASCII)) {
                    out.write("ffconcat version 1.0\n");
                    Long[] times = track.videoTimes.toArray(new Long[0]);
                    for (int i = 0; i < times.length; i++) {
                        long next = i + 1 < times.length ? times[i + 1]
                                : times[i] + (i > 0 ? times[i] - times[i - 1] : 40000);
                        last = next - times[i];
                        // a frame rate of 1000000 keeps the times to the microsecond; -r below gives the last its length
                        out.write("file blank.pgm\noption framerate 1000000\nduration " + seconds(last) + "\n");
                    }
                }
                command.addAll(List.of("-f", "concat", "-safe", "0", "-i", list.getPath()));
                codecs.addAll(List.of("-map", inputs + ":v", "-c:v", "libx264", "-preset", "ultrafast",
                        "-pix_fmt", "yuv420p", "-fps_mode", "passthrough", "-enc_time_base", "1:1000000",
                        "-r", "1000000/" + last));
            } else {
                File pcm = new File(dir, "audio" + inputs + ".pcm");
                Files.write(pcm.toPath(), track.pcm.toByteArray());
                command.addAll(List.of("-f", "s16le",
                        "-ar", String.valueOf(track.format.getInteger(MediaFormat.KEY_SAMPLE_RATE)),
                        "-ac", String.valueOf(track.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)),
                        "-i", pcm.getPath()));
                codecs.addAll(List.of("-map", inputs + ":a", "-c:a", "aac"));
            }
            inputs++;
        }
        command.addAll(codecs);
        command.addAll(List.of("-f", "mp4", output.path));
        HostTools.run(command.toArray(new String[0]));
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    private static String seconds(long us) {
        return String.format(Locale.ROOT, "%.6f", us / 1000000.0);
    }
}
