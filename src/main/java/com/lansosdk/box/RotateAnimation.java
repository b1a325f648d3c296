/*
 * Rotates a layer linearly from 0 to a target angle over a time window, run each frame on the
 * render thread.
 */
package com.lansosdk.box;

import android.view.View;

/**
 * 图层的旋转动画, 运行在渲染线程. 如果需要更改类 请熟悉本运行机制.
 * 
 *
 */

public class RotateAnimation extends Animation {

	private long startTime;

	private long endTime;

	private float duration = 1.0f;

	private float targetAngle;

	/**
	 * 旋转动画.范围从0 到 targetAngle
	 * 
	 * @param beginTime
	 *            开始时间
	 * @param duration
	 *            持续时间
	 * @param angle
	 *            结束角度
	 */
	public RotateAnimation(long beginTime, long duration, float angle) {
		if (duration > 0) {
			this.startTime = beginTime;
			this.endTime = startTime + duration;
			// Stored in seconds to match the elapsed time in run; 2,000,000 us gives 2.0.
			this.duration = duration / 1000_000.0F;
			this.targetAngle = angle;

		}
	}

	@Override
	public void run(Layer layer, long currentTimeUs) {
		// Frames up to 40 ms past the end still run, so the final angle is reached even at a low
		// frame rate.
		if (currentTimeUs < startTime || currentTimeUs > endTime + 40_000) { /* 某些时候渲染帧率低,会小于实际的endTime, 则此时也要更整到最后 */
			return;
		} else if (layer == null) {
			return;
		} else {
			if (show && layer != null) {
				layer.setVisibility(View.VISIBLE);
			}

			float d = (currentTimeUs - startTime) / 1000_000.0F;
			float factor = d / duration;
			// At 1 s into a 2 s rotation to 90° the angle is 45; past the end it stays at the
			// target.
			float curAngle = targetAngle * factor;
			if (Math.abs(curAngle) > Math.abs(targetAngle)) {
				curAngle = targetAngle;
			}
			layer.setRotate(curAngle);
		}
	}
}
