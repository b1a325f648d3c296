/*
 * Fades a layer over a time window: each run maps the elapsed time linearly from startValue to
 * endValue and writes that same value to the layer's red, green, blue and alpha percentages.
 */
package com.lansosdk.box;

public class AlphaAnimation extends Animation {
	private long startTimeUs = 0;
	private long endTimeUs = 0;
	private float valueDelta;
	private float startValue, endValue;

	private float durationSec = 1.0f;

	/**
	 * With durationUs <= 0 every field keeps its default and run does nothing.
	 */
	public AlphaAnimation(long startTimeUs, long durationUs, float startValue, float endValue) {
		if (durationUs > 0) {

			this.startTimeUs = startTimeUs;
			this.endTimeUs = this.startTimeUs + durationUs;
			this.durationSec = durationUs / 1000000f;
			this.valueDelta = endValue - startValue;

			this.startValue = startValue;
			this.endValue = endValue;
		}
	}

	@Override
	public void run(Layer layer, long currentTimeUs) {
		float value;
		// Runs only when the constructor set a window, which stays open 40000 us past its end so a
		// late frame is clamped to endValue. Example: start 0, duration 1000000, 0 to 1, at 500000
		// us gives 0.5.
		if (endTimeUs != startTimeUs && currentTimeUs >= startTimeUs && currentTimeUs <= (endTimeUs + 40000)) {
			if (layer == null) {
				return;
			}

			if (show) {
				layer.setVisibility(0);
			}
			float secs = ((currentTimeUs - startTimeUs) / 1000000f); 

			float switchValue = secs / durationSec;

			value = switchValue * valueDelta + startValue;

			// 限制
			if ((valueDelta > 0) && (value > endValue))
				value = endValue;

			if ((valueDelta < 0) && (value < endValue))
				value = endValue;

			layer.setRedPercent(value);
			layer.setGreenPercent(value);
			layer.setBluePercent(value);

			layer.setAlphaPercent(value);

		}
	}
}
