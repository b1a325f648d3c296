/*
 * Builds a chain of audio layers, a main one followed by sub layers, and runs it on a worker
 * thread. Each sub layer added becomes an input of the previous tail, and startLayers attaches one
 * output, an encoder for an output path, a null input or the caller's IAudioLayerInput, to the
 * last layer before starting every layer. Progress and completion reach listeners through a
 * handler on the creating thread's Looper, else the main Looper.
 */
package com.lansosdk.box;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * 说明: 音频画板
 * <br>
 * 
 * 1,使用步骤: <br>
 * 
 * 第一:创建AudioPad对象. 
 * 
 * AudioPad padKit=new AudioPad(this,"/sdcard/test.m4a"); <br>
 * 
 * 第二: 设置各种监听器: 
 * <br>
 * 
 * 第三: 添加背景音乐到画板. 
 * 
 * padKit.addMainAudio("/sdcard/test.mp3") <br>
 * 
 * 第四: 添加其他的音频到画板, 如果需要添加多个音频,则调用多次该函数.
 * 
 * padKit.addSubAudio("/sdcard/test.mp3"); <br>
 * 
 * 第五: 设置背景音乐的重复时间或者冻结时间, 可以不调用. 
 * 
 * mainAudioLayer.addTimeRepeat(0, 11000000, repeat); <br>
 * 
 * 第六: 设置其他音频的相关参数,可以不调用. 
 * 
 * audio1Layer.addTimeStretch(0, 11000000, speed); <br>
 * 
 * 第七,开始: padKit.start(); <br>
 */
public class AudioPad {
	private static final String TAG = LSLog.TAG;

	ArrayList audioLayers;
	private AudioPadHandler handler;

	/**
	 * mainLayer sets the sample rate for sub layers and encoding; currentLayer is the tail of the
	 * chain.
	 */
	FileAudioLayer mainLayer;
	AudioLayer currentLayer = null;
	IAudioLayerInput input;  // 原始音频输入
	AudioEncodeInput encodeInput = null; // 音频编码的输入. 
	NullAudioInput nullInput = null;
	private String outputPath = null;

	Thread worker = null;
	boolean running = false;

	onAudioPadProgressListener progressListener = null;
	onAudioPadThreadProgressListener threadProgressListener = null;
	onAudioPadCompletedListener completedListener = null;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param input
	 */
	public AudioPad(Context context, IAudioLayerInput input) {
		audioLayers = new ArrayList();
		this.input = input;

		Looper looper
		;
		// The calling thread's Looper is used when it has one, otherwise the main Looper; with
		// neither, no handler exists and dispatched events are dropped.
		if ((looper = Looper.myLooper()) != null) {
			handler = new AudioPadHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new AudioPadHandler(this, this, looper);
		} else {
			handler = null;
		}

	}

