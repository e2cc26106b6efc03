/*
 * Checks a step counter end to end under Robolectric. Availability follows the step-counter system
 * feature. Start registers the Pedometer itself as the listener of the step-counter sensor, a
 * reading then shows through the static GetSteps, and Stop drops the registration. The feature and
 * the sensor are both set up before the Pedometer is built and started.
 */
package com.dorvezo.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The step counter (job 31). */
@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
    @Test
    public void countsStepsBetweenStartAndStop() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A fresh Robolectric package manager declares no step-counter feature, so availability
        // starts false.
        assertFalse(Pedometer.IsPedometerAvailable(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        assertTrue(Pedometer.IsPedometerAvailable(activity));
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(stepCounter);

        Pedometer pedometer = new Pedometer(activity);
        pedometer.Start();
        assertTrue(shadowOf(sensorManager).hasListener(pedometer, stepCounter));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {42f}).build());
        // The raw reading 42 comes back as exactly 42 steps.
        assertEquals(42, Pedometer.GetSteps());
        pedometer.Stop();
        // hasListener with no sensor argument looks across all sensors, so this proves Stop
        // unregistered every one.
        assertFalse(shadowOf(sensorManager).hasListener(pedometer));
    }
}
