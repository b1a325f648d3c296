/*
 * Host stand-in for a device's MediaExtractor (see README). Robolectric's knows only tracks that a
 * test registers; this one reads the real file through Debian's ffprobe and ffmpeg. A video track
 * gives the file's packets with their times and sync flags. An audio track gives the track decoded
 * to 16-bit PCM, served in chunks with their times, so that the host's copy-through decoder hands
 * the caller PCM as a device's decoder would.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class HostMediaExtractor {

    /** PCM frames in one audio sample, as many as an AAC frame holds. */
    private static final int PCM_CHUNK_FRAMES = 1024;

    private final List<Track> tracks = new ArrayList<>();
    private String path;

    private static final class Track {
        MediaFormat format;
        boolean selected;
        boolean audio;
        int cursor;
        // video: the file's packets, in presentation order
        final List<Packet> packets = new ArrayList<>();
        // audio: the whole track as PCM
        byte[] pcm;
        int frameBytes;
        int sampleRate;
        long startUs;
        int lastRead;

        boolean ended() {
            return audio ? cursor >= pcm.length : cursor >= packets.size();
        }

        long time() {
            if (ended()) {
                return -1;
            }
            return audio ? startUs + (cursor / frameBytes) * 1000000L / sampleRate : packets.get(cursor).time;
        }
    }

    private static final class Packet {
        long time;
        boolean sync;
        long offset;
        int size;
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        setDataSource(path, null);
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        this.path = path;
        tracks.clear();
        try {
            JSONObject probe = new JSONObject(new String(HostTools.run("ffprobe", "-show_streams",
                    "-show_format", "-of", "json", path), StandardCharsets.UTF_8));
            JSONArray streams = probe.getJSONArray("streams");
            double fileDuration = probe.getJSONObject("format").optDouble("duration", 0);
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.optString("codec_type");
                boolean picture = stream.has("disposition")
                        && stream.getJSONObject("disposition").optInt("attached_pic") == 1;
                if (picture || !("video".equals(type) || "audio".equals(type))) {
                    continue;
                }
                long durationUs = (long) (stream.optDouble("duration", fileDuration) * 1000000);
                Track track = "video".equals(type) ? videoTrack(stream) : audioTrack(stream);
                track.format.setLong(MediaFormat.KEY_DURATION, durationUs);
                tracks.add(track);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Track videoTrack(JSONObject stream) throws IOException, JSONException {
        Track track = new Track();
        track.format = MediaFormat.createVideoFormat(mime(stream), stream.getInt("width"), stream.getInt("height"));
        String[] rate = stream.optString("avg_frame_rate", "0/0").split("/");
        if (rate.length == 2 && Double.parseDouble(rate[1]) > 0) {
            track.format.setInteger(MediaFormat.KEY_FRAME_RATE,
                    (int) Math.round(Double.parseDouble(rate[0]) / Double.parseDouble(rate[1])));
        }
        JSONArray sideData = stream.optJSONArray("side_data_list");
        for (int i = 0; sideData != null && i < sideData.length(); i++) {
            if (sideData.getJSONObject(i).has("rotation")) {
                int rotation = (360 - sideData.getJSONObject(i).getInt("rotation") % 360) % 360;
                track.format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
        }
        String[] timeBase = stream.getString("time_base").split("/");
        double unitUs = 1000000.0 * Long.parseLong(timeBase[0]) / Long.parseLong(timeBase[1]);
        String[] lines = new String(HostTools.run("ffprobe", "-select_streams", stream.getString("index"),
                "-show_entries", "packet=pts,dts,size,pos,flags", "-of", "compact=p=0", path),
                StandardCharsets.UTF_8).trim().split("\n");
        int maxSize = 0;
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            Packet packet = new Packet();
            String pts = null;
            String dts = null;
            for (String field : line.split("\\|")) {
                String[] pair = field.split("=", 2);
                if ("pts".equals(pair[0])) {
                    pts = pair[1];
                } else if ("dts".equals(pair[0])) {
                    dts = pair[1];
                } else if ("size".equals(pair[0])) {
                    packet.size = Integer.parseInt(pair[1]);
                } else if ("pos".equals(pair[0])) {
                    packet.offset = Long.parseLong(pair[1]);
                } else if ("flags".equals(pair[0])) {
                    packet.sync = pair[1].startsWith("K");
                }
            }
            packet.time = Math.round(Long.parseLong("N/A".equals(pts) ? dts : pts) * unitUs);
            maxSize = Math.max(maxSize, packet.size);
            track.packets.add(packet);
        }
        track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        // The host's decoder copies its input through, so it hands on frames in the order of its
        // input; a device's decoder gives them in presentation order whatever the file's order.
        track.packets.sort((a, b) -> Long.compare(a.time, b.time));
        return track;
    }

    private Track audioTrack(JSONObject stream) throws IOException, JSONException {
        Track track = new Track();
        track.audio = true;
        track.sampleRate = stream.getInt("sample_rate");
        int channels = stream.getInt("channels");
        track.frameBytes = 2 * channels;
        track.startUs = Math.max(0, (long) (stream.optDouble("start_time", 0) * 1000000));
        track.pcm = HostTools.run("ffmpeg", "-i", path, "-map", "0:" + stream.getString("index"),
                "-f", "s16le", "-acodec", "pcm_s16le", "-ar", String.valueOf(track.sampleRate),
                "-ac", String.valueOf(channels), "-");
        track.format = MediaFormat.createAudioFormat(mime(stream), track.sampleRate, channels);
        track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_CHUNK_FRAMES * track.frameBytes);
        if (stream.has("bit_rate")) {
            track.format.setInteger(MediaFormat.KEY_BIT_RATE, stream.getInt("bit_rate"));
        }
        return track;
    }

    private static String mime(JSONObject stream) {
        String codec = stream.optString("codec_name");
        switch (codec) {
            case "h264": return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hevc": return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mpeg4": return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "vp8": return MediaFormat.MIMETYPE_VIDEO_VP8;
            case "vp9": return MediaFormat.MIMETYPE_VIDEO_VP9;
            case "aac": return MediaFormat.MIMETYPE_AUDIO_AAC;
            case "mp3": return MediaFormat.MIMETYPE_AUDIO_MPEG;
            case "vorbis": return MediaFormat.MIMETYPE_AUDIO_VORBIS;
            case "opus": return MediaFormat.MIMETYPE_AUDIO_OPUS;
            case "flac": return MediaFormat.MIMETYPE_AUDIO_FLAC;
            default:
                return codec.startsWith("pcm_") ? MediaFormat.MIMETYPE_AUDIO_RAW
                        : stream.optString("codec_type") + "/" + codec;
        }
    }

    /** The selected track whose next sample comes first, or null at the end. */
    private Track current() {
        Track first = null;
        for (Track track : tracks) {
            if (track.selected && !track.ended() && (first == null || track.time() < first.time())) {
                first = track;
            }
        }
        return first;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        tracks.get(index).selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        tracks.get(index).selected = false;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        Track track = current();
        return track == null ? -1 : tracks.indexOf(track);
    }

    @Implementation
    protected long getSampleTime() {
        Track track = current();
        return track == null ? -1 : track.time();
    }

    @Implementation
    protected int getSampleFlags() {
        Track track = current();
        if (track == null) {
            return -1;
        }
        return track.audio || track.packets.get(track.cursor).sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
        Track track = current();
        if (track == null) {
            return -1;
        }
        int room = buffer.capacity() - offset;
        int size;
        if (track.audio) {
            size = Math.min(Math.min(room, PCM_CHUNK_FRAMES * track.frameBytes), track.pcm.length - track.cursor);
            size -= size % track.frameBytes;
            buffer.clear();
            buffer.position(offset);
            buffer.put(track.pcm, track.cursor, size);
            track.lastRead = size;
        } else {
            Packet packet = track.packets.get(track.cursor);
            // A packet larger than the buffer is cut to fit and its tail is dropped; Android's
            // readSampleData throws IllegalArgumentException for a buffer that is too small.
            size = Math.min(room, packet.size);
            byte[] data = new byte[size];
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                file.seek(packet.offset);
                file.readFully(data);
            }
            buffer.clear();
            buffer.position(offset);
            buffer.put(data);
        }
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        Track track = current();
        if (track == null) {
            return false;
        }
        if (track.audio) {
            // Only the bytes last read are skipped. An audio chunk cut short by a small buffer
            // therefore comes back as the next sample, unlike Android, where advance always moves
            // past the whole sample.
            track.cursor += track.lastRead > 0 ? track.lastRead : PCM_CHUNK_FRAMES * track.frameBytes;
            track.lastRead = 0;
        } else {
            track.cursor++;
        }
        return current() != null;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (Track track : tracks) {
            if (!track.selected) {
                continue;
            }
            if (track.audio) {
                long frames = Math.max(0, timeUs - track.startUs) * track.sampleRate / 1000000;
                // For audio, SEEK_TO_CLOSEST_SYNC rounds down like SEEK_TO_PREVIOUS_SYNC, rather
                // than going to the nearest chunk as Android's closest mode does. At 44100 Hz, 90
                // ms is frame 3969: both modes land on 3072, though 4096 is nearer, and only
                // SEEK_TO_NEXT_SYNC gives 4096.
                long chunks = mode == MediaExtractor.SEEK_TO_NEXT_SYNC
                        ? (frames + PCM_CHUNK_FRAMES - 1) / PCM_CHUNK_FRAMES : frames / PCM_CHUNK_FRAMES;
                track.cursor = (int) Math.min(track.pcm.length, chunks * PCM_CHUNK_FRAMES * track.frameBytes);
                track.lastRead = 0;
                continue;
            }
            Packet chosen = null;
            for (Packet packet : track.packets) {
                if (!packet.sync) {
                    continue;
                }
                boolean better;
                if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                    better = packet.time >= timeUs && (chosen == null || packet.time < chosen.time);
                } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC) {
                    better = chosen == null || Math.abs(packet.time - timeUs) < Math.abs(chosen.time - timeUs);
                } else {
                    better = chosen == null || packet.time <= timeUs && packet.time > chosen.time;
                }
                if (better) {
                    chosen = packet;
                }
            }
            track.cursor = chosen == null ? track.packets.size() : track.packets.indexOf(chosen);
        }
    }

    @Implementation
    protected void release() {
        tracks.clear();
    }
}
