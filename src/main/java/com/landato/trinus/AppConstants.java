package com.landato.trinus;

import java.text.SimpleDateFormat;
import java.util.HashSet;

public class AppConstants {

    public static String appVersion = "2.2.1",
            protocolVersion = "2.2.1";
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance must not be used from several
     * threads at once.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public final static byte[] pingHeader = new byte[] { 101 },
            ackHeader = new byte[] { 102 },
            dataHeader = new byte[] { 33 };
    /**
     * commandParamMask keeps bits 0 to 23 and commandMask keeps bits 24 to 29, so the two never
     * overlap.
     */
    public final static int commandParamMask = Integer.parseInt("0000000111111111111111111111111", 2),
            commandMask = Integer.parseInt("0111111000000000000000000000000", 2);
    static HashSet<String> knownKeys = new HashSet<>();
    public static int sessionTimeoutMs = 1800000; // 30 min
    /**
     * Where DiscoveryConnection announces the phone by multicast.
     */
    public static String multicastGroup = "224.0.0.7";
    public static short multicastPort = 11007;

    static {
        knownKeys.add("_defaulttglibva");
        knownKeys.add("_tguivatglibva");
    }
}
