/*
 * Streams the phone's tracked head pose to a connected peer at a fixed pace. When the connection
 * reports it is up, onConnected starts a background thread that polls the SensorTracker and,
 * whenever a new sample is pending, packs it into either the short basic packet or the longer
 * extended packet and sends it. The builders reuse per-instance buffers and a shared static float
 * scratch buffer, so each call overwrites the bytes the previous one returned. Stopping clears the
 * volatile running flag that ends the loop, then stops the connection; a failed send takes the
 * same path.
 */
package com.landato.trinus.sensor;

import com.landato.trinus.AppConstants;
import com.landato.trinus.StreamManager;
import com.landato.trinus.connection.Connection;
import com.landato.trinus.connection.ConnectionListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SensorDeliveryServer implements ConnectionListener {

    StreamManager manager;
    /**
     * Written by whichever thread calls onConnected or stop and read by the delivery loop;
     * volatile makes the write visible so the loop ends on its next check.
     */
    volatile boolean running = false;
    Connection connection;
    /**
     * Created along with the instance and started by onConnected; a Thread can be started only
     * once, so onConnected may run at most once per instance.
     */
    DeliveryThread deliveryThread = new DeliveryThread();
    boolean extendedData = false;
    /**
     * Basic layout after the header: twelve zero bytes, three angle floats, six delta bytes.
     * array() hands back this same backing array, so its bytes change on the next build.
     */
    ByteBuffer basicPacket = ByteBuffer.wrap(new byte[31]);
    /**
     * Extended layout after the header: one fixed byte, a button byte, two delta bytes, then
     * eleven floats (two aux angles, three head angles, four quaternion parts, three accelerometer
     * axes).
     */
    ByteBuffer extendedPacket = ByteBuffer.wrap(new byte[53]);
    byte buttonBits;
    SensorTracker tracker;
    int intervalMillis;

    public SensorDeliveryServer(StreamManager manager, SensorTracker tracker, int intervalMillis, boolean extendedData) {
        this.tracker = tracker;
        this.intervalMillis = intervalMillis;
        this.manager = manager;
        this.extendedData = extendedData;
    }

    public void stop() {
        running = false;

        try {
            // When stop runs on the delivery thread itself, which happens after a send failure,
            // joining would only wait out the timeout, so that case skips straight to closing the
            // connection. Otherwise it waits up to 200 ms for the loop to see running == false,
            // then interrupts to cut short any sleep.
            if (deliveryThread != null && deliveryThread.isAlive() && Thread.currentThread() != deliveryThread) {
                deliveryThread.join(200);
                deliveryThread.interrupt();
            }
        } catch (Exception ex) {
        }

        try {

            // If stop runs before onConnected, connection is still null and the resulting
            // exception is dropped by this catch.
            connection.stop();
        } catch (Exception ex) {
        }

        manager.log("Sensor delivery server stopped");

    }

    @Override
    public void onConnected(Connection connection) {
        this.connection = connection;
        running = true;
        deliveryThread.start();
    }

    @Override
    public void onError(String msg) {
        manager.reportFailure(msg, true, false);
    }

    static ByteBuffer floatScratch = ByteBuffer.wrap(new byte[4]);

    /**
     * ByteBuffer writes big-endian by default, so reversing the four bytes gives little-endian
     * order; 1.0f goes from 3F 80 00 00 to 00 00 80 3F. The returned array is the shared static
     * scratch, so it must be consumed before the next call.
     */
    public static byte[] floatToReversedBytes(float value) {

        ((Buffer) floatScratch).position(0);
        byte[] array = floatScratch.putFloat(value).array();
        for (int i = 0; i < array.length / 2; i++) {
            byte temp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = temp;
        }

        return array;

    }

    static ByteBuffer scratchBuffer8 = ByteBuffer.wrap(new byte[8]);
    static final byte[] zeroPadding = new byte[]{0, 0, 0, 0};

    byte[] buildBasicPacket(float[] head, byte[] encoded) {
        ((Buffer) basicPacket).position(0);

        basicPacket.put(AppConstants.dataHeader);

        // Three 4-byte zero blocks fill the twelve bytes ahead of the angles.
        basicPacket.put(zeroPadding);
        basicPacket.put(zeroPadding);
        basicPacket.put(zeroPadding);

        basicPacket.put(floatToReversedBytes(head[3]));
        basicPacket.put(floatToReversedBytes(head[4]));
        basicPacket.put(floatToReversedBytes(head[5]));

        // In the delivery thread these first three bytes stay zero, because pollSensorData writes
        // only indices 3..5 of encoded.
        basicPacket.put(encoded[0]);
        basicPacket.put(encoded[1]);
        basicPacket.put(encoded[2]);

        basicPacket.put(encoded[3]);
        basicPacket.put(encoded[4]);
        basicPacket.put(encoded[5]);

        return basicPacket.array();

    }

    byte[] buildExtendedPacket(float[] head, float[] quaternion, float[] accel, float[] auxAngles, boolean[] buttons, byte[] encoded) {

        ((Buffer) extendedPacket).position(0);

        extendedPacket.put(AppConstants.dataHeader);
        extendedPacket.put((byte) 0x01);

        //Values needed for buttons
        buttonBits = 0;
        // Bit mapping: buttons[0] sets 2, buttons[1] sets 1, buttons[2] sets 4; with buttons 0 and
        // 2 held the byte is 6.
        if (buttons[0])
            buttonBits = (byte) (buttonBits | 2);
        if (buttons[1])
            buttonBits = (byte) (buttonBits | 1);
        if (buttons[2])
            buttonBits = (byte) (buttonBits | 4);

        extendedPacket.put(buttonBits);

        // Only two of the three delta bytes fit this layout; encoded[5] is left out.
        extendedPacket.put(encoded[3]);
        extendedPacket.put(encoded[4]);

        extendedPacket.put(floatToReversedBytes(auxAngles[0]));
        extendedPacket.put(floatToReversedBytes(auxAngles[1]));

        extendedPacket.put(floatToReversedBytes(head[3]));
        extendedPacket.put(floatToReversedBytes(head[4]));
        extendedPacket.put(floatToReversedBytes(head[5]));

        extendedPacket.put(floatToReversedBytes(quaternion[0]));
        extendedPacket.put(floatToReversedBytes(quaternion[1]));
        extendedPacket.put(floatToReversedBytes(quaternion[2]));
        extendedPacket.put(floatToReversedBytes(quaternion[3]));

        extendedPacket.put(floatToReversedBytes(accel[0]));
        extendedPacket.put(floatToReversedBytes(accel[1]));
        extendedPacket.put(floatToReversedBytes(accel[2]));

        return extendedPacket.array();

    }

    class DeliveryThread extends Thread {

        long createdAt = System.currentTimeMillis();

        @Override
        public void run() {

            setName("SensorDataDeliverThread");
            manager.log("Starting sensor delivery server, extendedData? " + extendedData);

            float[] head = new float[6];
            float[] quaternion = new float[4];
            float[] auxAngles = new float[2];
            float[] accel = new float[3];
            boolean[] buttons = new boolean[3];
            byte[] encoded = new byte[6];


            long sendStarted = System.currentTimeMillis();

            try {

                while (running) {

                    // When no new sample is pending, the 3 ms sleep below keeps the loop from
                    // spinning at full speed.
                    if (tracker.pollSensorData(head, quaternion, accel, auxAngles, buttons, encoded)) {


                        byte[] toSend = extendedData ?
                                buildExtendedPacket(head, quaternion, accel, auxAngles, buttons, encoded) : buildBasicPacket(head, encoded);
                        try {
                            connection.send(toSend, true);
                        } catch (Exception ex) {

                            // A send that fails after stop has already cleared running is not
                            // reported, since the failure then comes from our own shutdown.
                            if (running) {
                                // A peer reset is recognised only by the exception's text and
                                // reported with a different message and flag.
                                if (ex.toString().contains("reset by peer"))
                                    manager.reportFailure("Connection stopped by server", true, true);
                                else
                                    manager.reportFailure("Error delivering sensor data " + ex, true, false);
                            }
                            // Runs stop on this same thread, so its join is skipped; the loop then
                            // exits because running is now false.
                            SensorDeliveryServer.this.stop();

                        }

                        // Measured from the previous pass's end, so polling and sending count
                        // toward the interval: with intervalMillis 10 and 3 ms spent, the thread
                        // sleeps 7 ms; at 10 ms or more it does not sleep.
                        long spentTime = System.currentTimeMillis() - sendStarted;

                        if (spentTime < intervalMillis)
                            try {
                                // An interrupt here is swallowed; the loop then rechecks running,
                                // which stop has already cleared.
                                Thread.sleep(intervalMillis - spentTime);
                            } catch (InterruptedException iex) {
                            }

                        sendStarted = System.currentTimeMillis();

                    } else
                        Thread.sleep(3);

                }
            } catch (Exception ex) {
                // An interrupt during the 3 ms idle sleep lands here and ends the thread.
                ex.printStackTrace();
            }


        }

    }

}
