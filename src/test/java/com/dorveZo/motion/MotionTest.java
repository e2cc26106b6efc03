/*
 * Tests Motion under Robolectric. Setup builds a host activity, resets Motion's static compass
 * state and registers a listener that records each report as x, y, z, w and 1 for full or 0 for
 * partial motion. Each test adds shadow sensors before building Motion, which registers only for
 * the sensors present. Events are then sent to those listeners, and the recorded reports and
 * static getters are checked.
 */
package com.dorvezo.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Full and partial motion, the sensor checks and the smoothing (jobs 28 to 30). */
@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private Activity activity;
    private SensorManager sensorManager;
    private final List<float[]> reports = new ArrayList<>();
    /**
     * Kept as a field so the very instance added in setup can be removed in teardown.
     */
    private final OnSensorChanged listener = (x, y, z, w, full) -> reports.add(new float[] {x, y, z, w, full ? 1 : 0});

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // These fields are static and outlive a test, so each test starts with no compass change
        // and unknown accuracy.
        ReflectionHelpers.setStaticField(Motion.class, "compassValueChanged", false);
        ReflectionHelpers.setStaticField(Motion.class, "currentCompassAccuracy", -1);
        Motion.addOnSensorChangedListener(listener);
    }

    @After
    public void stop() {
        // Listeners are added through a static method; without this removal, later tests would
        // record into an older list.
        Motion.deleteOnSensorChangedListener(listener);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Adding the sensor makes it the device's default for that type, which Motion then looks
        // up.
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Delivered to every listener registered for this sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void fullMotionReportsRotationVectorPastTheThreshold() {
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        new Motion(activity, 0.1f, 0.1f);
        send(rotation, 0.1f, 0.2f, 0.3f, 0.5f);
        send(rotation, 0.2f, 0.3f, 0.4f, 0.55f);
        // Neither event reports: from w 0.5 to 0.55 is below the 0.1 threshold.
        assertTrue(reports.isEmpty());
        send(rotation, 0.3f, 0.4f, 0.5f, 0.7f);
        assertEquals(1, reports.size());
        // Full motion reports the raw rotation vector, unsmoothed, with the full flag set.
        assertArrayEquals(new float[] {0.3f, 0.4f, 0.5f, 0.7f, 1}, reports.get(0), 0f);
        assertEquals(0.3f, Motion.getVal1(), 0f);
        assertEquals(0.4f, Motion.getVal2(), 0f);
        assertEquals(0.5f, Motion.getVal3(), 0f);
        assertEquals(0.7f, Motion.getVal4(), 0f);
        assertTrue(Motion.getIsInFullMotionNow());
        send(rotation, 0.9f, 0.9f, 0.9f, 0.75f);
        // No report although x, y and z jump by 0.6, because w moved only 0.05 from 0.7.
        assertEquals(1, reports.size());
    }

    @Test
    public void partialMotionMovesTenPercentTowardAChangedReading() {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        new Motion(activity, 0.1f, 0.05f);
        float[] field = {0f, 20f, -40f};
        send(gravity, 0f, 0.1f, 9.8f);
        send(magnetic, field);
        // The first complete pair gives no report, but it marks the compass as changed.
        assertTrue(reports.isEmpty());
        assertTrue(Motion.isCompassValueChangedAtLeastOnce());

        float[] tilted = {2f, 4.9f, 8.3f};
        send(gravity, tilted);
        float[] r = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrix(r, null, tilted, field);
        SensorManager.getOrientation(r, orientation);
        assertEquals(1, reports.size());
        // The expected angles are computed as Motion would from the same readings; the earlier
        // values are zero, so a 10 percent step gives 0.1 times each angle, with w and the flag at
        // 0.
        float[] expected = {0.1f * orientation[0], 0.1f * orientation[1], 0.1f * orientation[2], 0, 0};
        assertArrayEquals(expected, reports.get(0), 1e-5f);
        assertEquals(expected[1], Motion.getVal2(), 1e-5f);
        assertEquals(0f, Motion.getVal4(), 0f);
        assertFalse(Motion.getIsInFullMotionNow());
    }

    @Test
    public void partialMotionTurnsTheShortWayRoundThroughSouth() {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Motion motion = new Motion(activity, 0.1f, 0.05f);
        float[] flat = {0f, 0f, 9.8f};
        float[] south = {0.5f, -20f, -40f};
        float[] r = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrix(r, null, flat, south);
        SensorManager.getOrientation(r, orientation);
        // The last reported azimuth lies 0.2 rad away, on the other side of +-pi.
        float sign = Math.signum(orientation[0]);
        // If the azimuth were 3.0, oldX becomes about -3.083, and the short way runs 0.2 down
        // through -pi.
        motion.oldX = orientation[0] - sign * (2 * (float) Math.PI - 0.2f);
        // Ten percent of that 0.2 arc is 0.02, taken in the negative direction, giving about
        // -3.103 rather than a long swing upward.
        float expected = motion.oldX - sign * 0.02f;
        send(gravity, flat);
        send(magnetic, south);
        // Gravity arrives first with no field yet, so only the magnetic event reports.
        assertEquals(1, reports.size());
        assertEquals(expected, reports.get(0)[0], 1e-4f);
        assertEquals(expected, Motion.getVal1(), 1e-4f);
    }

    @Test
    public void sensorChecksPauseResumeAndListeners() {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Motion motion = new Motion(activity, 0.1f, 0.1f);
        assertFalse(Motion.isRotationVectorPresent());
        assertFalse(Motion.isGyroscopePresent());
        // With no accelerometer added, the gravity sensor alone makes this true.
        assertTrue(Motion.isAccelerometerPresent());
        assertTrue(Motion.isCompassPresent());
        assertFalse(Motion.isFullMotionSupported());
        assertTrue(Motion.isPartialMotionSupported());
        assertTrue(shadowOf(sensorManager).hasListener(motion, magnetic));

        motion.onPause();
        // Pausing removes every registration; resuming restores both sensors.
        assertFalse(shadowOf(sensorManager).hasListener(motion));
        motion.onResume();
        assertTrue(shadowOf(sensorManager).hasListener(motion, gravity));
        assertTrue(shadowOf(sensorManager).hasListener(motion, magnetic));

        assertEquals(-1, Motion.getCurrentCompassAccuracy());
        motion.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, Motion.getCurrentCompassAccuracy());
        // A change in accuracy is not a value change.
        assertFalse(Motion.isCompassValueChangedAtLeastOnce());

        Motion.addOnSensorChangedListener(listener);
        send(gravity, 2f, 4.9f, 8.3f);
        send(magnetic, 0f, 20f, -40f);
        // The listener is already registered from setup; one report, not two, shows that a second
        // add does not register it twice.
        assertEquals(1, reports.size());
        Motion.deleteOnSensorChangedListener(listener);
        send(gravity, -2f, -4.9f, 8.3f);
        // A single delete removes it entirely.
        assertEquals(1, reports.size());
    }

    @Test
    public void lerpAndLowPass() {
        Motion motion = new Motion(activity, 0f, 0f);
        // lerp returns 2 + (4 - 2) * 0.1 = 2.2, with t = 0 and t = 1 giving the ends.
        assertEquals(2.2f, motion.lerp(2f, 4f, 0.1f), 1e-6f);
        assertEquals(2f, motion.lerp(2f, 4f, 0f), 0f);
        assertEquals(4f, motion.lerp(2f, 4f, 1f), 0f);
        float[] current = {4f, 8f};
        // With no previous array, lowPass returns the current array itself.
        assertSame(current, motion.lowPass(current, null, 0.5f));
        float[] last = {2f, 4f};
        assertSame(last, motion.lowPass(current, last, 0.5f));
        // Otherwise it updates last in place: 2 + 0.5 * (4 - 2) = 3 and 4 + 0.5 * (8 - 4) = 6.
        assertArrayEquals(new float[] {3f, 6f}, last, 0f);
    }

    @Test
    public void noSensorLeavesNoListener() {
        new Motion(activity, 0.1f, 0.1f);
        // With no sensors present, building Motion leaves the manager without listeners.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
