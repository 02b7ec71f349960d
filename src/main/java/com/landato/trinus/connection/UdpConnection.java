/*
 * Datagram transport. start binds a channel's socket to the configured local address on a
 * background thread and reports onConnected. After that, send targets remoteAddress and the
 * receive methods read single datagrams or rebuild a message split into numbered chunks. Only that
 * thread sets the socket, so sends and receives need onConnected first.
 */
package com.landato.trinus.connection;

import android.util.Log;

import com.landato.trinus.NetworkAddress;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

public class UdpConnection extends Connection {
    ConnectionListener listener;

    DatagramChannel channel = null;
    DatagramSocket socket = null;
    public InetSocketAddress localAddress = null;
    public InetSocketAddress remoteAddress = null;
    String name;
    byte[] buffer = new byte[1];

    /**
     * Each chunk datagram is up to 65000 bytes. Its first 3 bytes are the header: an index byte
     * and, in the last chunk only, a two-byte big-endian length.
     */
    int packetSize = 65000;
    int headerSize = 3;

    @Override
    public int receiveExact(byte[] buf, int remainingBodyBytes) throws IOException {
        int totalReadBytes = 0;
        // For example, 100000 body bytes at 64997 payload bytes per chunk gives ceil(1.54) = 2
        // chunks.
        int chunks = (int)Math.ceil(remainingBodyBytes / (float)(packetSize - headerSize));
        byte[] tmp;

        for( int i=0; i<chunks; i++ ) {
            try {
                // recv
                tmp = new byte[packetSize];
                DatagramPacket packet = new DatagramPacket(tmp, tmp.length);
                socket.receive(packet);
                // chunk index and size
                byte index = tmp[0];
                int bytesToCopy = packetSize - headerSize;
                if( index == chunks - 1 ) {
                    // Header bytes 0x88 0xBB give 136 * 256 + 187 = 35003, which together with the
                    // 64997 bytes of chunk 0 makes 100000.
                    bytesToCopy = (tmp[1] & 0xff) * 256 + (tmp[2] & 0xff);
                }
                // Each chunk is placed by its own index, so arrival order does not matter; the 4
                // skipped bytes put index 1 at 64997 + 4 = 65001.
                long offset = (long)(packetSize - headerSize) * index + 4;
                // A negative index, a length larger than the datagram carried, or a copy past the
                // end of buf abandons the whole message with 0, as a receive timeout does.
                if( index < 0 || bytesToCopy > packet.getLength() - headerSize
                        || offset + bytesToCopy > buf.length ) {
                    return 0;
                }
                // copy
                System.arraycopy(tmp, headerSize, buf, (int)offset, bytesToCopy);
                // track
                totalReadBytes += bytesToCopy;
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        return totalReadBytes;
    }

    @Override
    public byte[] receiveAll() {
        return null;
    }

    @Override
    public int receive(byte[] msg) throws IOException {
        // Reads one datagram; a longer one is cut to msg.length, and a timeout returns 0.
        DatagramPacket packet = new DatagramPacket(msg, msg.length);
        int totalReadBytes = 0;

        try {
            socket.receive(packet);
            totalReadBytes = packet.getLength();
        } catch (SocketTimeoutException e) {
            totalReadBytes = 0;
        }

        return totalReadBytes;
    }

    @Override
    public void start() {
        Log.i("trinuscb", "Listening " + name + " at " + localAddress);
        final Connection self = this;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    channel = DatagramChannel.open();
                    socket = channel.socket();
                    socket.setReuseAddress(true);
                    socket.bind(localAddress);
                    Log.i("trinuscb", "Connected " + name);
                    listener.onConnected(self);
                } catch (BindException e) {
                    Log.e("trinuscb", "Error " + name, e);
                    listener.onError("Error binding " + name + " connection. Try a different port. " + e);
                } catch (Exception e) {
                    Log.e("trinuscb", "Error " + name, e);
                    listener.onError("Error establishing " + name + " connection. " + e);
                }
            }
        };
        thread.start();
    }

    @Override
    public void configure(ConnectionListener listener, NetworkAddress netAddress, int port, String name) {
        this.name = name;

        this.listener = listener;
        this.localAddress = new InetSocketAddress(netAddress.localAddress, port);
        // DiscoveryConnection's configure sets this to the broadcast address instead.
        this.remoteAddress = null;
        Log.i("trinuscb", "UDPConnection " + name);
    }

    @Override
    public void send(byte[] data, boolean sync) throws IOException {
        DatagramPacket packet = new DatagramPacket(data, data.length, remoteAddress);

        socket.send(packet);
    }

    @Override
    public synchronized void stop() {
        // Each step has its own try so a failure is logged and the next step still runs; nulling
        // the fields makes a repeated stop do nothing.
        try {
            if (socket != null)
                socket.disconnect();
        } catch (Exception e) {
            Log.w("trinuscb", name + " disconnect error " + e);
        }
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            Log.w("trinuscb",name+" close error "+e);
        }
        socket = null;
        try {
            if (channel != null)
                channel.close();
        } catch (Exception e) {
            Log.w("trinuscb",name+" close error "+e);
        }
        channel = null;
    }

    @Override
    public String getName() {
        return name;
    }

}
