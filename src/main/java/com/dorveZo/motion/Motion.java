package com.dorvezo.motion;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bridges Android sensors to listeners and static getters. Most state is static, so all instances
 * share the sensor manager, sensors, listeners and last values. Each constructor call replaces the
 * shared sensor manager.
 */
public class Motion implements SensorEventListener
{
	private static String TAG = "Unity"; // name of the tag for logging
	
	// Zero current vectors
	private static int currentCompassAccuracy = -1;
	private static float currentVal1 = 0;
	private static float currentVal2 = 0;
	private static float currentVal3 = 0;
	private static float currentVal4 = 0;
	/**
	 * Listeners are called while this list is being iterated. A listener must not add or remove
	 * callbacks from inside sensorChangedEvent, or the iterator throws
	 * ConcurrentModificationException.
	 */
	private static ArrayList<OnSensorChanged> sensorChangedListeners = new ArrayList<OnSensorChanged>();
	/**
	 * Set on the first magnetic-field event and never cleared.
	 */
	private static boolean compassValueChanged = false;
	private static boolean isFullMotion;
	
	/**
	 * In full motion the four values are rotation vector components. In partial motion they are
	 * azimuth, pitch and roll in radians, and getVal4 is 0.
	 */
	public static float getVal1()
	{
		return currentVal1;
	}
	
	public static float getVal2()
	{
		return currentVal2;
	}
	
	public static float getVal3()
	{
		return currentVal3;
	}
	
	public static float getVal4()
	{
		return currentVal4;
	}
	
	public static boolean getIsInFullMotionNow() {
		return isFullMotion;
	}
	
