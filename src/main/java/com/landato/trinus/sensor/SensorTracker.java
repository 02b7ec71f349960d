/*
 * Turns Android sensor events into a head orientation that another thread polls. Each event
 * reaches the listener, which computes degrees for indices 3..5 and a quaternion on the selected
 * path, subtracts the recenter offset, and hands the result to updateHead. updateHead filters it,
 * encodes the per-axis change as signed bytes and sets orientationReady; pollSensorData or
 * pollOrientation then copies the values out under the same lock and clears the flag, so one
 * poller takes each sample. start must run before events matter, and stop unregisters the listener
 * and releases the filter objects so a later start rebuilds them. Much of the shared state is
 * static.
 */
package com.landato.trinus.sensor;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.landato.trinus.StreamConfig;
import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.connection.UdpSender;

/**
 * Reads phone sensors through one of three paths picked by settings.sensorType: 0 uses the
 * Cardboard HeadTracker, 1 uses SensorFusion, and 2 or any other value uses HeadRotationFilter,
 * or SensorFusion when the phone has no gyroscope.
 * Angles are in degrees and sit in indices 3..5 of the six-element head arrays. updateHead
 * publishes each new sample for one poller to take.
 */
@SuppressLint("InlinedApi")
public class SensorTracker {

	HeadRotationFilter rotationTracker;//alternative to fusion
	SensorFusion fusion;
	/**
	 * Set by requestRecenter and consumed by the next sensor event that reaches the recenter step
	 * in the listener.
	 */
	boolean recenterPending = false;

	/**
	 * lastHead minus the incoming head per axis, taken before any filtering; read by
	 * getFastMotionDelta.
	 */
	private static float[] headDelta = new float[6];

	public static float[] accelValues = new float[3];
	public static float[] auxAngles = new float[2];
	public static float[] quaternion = new float[4];


	/**
	 * Last published orientation in degrees at indices 3..5; updateHead measures each new delta
	 * against it.
	 */
	public static float[] lastHead = new float[6];
	/**
	 * Indices 3..5 hold the clamped per-axis deltas scaled to -127..127.
	 */
	private static byte[] encodedDelta = new byte[6];

	static float[] pitchRollBuffer = new float[2];
	/**
	 * Sum of the absolute encoded deltas, so it ranges from 0 to 381.
	 */
	public static int encodedMagnitude = 0;

	/**
	 * Sin and cos of half-angles mean the inputs are radians. The result is x, y, z in indices
	 * 0..2 and w in index 3; all-zero angles give (0, 0, 0, 1).
	 */
	public static void eulerToQuaternion ( float yaw, float pitch, float roll, float[] result ) {
		float sinYaw = (float) Math.sin( yaw / 2 );
		float sinPitch = (float) Math.sin( pitch / 2 );
		float sinRoll = (float) Math.sin( roll / 2 );
		float cosYaw = (float) Math.cos( yaw / 2 );
		float cosPitch = (float) Math.cos( pitch / 2 );
		float cosRoll = (float) Math.cos( roll / 2 );
		float cosPitchCosRoll = cosPitch * cosRoll;
		float sinPitchSinRoll = sinPitch * sinRoll;
		result[3] = cosPitchCosRoll * cosYaw - sinPitchSinRoll * sinYaw;
		result[0] = cosPitchCosRoll * sinYaw + sinPitchSinRoll * cosYaw;
		result[1] = sinPitch * cosRoll * cosYaw + cosPitch * sinRoll * sinYaw;
		result[2] = sinRoll * cosPitch * cosYaw - sinYaw * ( sinPitch * cosRoll );
	}

