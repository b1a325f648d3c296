/*
 * Holds a gradient as parallel position and color arrays, and interpolate overwrites them in place
 * between two other gradients. extractAudio decodes the first audio track of a file with
 * MediaExtractor and MediaCodec and writes the raw decoded bytes to a second file. Its loop feeds
 * at most one input buffer and drains at most one output buffer per pass, each with a 100 µs
 * timeout, until an output carries the end-of-stream flag. It returns 0 on success and -1 on any
 * failure it detects.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.lansosdk.LanSongAe.utils.ColorEvaluator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Multi color gradients.
 */
public class ColorGradient {
    private final float[] positions;
    private final int[] colors;


    /**
     * Returns -1 if the source is missing, the output cannot be opened, no audio track exists, the
     * decoder cannot be created, or closing the streams fails.
     */
    public static int extractAudio(String srcPath, String tempAuPath) {
        File file = new File(srcPath);
        if (!file.exists())
            return -1;

        BufferedOutputStream bout = null;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(tempAuPath);
            bout = new BufferedOutputStream(fout);
        } catch (IOException e) {
            Log.e("lansongeditor", e.toString());
            return -1;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        MediaCodec decoder;
        int trackIndex = -1;
        try {
            extractor.setDataSource(srcPath);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        int numTracks = extractor.getTrackCount();
        int i = 0;
        for (; i < numTracks; ++i) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                trackIndex = i;
                extractor.selectTrack(trackIndex);
                break;
            }
        }
        // Closing bout also closes fout beneath it, so the output file is not left open on this
        // path.
        if (trackIndex == -1) {
            extractor.release();
            Log.e("lansongedit", "No audio track found in " + srcPath);
            try {
                bout.close();
            } catch (IOException e1) {
                Log.e("lansongeditor", e1.toString());
            }
            return -1;
        }

        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (IOException e) {
            Log.e("lansongedit", "No audio track found in " + srcPath);
            extractor.release();
            try {
                bout.close();
            } catch (IOException e1) {
                Log.e("lansongeditor", e1.toString());
            }
            return -1;
        }


        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();



        boolean sawInputEOS = false;

        Boolean first=true;
        int size=0;
        byte[] buffer=null;
        do {
            int inputBufIndex = decoder.dequeueInputBuffer(100);
            if (!sawInputEOS && inputBufIndex >= 0) {
                int length = extractor.readSampleData(decoderInputBuffers[inputBufIndex], 0);
                // On the first read only, a 2-byte AAC sample is skipped by advancing without
                // queueing it. first turns false after any dequeued input buffer.
                if(first && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC) && length==2){
                    extractor.advance();
                }else{
                    if (length < 0) {
                        // sawInputEOS stops further reads, and an empty buffer flagged
                        // end-of-stream tells the decoder that input is done.
                        sawInputEOS = true;
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        decoder.queueInputBuffer(inputBufIndex, 0, length, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }

                first=false;
            }

            int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 100);

            if (outputBufIndex >= 0 && bufferInfo.size>0) {

                // The copy buffer grows only when an output is larger than any before. For
                // example, sizes 4096 then 8192 cause a reallocation, while a later 2048 reuses it
                // and writes only its first 2048 bytes.
                if(size < bufferInfo.size){
                    size=bufferInfo.size;
                    buffer=new byte[size];
                }

                decoderOutputBuffers[outputBufIndex].get(buffer, 0, bufferInfo.size);
                decoderOutputBuffers[outputBufIndex].clear();

                try {
                    bout.write(buffer, 0, bufferInfo.size);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                decoder.releaseOutputBuffer(outputBufIndex, false);
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // After a buffers-changed notice the array is refetched so that later indexes map
                // to the current buffers.
                decoderOutputBuffers = decoder.getOutputBuffers();
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }

        } while (true);
        extractor.release();
        decoder.stop();
        decoder.release();
        try {
            bout.close();
            fout.close();
        } catch (IOException e1) {
            Log.e("lansoeditor", e1.toString());
            return -1;
        }  
        return 0;
    }


	/**
	 * The arrays are kept by reference, so interpolate writes into the caller's arrays.
	 */
	public ColorGradient(float[] positions, int[] colors) {
		this.positions = positions;
		this.colors = colors;
	}

	public float[] getPositions() {
		return positions;
	}

	public int[] getColors() {
		return colors;
	}

	public int getColorCount() {
		return colors.length;
	}

	/**
	 * Throws when the two color counts differ. Each position is linear: with 0.2 and 0.6 at
	 * progress 0.5 it becomes 0.4. Colors go through ColorEvaluator. This gradient's arrays, and
	 * both positions arrays, must be at least as long as one.colors.
	 */
	public void interpolate(ColorGradient one, ColorGradient two, float progress) {
		if (one.colors.length != two.colors.length) {
			throw new IllegalArgumentException("Cannot interpolate between gradients. Lengths vary ("
					+ one.colors.length + " vs " + two.colors.length + ")");
		}

		for (int i=0; i < one.colors.length; i++) {
			positions[i] = one.positions[i] + (progress * (two.positions[i] - one.positions[i]));
			colors[i] = ColorEvaluator.evaluate(progress, one.colors[i], two.colors[i]);
		}
	}
}