	public AudioPad(Context context) {
		audioLayers = new ArrayList();
		Looper looper;

		if ((looper = Looper.myLooper()) != null) {
			handler = new AudioPadHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new AudioPadHandler(this, this, looper);
		} else {
			handler = null;
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param outpath
	 */
	public AudioPad(Context context, String outpath) {
		audioLayers = new ArrayList();
		this.outputPath = outpath;
		Looper looper

		;
		if ((looper = Looper.myLooper()) != null) {
			handler = new AudioPadHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new AudioPadHandler(this, this, looper);
		} else {
			handler = null;
		}
	}

	public AudioLayer addMainAudio(String path) {
		// Replacing the main audio resets the old layer's frame count and drops the reference,
		// while the old layer stays in audioLayers; a failed prepare leaves mainLayer null.
		if (mainLayer != null) {
			mainLayer.resetFrameCount();
			mainLayer = null;
		}
		FileAudioLayer aSource = new FileAudioLayer(path);
		if (aSource.prepare(0)) {
			mainLayer = aSource;
			currentLayer = aSource;
			audioLayers.add(mainLayer);
			return mainLayer;
		} else {
			mainLayer = null;
			return null;
		}
	}
	
	public AudioLayer addMainAudio(String path,long beginUs,long endUs) {
		if (mainLayer != null) {
			mainLayer.resetFrameCount();
			mainLayer = null;
		}
		FileAudioLayer aSource = new FileAudioLayer(path,beginUs,endUs);
		if (aSource.prepare(0)) {
			mainLayer = aSource;
			currentLayer = aSource;
			audioLayers.add(mainLayer);
			return mainLayer;
		} else {
			mainLayer = null;
			return null;
		}
	}
	
	/**
	 * 添加一段指定时长的主音频.
	 * 
	 * @param durationSec
	 * @param sampleRate
	 * @return
	 */
	public AudioLayer addMainAudio(float durationSec, int sampleRate) {
		if (mainLayer != null) {
			mainLayer.resetFrameCount();
			mainLayer = null;
		}
		// A zero duration is refused and under one second only warns; the layer is prepared at the
		// given sampleRate.
		if(durationSec==0){
			LSLog.e("main audio duration is zero!! ERROR");
			return null;
		}else if(durationSec<1.0f){
			LSLog.w("AudioPad main audio duration less 1.0 seconds");
		}
		
		FileAudioLayer aSource = new FileAudioLayer(durationSec,sampleRate);
		if (aSource.prepare(sampleRate)) {
			mainLayer = aSource;
			currentLayer = aSource;
			audioLayers.add(mainLayer);
			return mainLayer;
		} else {
			mainLayer = null;
			return null;
		}
	}

	/**
	 * 添加一个子音频.
	 * 
	 * @param pathIn
	 */
	public AudioDecodeLayer addSubAudio(String pathIn) {
		// Sub audio needs a main layer and a path; otherwise nothing is added and null is
		// returned.
		if (mainLayer == null || pathIn == null) {
			Log.e(TAG, "add sub audio error." + (mainLayer == null ? "main sample is null" : (pathIn==null ?" src Path is null" : "")));
			return null;
		}

		AudioDecodeLayer aSource = new AudioDecodeLayer(pathIn);
		// Sub layers are prepared at the main layer's sample rate. On success the new layer
		// becomes an input of the current tail and then the new tail.
		if (aSource.prepare(mainLayer.sampleRate)) {
			
			if (currentLayer != null) {
				currentLayer.addInput(aSource);
			}
			currentLayer = aSource;			
			audioLayers.add(currentLayer);
			return aSource;
		} else {
			return null;
		}
	}
	
	/**
	 * 添加一个子音频.
	 * 
	 * @param pathIn
	 * @param startUs
	 */
	public AudioDecodeLayer addSubAudio(String pathIn,long startUs) {
		// Delegates with 0 and -1 as leftBeginUs and leftEndUs.
		return addSubAudio(pathIn,startUs,0,-1);
	}
	
	public AudioDecodeLayer addSubAudio(String pathIn,long startUs,long leftBeginUs,long leftEndUs) {
		if (mainLayer == null || pathIn == null) {
			Log.e(TAG, "add sub audio error." + (mainLayer == null ? "main sample is null" : (pathIn==null ?" src Path is null" : "")));
			return null;
		}

		AudioDecodeLayer aSource = new AudioDecodeLayer(pathIn,startUs,leftBeginUs,leftEndUs);
		if (aSource.prepare(mainLayer.sampleRate)) {
			
			if (currentLayer != null) {
				currentLayer.addInput(aSource);
			}
			currentLayer = aSource;			
			audioLayers.add(currentLayer);
			return aSource;
		} else {
			Log.e(TAG, "addSubAudio error"+pathIn);
			return null;
		}
	}

	protected final void setEncodeInput(AudioEncodeInput input) {
		this.encodeInput = input;
	}

	/**
	 * 启动边录制边编码线程 .
	 */
	public boolean start() {
		if (running)
			return true;

		// An output path from the constructor becomes an AudioEncodeInput on first start, unless
		// setEncodeInput supplied one.
		if (encodeInput == null && outputPath != null) {
			encodeInput = new AudioEncodeInput(outputPath);
		}

		// Starting needs a main layer and some output; the worker is created once, so a repeated
		// call returns true without a new thread.
		if (mainLayer != null && (encodeInput != null || nullInput != null || input != null)) {
			if (worker == null) {
				worker = new Thread(new AudioPadWorker(this));
				worker.start();
			}
			return true;
		} else {
			return false;
		}
	}

	public void stop() {
		if (running) {
			running = false;
			joinSampleEnd();
		}
	}

	public void release() {
		stop();

	}

	public void joinSampleEnd() {
		// Blocks the caller until the worker thread ends; with no worker and not running nothing
		// happens.
		if (worker == null && !running) {

		} else {
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置进度监听器, 在创建AudioPad线程的Looper(没有则为主线程)上回调.
	 * 
	 * @param l
	 */
	public void setAudioPadProgressListener(onAudioPadProgressListener l) {
		this.progressListener = l;
	}

	protected final void dispatchProgress(long timeUS) {
		if (progressListener != null && handler != null) {
			// The 64-bit time travels as its high and low 32 bits in the message's two int
			// arguments; 5000000 us gives 0 and 5000000.
			handler.sendMessage(handler.obtainMessage(601, (int) (timeUS >> 32), (int) (timeUS)));
		}
	}

	public void setAudioPadThreadProgressListener(onAudioPadThreadProgressListener l) {
		this.threadProgressListener = l;
	}

	public void setAudioPadCompletedListener(onAudioPadCompletedListener l) {
		this.completedListener = l;
	}

	protected final void dispatchCompleted() {
		if (completedListener != null && handler != null) {
			handler.sendMessage( handler.obtainMessage(603));
		}
	}

	// 把输出接到最后一个音频层上, 然后启动所有的音频层.
	void startLayers() {
		// Exactly one sink is attached, in the priority encoder, null input, caller's input, and
		// always to the tail; the encoder starts at the main layer's sample rate.
		if (encodeInput != null) {
			encodeInput.startEncoding(mainLayer.sampleRate);
			currentLayer.addInput(encodeInput);
		} else if (nullInput != null) {
			currentLayer.addInput(nullInput);
		} else if (input != null) {
			currentLayer.addInput(input);
		}
		// Layers start in the order they were added.
		for (Object layer : audioLayers) {
			((AudioLayer) layer).start();
		}
	}

	/**
	 * Calls the listener directly on the current thread; dispatchProgress is the route through the
	 * handler.
	 */
	void notifyProgress(long timeUs) {
		if (progressListener != null) {
			progressListener.onProgress(this, timeUs);
		}
	}

	void notifyCompleted() {
		if (completedListener != null) {
			completedListener.onCompleted(this);
		}
	}
}
