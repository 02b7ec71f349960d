/*
 * Copies each rotation into headView under the object's lock, so getLastHeadView never reads a
 * half-written matrix; the translation column and bottom row keep the identity values set in the
 * constructor.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Stand-in for the old Cardboard SDK's head tracker, which no package registry serves. Written
 * from SensorTracker's calls only: it follows the device's rotation vector sensor and keeps the
 * latest head view, the identity before the first sample. Gyroscope bias estimation and the neck
 * model are accepted and not modelled: SensorTracker reads only the rotation.
 *
 * The head view is the world-to-head rotation as a 4x4 matrix in OpenGL's column-major layout.
 * The world has X east, Y up and Z south; the head's axes are those of the landscape screen in a
 * headset (top of the device to the left): right = device -Y, up = device +X, toward the eyes =
 * device +Z. A level head looking north gives the identity.
 */
public class HeadTracker implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] headView = new float[16];
    private final float[] deviceToEnu = new float[9];

    HeadTracker(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        Matrix.setIdentityM(headView, 0);
    }

    public static HeadTracker createFromContext(Context context) {
        return new HeadTracker((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public void setGyroBiasEstimationEnabled(boolean enabled) {
    }

    public void setNeckModelEnabled(boolean enabled) {
    }

    public void setNeckModelFactor(float factor) {
    }

    public void startTracking() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    public synchronized void getLastHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(deviceToEnu, event.values);
        float[] r = deviceToEnu;
        // Row-major head-to-world is column-major world-to-head: row i is world axis i (east, up,
        // south), column j is head axis j (device -Y, +X, +Z) in device-to-east-north-up terms.
        headView[0] = -r[1];
        headView[1] = r[0];
        headView[2] = r[2];
        headView[4] = -r[7];
        headView[5] = r[6];
        headView[6] = r[8];
        headView[8] = r[4];
        headView[9] = -r[3];
        headView[10] = -r[5];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
