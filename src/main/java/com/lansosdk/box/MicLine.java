/*
 * Records microphone PCM and, unless pcmOnly is set, passes it to a MediaEncodeMuxer. start
 * creates the speed resampler, the circular buffer and a capture thread plus an encode thread. It
 * holds startSemaphore until stopCapture and waits up to 3 s for the first sample time.
 * stopCapture joins the threads and frees the buffers. processPcmData carries raw samples through
 * the resampler and the queue into the muxer in fixed-size chunks.
 */
package com.lansosdk.box;

import android.media.AudioRecord;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class MicLine {

	static final String logTag = LSLog.TAG;

	private final static int SAMPLE_RATE = 44100;

	final boolean pcmOnly;

	MediaEncodeMuxer dataSink;

	protected boolean paused = false;

	protected MicLine(boolean pcmonly) {
		this.pcmOnly = pcmonly;
	}

	// The Voice will Save to a PCM file.
	FileOutputStream rawOut = null;
	BufferedOutputStream bufferedOut = null;
	private Semaphore startSemaphore = new Semaphore(1);
	boolean running = false;

	LinkedBlockingQueue dataQueue = new LinkedBlockingQueue();
	AudioRecord audioRecord;

	// 处理线程
	private MicLineRecordThread captureThread;
	private MicLineProcessThread encodeThread = null;

	String pcmPath;
	/*
	 * 是麦克风打开的标志
	 */
	private boolean started = false;


	/**
	 * Call before start. pcmOnly mode gets a new temp .pcm path; any other mode keeps the muxer
	 * that processPcmData feeds.
	 */
	protected final void attachMuxer(MediaEncodeMuxer out) { if (pcmOnly) pcmPath = OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(), ".pcm");
															else dataSink = out; started = true; // 标记启动了麦克风.不管使用哪种模式.
	}

	onMicDataListener dataListener = null;

	/**
	 * 设置获取麦克风数据的监听器.
	 *
	 * @param l
	 *              实例
	 *
	 */

	public void setOnMicDataListener(onMicDataListener l) { if (l != null) dataListener = l; }

	protected final void start() {
		if (running) return;
		resampler = new AudioStretcher(SAMPLE_RATE);
		// Holds 10 × 44100 = 441,000 bytes; each chunk given to processPcmData, and its resampled
		// form, must fit in it.
		pcmBuffer = new byte[10 * SAMPLE_RATE];
		sampleQueue = new CircularByteBuffer();
		// The permit is held for the whole run and given back in stopCapture, even if the join
		// there fails.
		try {startSemaphore.acquire();} catch (InterruptedException e) {e.printStackTrace();}


		running = true;

		// 配置编码和录制线程.

		encodeThread = new MicLineProcessThread(this);
		captureThread = new MicLineRecordThread(this);

		// The encode thread runs only when a muxer is in use.
		if (!pcmOnly) encodeThread.start();
		captureThread.start();

		paused = false;
		// 查看上面的代码,如果从进入MicLineRecordThread到初始化mic需要时间.
		// 在这里等待至开始记录声音
		int count = 0;
		// Waits up to 300 x 10 ms = 3 s for the capture thread to report its first sample time,
		// and no longer once that thread has ended because the microphone could not be opened.
		while (firstSampleTime == 0 && count < 300 && captureThread.isAlive()) {
			try { Thread.sleep(10); } catch (InterruptedException e) { }
			count++;
		}
		if (firstSampleTime == 0) Log.e(logTag, "AudioRecord is wait out time...may be donot record mic");
	}

	protected final boolean isRunning() { return running; }

	protected final void pause() { this.paused = true; }

	protected final void resume() { this.paused = false; }

	protected final void stopCapture() {
		if (running) {
			paused = false;
			running = false;
			// join waits for the capture thread to end after running has been cleared.
			try { captureThread.join(); } catch (Exception e) { e.printStackTrace(); }
			finally {startSemaphore.release();}
		}
		if (!pcmOnly) {
			if (encodeThread != null) {
				try { encodeThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}

		// Freed only after both threads have been joined.
		if(resampler!=null){
			resampler.release();
			resampler=null;
		}
		
		if (sampleQueue != null) {
			sampleQueue.clear();
			sampleQueue = null;
		} 
	}

	protected final void stopIfRunning() { if (running) stopCapture(); }

	AudioStretcher resampler;
	byte[] pcmBuffer;
	CircularByteBuffer sampleQueue = null;
	/**
	 * Size of each piece handed to the muxer: 4096 bytes.
	 */
	byte[] chunk = new byte[1024 * 4 ];
	float sampleSpeed = 1.0f;

	float volume = 1.0f;


	/**
	 * 设置麦克风的音量
	 *
	 * 将麦克风获取的声音放大/缩小一定倍数
	 *
	 * @param vol
	 *            倍数
	 *
	 */

	public void setVolume(float vol) { if (vol > 0) volume = vol; }

	/**
	 * 录制新的声音的采样率
	 *
	 * @param rate
	 *                 采样率. 范围0.5f--2.0f
	 *
	 */

	public void setSampleSpeed(float rate) { if (rate >= 0.5f && rate <= 2.0f) sampleSpeed = rate; else { sampleSpeed = 1.0f; Log.e(logTag, "samplerate  set error.range is:0.5f--2.0f"); } }

	/* 按速度变换采样后放入环形缓冲, 再按块交给编码器 */
	void processPcmData(byte[] data) {
		// Resampling works in place in pcmBuffer and may change the length. The queue then gives
		// up 4096-byte chunks until a read or feedAudio returns false, and anything left waits for
		// the next call. Once stopCapture has freed the resampler, the method does nothing. It
		// needs the muxer set by attachMuxer.
		if (resampler != null) {
			System.arraycopy(data, 0, pcmBuffer, 0, data.length);
			int length = data.length;
			if (sampleSpeed != 1.0f && resampler != null) length = resampler.processSamples(pcmBuffer, data.length, sampleSpeed);
			sampleQueue.write(pcmBuffer, length);
			boolean hasData = sampleQueue.read(chunk);
			while (hasData && dataSink.feedAudio(chunk)) hasData = sampleQueue.read(chunk);
		}
	}

	void openPcmFile(File file) {
		try {
			rawOut = new FileOutputStream(file);
			bufferedOut = new BufferedOutputStream(rawOut);
			// Only the buffered stream is kept; closing it also closes the file underneath.
			rawOut = null;
		} catch (IOException e) {
			Log.e(logTag, "video encoder cannot open write file: " + e.toString());
		}
	}

	void convertPcm(byte[] src, byte[] dst, int length) { LayerShader.gxo7(src, dst, length); }

	/**
	 * With no open file or null data, the write is skipped and an error is logged.
	 */
	void writePcmFile(byte[] data) {
		if (bufferedOut != null && data != null) {
			try {
				bufferedOut.write(data);
			} catch (IOException e) {
				Log.e(logTag, e.toString());
			}
			return;
		}
		Log.e(logTag, "videoencoder write file error bos is null");
	}

	void closePcmFile() {
		try {
			if (bufferedOut != null) bufferedOut.close();
			if (rawOut != null) rawOut.close();
		} catch (IOException e) {
			// Close failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stays 0 until the capture side sets it; start polls it to know recording has begun.
	 */
	protected volatile long firstSampleTime = 0; // first Frame Time. (us)
	protected volatile long lastSampleTime; // Last Frame Time.(us)
}