	/**
	 * Reads m as a flat 4x4 matrix, using only indices 0-2, 4-6 and 8-10. The branch is picked by
	 * the trace or the largest diagonal entry, so the square root that is taken is always of a
	 * value of at least 1.
	 */
	public static void matrixToQuaternion (float[] m, float result[], int offset ) {

		if ( offset + 4 > result.length )
			throw new IllegalArgumentException( "Not enough space to write the result" );

		float s, x, y, z, w;
		float trace = m[0] + m[5] + m[10];

		// we protect the division by s by ensuring that s>=1
		if ( trace >= 0 ) { // |w| >= .5
			s = (float) Math.sqrt( trace + 1 ); // |s|>=1 ...
			w = 0.5f * s;
			s = 0.5f / s;
			x = ( m[9] - m[6] ) * s;
			y = ( m[2] - m[8] ) * s;
			z = ( m[4] - m[1] ) * s;
		} else if ( ( m[0] > m[5] ) && ( m[0] > m[10] ) ) { // |x| >= .5
			s = (float) Math.sqrt( 1.0f + m[0] - m[5] - m[10] ); // |s|>=1
			x = s * 0.5f;
			s = 0.5f / s;
			y = ( m[4] + m[1] ) * s;
			z = ( m[2] + m[8] ) * s;
			w = ( m[9] - m[6] ) * s;
		} else if ( m[5] > m[10] ) { // |y| >= .5
			s = (float) Math.sqrt( 1.0f + m[5] - m[0] - m[10] ); // |s|>=1
			y = s * 0.5f;
			s = 0.5f / s;
			x = ( m[4] + m[1] ) * s;
			z = ( m[9] + m[6] ) * s;
			w = ( m[2] - m[8] ) * s;
		} else { // |z| >= .5
			s = (float) Math.sqrt( 1.0f + m[10] - m[0] - m[5] ); // |s|>=1
			z = s * 0.5f;
			s = 0.5f / s;
			x = ( m[2] + m[8] ) * s;
			y = ( m[9] + m[6] ) * s;
			w = ( m[4] - m[1] ) * s;
		}

        // Components are scaled by 57.29578 (degrees per radian), with x and y negated. The
        // identity matrix gives trace 3, s = 2, w = 1, so the result is (-0, -0, 0, 57.29578).
        result[offset + 0] = x * -57.29578f;
        result[offset + 1] = y * -57.29578f;
        result[offset + 2] = z * 57.29578f;
        result[offset + 3] = w * 57.29578f;

	}



	/**
	 * Computes Euler angles in degrees from a 4x4 rotation matrix.
	 *
	 * @param outAngles Size 3 from offset
	 */
	public static void matrixToEulerAngles(float[] rotationMatrix, float[] outAngles, int offset) {
		if (offset + 3 > outAngles.length) {
			throw new IllegalArgumentException("Not enough space to write the result");
		}

		// asin keeps pitch within ±π/2 radians.
		float pitch = (float) Math.asin(rotationMatrix[6]);
		float roll;
		float yaw;

		// Falls under 0.01 once |m[6]| exceeds about 0.99995; roll and yaw then cannot be
		// separated, so roll is pinned to zero.
		double sinePitch = Math.sqrt(1 - rotationMatrix[6] * rotationMatrix[6]);
		if (sinePitch < 0.01f) {
			// if we're looking close to directly up or down, pitch is approx ±π/2, so:
			roll = 0;
			yaw = (float) Math.atan2(rotationMatrix[1], rotationMatrix[0]);
		} else {
			roll = (float) Math.atan2(-rotationMatrix[2], rotationMatrix[10]);
			yaw = (float) Math.atan2(-rotationMatrix[4], rotationMatrix[5]);
		}

		// Output order is roll at offset + 0, pitch at offset + 1, yaw at offset + 2. The identity
		// matrix yields all zeros.
		outAngles[offset + 1] = pitch * 57.29578f;
		outAngles[offset + 0] = roll * 57.29578f;
		outAngles[offset + 2] = yaw * 57.29578f;
	}

	// Negated yaw and pitch deltas of the last update when the movement was large, else null
	public static float[] getFastMotionDelta() {
		// Deltas encoding to 50, 50 and 20 sum to 120 and pass this test. The returned array is
		// the shared pitchRollBuffer, overwritten on the next qualifying call.
		if ( encodedMagnitude > 117 ) {
			pitchRollBuffer[0] = -headDelta[3];
			pitchRollBuffer[1] = -headDelta[4];
			return pitchRollBuffer;
		}
		return null;
	}

	StreamConfig settings;

