/*
 * A plain holder that MainActivity.networkAddress fills for each session start, copying
 * localAddress into ip.
 */
package com.landato.trinus;

/**
 * Where a stream runs: the phone's own address, the address the discovery pings go to, and how
 * the PC reaches the phone ("ADB" for a USB forward, so no discovery runs).
 */
public class NetworkAddress {
    public String localAddress;
    public String broadcastAddress;
    public String connectionType;
    public String ip;
}
