/*
 * Makes this device discoverable on the local network in four ways. It sends a UDP broadcast of a
 * ping header every 900 ms, runs a TCP port one above the configured port that accepts and drops
 * connections, registers an optional Android NSD service, and sends an IPv4 multicast
 * announcement. configure must run before start, because start reads the addresses, port and
 * listener that configure sets. stop ends both threads through the shared running flag, then
 * closes the inherited socket.
 */
package com.landato.trinus.connection;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.landato.trinus.AppConstants;
import com.landato.trinus.NetworkAddress;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.DatagramChannel;

public class DiscoveryConnection extends UdpConnection {

    /**
     * Shared by both threads and stop; volatile so that the false written by stop is seen by the
     * loops.
     */
    volatile boolean running = false;
    Thread broadcastThread = null;
    Thread serverThread = null;
    // Android NSD
    NsdRegistrar nsdRegistrar = new NsdRegistrar();
    // multicast announcement
    MulticastSender multicastSender = new MulticastSender();
    Context context = null;
    int port;

    @Override
    public void start() {
        // NSD needs a Context and API level 16, the level NsdRegistrar targets; the service
        // advertises the configured port.
        if( context != null && Build.VERSION.SDK_INT >= 16 ) {
            nsdRegistrar.register(context, port);
        }

        Log.i("trinuscb","Broadcasting " + name + " from " + localAddress + " to " + remoteAddress);
        // A null local address means configure got no usable local IP, so neither thread starts
        // and only the error is reported.
        if (localAddress == null) {
            listener.onError("Could not set autodetect IP, is network established?");
        } else {
            running = true;
            broadcastThread = new Thread() {
                @Override
                public void run() {
                    try {
                        DatagramChannel datagramChannel = DatagramChannel.open();
                        // Assigning the inherited socket lets UdpConnection.send use it and lets
                        // super.stop close it.
                        socket = datagramChannel.socket();
                        socket.setBroadcast(true);
                        socket.setReuseAddress(true);
                        socket.bind(localAddress);
                        while (running) {
                            send(AppConstants.pingHeader, true);
                            sleep(900);
                        }
                    } catch (BindException e) {
                        // Failures after stop has cleared running, such as the closed socket or an
                        // interrupted sleep, are dropped instead of reported.
                        if (running) {
                            Log.e("trinuscb","Error " + name,e);
                            listener.onError("Error binding " + name + " connection. Try a different port. " + e);
                        }
                    } catch (Exception e) {
                        if (running) {
                            Log.e("trinuscb","Error " + name,e);
                            listener.onError("Error establishing " + name + " connection. " + e);
                        }
                    }
                }
            };
            broadcastThread.start();

            serverThread = new Thread() {
                @Override
                public void run() {
                    while (running) {
                        // Each pass closes its probe socket and the connection it took, so the
                        // next pass can bind the port again.
                        try (ServerSocket serverSocket = new ServerSocket(port + 1)) {
                            serverSocket.setReuseAddress(true);
                            // The 5 ms accept timeout makes each pass end quickly and recheck
                            // running; for example, with port 7000 the probe listens on 7001.
                            serverSocket.setSoTimeout(5);

                            // Any connection taken is closed at once, so a peer learns only that
                            // the port is open.
                            serverSocket.accept().close();
                        } catch (java.net.BindException e) {
                            // can ignore
                        } catch (Exception e) {
                            // can ignore
                        }
                    }
                }
            };
            serverThread.start();
        }

        // Start multicast announcement
        try {
            // When no host name is known, toString() puts a slash before the literal; the slash is
            // removed so the dotted octets parse.
            String printAddress = localAddress.getAddress().toString();
            if( printAddress.startsWith("/"))
                printAddress = printAddress.substring(1);
            // The port is narrowed to a short, so 50000 becomes -15536, but the same 16 bits are
            // sent.
            multicastSender.start(AppConstants.multicastGroup, AppConstants.multicastPort, printAddress, (short)port);
        } catch (IOException e) {
            Log.e("trinuscb","Error initiating multicast",e);
        }
    }

    public void setContext(Context ctx) {
       context = ctx;
    }

    @Override
    public void configure(ConnectionListener listener, NetworkAddress netAddress, int port, String name) {
        this.name = name;

        this.listener = listener;
        this.port = port;
        localAddress = new InetSocketAddress(netAddress.localAddress, port);
        remoteAddress = new InetSocketAddress(netAddress.broadcastAddress, port);
        Log.i("trinuscb", "UDPConnection " + name);
    }

    @Override
    public synchronized void stop() {
        Log.i("trinuscb","Stopping discovery process");

        // Clearing running first lets both loops exit at their next check and keeps their errors
        // silent.
        running = false;
        if (serverThread != null) {
            try {
                // Each thread gets up to 3 s to end on its own before it is interrupted.
                serverThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (serverThread.isAlive())
                serverThread.interrupt();
        }
        if (broadcastThread != null) {
            try {
                broadcastThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (broadcastThread.isAlive())
                broadcastThread.interrupt();
        }

        if( Build.VERSION.SDK_INT >= 16 ) {
            // This runs whenever the API level allows, even if no context was set; NsdRegistrar
            // catches and logs the failure.
            nsdRegistrar.unregister(context);
        }
        try {
            multicastSender.stop();
        } catch (IOException e) {
            Log.e("trinuscb","Error stopping multicast",e);
        }

        // Closes the socket the broadcast thread assigned; the channel field stays null here
        // because that thread kept its channel local.
        super.stop();
        Log.i("trinuscb","Stopped discovery process");
    }

}