	private SensorManager sensorManager;
	HeadTracker headTracker = null;
	boolean running = false;

	// This is where the resulting angles will be stored
	private float[] outputOrientation = new float[6];

	// Orientation captured when a recenter was requested
	private float[] recenterOffset = new float[3];
	/**
	 * Supplies the package manager for the gyroscope check and the context for HeadTracker.
	 */
	MainActivity activity;
	/**
	 * Set by start and read by the listener on every event to choose the processing path.
	 */
	boolean gyroAvailable = false;

	public SensorTracker(SensorManager sensorManager, StreamConfig settings, MainActivity activity) {
		this.sensorManager = sensorManager;
		this.settings = settings;
		this.activity = activity;

	}

	UdpSender sensorHandle = null;

	/**
	 * Loaded from settings in start; 0 turns off the yaw smoothing in updateHead.
	 */
	float smoothing = 0f;

	/**
	 * A single listener is registered for every sensor, so stop can remove them all with one
	 * unregister call.
	 */
	private final SensorEventListener sensorListener = new SensorEventListener() {

		float[] headView = new float[16];

		@Override
		@SuppressLint("NewApi")
		public void onSensorChanged( SensorEvent event ) {

			// The accelerometer reading is copied before the path switch, so every path keeps
			// accelValues current for pollSensorData.
			if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
				System.arraycopy( event.values, 0, accelValues, 0, 3 );
			
			
			// Without a gyroscope, start sets up fusion for every path but HeadTracker's.
			switch ( gyroAvailable || settings.sensorType == 0 ? settings.sensorType : 1 ) {
				case 0://Cardboard head tracker
					if ( headTracker != null ) {

						// The HeadTracker pose is read only when some sensor event arrives, so on
						// this path the accelerometer registration in start is what drives
						// updates.
						headTracker.getLastHeadView( headView, 0 );
						// The quaternion is written under the lock pollSensorData takes, so its
						// four parts are copied together.
						synchronized ( SensorTracker.this ) { matrixToQuaternion( headView, quaternion, 0 ); }
						// Outside the near-vertical case, index 3 gets the atan2(-m[2], m[10])
						// angle, index 4 the asin(m[6]) angle and index 5 the atan2(-m[4], m[5])
						// angle, all in degrees.
						matrixToEulerAngles( headView, headRot, 0);
						outputOrientation[3] = headRot[0];
						outputOrientation[4] = headRot[1];
						outputOrientation[5] = headRot[2];
					}
					break;
				case 1: // Sensor fusion

					// fusion is null before start and after stop; events then update only
					// accelValues.
					if ( fusion == null )
						return;

					// Each event feeds one input; the gyroscope also passes its event timestamp,
					// which Android gives in nanoseconds.
					switch ( event.sensor.getType() ) {
						case Sensor.TYPE_ACCELEROMETER:
							fusion.setAccelerometer( event.values );
							break;
						case Sensor.TYPE_MAGNETIC_FIELD:
							fusion.setMagnetometer( event.values );
							break;
						case Sensor.TYPE_GYROSCOPE:
							fusion.setGyroscope( event.values, event.timestamp );
							break;
						default:
							break;
					}

					// false means no orientation is available yet; returning skips both
					// recentering and updateHead.
					if ( !fusion.getOrientation( headRot ) )
						return;

					// heading
					outputOrientation[3] = headRot[0] * 57.29578f;
					// pitch
					outputOrientation[4] = headRot[2] * 57.29578f + 90;
					// roll
					outputOrientation[5] = -( headRot[1] * 57.29578f );

					// The angles are passed as indices 2, 1, 0 in radians, before any degree
					// conversion or the +90 pitch offset.
					synchronized ( SensorTracker.this ) { eulerToQuaternion( headRot[2], headRot[1], headRot[0], quaternion ); }

					break;

				case 2:
				default:

					if ( rotationTracker == null )
						return;

					rotationTracker.onSensorEvent(event);

					float[] angles = rotationTracker.getAngles();
					// heading
					outputOrientation[3] = angles[0] * 57.29578f;
					// pitch
					outputOrientation[4] = angles[2] * 57.29578f + 90;
					// roll
					outputOrientation[5] = - (angles[1] * 57.29578f);

					synchronized ( SensorTracker.this ) { eulerToQuaternion( angles[2], angles[1], angles[0], quaternion ); }
					break;
			}

			// Captures yaw and roll from the first event after a request, so that sample publishes
			// as zero: yaw 35 becomes the offset and a later yaw of 40 reads as 5.
			// recenterOffset[1] is never set here, so pitch is not shifted.
			if ( recenterPending ) {
				recenterPending = false;
				recenterOffset[0] = outputOrientation[3];//yaw
				recenterOffset[2] = outputOrientation[5];//roll
			}

			outputOrientation[3] -= recenterOffset[0];
			outputOrientation[4] -= recenterOffset[1];
			outputOrientation[5] -= recenterOffset[2];

			// updateHead may rewrite indices 3..5 of this array in place with filtered values.
			updateHead( outputOrientation );

		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy ) {
		}
	};

