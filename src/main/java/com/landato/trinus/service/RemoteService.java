/*
 * A started, unbound service whose only job is its lifetime. attachSensor places a delivery server
 * and a connection in static fields, and onDestroy stops each one that is present and clears its
 * field. MainActivity starts it when it hands over to the video client and stops it in its own
 * onDestroy.
 */
package com.landato.trinus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.landato.trinus.connection.Connection;
import com.landato.trinus.sensor.SensorDeliveryServer;

/**
 * Keeps the sensor delivery running while another app plays the video, and stops it when the
 * service is destroyed.
 */
public class RemoteService extends Service {
    static SensorDeliveryServer sensorServer;
    static Connection sensorConnection;

    public static void attachSensor(SensorDeliveryServer server, Connection connection) {
        sensorServer = server;
        sensorConnection = connection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        if (sensorServer != null) {
            sensorServer.stop();
            // Clearing the field makes a second destroy do nothing for this server.
            sensorServer = null;
        }
        if (sensorConnection != null) {
            sensorConnection.stop();
            sensorConnection = null;
        }
        super.onDestroy();
    }
}
