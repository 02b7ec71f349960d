/*
 * Routes each sensor event to the matching SensorFusion setter by sensor type. After every event,
 * including types it ignores, it refreshes one shared angles array.
 */
package com.landato.trinus.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Takes every sensor event itself: gyroscope rates are integrated, and the drift is pulled back
 * toward the accelerometer and magnetometer orientation unless gyroscopeOnly is set. getAngles
 * gives azimuth, pitch and roll in radians, in SensorFusion's headset frame.
 */
public class HeadRotationFilter {
	SensorFusion fusion = new SensorFusion();
	float[] angles = new float[3];

	public void configure(boolean gyroscopeOnly) {
		// The gyroscope is always on and the magnetometer is on only when gyroscopeOnly is false;
		// configure also clears the fusion state.
		fusion.configure(true, !gyroscopeOnly);
	}

	public void onSensorEvent(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			fusion.setAccelerometer(event.values);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			fusion.setMagnetometer(event.values);
			break;
		case Sensor.TYPE_GYROSCOPE:
			fusion.setGyroscope(event.values, event.timestamp);
			break;
		default:
			break;
		}
		// The return value is dropped, so until fusion has an orientation the array keeps its old
		// values, which are zeros at first.
		fusion.getOrientation(angles);
	}

	public float[] getAngles() {
		// The same array is returned every time and is overwritten by later events, so callers
		// that keep values must copy them.
		return angles;
	}

	public void release() {
		fusion.release();
	}
}
