/*
 * Abstract transport contract: configure sets the listener, address, port and name, start opens
 * the transport in the background and reports through the listener, then send and the receive
 * methods move bytes until stop.
 */
package com.landato.trinus.connection;

import com.landato.trinus.NetworkAddress;

import java.io.IOException;

public abstract class Connection {

    abstract public void configure(ConnectionListener listener, NetworkAddress netAddress, int port, String name);

    abstract public void start();

    abstract public void stop();

    abstract public void send(byte[] data, boolean flush) throws IOException;

    abstract public byte[] receiveAll() throws IOException;

    abstract public int receive(byte[] msg) throws IOException;

    abstract public int receiveExact(byte[] body, int remainingBodyBytes)  throws IOException;

    abstract public String getName();

}
