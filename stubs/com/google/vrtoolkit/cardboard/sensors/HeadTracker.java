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
 * latest rotation as a 4x4 matrix, the identity before the first sample. Gyroscope bias estimation
 * and the neck model are accepted and not modelled: SensorTracker reads only the rotation.
 */
public class HeadTracker implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] headView = new float[16];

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
        SensorManager.getRotationMatrixFromVector(headView, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
