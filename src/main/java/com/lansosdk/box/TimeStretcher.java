/*
 * Turns input frame timestamps into output ones by adding each input gap divided by the rate in
 * force, so every output depends on all earlier calls since reset.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * 视频帧时间戳的调速器: 把输入的时间戳(纳秒)按速度映射成输出的时间戳.
 * 速度2.0f表示快一倍(输出时间走一半), 0.5f表示慢一倍; addTimeRange设置的时间段内用该段的速度.
 */
final class TimeStretcher {

	private float speed = 1.0f;
	private ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
	private long lastInputNs = -1;
	private long lastOutputNs = 0;

	TimeStretcher() {
	}

	void setSpeed(float speed) {
		if (speed > 0) {
			this.speed = speed;
		}
	}

	/**
	 * 输入时间在startUs到endUs(微秒)之间时, 使用speed.
	 */
	void addTimeRange(float speed, long startUs, long endUs) {
		if (speed > 0 && endUs > startUs) {
			ranges.add(new TimeRange(startUs, endUs, speed));
		}
	}

	/**
	 * 重新开始计时, 下一个输入的时间戳原样输出, 之后从它开始累计.
	 */
	void reset() {
		lastInputNs = -1;
		lastOutputNs = 0;
	}

	/**
	 * 一段录制完成: 重新计时, 速度回到1.0.
	 */
	void restart() {
		reset();
		speed = 1.0f;
	}

	/**
	 * 把输入时间戳(纳秒)映射成输出时间戳: 上一次输出加上这两次输入之差除以当前速度.
	 */
	long adjustTime(long ns) {
		if (lastInputNs < 0) {
			lastInputNs = ns;
			lastOutputNs = ns;
			return ns;
		}
		float rate = speed;
		long us = ns / 1000;
		for (TimeRange range : ranges) {
			// Ranges are in microseconds and may overlap; the last matching one in insertion order
			// wins.
			if (us >= range.startUs && us <= range.endUs) {
				rate = range.timeRate;
			}
		}
		// Example: at speed 2.0, inputs 0 and then 40,000,000 ns give 0, then 0 + 40,000,000 / 2 =
		// 20,000,000.
		lastOutputNs += (long) ((ns - lastInputNs) / rate);
		lastInputNs = ns;
		return lastOutputNs;
	}
}
