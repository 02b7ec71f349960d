/*
 * Checks SensorTracker's orientation paths and packet output under Robolectric.
 * StreamConfig.sensorType picks the path: 0 the head tracker, 1 fusion, and 2 (type C) the
 * gyroscope rotation filter, which falls back to fusion without a gyroscope and also serves types
 * past it. Polls fill world, where indices 3 to 5 carry yaw, pitch and roll in degrees, with pitch
 * 90 for a level head. Other tests call updateHead directly and check the encoded deltas, the
 * smoothing and SensorDeliveryServer's byte layouts.
 */
package com.landato.trinus.sensor;

import static com.landato.trinus.TestKit.feed;
import static com.landato.trinus.TestKit.get;
import static com.landato.trinus.TestKit.headset;
import static com.landato.trinus.TestKit.hold;
import static com.landato.trinus.TestKit.launch;
import static com.landato.trinus.TestKit.launchWithSensors;
import static com.landato.trinus.TestKit.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.landato.trinus.StreamConfig;
import com.landato.trinus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    final float[] world = new float[6];

    /**
     * A field of 30 horizontal and -40 vertical units, whose horizontal part points the given
     * angle from device Y toward X: 0 degrees gives (0, 30, -40), and 90 gives (30, 0, -40).
     */
    static float[] magnetAt(double degrees) {
        return new float[] { (float) (30 * Math.sin(Math.toRadians(degrees))), (float) (30 * Math.cos(Math.toRadians(degrees))), -40 };
    }

    /**
     * The type is written before restart(), the order each test relies on to switch paths. The
     * static lastHead is refilled with 1s so the first pose differs from the cached one.
     */
    SensorTracker tracker(MainActivity activity, int path) {
        ((StreamConfig) get(activity, "config")).sensorType = path;
        SensorTracker tracker = get(activity, "sensor");
        tracker.restart();
        Arrays.fill(SensorTracker.lastHead, 1);
        return tracker;
    }

    /**
     * Turning right 30 must read yaw 30, looking up 20 lowers pitch from 90 to 70, and a right
     * tilt reads roll 15, on both path 0 and path 1, to within 0.05.
     */
    @Test
    public void headTrackerPathReadsHeadsetTurnsAsTheFusionPathDoes() {
        MainActivity activity = launchWithSensors();
        // level, then turned right by 30, looking up by 20 and tilted right by 15 degrees
        float[][] poses = { headset(2, 0), headset(2, -30), headset(0, 20), headset(1, 15) };
        float[][] expected = { { 0, 90, 0 }, { 30, 90, 0 }, { 0, 70, 0 }, { 0, 90, 15 } };
        float[] quaternion = new float[4];
        for (int path = 0; path < 2; path++) {
            SensorTracker tracker = tracker(activity, path);
            for (int i = 0; i < poses.length; i++) {
                hold(activity, poses[i]);
                // the fusion path's pitch already holds the listener's 90 in pollSensorData
                if (path == 1 && i % 2 == 0) {
                    // Poses 0 and 2 pass through pollSensorData and poses 1 and 3 through
                    // pollOrientation, so on path 1 both entry points are held to the same table.
                    assertTrue(tracker.pollSensorData(world, quaternion, new float[3], new float[2], new boolean[3], new byte[6]));
                } else {
                    assertTrue(tracker.pollOrientation(world));
                }
                assertArrayEquals("path " + path + " pose " + i, expected[i], Arrays.copyOfRange(world, 3, 6), 0.05f);
                if (path == 0) {
                    // matrixToQuaternion scales a unit quaternion by 180/pi
                    float[] q = SensorTracker.quaternion;
                    double norm = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
                    assertEquals(1, norm / 57.29578, 1E-4);
                }
            }
        }
    }

    /**
     * Level reads yaw 0 and pitch 90, and turning right reads 30. After requestRecenter the pose
     * at 31 reads 1, so the zero was taken at 30, not 31.
     */
    @Test
    public void fusionPathTurnsWithTheMagnetometerAndRecentres() {
        MainActivity activity = launchWithSensors();
        SensorTracker tracker = tracker(activity, 1);
        hold(activity, headset(2, 0));
        assertTrue(tracker.pollOrientation(world));
        assertEquals(0, world[3], 0.01);
        assertEquals(90, world[4], 0.01);
        hold(activity, headset(2, -30));
        assertTrue(tracker.pollOrientation(world));
        assertEquals(30, world[3], 0.05);
        tracker.requestRecenter();
        // the first event after the request still reads 30 and becomes the zero
        hold(activity, headset(2, -31));
        assertTrue(tracker.pollOrientation(world));
        assertEquals(1, world[3], 0.05);
    }

    /**
     * After a zero sample, three gyroscope samples of 1 rad/s about Z, 100 ms of system clock
     * apart, integrate to 0.3 rad, about 17.2 degrees, which is the upper bound; yaw is accepted
     * down to 14. Fifty magnetometer readings at 0 degrees must then pull yaw below half of that.
     */
    @Test
    public void rotationFilterPathIntegratesTheGyroscopeAndPullsBackDrift() {
        MainActivity activity = launchWithSensors();
        SensorTracker tracker = tracker(activity, 2);
        feed(activity, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        feed(activity, Sensor.TYPE_MAGNETIC_FIELD, magnetAt(0));
        feed(activity, Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            feed(activity, Sensor.TYPE_GYROSCOPE, 0, 0, 1);
        }
        assertTrue(tracker.pollOrientation(world));
        float turned = Math.abs(world[3]);
        assertTrue("turned " + turned, turned > 14 && turned < 17.2);
        assertTrue(SensorTracker.quaternion[3] < 0.999f);
        for (int i = 0; i < 50; i++) {
            feed(activity, Sensor.TYPE_MAGNETIC_FIELD, magnetAt(0));
        }
        assertTrue(tracker.pollOrientation(world));
        assertTrue(Math.abs(world[3]) < turned / 2);
    }

    /**
     * With only the accelerometer, magnetometer and rotation vector registered on the shadow
     * SensorManager, type 2 still reads pitch 90 for a level head. Once a gyroscope is added, type
     * 3 does too after one zero gyroscope sample.
     */
    @Test
    public void typeCWithoutAGyroscopeAndTypesPastCStillTrack() {
        MainActivity activity = launch();
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR }) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
        // without a gyroscope type C runs on fusion
        SensorTracker tracker = tracker(activity, 2);
        hold(activity, headset(2, 0));
        assertTrue(tracker.pollOrientation(world));
        assertEquals(90, world[4], 0.05);
        // a type past C takes the rotation filter's path
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        tracker = tracker(activity, 3);
        hold(activity, headset(2, 0));
        feed(activity, Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        assertTrue(tracker.pollOrientation(world));
        assertEquals(90, world[4], 0.05);
    }

    /**
     * With lastHead and lastUpdateTime at 0, a yaw of 0.1 and a pitch of -0.3 give the asserted
     * bytes, and the same pair returns as the fast motion delta. Repeating the sample publishes
     * nothing. With lastUpdateTime set a second ahead, the elapsed time is not positive, so the
     * deltas are all zero and there is no fast motion delta.
     */
    @Test
    public void encodedDeltasAndFastMotion() {
        StreamConfig config = new StreamConfig(new Rect());
        SensorTracker tracker = new SensorTracker(null, config, null);
        float[] quaternion = new float[4];
        byte[] encoded = new byte[6];
        Arrays.fill(SensorTracker.lastHead, 0);
        set(tracker, "lastUpdateTime", 0L);
        tracker.updateHead(new float[] { 0, 0, 0, 0.1f, -0.3f, 0 });
        assertTrue(tracker.pollSensorData(world, quaternion, new float[3], new float[2], new boolean[3], encoded));
        assertArrayEquals(new byte[] { 0, 0, 0, -63, 127, 0 }, encoded);
        assertArrayEquals(new float[] { 0.1f, -0.3f }, SensorTracker.getFastMotionDelta(), 1E-6f);
        // the same sample again publishes nothing
        tracker.updateHead(new float[] { 0, 0, 0, 0.1f, -0.3f, 0 });
        assertFalse(tracker.pollOrientation(world));
        // a second update within the same millisecond sends zero deltas
        set(tracker, "lastUpdateTime", System.currentTimeMillis() + 1000);
        tracker.updateHead(new float[] { 0, 0, 0, 0.5f, 0, 0 });
        assertTrue(tracker.pollSensorData(world, quaternion, new float[3], new float[2], new boolean[3], encoded));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0 }, encoded);
        assertNull(SensorTracker.getFastMotionDelta());
    }

    /**
     * Jitter filtering averages the new yaw with the two before it: (9 + 10 + 12) / 3 = 31/3.
     * Without it, smoothing 0.6 moves lastHead from 10 by 0.6 of the gap to 10.05: 10 + 0.6 × 0.05
     * = 10.03.
     */
    @Test
    public void jitterFilterAndDriftSmoothing() {
        StreamConfig config = new StreamConfig(new Rect());
        config.jitterFilter = true;
        SensorTracker tracker = new SensorTracker(null, config, null);
        SensorTracker.lastHead[3] = 0;
        tracker.prevHead[3] = 10;
        tracker.prevPrevHead[3] = 12;
        tracker.updateHead(new float[] { 0, 0, 0, 9, 0, 0 });
        assertEquals(31 / 3f, SensorTracker.lastHead[3], 1E-5);
        config.jitterFilter = false;
        tracker.smoothing = 0.6f;
        SensorTracker.lastHead[3] = 10;
        tracker.updateHead(new float[] { 0, 0, 0, 10.05f, 0, 0 });
        assertEquals(10.03f, SensorTracker.lastHead[3], 1E-5);
    }

    /**
     * Reads a little-endian float at a byte offset, the order both packet builders write.
     */
    static float floatAt(byte[] packet, int offset) {
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset);
    }

    /**
     * The basic packet is 1 + 12 + 12 + 6 = 31 bytes: header 33, twelve zero bytes, yaw, pitch and
     * roll at 13, 17 and 21, then the encoded bytes at 25. The extended packet is 5 + 12 × 4 = 53
     * bytes: 33, 1, a byte from the booleans (6 for true, false, true), and encoded bytes 3 and 4.
     * Then come the floats 3 and 4, the three angles, the four quaternion values, and 7, 8 and 9.
     */
    @Test
    public void packetLayouts() {
        // Only the packet builders are called, and they work with these null arguments.
        SensorDeliveryServer server = new SensorDeliveryServer(null, null, 5, false);
        float[] head = { 0, 0, 0, 1.5f, 90, -2 };
        byte[] encoded = { 0, 0, 0, 5, -6, 7 };
        byte[] basic = server.buildBasicPacket(head, encoded);
        assertEquals(31, basic.length);
        assertEquals(33, basic[0]);
        assertArrayEquals(new byte[12], Arrays.copyOfRange(basic, 1, 13));
        assertEquals(1.5f, floatAt(basic, 13), 0);
        assertEquals(90, floatAt(basic, 17), 0);
        assertEquals(-2, floatAt(basic, 21), 0);
        assertArrayEquals(encoded, Arrays.copyOfRange(basic, 25, 31));
        byte[] extended = server.buildExtendedPacket(head, new float[] { 0.1f, 0.2f, 0.3f, 0.4f }, new float[] { 7, 8, 9 },
                new float[] { 3, 4 }, new boolean[] { true, false, true }, encoded);
        assertEquals(53, extended.length);
        assertArrayEquals(new byte[] { 33, 1, 6, 5, -6 }, Arrays.copyOfRange(extended, 0, 5));
        float[] floats = new float[12];
        for (int i = 0; i < 12; i++) {
            floats[i] = floatAt(extended, 5 + 4 * i);
        }
        assertArrayEquals(new float[] { 3, 4, 1.5f, 90, -2, 0.1f, 0.2f, 0.3f, 0.4f, 7, 8, 9 }, floats, 0);
    }
}
