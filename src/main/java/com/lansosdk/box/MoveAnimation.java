package com.lansosdk.box;

import android.view.View;

/**
 * 图层的移动动画, 运行在渲染线程. 如果需要更改类 请熟悉渲染线程的运行机制.
 * 
 *
 */

public class MoveAnimation extends Animation {

	private long startTime;

	private long endTime;

	private float duration = 1.0f;

	private int startX;

	private int startY;

	private int endX;

	private int endY;

	private int deltaX;

	private int deltaY;

	/**
	 * 平移动画函数 <br>
	 * 例如: 需要 在 5秒的时候 从 0,0 移动到 2秒钟的位置 2, 2.<br>
	 * MoveAnimation(5 * 1000_000, 2 * 1000_000, 0, 0, 2, 2);<br>
	 * 或者:<br>
	 * MoveAnimation(5 * 1000_000, 2 * 1000_000,
	 * layer.getPointX(),layer.getPointY(), 2, 2);<br>
	 * 
	 * @param beginTime
	 *            开始时间,单位 (us)
	 * @param duration
	 *            持续时间,单位(us)
	 * @param startX
	 *            开始时候X坐标
	 * @param startY
	 * @param endX
	 * @param endY
	 */
	public MoveAnimation(long beginTime, long duration, int startX, int startY, int endX, int endY) {
		super();
		// With duration <= 0 every field keeps its default and run does nothing.
		if (duration > 0) {
			this.startTime = beginTime;
			this.endTime = startTime + duration;
			// Duration is kept in seconds so the elapsed fraction is (t - startTime) in seconds
			// divided by it.
			this.duration = duration / 1000_000.0F;

			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;

			this.deltaX = endX - startX;
			this.deltaY = endY - startY;
		}
	}

	@Override
	public void run(Layer layer, long currentTimeUs) {
		if (endTime == startTime || currentTimeUs < startTime || currentTimeUs > endTime + 40_000) { /* 某些时候渲染帧率低,会小于实际的endTime, 则此时也要更整到最后 */
			return;
		} else if (layer == null) {
			return;
		} else {
			if (show && layer != null) {
				layer.setVisibility(View.VISIBLE);
			}

			float d = (currentTimeUs - startTime) / 1000_000.0F;
			float factor = d / duration;
			int offsetX = (int) (deltaX * factor);
			int offsetY = (int) (deltaY * factor);

			int x = (startX + offsetX);
			int y = (startY + offsetY);

			// Positions past the target are clamped to endX/endY, which also covers frames in the
			// 40 ms grace after endTime.
			if (deltaX > 0 && x > endX) {
				x = endX;
			} else if (deltaX < 0 && x < endX) {
				x = endX;
			}

			if (deltaY > 0 && y > endY) {
				y = endY;
			} else if (deltaY < 0 && y < endY) {
				y = endY;
			}

			layer.setPosition(x, y);
		}
	}
}
