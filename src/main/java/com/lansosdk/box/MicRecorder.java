/*
 * Standalone microphone recorder that writes either raw PCM or an m4a through its own BoxEncoder.
 * start sets up paths, encoder and threads once per recording, holds startSemaphore, and spins
 * until the capture thread reports a first sample or ends. stop joins the threads and releases the
 * encoder. It also clears started, so the next start makes new files, and returns the path of the
 * file produced.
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
import java.util.concurrent.atomic.AtomicBoolean;

public class MicRecorder {

	static final String logTag = LSLog.TAG;

	final boolean pcmOnly;

	BoxEncoder encoder = null;

	protected boolean paused = false;

	public MicRecorder(boolean pcmonly) { this.pcmOnly = pcmonly; }

	FileOutputStream rawOut = null;
	BufferedOutputStream bufferedOut = null;
	private Semaphore startSemaphore = new Semaphore(1);
	/**
	 * Read and written from more than one thread; the capture side watches it to know when to
	 * stop.
	 */
	volatile AtomicBoolean recording = new AtomicBoolean(false);

	LinkedBlockingQueue dataQueue = new LinkedBlockingQueue();

	AudioRecord audioRecord;

	// 处理线程
	private MicRecorderRecordThread captureThread;
	private MicRecorderDispatchThread encodeThread = null;

	String pcmPath;
	private String m4aPath;
	private boolean started = false;

	public void start() { if (this.recording.get()) return;

		// Output paths, encoder and threads are created on the first start and on each start after a
		// stop, so each recording has its own file.
		if (!this.started) { if (this.pcmOnly) { this.pcmPath = OutputPaths.createFilePath(LanSoEditorBox.getTempFileDir(), ".pcm"); }
		else { if (this.encoder != null) { this.encoder.release(); this.encoder = null; } 
			this.m4aPath = OutputPaths.newPath("m4a");
				
			this.encoder = new BoxEncoder();
			this.encoder.start(this.m4aPath, 2, 44100, 64000); }

		this.encodeThread = new MicRecorderDispatchThread(this); 
		this.captureThread = new MicRecorderRecordThread(this);
		this.started = true; } 

		// Taken for the whole recording and released in stop, even if the join there fails.
		try { this.startSemaphore.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }
		
		this.recording.set(true);
		// The encode thread runs only when an encoder is used.
		if (!this.pcmOnly) this.encodeThread.start();

		this.captureThread.start();
		
		this.paused = false;

		// Also ends when the capture thread ends because the microphone could not be opened.
		while (this.firstSampleTime == 0 && this.captureThread.isAlive()) {} }

	public boolean isRecording() { return this.recording.get(); }

	public void pause() { Log.i(logTag,"MICLine!!!pause!!!!."); this.paused = true; }

	public void resume() { this.paused = false; }

	/**
	 * Returns the pcm path in pcmOnly mode when that file exists, otherwise the m4a path when it
	 * exists, otherwise null.
	 */
	public String stop() { if (this.recording.get()) { try { this.paused = false;
																													this.recording.set(false);
																													this.captureThread.join(); }
		catch (Exception e) { e.printStackTrace(); }
		finally {this.startSemaphore.release();}
	} 
	// The encoder is released only after the encode thread has ended.
	if ( (!this.pcmOnly) && this.encoder != null && this.encodeThread != null) { try { this.encodeThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
		this.encoder.release(); this.encoder = null; }
	this.started = false;

	if ((this.pcmOnly) && OutputPaths.fileExists(this.pcmPath)) return this.pcmPath;
	else if (OutputPaths.fileExists(this.m4aPath)) return this.m4aPath; 
	else return null; }

	/**
	 * Does nothing when not recording.
	 */
	public void release() { if (this.recording.get()) stop(); }

	void openPcmFile(File file) {
		try {
			this.rawOut = new FileOutputStream(file);
			this.bufferedOut = new BufferedOutputStream(this.rawOut);
			// Only the buffered stream is kept; closing it also closes the file underneath.
			this.rawOut = null;
		} catch (IOException e) {
			Log.e(logTag, "video encoder cannot open write file: " + e.toString());
		}
	}

	void convertPcm(byte[] src, byte[] dst, int length) { LayerShader.gxo7(src, dst, length); }

	void writePcmFile(byte[] data) {
		if (this.bufferedOut != null) {
			try {
				this.bufferedOut.write(data);
			} catch (IOException e) {
				Log.e(logTag, e.toString());
			}
			return;
		}
		Log.e(logTag, "videoencoder write file error bos is null");
	}

	void closePcmFile() {
		try {
			if (this.bufferedOut != null) this.bufferedOut.close();
			if (this.rawOut != null) this.rawOut.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stays 0 until the capture side sets it; start spins on it.
	 */
	protected volatile long firstSampleTime = 0; // first Frame Time. (us)
	protected volatile long lastSampleTime; // Last Frame Time.(us)
}
