/*
 * Reads the hardware step counter and keeps its latest value in a static field for Unity to poll.
 * The constructor stores the sensor manager and step counter sensor in statics. Start registers
 * this object for step events and Stop unregisters it. Each event overwrites the count, which
 * GetSteps returns. Because the state is static, every instance shares one count. A Pedometer must
 * be constructed before Start or Stop, since both use the fields it sets.
 */
package com.dorvezo.pedometer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

public class Pedometer implements SensorEventListener
{
	// Unity tag
	private final static String TAG = "Unity dorveZo";

	// Pedometer sensors
	private static SensorManager mSensorManager;
	private static Sensor mStepCounterSensor;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public Pedometer(Activity unityActivity)
	{
        // The step counter sensor type exists only from KitKat on, so the manager and sensor are
        // fetched only there. On older builds both statics keep whatever they held before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
        	mSensorManager = (SensorManager) unityActivity.getSystemService (Context.SENSOR_SERVICE);
        	mStepCounterSensor = mSensorManager.getDefaultSensor (Sensor.TYPE_STEP_COUNTER);
        }
        else
        {
        	Log.w (TAG, "dorveZo: Pedometer is not available.");
        }
	}
	
	/**
	 * Uses only the package manager, so it can be called before any Pedometer is built.
	 */
	public static boolean IsPedometerAvailable(Activity unityActivity)
	{
		return unityActivity.getPackageManager ().hasSystemFeature (PackageManager.FEATURE_SENSOR_STEP_COUNTER);
	}
	
	// Real-time counter. -1 when not started.
	// Restarted when the phone/device is rebooted.	
	private static int steps = -1;
	
	public static int GetSteps()
	{
		return steps;
	}
	
	public void Start()
	{
		// SENSOR_DELAY_GAME asks for frequent updates, so a new count arrives soon after each
		// step.
		mSensorManager.registerListener (this, mStepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void Stop(){
		mSensorManager.unregisterListener (this, mStepCounterSensor);
	}
	
	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged (SensorEvent event)
	{
		Sensor sensor = event.sensor;
		float[] values = event.values;
		
		int value = -1;
		// The count is in the first value. The cast drops any fraction. An empty array leaves -1,
		// and that value is then stored as the count.
		if (values.length > 0) value = (int)values[0];
		
		if (sensor.getType() == Sensor.TYPE_STEP_COUNTER)
		{
			steps = value;
		}
	}
}
