/*
 * Joins several MP4 files into one by copying their compressed samples into a single MediaMuxer,
 * with no decoding. concatVideo creates the muxer and passes each input to appendSource in list
 * order, together with a running time offset. appendSource returns that file's end time, which
 * shifts the timestamps of the next file. Muxer tracks come from the first file that has each
 * kind, and the muxer starts once its tracks exist. The muxer, its track indices and the started
 * flag are instance state, reset at each concatVideo call.
 */
package com.lansosdk.box;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 这个类,用于把多个视频串联拼接在一起.
 */
public class VideoConcat {
	private static final String logTag = LSLog.TAG;

	private MediaMuxer muxer;
	/**
	 * Muxer track indices, -1 until addTrackToMuxer adds the track; once set they stay fixed for
	 * the rest of the concatenation.
	 */
	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;
	/**
	 * Format of the track appendSource read most recently; addTrackToMuxer hands this field to the
	 * muxer, not its own argument.
	 */
	private MediaFormat trackFormat;
	private boolean muxerStarted = false;
	private String outputPath = null;
	private String mimeType = null;

	/**
	 * 检测文件的第一帧是否是关键帧
	 * 
	 * @param videoPath
	 * @return
	 */
	public static boolean checkFirstFrameIsKey(String videoPath) {

		// Returns false when the file has no video track.
		boolean ret = false;

		int videoTrackIndex = -1;
		int maxBufferSize = 0;
		MediaExtractor extractor = new MediaExtractor();

		try {
			// A failed setDataSource is only logged; the method then goes on with the extractor as
			// it is.
			extractor.setDataSource(videoPath);
		} catch (Exception e) {
			Log.e(logTag, "error path" + e.getMessage());
		}

		int numTracks = extractor.getTrackCount();

		for (int i = 0; i < numTracks; ++i) {
			try {
				MediaFormat format = extractor.getTrackFormat(i);

				String mime = format.getString(MediaFormat.KEY_MIME);

				// With several video tracks, the last one found is the one checked.
				if (mime.startsWith("video/")) {
					videoTrackIndex = i;
					// getInteger throws if the format lacks KEY_MAX_INPUT_SIZE; the catch below
					// logs it, and videoTrackIndex keeps the index already set.
					maxBufferSize = format
							.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
				}

			} catch (Exception e) {
				Log.e(logTag, " read error " + e.getMessage());
			}

		}

		if (videoTrackIndex != -1) {

			ByteBuffer dstBuf = ByteBuffer.allocate(maxBufferSize);

			extractor.selectTrack(videoTrackIndex);

			BufferInfo bufferInfo = new BufferInfo();

			bufferInfo.presentationTimeUs = 0;

			// Only the first sample of the video track is read, into a buffer sized from the
			// track's max input size.
			extractor.readSampleData(dstBuf, 0);

			int flag = extractor.getSampleFlags();
			// The result is true only when the flags equal SAMPLE_FLAG_SYNC exactly, so a sync
			// sample that carries other flags as well reports false.
			if (flag == MediaExtractor.SAMPLE_FLAG_SYNC) {
				ret = true;
			}
			extractor.release();
		} else {
			extractor.release();
			Log.e(logTag, "not found video track. get frist frame key  error");
		}

		return ret;
	}

