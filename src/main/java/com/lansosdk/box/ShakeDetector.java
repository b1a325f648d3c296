/*
 * Turns accelerometer readings into shake events through one shared instance. Each sample is
 * truncated to whole units per axis and compared with the previous sample, and a change larger
 * than 1.40 marks the device as moving. The first still sample after movement starts a timer. A
 * later still sample more than 500 ms after that fires onShake once. start resets the state and
 * registers for sensor events, and stop unregisters.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

public final class ShakeDetector implements SensorEventListener {
	private boolean paused = false;
	private Sensor accelerometer;
	private SensorManager manager;

	private static ShakeDetector instance;

	private Calendar calendar;
	// 0: no sample yet, 1: still, 2: moving
	private int shakeState = 0;
	private int lastX;

	private int lastY;
	private int lastZ;

	private long lastExecutedTime = 0L;
	private int sampleDelay = 1;

	private boolean isRegistered = false;

	private boolean isActive = false;

	private ShakeListener shakeListener;

	private static final String TAG = LSLog.TAG;

	private ShakeDetector(Context context) {
		manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = manager.getDefaultSensor(1);
	}

	/**
	 * The first caller's context creates the instance. Later calls return it and ignore their
	 * context.
	 */
	public static ShakeDetector getInstance(Context context) {
		if (instance == null) {
			instance = new ShakeDetector(context);
		}
		return instance;
	}

	public void setListener(ShakeListener listener) {
		this.shakeListener = listener;
	}

	public void start() {
		shakeState = 0;
		isActive = false;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
		isRegistered = true;
		manager.registerListener(this, accelerometer, 3);
	}

	/**
	 * Clears the flags and unregisters the listener; start registers it again.
	 */
	public void stop() {
		manager.unregisterListener(this);
		isRegistered = false;
		this.paused = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == null)
			return;

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int x = (int) event.values[0];
			int y = (int) event.values[1];
			int z = (int) event.values[2];

			calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			if (shakeState != 0) {
				int dx = Math.abs(lastX - x);
				int dy = Math.abs(lastY - y);
				int dz = Math.abs(lastZ - z);
				// For example, (0,9,1) followed by (1,8,1) gives deltas 1, 1 and 0 and a distance
				// of about 1.414, which counts as moving. A change of 1 on one axis gives 1.0,
				// which counts as still.
				double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

				if (distance > 1.40) {
					shakeState = 2;
				} else {
					if (shakeState == 2) {
						lastExecutedTime = now;
						isActive = true;
					}
					// Any moving sample before the 500 ms pass restarts the timer at the next
					// still sample.
					if (isActive && now - lastExecutedTime > 500) {
						isActive = false;
						if (this.shakeListener != null) {
							this.shakeListener.onShake();
						}
					}
					shakeState = 1;
				}
			} else {
				lastExecutedTime = now;
				shakeState = 1;
			}

			this.lastX = x;
			this.lastY = y;
			this.lastZ = z;
		}
	}
}
