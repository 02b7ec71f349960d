/*
 * The setters store the latest accelerometer and magnetometer vectors and integrate gyroscope
 * rates into a 3x3 rotation matrix. All of them synchronize on the instance, so sensor and reader
 * threads can share it. getOrientation builds a reference matrix from gravity and the magnetic
 * field when both exist, blends the gyroscope matrix toward it, makes it a rotation again, remaps
 * it to headset axes and extracts the angles. configure and release clear the has-flags and the
 * gyroscope timestamp, so the next gyroscope event starts a fresh integration.
 */
package com.landato.trinus.sensor;

import android.hardware.SensorManager;

/**
 * Orientation from the accelerometer and magnetometer, with gyroscope rates integrated and
 * pulled back toward that reference when the gyroscope is used. getOrientation writes azimuth,
 * pitch and roll in radians, as SensorManager.getOrientation does, of the headset's frame: the
 * device in landscape with its top to the left and the screen toward the eyes. Index 2 is then 0
 * for a level head and negative looking up, and index 1 negative for a head tilted right.
 */
public class SensorFusion {
	/**
	 * Share of the accelerometer and magnetometer reference blended in at each reading.
	 */
	static final float correctionWeight = 0.02f;
	boolean useGyroscope;
	boolean useMagnetometer;
	float[] gravity = new float[3];
	float[] geomagnetic = new float[3];
	boolean hasGravity;
	boolean hasGeomagnetic;
	/**
	 * Row-major 3x3 matrices, the layout SensorManager reads and writes.
	 */
	float[] reference = new float[9];
	float[] rotation = new float[9];
	float[] remapped = new float[9];
	boolean hasRotation;
	/**
	 * 0 means there is no earlier gyroscope sample, so the first sample only records its time.
	 */
	long lastGyroNanos;

	public void configure(boolean useGyroscope, boolean useMagnetometer) {
		this.useGyroscope = useGyroscope;
		this.useMagnetometer = useMagnetometer;
		release();
	}

	public synchronized void setAccelerometer(float[] values) {
		// Only the first three values are copied, so later changes to the event's array do not
		// reach the stored vector.
		System.arraycopy(values, 0, gravity, 0, 3);
		hasGravity = true;
	}

	public synchronized void setMagnetometer(float[] values) {
		System.arraycopy(values, 0, geomagnetic, 0, 3);
		hasGeomagnetic = true;
	}

	/**
	 * Rates in rad/s around the device axes. Without a magnetometer the integration starts from
	 * the identity.
	 */
	public synchronized void setGyroscope(float[] values, long timestampNanos) {
		if (!useGyroscope) {
			return;
		}
		if (!hasRotation) {
			// When the reference is available, integration starts from the accelerometer and
			// magnetometer orientation.
			if (referenceReady()) {
				System.arraycopy(reference, 0, rotation, 0, 9);
			} else if (useMagnetometer) {
				// With the magnetometer on, gyroscope samples are dropped until a reference
				// exists, so integration never starts from the identity in this mode.
				return;
			} else {
				// With no magnetometer, the identity is the start, so angles are measured from the
				// device's pose at the first gyroscope sample.
				rotation = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
			}
			hasRotation = true;
		}
		if (lastGyroNanos != 0) {
			// Nanoseconds to seconds: two samples 5,000,000 ns apart give a dt of 0.005.
			float dt = (timestampNanos - lastGyroNanos) * 1E-9f;
			float magnitude = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
			// A zero rate or a timestamp that did not move forward leaves the rotation unchanged,
			// which also avoids dividing by a zero magnitude.
			if (magnitude > 1E-9f && dt > 0) {
				float half = magnitude * dt / 2;
				// Builds the unit quaternion for turning magnitude*dt around the rate axis: 2
				// rad/s over 0.005 s is 0.01 rad, half is 0.005, and the vector part is the unit
				// axis times sin(0.005).
				float s = (float) Math.sin(half) / magnitude;
				float[] delta = new float[9];
				SensorManager.getRotationMatrixFromVector(delta,
						new float[] { values[0] * s, values[1] * s, values[2] * s, (float) Math.cos(half) });
				// Multiplying on the right applies the increment in device coordinates, the frame
				// the gyroscope reports its rates in.
				rotation = multiply(rotation, delta);
			}
		}
		// Stored even when the rotation was not updated, so the next dt covers only the gap since
		// this sample.
		lastGyroNanos = timestampNanos;
	}

	private boolean referenceReady() {
		// getRotationMatrix returns false for unusable inputs, such as free fall, so the reference
		// is then not used.
		return useMagnetometer && hasGravity && hasGeomagnetic
				&& SensorManager.getRotationMatrix(reference, null, gravity, geomagnetic);
	}

	/**
	 * Returns false until the inputs give an orientation.
	 */
	public synchronized boolean getOrientation(float[] out) {
		boolean referenced = referenceReady();
		if (!useGyroscope) {
			if (referenced) {
				headsetOrientation(reference, out);
			}
			return referenced;
		}
		if (!hasRotation) {
			return false;
		}
		if (referenced) {
			for (int i = 0; i < 9; i++) {
				// Each entry moves 2% toward the reference: an entry of 0.50 with a reference of
				// 0.60 becomes 0.502.
				rotation[i] += (reference[i] - rotation[i]) * correctionWeight;
			}
			// Blending entry by entry leaves a matrix that is no longer a pure rotation, so it is
			// repaired before the angles are read from it.
			orthonormalize(rotation);
		}
		headsetOrientation(rotation, out);
		return true;
	}

	private void headsetOrientation(float[] m, float[] out) {
		// Remapping device X to Z and Y to Y gives the headset frame described above before the
		// angles are extracted.
		SensorManager.remapCoordinateSystem(m, SensorManager.AXIS_Z, SensorManager.AXIS_Y, remapped);
		SensorManager.getOrientation(remapped, out);
	}

	public synchronized void release() {
		hasGravity = false;
		hasGeomagnetic = false;
		hasRotation = false;
		lastGyroNanos = 0;
	}

	static float[] multiply(float[] a, float[] b) {
		float[] result = new float[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				for (int k = 0; k < 3; k++) {
					// Row-major product a times b, written into a new array so neither input
					// changes.
					result[row * 3 + col] += a[row * 3 + k] * b[k * 3 + col];
				}
			}
		}
		return result;
	}

	/**
	 * Keeps a blended matrix a rotation: rows 0 and 2 are normalised and the others rebuilt from
	 * cross products.
	 */
	static void orthonormalize(float[] m) {
		normalize(m, 0);
		normalize(m, 6);
		// Row 1 is rebuilt as row 2 cross row 0, and row 0 below as row 1 cross row 2, which keeps
		// the rows orthogonal and right-handed.
		cross(m, 6, 0, 3);
		normalize(m, 3);
		cross(m, 3, 6, 0);
	}

	private static void normalize(float[] m, int row) {
		float length = (float) Math.sqrt(m[row] * m[row] + m[row + 1] * m[row + 1] + m[row + 2] * m[row + 2]);
		for (int i = 0; i < 3; i++) {
			m[row + i] /= length;
		}
	}

	private static void cross(float[] m, int a, int b, int out) {
		float x = m[a + 1] * m[b + 2] - m[a + 2] * m[b + 1];
		float y = m[a + 2] * m[b] - m[a] * m[b + 2];
		float z = m[a] * m[b + 1] - m[a + 1] * m[b];
		m[out] = x;
		m[out + 1] = y;
		m[out + 2] = z;
	}
}