	/**
	 * Returns 3 when every registration succeeds and lower values when the accelerometer or
	 * magnetic field sensor fails to register. It also requests a recenter, so the first sample
	 * reads as zero yaw and roll.
	 */
	public int start() {

		int r = 0;

		smoothing = settings.getDriftSmoothing();
		running = true;

		// A gyroscope counts as present if either the package feature flag or a default gyroscope
		// sensor is found.
		gyroAvailable = activity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_SENSOR_GYROSCOPE ) || sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE ) != null;

		requestRecenter();

		if ( gyroAvailable ) {
			Log.d( "trinuscb", "Using sensor type " + settings.sensorType );
			switch ( settings.sensorType ) {
				case 0:
					headTracker = HeadTracker.createFromContext( activity );
					headTracker.setGyroBiasEstimationEnabled( true );
					headTracker.setNeckModelEnabled( true );
					headTracker.setNeckModelFactor( 1.0f );
					headTracker.startTracking();
					sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_FASTEST );
					r = 3;
					break;
				case 1:
					boolean acc = sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_FASTEST );
					boolean comp = sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ), SensorManager.SENSOR_DELAY_FASTEST );
					// r is 2 if either registration failed.
					if ( !acc || !comp ) {
						r = 2;
					} else
						r = 3;

					// An existing fusion is reused; stop clears it, so after a stop this builds a
					// fresh one.
					if ( fusion == null ) fusion = new SensorFusion();

					fusion.configure( false, true );

					break;
				// There is no break, so type 2 sets r to 3 and falls into default. Any other type
				// starts from 0 and ends at 0, or at -1 after a failed registration.
				case 2:
					r = 3;
				default:
					boolean acc2 = sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_FASTEST );
					boolean comp2 = sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ), SensorManager.SENSOR_DELAY_FASTEST );
					// The gyroscope registration result does not affect r.
					sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE ), SensorManager.SENSOR_DELAY_FASTEST );

					if ( !acc2 || !comp2 )
						r--;

					if ( rotationTracker == null )
						rotationTracker  = new HeadRotationFilter();

					rotationTracker.configure(false);
					break;
			}

		} else if ( settings.sensorType == 0 ) {//NO GYRO
			headTracker = HeadTracker.createFromContext( activity );
			headTracker.setGyroBiasEstimationEnabled( true );
			headTracker.setNeckModelEnabled( true );
			headTracker.setNeckModelFactor( 1.0f );
			headTracker.startTracking();
			sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_FASTEST );
			r = 3;
		} else {
			boolean acc = sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_FASTEST );
			boolean magnet = sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ), SensorManager.SENSOR_DELAY_FASTEST );

			if ( fusion == null )
				fusion = new SensorFusion();

			fusion.configure( false, true );
			// Without a gyroscope the code tops out at 2, or 1 if a registration failed.
			r = ( !acc || !magnet ) ? 1 : 2;
		}

		return r;

	}



	/**
	 * buttonIndex must be 0..2, or the array access throws.
	 */
	public void setButtonDown( int buttonIndex ) {
		buttonStates[buttonIndex] = true;
	}



	boolean orientationReady = false;

	/**
	 * Adds 90 to pitch only for sensorType 0, since the other paths already add 90 in the
	 * listener; pollSensorData does not add it. Both methods clear the same flag, so a sample
	 * taken by one is not seen by the other.
	 */
	public boolean pollOrientation( float[] world ) {

		synchronized ( this ) {
			if ( orientationReady ) {

				world[3] = lastHead[3];
				world[4] = lastHead[4];
				if ( settings.sensorType == 0 )
					world[4] += 90;

				world[5] = lastHead[5];

				orientationReady = false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns false and leaves every array untouched when no new sample is pending. Only indices
	 * 3..5 of world and encoded are written.
	 */
	public boolean pollSensorData( float[] world, float[] quaternion, float[] accel, float[] auxAngles, boolean[] buttons, byte[] encoded ) {
		boolean valid = true;
		synchronized ( this ) {
			if ( orientationReady ) {

				world[3] = lastHead[3];
				world[4] = lastHead[4];
				world[5] = lastHead[5];

				// Qualified because the quaternion and auxAngles parameters shadow the static
				// fields.
				quaternion[0] = SensorTracker.quaternion[0];
				quaternion[1] = SensorTracker.quaternion[1];
				quaternion[2] = SensorTracker.quaternion[2];
				quaternion[3] = SensorTracker.quaternion[3];

				accel[0] = accelValues[0];
				accel[1] = accelValues[1];
				accel[2] = accelValues[2];

				auxAngles[0] = SensorTracker.auxAngles[0];
				auxAngles[1] = SensorTracker.auxAngles[1];

				// Button states are copied only when a sample is pending, so a press between
				// samples appears with the next sample.
				buttons[0] = this.buttonStates[0];
				buttons[1] = this.buttonStates[1];
				buttons[2] = this.buttonStates[2];

				encoded[3] = encodedDelta[3];
				encoded[4] = encodedDelta[4];
				encoded[5] = encodedDelta[5];

				orientationReady = false;

			} else
				valid = false;


		}

		return valid;

	}

	/**
	 * start's status code is discarded here, and start requests another recenter.
	 */
	public void restart() {
		stop();
		start();
	}

	boolean[] buttonStates = new boolean[3];

	public void setButtonUp( int buttonIndex ) {
		buttonStates[buttonIndex] = false;
	}

	/**
	 * prevPrevHead holds the most recently published sample and prevHead the one before it, as the
	 * shift at the end of updateHead shows.
	 */
	float[] prevPrevHead = new float[6];
	float[] prevHead = new float[6];

	long elapsedMillis;
	private float[] headRot = new float[3];

	long lastUpdateTime = System.currentTimeMillis();

	/**
	 * Publishes a new orientation for polling. It may rewrite the caller's indices 3..5 with
	 * filtered values.
	 */
	public void updateHead( float[] nuHead ) {

		synchronized ( this )
		{
			// Computed before filtering, so the encoded bytes track the raw change; a delta is
			// positive when the angle decreases.
			headDelta[3] = lastHead[3] - nuHead[3];
			headDelta[4] = lastHead[4] - nuHead[4];
			headDelta[5] = lastHead[5] - nuHead[5];

			// An unchanged sample publishes nothing: the flag, the timestamps and the filter
			// history stay as they were.
			if ( headDelta[3] != 0 || headDelta[4] != 0 || headDelta[5] != 0 ) {

				if ( settings.jitterFilter ) {

					// smooth against the two previous samples
					if ( Math.signum( nuHead[3] ) == Math.signum( prevHead[3] ) && Math.signum( nuHead[3] ) == Math.signum( prevPrevHead[3] ) ) {
						// Averages when the direction reverses. With prevHead 10, prevPrevHead 12
						// (rising) and a new value of 10.4 (falling), the result is (10.4 + 12 +
						// 10) / 3 ≈ 10.8.
						if ( ( prevPrevHead[3] > prevHead[3] ) && ( nuHead[3] < prevPrevHead[3] ) || ( ( prevPrevHead[3] < prevHead[3] ) && ( nuHead[3] > prevPrevHead[3] ) ) ) {
							nuHead[3] = ( nuHead[3] + prevPrevHead[3] + prevHead[3] ) / 3f;
						}
						if ( ( prevPrevHead[4] > prevHead[4] ) && ( nuHead[4] < prevPrevHead[4] ) || ( ( prevPrevHead[4] < prevHead[4] ) && ( nuHead[4] > prevPrevHead[4] ) ) ) {
							nuHead[4] = ( nuHead[4] + prevPrevHead[4] + prevHead[4] ) / 3f;
						}
						if ( ( prevPrevHead[5] > prevHead[5] ) && ( nuHead[5] < prevPrevHead[5] ) || ( ( prevPrevHead[5] < prevHead[5] ) && ( nuHead[5] > prevPrevHead[5] ) ) ) {
							nuHead[5] = ( nuHead[5] + prevPrevHead[5] + prevHead[5] ) / 3f;
						}
					}

				}

				// Only yaw changes under 0.1 degree are blended: with smoothing 0.5, last 10 and
				// new 10.06, the result is 10.03.
				if ( smoothing > 0f && Math.abs( headDelta[3] ) < .1 ) {
					nuHead[3] = nuHead[3] * smoothing + lastHead[3] * ( 1 - smoothing );
				}

				// Two updates within the same millisecond give 0 elapsed, so their deltas encode
				// as zero.
				elapsedMillis = System.currentTimeMillis() - lastUpdateTime;
				lastUpdateTime = System.currentTimeMillis();

				// deltas are clamped to the range -0.2f to 0.2f and scaled to a signed byte
				if ( elapsedMillis > 0 ) {
					// The delta is clamped to ±0.2 and scaled to ±127: 0.1 gives 63.5, cast to 63,
					// and -0.5 clamps to -127.
					encodedDelta[3] = (byte) ( ( Math.min( Math.abs( headDelta[3] ), .2 ) * Math.signum( headDelta[3] ) ) / .2 * 127 );
					encodedDelta[4] = (byte) ( ( Math.min( Math.abs( headDelta[4] ), .2 ) * Math.signum( headDelta[4] ) ) / .2 * 127 );
					encodedDelta[5] = (byte) ( ( Math.min( Math.abs( headDelta[5] ), .2 ) * Math.signum( headDelta[5] ) ) / .2 * 127 );
				} else {
					encodedDelta[3] = 0;
					encodedDelta[4] = 0;
					encodedDelta[5] = 0;
				}

				encodedMagnitude = Math.abs( encodedDelta[3] ) + Math.abs( encodedDelta[4] ) + Math.abs( encodedDelta[5] );

				// lastHead takes the filtered values, so the next delta is measured against them.
				lastHead[3] = nuHead[3];
				lastHead[4] = nuHead[4];
				lastHead[5] = nuHead[5];

				// Shifts the history so prevHead gets the previous latest sample and prevPrevHead
				// the new one.
				prevHead[3] = prevPrevHead[3];
				prevHead[4] = prevPrevHead[4];
				prevHead[5] = prevPrevHead[5];

				prevPrevHead[3] = nuHead[3];
				prevPrevHead[4] = nuHead[4];
				prevPrevHead[5] = nuHead[5];

				orientationReady = true;
			}
		}

	}

	/**
	 * Stops the sensors and tracking objects, leaving the object ready for a later start.
	 */
	public void stop() {

		running = false;

		if ( headTracker != null )
			headTracker.stopTracking();

		if ( sensorListener != null )
			try {
				// One call removes this listener from every sensor it was registered for.
				sensorManager.unregisterListener( sensorListener );
				// Releasing and nulling both filter objects means start will build new ones.
				if ( fusion != null ) {
					fusion.release();
					fusion = null;
				}
				if (rotationTracker != null ) {
					rotationTracker.release();
					rotationTracker = null;
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		if ( sensorHandle != null ) {
			sensorHandle.stop();
			sensorHandle = null;
		}

		Log.i( "trinuscb", "Sensor stopped" );
	}

	/**
	 * Takes effect on the next sensor event that reaches the recenter step, not immediately.
	 */
	public void requestRecenter() {
		recenterPending = true;
	}

}
