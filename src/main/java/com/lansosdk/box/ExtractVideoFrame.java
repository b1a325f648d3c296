/*
 * Decodes a file's first video track with MediaCodec onto a FrameExtractorSurface on a worker
 * thread; the surface draws and reads back each frame. start() binds a Handler to the caller's
 * looper and launches the thread. run() picks the track, sizes the surface for rotation and drives
 * decodeFrames. It then releases the codec, extractor and surface it created, and posts message 3
 * to the handler. When PBO is enabled, the final frame is saved once more after decoding ends.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 提取视频的每一帧为Bitmap.
 * <p>
 * 在有Looper的线程(如主线程)中创建并调用start(), 每一帧在该线程上回调onReceiveBitmap(bitmap, ptsUs),
 * 全部提取完, 或出错, 或stop()后回调onCompleted(). 使用时继承本类, 重写这两个方法.
 */
public class ExtractVideoFrame implements Runnable {

	static final String TAG = LSLog.TAG;

	private final String videoPath;
	private Thread thread = null;

	/**
	 * Written by start, stop and the worker's finally block, and read by the decode loop. It is
	 * volatile so the worker sees stop().
	 */
	volatile boolean running = false;
	/**
	 * 解码结束后置为true, FrameExtractorSurface.saveFrame用glReadPixels补发PBO还没有送出的最后一帧.
	 */
	boolean extractLastFrame = false;
	Handler handler = null;

	/**
	 * These three flags are set through the package-level setters. decodeFrames reads pboEnabled
	 * and lastFrameSent after its loop.
	 */
	private boolean pboEnabled = false;
	private boolean lastFrameSent = false;
	private boolean waitingLastFrame = false;

	public ExtractVideoFrame(String videoPath) {
		this.videoPath = videoPath;
	}

	/**
	 * 开始提取; 文件不存在或已经在运行时返回false.
	 */
	public boolean start() {
		if (running || !LanSoEditorBox.fileExist(videoPath)) {
			return false;
		}
		// If the calling thread has no looper, callbacks fall back to the main thread.
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		handler = new ExtractHandler(this, this, looper);
		// Flags are cleared before the thread starts, so a new run does not inherit the previous
		// run's end state.
		extractLastFrame = false;
		lastFrameSent = false;
		running = true;
		thread = new Thread(this);
		thread.start();
		return true;
	}

	/**
	 * 停止提取, 等待提取线程退出.
	 */
	public void stop() {
		// Clearing running ends the decode loop on its next pass. join then waits for the cleanup
		// in run's finally block.
		running = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * 收到一帧. 在start()所在线程回调.
	 */
	protected void onReceiveBitmap(Bitmap bmp, long ptsUs) {
	}

	/**
	 * 提取完成. 在start()所在线程回调.
	 */
	protected void onCompleted() {
	}

	/**
	 * 最后一帧已经回调过; 在start()所在线程回调.
	 */
	protected void receivedLastBitmap() {
	}

	void setPboEnabled(boolean enabled) {
		pboEnabled = enabled;
	}

	void setLastFrameSent(boolean sent) {
		lastFrameSent = sent;
	}

	void setWaitingLastFrame(boolean waiting) {
		waitingLastFrame = waiting;
	}

	@Override
	public void run() {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		FrameExtractorSurface surface = null;
		try {
			extractor.setDataSource(videoPath);
			MediaFormat format = null;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
					format = extractor.getTrackFormat(i);
					extractor.selectTrack(i);
					break;
				}
			}
			if (format == null) {
				Log.e(TAG, "ExtractVideoFrame: no video track in " + videoPath);
				return;
			}
			int width = format.getInteger(MediaFormat.KEY_WIDTH);
			int height = format.getInteger(MediaFormat.KEY_HEIGHT);
			// For example, a 1920x1080 track tagged 90 or 270 degrees gets a 1080x1920 surface.
			int rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
			if (rotation == 90 || rotation == 270) {
				int w = width;
				width = height;
				height = w;
			}
			surface = new FrameExtractorSurface(this, width, height, rotation);
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, surface.getSurface(), null, 0);
			codec.start();
			decodeFrames(extractor, codec, surface);
		} catch (Exception e) {
			Log.e(TAG, "ExtractVideoFrame error: " + e.toString());
		} finally {
			if (codec != null) {
				codec.stop();
				codec.release();
			}
			extractor.release();
			if (surface != null) {
				surface.release();
			}
			running = false;
			if (handler != null) {
				handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * 解码到surface, 每帧画到pbuffer后读出; 等不到画面(超时)时结束.
	 */
	private void decodeFrames(MediaExtractor extractor, MediaCodec codec, FrameExtractorSurface surface) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean inputDone = false;
		boolean drawn = false;
		long lastPts = 0;
		while (running) {
			if (!inputDone) {
				// Input and output waits are 10000 microseconds each, so an idle pass takes at
				// most about 20 ms.
				int index = codec.dequeueInputBuffer(10000);
				if (index >= 0) {
					ByteBuffer buffer = codec.getInputBuffer(index);
					int size = extractor.readSampleData(buffer, 0);
					// A negative read size means the extractor is out of samples, so an empty
					// buffer flagged end-of-stream is queued once.
					if (size < 0) {
						codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
						extractor.advance();
					}
				}
			}
			int index = codec.dequeueOutputBuffer(info, 10000);
			if (index >= 0) {
				// Empty buffers, such as the end-of-stream one, are released without rendering.
				boolean render = info.size != 0;
				codec.releaseOutputBuffer(index, render);
				if (render) {
					// If no frame reaches the surface in time, decoding stops.
					if (!surface.awaitFrame()) {
						break;
					}
					surface.drawFrame(false);
					surface.saveFrame(info.presentationTimeUs);
					lastPts = info.presentationTimeUs;
					drawn = true;
				}
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
		// PBO读出的像素晚一帧, 最后画出的一帧在这里补发.
		if (pboEnabled && drawn && running) {
			// Runs only when PBO is on, a frame was drawn, and stop() was not called. The last
			// presentation time is saved again with extractLastFrame set, and message 4 follows if
			// lastFrameSent is true by then.
			waitingLastFrame = true;
			extractLastFrame = true;
			surface.saveFrame(lastPts);
			if (lastFrameSent) {
				handler.sendEmptyMessage(4);
			}
		}
	}
}
