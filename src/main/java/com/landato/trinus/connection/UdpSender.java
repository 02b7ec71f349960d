/*
 * Holds a datagram channel and its socket and releases them: stop disconnects and closes the
 * socket, then closes the channel, logging each failure and going on.
 */
package com.landato.trinus.connection;

import android.util.Log;

import java.net.DatagramSocket;
import java.nio.channels.DatagramChannel;

public class UdpSender {
    DatagramChannel channel;
    DatagramSocket socket;

    /**
     * Synchronized, and both fields are nulled, so concurrent or repeated calls close each object
     * at most once.
     */
    public synchronized void stop() {
        try {
            if (socket != null)
                socket.disconnect();
        } catch (Exception e) {
            Log.w("trinuscb", "UDP Sender disconnect error " + e);
        }
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            Log.w("trinuscb","UDP Sender close error "+e);
        }
        socket = null;
        try {
            if (channel != null)
                channel.close();
        } catch (Exception e) {
            Log.w("trinuscb","UDP Sender close error "+e);
        }
        channel = null;
    }
}
