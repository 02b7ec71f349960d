/*
 * Multicasts a fixed 9-byte announcement carrying an IPv4 address and a port. start builds the
 * payload, joins the group and starts a thread that sends it every 500 ms until stop clears the
 * shared running flag and closes the socket.
 */
package com.landato.trinus.connection;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

public class MulticastSender {
    volatile boolean running = false;
    MulticastSocket socket = null;
    InetAddress group = null;

    public void start(String groupAddress, short port, String localAddress, short tcpPort) throws IOException {

        Log.d("trinuscb","Multicasting "+groupAddress+":"+port+" local "+localAddress+":"+tcpPort);

        // The payload holds three fixed bytes, then four address octets, then the port as two
        // big-endian bytes, which is ByteBuffer's default order.
        ByteBuffer b = ByteBuffer.allocate(9);
        b.put((byte) 0x2b);
        b.put((byte) 0x4e);
        b.put((byte) 0x00);
        // localAddress must be dotted IPv4 with four parts, or indexing throws before any socket
        // opens; each octet is parsed as a short and then cast, so 192 is stored as the byte -64
        // with the same bits.
        String[] addressParts = localAddress.split("\\.");
        b.put((byte) Short.parseShort(addressParts[0]));
        b.put((byte) Short.parseShort(addressParts[1]));
        b.put((byte) Short.parseShort(addressParts[2]));
        b.put((byte) Short.parseShort(addressParts[3]));
        b.putShort(tcpPort);
        byte[] payload = b.array();

        group = InetAddress.getByName(groupAddress);
        socket = new MulticastSocket(port);
        socket.joinGroup(group);

        running = true;

        final DatagramPacket packet = new DatagramPacket(payload, payload.length, group, port);

        Thread thread = new Thread() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // A failed send waits too, so a lost network is not retried in a busy loop.
                        try {
                            socket.send(packet);
                        } catch (IOException e) {
                            Log.e("trinuscb","Could not send",e);
                        }

                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        thread.start();
    }

    public void stop() throws IOException {
        // stop does nothing unless start got as far as setting running.
        if( running ) {
            running = false;
            // The socket only joins the group and is never connected.
            if (socket != null) {
                try {
                    socket.leaveGroup(group);
                } finally {
                    socket.close();
                }
            }
        }
    }
}
