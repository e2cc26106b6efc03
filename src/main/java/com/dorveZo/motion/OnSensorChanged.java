package com.dorvezo.motion;

/**
 * Motion calls this before it updates the values its getters return.
 */
public interface OnSensorChanged
{
	// x, y, z, w are the rotation vector in full motion; azimuth, pitch, roll and 0 in partial motion
	// fullMotionSwitcherBool is true when FULL motions using, when partial - false
	void sensorChangedEvent (float x, float y, float z, float w, boolean fullMotionSwitcherBool);
}