	// Constructor for Toj
	// @param activity - current activity
	// @param updateQuaternionThreshold - the minimum threshold for new quaternion 4th value for callback
	// @param updateVectorThreshold - the minimum threshold for new current vector value for callback
	public Motion (Activity unityActiviy, float updateQuaternionThreshold, float updateVectorThreshold)
	{
		this.updateQuaternionThreshold = updateQuaternionThreshold;
		this.updateVectorThreshold = updateVectorThreshold;
		
		// The is...Present checks below dereference this, so they need a constructed Motion first.
		// When it is null, no sensor is registered.
		sensorManager = (SensorManager) unityActiviy.getSystemService (Context.SENSOR_SERVICE);

		// trying to init the sensors
		if (sensorManager != null)
		{
			// The rotation vector wins over gravity plus magnetometer, and only one mode's sensors
			// are registered.
			if (isFullMotionSupported())
			{
				// can use only rotation vector sensor
				rotationVectorSensor = sensorManager.getDefaultSensor (Sensor.TYPE_ROTATION_VECTOR);
				sensorManager.registerListener (this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
			}
			else if (isPartialMotionSupported())
			{
				// can't use rotation vector sensor; can't use gyroscope too
				accelerometer = sensorManager.getDefaultSensor (Sensor.TYPE_GRAVITY);
				magnetometer = sensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD);
				sensorManager.registerListener (this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener (this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
			}
			else
			{
				// can't use rotation vector; can't use accelerometer and compass too
				Log.i(TAG, "NO TYPE_ACCELEROMETER OR TYPE_MAGNETIC_FIELD!!!");
			}
		}
	}
	
	// OnResume function for toj
	public void onResume()
	{
		// Needs the sensor manager set by the constructor. It repeats the constructor's mode
		// choice, so the same sensors come back on resume.
		if (isFullMotionSupported())
		{
			sensorManager.registerListener (this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		else if (isPartialMotionSupported())
		{
			sensorManager.registerListener (this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener (this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	// OnPause function for toj
	public void onPause()
	{
		// Drops every sensor held by this listener, in either mode.
		sensorManager.unregisterListener (this);
	}
	
	public static int getCurrentCompassAccuracy()
	{
		return currentCompassAccuracy;
	}
	
	// Sensor custom callbacks
	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy)
	{
		// Stores the accuracy of whichever registered sensor changed, not only the compass. It
		// stays -1 until the first call.
		currentCompassAccuracy = accuracy;
	    
		// -1 - NO CONTACT | 0 - UNRELIABLE | 1 - LOW | 2 - MEDIUM | 3 - HIGH
	}
	
	/**
	 * Both handlers run for every event. Each filters on sensor type, so only the active mode's
	 * sensors have an effect.
	 */
	@Override
	public void onSensorChanged (SensorEvent event)
	{
		// TYPE_ROTATION_VECTOR
		FullMotionCallback(event);
		
		// can't use rotation vector
		PartialMotionCallback(event);
	}
	
	private void FullMotionCallback(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			// Cloned so the stored values do not share the event's array. Four components are
			// read, so the sensor must report at least four values.
			float currentRotationVector[] = event.values.clone();
			
			// First update - get current values
			if (firstUpdate)
			{
				firstUpdate = false;
				oldX = currentRotationVector[0];
				oldY = currentRotationVector[1];
				oldZ = currentRotationVector[2];
				oldW = currentRotationVector[3];
			}
			
			// Only a 4th value that moved more than updateQuaternionThreshold from the last
			// reported one is reported and stored; the first event sets that baseline.
			if (Math.abs (oldW - currentRotationVector[3]) <= updateQuaternionThreshold)
			{
				return;
			}
			
			// callback with current finded rotation vector!
			Iterator<OnSensorChanged> it = sensorChangedListeners.iterator();
			OnSensorChanged listener;
			
			// Listeners run before currentVal1..4 are updated, so getters read inside a callback
			// return the previous sample.
			while (it.hasNext())
			{
				listener = it.next();
				listener.sensorChangedEvent(currentRotationVector[0], currentRotationVector[1], currentRotationVector[2], currentRotationVector[3], true);
			}
			
			// store current values
			currentVal1 = currentRotationVector[0];
			currentVal2 = currentRotationVector[1];
			currentVal3 = currentRotationVector[2];
			currentVal4 = currentRotationVector[3];
			isFullMotion = true;
			
			// store current values in old coordinates
			oldX = currentRotationVector[0];
			oldY = currentRotationVector[1];
			oldZ = currentRotationVector[2];
			oldW = currentRotationVector[3];
		}
	}
	
	private void PartialMotionCallback(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
		{
			float currentMGrafity[] = event.values.clone();
			// With alpha 1 the filter copies the new sample: last + 1*(current - last) = current.
			// The first call keeps the clone itself.
			mGravity = lowPass (currentMGrafity, mGravity, 1f);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			if (!compassValueChanged)
			{
				compassValueChanged = true;
			}
			float currentMGeomagnetic[] = event.values.clone();
			mGeomagnetic = lowPass (currentMGeomagnetic, mGeomagnetic, 1f);
		}
		
		// Runs on every event once both readings exist, so each gravity or magnetometer update
		// triggers a recompute.
		if (mGravity != null && mGeomagnetic != null)
		{
			float R[] = new float[9];
			float I[] = new float[9];
			// Returns false when the readings give no valid matrix, e.g. in free fall. That sample
			// is then dropped.
			boolean success = SensorManager.getRotationMatrix (R, I, mGravity, mGeomagnetic);
			
			if (success)
			{
				float orientation[] = new float[3];
				// Fills azimuth, pitch and roll in radians.
				SensorManager.getOrientation (R, orientation);
				// orientation contains: azimuth, pitch and roll
				// Azimuth wraps at +-pi, so it is taken on the side nearest the last one: the
				// difference and the step below then go the short way round.
				if (orientation[0] - oldX > Math.PI) orientation[0] -= 2 * (float) Math.PI;
				if (oldX - orientation[0] > Math.PI) orientation[0] += 2 * (float) Math.PI;
				
				if (Math.abs (oldX - orientation[0]) > updateVectorThreshold ||
					Math.abs (oldY - orientation[1]) > updateVectorThreshold ||
					Math.abs (oldZ - orientation[2]) > updateVectorThreshold)
				{
					// Reached only when some axis differs from the last reported angle by more
					// than updateVectorThreshold radians. Each angle then moves 10% toward the
					// reading: old 0.0 and new 1.0 give 0.1, and the next check compares against
					// 0.1.
					orientation[0] = lerp (oldX, orientation[0], 0.1f); // make sensitivity SLOW for East-West axis turns
					// back into -pi to pi
					if (orientation[0] > Math.PI) orientation[0] -= 2 * (float) Math.PI;
					if (orientation[0] < -Math.PI) orientation[0] += 2 * (float) Math.PI;
					orientation[1] = lerp (oldY, orientation[1], 0.1f);
					orientation[2] = lerp (oldZ, orientation[2], 0.1f);
					
					// callback with current finded rotation vector
					Iterator<OnSensorChanged> it = sensorChangedListeners.iterator();
					OnSensorChanged listener;
					
					while (it.hasNext())
					{
						listener = it.next();
						listener.sensorChangedEvent(orientation[0], orientation[1], orientation[2], 0, false);
					}
					
					// store current values
					currentVal1 = orientation[0];
					currentVal2 = orientation[1];
					currentVal3 = orientation[2];
					// Partial mode has no fourth component, so listeners get 0 and false.
					currentVal4 = 0;
					isFullMotion = false;
					
					// store current values in old coordinates
					oldX = orientation[0];
					oldY = orientation[1];
					oldZ = orientation[2];
				}
			}
		}
	}
	
	// Linear inpterpolation
	float lerp (float point1, float point2, float alpha)
	{
		// Example: lerp(2, 4, 0.1) = 2.2. Alpha 0 keeps point1 and alpha 1 gives point2.
		return point1 + alpha * (point2 - point1);
	}
	
	// LowPass filtering all accelerometer and magnet values to gain smooth loops
	float[] lowPass (float[] current, float[] last, float alpha)
	{
		// Updates last in place and returns it; current must be no longer than last. On null it
		// returns current itself. Example with alpha 0.5: last 2 and current 4 give 3.
		if (last != null)
		{
			for (int i = 0; i < current.length; i++)
			{
				last[i] = last[i] + alpha * (current[i] - last[i]);
			}
		}
		else
		{
			return current;
		}
		
		return last;
	}
	
	// Previously reported values
	float oldX = 0;
	float oldY = 0;
	float oldZ = 0;
	float oldW = 0;
	
	float updateQuaternionThreshold = 0;
	float updateVectorThreshold = 0;
	
	boolean firstUpdate = true;
	
	// Sensor management
	public static void addOnSensorChangedListener (OnSensorChanged callback)
	{
		// Duplicates are ignored, so each callback runs once per update.
		if (!sensorChangedListeners.contains(callback))
		{
			sensorChangedListeners.add (callback);
		}
	}
	
	public static void deleteOnSensorChangedListener (OnSensorChanged callback)
	{
		if (sensorChangedListeners.contains(callback))
		{
			sensorChangedListeners.remove (callback);
		}
	}
	
	// SensorManager
	private static SensorManager sensorManager;
	// rotation sensor
	private static Sensor rotationVectorSensor;
	// partial motion sensors
	private static Sensor accelerometer;
	// partial motion sensors
	private static Sensor magnetometer;
	// values for measurement of low pass
	float mGravity[];
	// values for measurement of low pass
	float mGeomagnetic[];
	
	// checkers for currently AVAILABLE type of sensors
	public static boolean isRotationVectorPresent()
	{
		// Needs sensorManager from a constructed Motion, or this throws NullPointerException.
		return sensorManager.getDefaultSensor (Sensor.TYPE_ROTATION_VECTOR) != null;
	}
	
	public static boolean isGyroscopePresent()
	{
		return sensorManager.getDefaultSensor (Sensor.TYPE_GYROSCOPE) != null;
	}
	
	public static boolean isAccelerometerPresent()
	{
		return sensorManager.getDefaultSensor (Sensor.TYPE_GRAVITY) != null;
	}
	
	public static boolean isCompassPresent()
	{
		return sensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD) != null;
	}
	
	// checkers for currently SUPPORTING motions of type of sensors
	public static boolean isFullMotionSupported()
	{
		// The result reduces to whether a rotation vector sensor exists. The gyroscope branch can
		// pass this test but is set false below.
		boolean res = isRotationVectorPresent() || (isAccelerometerPresent() && isCompassPresent() && isGyroscopePresent());
		
		if (res)
		{
			Sensor tmpRotationVectorSensor = sensorManager.getDefaultSensor (Sensor.TYPE_ROTATION_VECTOR);
			
			// checking is rotation vector supported
			if (tmpRotationVectorSensor != null)
			{
				res = true;
			}
			else
			{
				res = false;
			}
		}
		
		return res;
	}
	
	public static boolean isPartialMotionSupported()
	{
		// True only when both a gravity sensor and a magnetometer exist.
		boolean res = isAccelerometerPresent () && isCompassPresent ();
		
		if (res)
		{
			Sensor tmpAccelerometer = sensorManager.getDefaultSensor (Sensor.TYPE_GRAVITY);
			Sensor tmpMagnetometer = sensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD);
			
			// checking is accelerometer  and magnet sensor supported
			if (tmpAccelerometer != null && tmpMagnetometer != null)
			{
				res = true;
			}
			else
			{
				res = false;
			}
		}
		
		return res;
	}
	
	public static boolean isCompassValueChangedAtLeastOnce()
	{
		return compassValueChanged;
	}
}
