/*
 * Helpers that drive the app in Robolectric as a user and as the PC would. Reflective get and set
 * reach private fields up the class chain, which tests use to read state and to swap in listeners.
 * Tapping finds a HUD control by type and sends a down and an up at its centre. Sensor helpers
 * turn a headset pose into rotation-vector, accelerometer and magnetometer events. await and
 * connect poll for up to ten seconds, and streamBehindCheck combines tap, a listener swap and
 * connect to start a stream past the licence check.
 */
package com.landato.trinus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.connection.Connection;
import com.landato.trinus.connection.ConnectionListener;
import com.landato.trinus.hud.Control;
import com.landato.trinus.hud.Control.ControlType;
import com.landato.trinus.hud.HudView;
import com.landato.trinus.sensor.SensorTracker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the app as a user and as the PC would: launches the main activity, taps menu controls at
 * their bounds, feeds sensor events and opens loopback sockets to the phone.
 */
public class TestKit {
    public static MainActivity launch() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Gives the device an accelerometer, magnetometer, gyroscope and rotation vector sensor, and
     * restarts the tracker on them.
     */
    public static MainActivity launchWithSensors() {
        // The sensors are added after launch, which is why the tracker is restarted below.
        MainActivity activity = launch();
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_ROTATION_VECTOR }) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
        ((SensorTracker) get(activity, "sensor")).restart();
        return activity;
    }

    public static void feed(MainActivity activity, int type, float... values) {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Returns null when no sensor of this type was added, so callers must have launched with
        // sensors.
        Sensor sensor = manager.getDefaultSensor(type);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /**
     * The rotation vector of a phone in a headset (landscape, top of the device to the left, screen
     * toward the eyes, looking north) turned about the world's east (0), north (1) or up (2) axis.
     */
    public static float[] headset(int axis, double degrees) {
        // a is the world-frame rotation as a quaternion (x, y, z, w), the same order as
        // rotation-vector values; with degrees 0 it is the identity (0, 0, 0, 1).
        float[] a = { 0, 0, 0, (float) Math.cos(Math.toRadians(degrees / 2)) };
        a[axis] = (float) Math.sin(Math.toRadians(degrees / 2));
        // b is the base headset orientation; its components square to 4 × 0.25 = 1, so it is a
        // unit quaternion.
        float[] b = { 0.5f, -0.5f, 0.5f, 0.5f };
        // The Hamilton product a × b applies the world-axis turn after the base pose. For degrees
        // 0 it returns b unchanged; for axis 2 and 20°, a is (0, 0, sin 10°, cos 10°), about (0,
        // 0, 0.174, 0.985).
        return new float[] { a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2] };
    }

    /**
     * Feeds the rotation vector of a pose, with gravity's reaction (up) and a field toward north
     * and down in the device's axes.
     */
    public static void hold(MainActivity activity, float[] pose) {
        float[] m = new float[9];
        // The row-major matrix maps device axes to world axes, so row 1 (m[3..5]) is north and row
        // 2 (m[6..8]) is up, both in device coordinates.
        SensorManager.getRotationMatrixFromVector(m, pose);
        feed(activity, Sensor.TYPE_ROTATION_VECTOR, pose);
        // The accelerometer reads 9.81 along up; for the identity pose that is (0, 0, 9.81).
        feed(activity, Sensor.TYPE_ACCELEROMETER, 9.81f * m[6], 9.81f * m[7], 9.81f * m[8]);
        // The field is 30 along north minus 40 along up, that is 30 north and 40 down in device
        // axes.
        feed(activity, Sensor.TYPE_MAGNETIC_FIELD, 30 * m[3] - 40 * m[6], 30 * m[4] - 40 * m[7], 30 * m[5] - 40 * m[8]);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            // A failed lookup or access becomes an AssertionError so the test fails at the bad
            // field name.
            return (T) field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches the class, then each superclass in turn; the first declaration found from the
     * subclass up wins. At the top of the chain the NoSuchFieldException is rethrown.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }

    public static HudView hud(MainActivity activity) {
        return get(activity, "hud");
    }

    public static List<Control> items(MainActivity activity) {
        // Copies the list so callers iterate a snapshot even if the HUD changes its items.
        return new ArrayList<Control>((List<Control>) get(hud(activity), "items"));
    }

    /**
     * Returns the first control of the type, or null when the menu has none.
     */
    public static Control find(MainActivity activity, ControlType type) {
        for (Control control : items(activity)) {
            if (control.getType() == type) {
                return control;
            }
        }
        return null;
    }

    public static void tap(MainActivity activity, ControlType type) {
        Control control = find(activity, type);
        assertTrue("no " + type, control != null);
        // Taps the centre of the control's bounds, so the control must already be laid out.
        tapAt(activity, control.getBounds().centerX(), control.getBounds().centerY());
    }

    public static void tapAt(MainActivity activity, int x, int y) {
        // Down and up at the same point with zero times form a tap, not a drag.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first idle; each pass idles the main looper and
        // sleeps 10 ms so background threads can run.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A 64x32 frame: red top left, green bottom left, blue top right, yellow bottom right.
     */
    public static Bitmap quadrants() {
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // i / 2 picks the column and i % 2 the row: i = 0 fills (0, 0) red, 1 fills (0, 16)
            // green, 2 fills (32, 0) blue, 3 fills (32, 16) yellow, each cell 32 by 16.
            canvas.drawRect(i / 2 * 32, i % 2 * 16, i / 2 * 32 + 32, i % 2 * 16 + 16, paint);
        }
        return bitmap;
    }

    public static Socket connect(int port) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            try {
                // Retries every 20 ms for up to ten seconds, since the phone opens its listening
                // sockets on its own threads.
                return new Socket("127.0.0.1", port);
            } catch (java.io.IOException e) {
                assertTrue("phone not listening on " + port, System.nanoTime() < end);
                Thread.sleep(20);
            }
        }
    }

    /**
     * Starts streaming from the switch in USB ADB mode, then lets the stream go on as a passed
     * licence check leaves it: the parsing that follows the check runs on the reply. Returns the
     * PC's end of the config connection.
     */
    public static Socket streamBehindCheck(MainActivity activity, int port, final String reply) throws Exception {
        StreamConfig config = get(activity, "config");
        // USB ADB mode with this port, so the tap makes the phone listen for the PC on the port.
        config.usbAdb = true;
        config.serverPort = port;
        tap(activity, ControlType.SWITCH_BUTTON);
        final StreamManager manager = get(activity, "manager");
        // A fresh ConfigListener whose private parseConfig takes the reply as if the licence check
        // had passed.
        final Object parser = manager.new ConfigListener();
        final Method parse = parser.getClass().getDeclaredMethod("parseConfig", Connection.class, JSONObject.class);
        parse.setAccessible(true);
        set(manager.videoConnection, "listener", new ConnectionListener() {
            @Override
            public void onConnected(Connection connection) {
                try {
                    // Errors in parsing surface as AssertionError on the connection's thread.
                    parse.invoke(parser, connection, new JSONObject(reply));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onError(String msg) {
            }
        });
        return connect(port);
    }
}
