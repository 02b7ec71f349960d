/*
 * Single-client TCP stream transport. start opens a server socket on the configured port in a
 * background thread, accepts one peer, sets up buffered input and raw output, and calls
 * onConnected from that thread. The send and receive methods use those shared streams, so
 * onConnected must fire first. stop sends an acknowledgement and releases everything, and running
 * keeps shutdown errors unreported.
 */
package com.landato.trinus.connection;

import android.util.Log;

import com.landato.trinus.AppConstants;
import com.landato.trinus.NetworkAddress;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpConnection extends Connection {
    /**
     * Only logged; the server socket listens on all local addresses.
     */
    String host = null;
    int port = -1;
    ServerSocket serverSocket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    Socket socket = null;
    ConnectionListener listener;
    /**
     * Cleared by stop so the accept thread does not report the exception that a closed server
     * socket causes.
     */
    boolean running = false;
    String name;

    @Override
    public int receiveExact(byte[] buf, int remainingBodyBytes) throws IOException {
        int readBytes =  0;
        int totalReadBytes = 0;
        do {
            // The first 4 bytes of buf are skipped, so buf must hold remainingBodyBytes + 4; for
            // example, 10 body bytes read as 6 then 4 land in buf[4..13] and 10 is returned.
            readBytes = inputStream.read(buf, totalReadBytes + 4, remainingBodyBytes - totalReadBytes); // read data after msg length
            if (readBytes < 0) break; // the peer closed the stream: what came so far is returned
            totalReadBytes += readBytes;
        } while (totalReadBytes > 0 && totalReadBytes < remainingBodyBytes);

        return totalReadBytes;
    }

    @Override
    public byte[] receiveAll() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Reads in 10-byte pieces: the first read blocks, then the loop continues only while more
        // bytes are already buffered, so it returns whatever has arrived so far.
        byte[] buffer = new byte[10];
        int readBytes = 0;

        do {
            readBytes = inputStream.read(buffer);
            if (readBytes > 0) {
                bos.write(buffer, 0, readBytes);
            }
        } while (inputStream.available() > 0);

        return bos.toByteArray();
    }

    @Override
    public int receive(byte[] msg) throws IOException {
        int readBytes = 0;
        int totalReadBytes = 0;

        do {
            // Only the first read blocks; the loop stops when msg is full or no more bytes are
            // ready, so fewer than msg.length bytes may be returned.
            readBytes = inputStream.read(msg, totalReadBytes, msg.length - totalReadBytes);
            if (readBytes > 0) {
                totalReadBytes += readBytes;
            }
        } while (totalReadBytes < msg.length && inputStream.available() > 0);

        return totalReadBytes;
    }

    @Override
    public void start() {
        running = true;
        Log.i("trinuscb","Waiting for " + name + " connection at " + host + ":" + port);
        final Connection connection = this;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Only one accept happens per start.
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                    socket = serverSocket.accept();
                    Log.i("trinuscb", name + " received connection from " + socket.getRemoteSocketAddress() + " " + serverSocket.getReceiveBufferSize() + " " + serverSocket.isBound());
                    socket.setTcpNoDelay(true);
                    socket.setReceiveBufferSize(3000000);
                    inputStream = new BufferedInputStream(socket.getInputStream());
                    outputStream = socket.getOutputStream();
                    // Reads block until data arrives or the socket closes; with linger disabled
                    // the 10000 value is ignored and close returns at once.
                    socket.setSoTimeout(0);
                    socket.setSoLinger(false, 10000);
                    socket.setKeepAlive(true);
                    Log.i("trinuscb","Connected " + name);
                    // onConnected runs on this accept thread, not on the caller of start.
                    listener.onConnected(connection);
                } catch (java.net.BindException e)
                {
                    if( running )
                        listener.onError("Error binding " + name + " connection (" + host + ":" + port + "). Try a different port. " + e);
                } catch (Exception e) {
                    if( running )
                        listener.onError("Error establishing " + name + " connection. " + e);
                }
            }
        };
        thread.start();
    }

    @Override
    public void configure(ConnectionListener listener, NetworkAddress netAddress, int port, String name) {
        this.listener = listener;
        this.host = netAddress.localAddress;
        this.port = port;
        this.name = name;
    }

    @Override
    public void send(byte[] data, boolean sync) throws IOException {
        // Nothing is written if the socket is not connected; with sync false the bytes may stay
        // buffered until a later flush or close.
        if( socket.isConnected() ) {
            outputStream.write(data);
            if( sync )
                outputStream.flush();
        }
    }

    @Override
    public void stop() {synchronized (this) {
        running = false;
        synchronized (this) {
            Log.i("trinuscb", "Stopping " + name + " connection");
            try {
                // The acknowledgement goes out before the streams close; any failure, including
                // having no connection yet, is ignored.
                send(AppConstants.ackHeader, true);
            } catch (Exception e) {

            }
            // Each resource is closed in its own try so that one failure cannot leave the rest
            // open; fields are nulled so a repeated stop skips them.
            try {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {}
                    inputStream = null;
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;
                } catch (Exception e) {
                }
                if (socket != null) {
                    try {
                        socket.shutdownInput();
                    } catch (Exception e) {}
                    try {
                        socket.shutdownOutput();
                    } catch (Exception e) {}
                    try {
                        socket.close();
                    } catch (Exception e) {}
                    socket = null;
                }
                // Closing the server socket also ends a pending accept, whose error is dropped
                // because running is false.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {}
                    serverSocket = null;
                }
                Log.i("trinuscb", name + " connection stopped");
            } catch (Exception e) {

            }
        }} }

    @Override
    public String getName() {
        return name;
    }
}