	/**
	 * 拼接MP4, 拼接前会删除已存在的输出文件.
	 * 
	 * @param inputList
	 *            要拼接的文件路径列表
	 * @param outMp4Path
	 *            要存放的路径.
	 * @return 输出路径为null或无法写入时返回false, 否则返回true.
	 */
	public boolean concatVideo(List<String> inputList, String outMp4Path) {
		// Resetting the indices makes a second call on the same instance add fresh tracks to its
		// new muxer, not reuse indices from the old one.
		this.muxerStarted = false;
		this.videoTrackIndex = -1;
		this.audioTrackIndex = -1;

		if (outMp4Path != null) {
			// Any existing file at the output path is deleted before the muxer opens it.
			OutputPaths.deleteFile(outMp4Path);
			outputPath = outMp4Path;
		} else {
			return false;
		}

		try {
			muxer = new MediaMuxer(outputPath,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// Each file starts where the previous one ended. For example, if the first file returns
		// 10,003,220, every sample of the second file is written at its own time plus 10,003,220.
		long appendTimeUs = 0;
		for (String source : inputList) {
			appendTimeUs = appendSource(source, appendTimeUs);
		}

		// stop() is only legal after start(), so it is skipped when no track pair ever started the
		// muxer.
		if (muxer != null) {
			if (muxerStarted) {
				muxer.stop();
				muxerStarted = false;
			}
			muxer.release();
			muxer = null;
		}
		// True is returned even when no input had a video track and nothing was written.
		return true;
	}

	/**
	 * Copies all video samples and then all audio samples of one file, shifting each timestamp by
	 * appendTimeUs. Returns the larger of the video and audio end times (the last written time
	 * plus that track's last sample interval), which becomes the next file's offset. For example,
	 * last video at 9,960,000 µs every 40,000 µs and last audio at 9,980,000 µs every 23,220 µs
	 * return 10,003,220.
	 */
	private long appendSource(String source, long appendTimeUs) {
		// These locals are the extractor's track indices within this one file; the same-named
		// fields hold the muxer's indices.
		int videoTrackIndex = -1;
		int audioTrackIndex = -1;
		int maxBufferSize = 0;
		long writeVideoUs = 0;
		long writeAudioUs = 0;
		long videoFrameUs = 0;
		long audioFrameUs = 0;
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(source);
		} catch (Exception e) {
			Log.e(logTag, "error path" + e.getMessage());
		}
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; ++i) {
			try {
				MediaFormat format = extractor.getTrackFormat(i);
				this.trackFormat = format;

				this.mimeType = format.getString(MediaFormat.KEY_MIME);
				if (mimeType.startsWith("video/")) {
					videoTrackIndex = i;
					maxBufferSize = format
							.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
					addTrackToMuxer(format, true);
				} else if (mimeType.startsWith("audio/")) {
					audioTrackIndex = i;
					addTrackToMuxer(format, false);
				}
			} catch (Exception e) {
				Log.e(logTag, " read error " + e.getMessage());
			}
		}
		// A file with video and no audio starts the muxer here, because addTrackToMuxer only
		// starts it once both tracks exist.
		if (audioTrackIndex == -1 && videoTrackIndex >= 0
				&& this.videoTrackIndex >= 0 && !muxerStarted) {
			muxer.start();
			muxerStarted = true;
		}

		// One buffer, sized from the video track's max input size, is reused for the audio samples
		// as well.
		ByteBuffer dstBuf = ByteBuffer.allocate(maxBufferSize);

		// 视频
		if (videoTrackIndex >= 0) {
			extractor.selectTrack(videoTrackIndex);

			BufferInfo videoBufferInfo = new BufferInfo();
			videoBufferInfo.presentationTimeUs = 0;

			long lastVideoTimeUs = -1;
			while (true) {
				int size = extractor.readSampleData(dstBuf, 0);
				if (size < 0) {
					extractor.unselectTrack(videoTrackIndex);
					break;
				}

				long time = extractor.getSampleTime();
				// A sample not later than the previous one is dropped. videoFrameUs is the gap to
				// the previous sample, e.g. 80,000 after 40,000 gives 40,000; for the first sample
				// it is time + 1, because lastVideoTimeUs starts at -1.
				if (time > lastVideoTimeUs) {
					videoFrameUs = time - lastVideoTimeUs;
					lastVideoTimeUs = time;

					int flag = extractor.getSampleFlags();
					videoBufferInfo.offset = 0;
					videoBufferInfo.size = size;
					videoBufferInfo.flags = flag;
					writeVideoUs = appendTimeUs + time;
					videoBufferInfo.presentationTimeUs = writeVideoUs;
					muxer.writeSampleData(this.videoTrackIndex, dstBuf,
							videoBufferInfo);
				} else {
					Log.w(logTag,
							"current presentation time < last presentation time. drop this video frame");
				}

				extractor.advance();
			}

			// 音频; 第一个文件没有音频时音轨不在muxer中, 后面文件的音频不写入.
			if (audioTrackIndex != -1 && this.audioTrackIndex >= 0) {
				extractor.selectTrack(audioTrackIndex);
				BufferInfo audioBufferInfo = new BufferInfo();
				audioBufferInfo.presentationTimeUs = 0;
				long lastAudioTimeUs = -1;
				// 跳过音频的第一个长度为2的sample
				boolean firstAudioSample = true;
				while (true) {

					int size = extractor.readSampleData(dstBuf, 0);
					if (firstAudioSample && size == 2) {
						firstAudioSample = false;
						extractor.advance();
						continue;
					}
					if (size < 0) {
						extractor.unselectTrack(audioTrackIndex);
						break;
					}
					long sampleTime = extractor.getSampleTime();

					if (sampleTime > lastAudioTimeUs) {
						audioFrameUs = sampleTime - lastAudioTimeUs;
						lastAudioTimeUs = sampleTime;
						audioBufferInfo.offset = 0;
						audioBufferInfo.size = size;
						writeAudioUs = appendTimeUs + sampleTime;
						audioBufferInfo.presentationTimeUs = writeAudioUs;

						muxer.writeSampleData(this.audioTrackIndex, dstBuf,
								audioBufferInfo);
					} else {
						Log.w(logTag,
								"last frame presentation > current frame presentation.drop this audio frame");
					}

					extractor.advance();
				}
			}

			extractor.release();
			return Math.max(writeVideoUs + videoFrameUs, writeAudioUs + audioFrameUs);
		}

		// 没有视频轨道的文件不拼接
		extractor.release();
		return appendTimeUs;
	}

	/**
	 * Adds at most one video track and one audio track across all files, using the format
	 * appendSource stored in trackFormat just before the call. The muxer starts the first time
	 * both indices are set.
	 */
	private void addTrackToMuxer(MediaFormat newFormat, boolean isVideo) {

		if (newFormat == null) {
			return;
		}

		if (isVideo && videoTrackIndex == -1) {
			videoTrackIndex = muxer.addTrack(trackFormat);
		} else if (!isVideo) {
			if (audioTrackIndex == -1) {
				audioTrackIndex = muxer.addTrack(trackFormat);
			}
		}

		if (videoTrackIndex >= 0 && audioTrackIndex >= 0 && !muxerStarted) {
			muxer.start();
			muxerStarted = true;
		}
	}

}
