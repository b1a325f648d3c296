/*
 * Tests ShakeDetector under Robolectric by giving the shadow SensorManager an accelerometer and
 * posting readings to its listeners. The listener must be called only after a movement followed by
 * more than 500 ms of stillness, and only once per movement. After stop, the detector must no
 * longer be registered for sensor events.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    /** The host's sensor manager, with an accelerometer. */
    static SensorManager sensors(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer with the shadow manager before the detector starts.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sm;
    }

    static void send(SensorManager sm, float x, float y, float z) {
        // Each event gets a fresh accelerometer object; only its type matches the one registered.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {x, y, z}).build());
    }

    /** A move, then stillness for more than 500 ms. */
    static void moveThenStandStill(SensorManager sm) throws InterruptedException {
        // A baseline, then a jump of 3 and 2 on two axes, which counts as movement.
        send(sm, 0, 0, 9);
        send(sm, 3, 2, 9);
        // The repeated reading keeps the device still, and the 600 ms pause passes the 500 ms
        // threshold, so the next reading ends the stillness wait.
        send(sm, 3, 2, 9);
        Thread.sleep(600);
        send(sm, 3, 2, 9);
    }

    @Test(timeout = 30000)
    public void callsTheListenerAfterAMoveThenStillnessOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SensorManager sm = sensors(ctx);
        ShakeDetector detector = ShakeDetector.getInstance(ctx);
        final int[] shakes = {0};
        detector.setListener(new ShakeListener() {
            @Override
            public void onShake() {
                shakes[0]++;
            }
        });
        detector.start();

        // Stillness lasting over 500 ms without any movement before it must not count as a shake.
        send(sm, 0, 0, 9);
        Thread.sleep(600);
        send(sm, 0, 0, 9);
        send(sm, 1, 0, 9);   // a change of 1 on one axis is still stillness
        assertEquals(0, shakes[0]);

        moveThenStandStill(sm);
        assertEquals(1, shakes[0]);
        send(sm, 3, 2, 9);   // once per movement
        assertEquals(1, shakes[0]);

        // Cleared before stop so that a late event cannot reach the counter.
        detector.setListener(null);
        detector.stop();
        assertFalse(shadowOf(sm).hasListener(detector));   // no more sensor events after the stop
    }
}
