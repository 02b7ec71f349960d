package com.landato.trinus;

import android.graphics.Rect;

/**
 * Mutable settings holder. Fields are read and written directly, with no synchronization.
 */
public class StreamConfig {

    public static String defaultStyle = "std";
    public static String SERVER_CODE = AppConstants.protocolVersion;
    public static byte[] protocolVersionBytes = new byte[] { 2 };
    public static String limelightBackend = "limelight";
    public static String mjpegCodec = "mjpeg";
    public static String h264Codec = "h264";
    public static String disabledFeature = "none";
    public static String normalQuality = "normal";
    public static String udpProtocol = "udp";
    public static String disabledMode = "none";
    public boolean vsyncEnabled = false;
    public boolean forceFullscreen = false;
    public boolean autoStart = true;
    public boolean swapButtons = false;
    public int hostOsCode = 0;
    public NetworkAddress session;
    public Rect displayBounds;
    public int deadlineMs = 0;
    public int readTimeout = 0;
    public boolean preferred = false;
    public int lossCount = 0;
    public int dropLevel = 0;
    public boolean audioMuted = false;
    public String serverUuid = null;
    public boolean overlayEnabled = false;
    public float[] centerPoint = new float[] { 0.5f, 0.5f };
    public float[] lensCenter = new float[] { 0.5363248f, 0.5f };
    public float[] rightStickScale = new float[] { 0.1469278f, 0.23f };
    public float[] triggerScale = new float[] { 2.45f, 1.7f };
    public float[] shakeProfile = new float[] { 2.3f, 0.22f, 0.24f, 0 };
    public String currentGame = null;
    public boolean wakeOnLan = false;
    public boolean uiVisible = false;
    public boolean autoReconnect = true;
    public String audioCodecName = "na";
    public String videoCodecName = "na";
    public String hdrCodecName = "na";
    public String serverVersion = "";
    public String serverName = "";
    public String serverIp = "";
    public String hostAddress;
    public String appName;
    public int frameRate;
    public int bitrate;
    public int frameHeight;
    public int quality;
    public boolean surroundSound;
    public boolean touchMode;
    public boolean audioEnabled;
    public boolean dualScreen;
    public boolean multiWindow;
    public boolean orientationSet;
    public boolean orientationAscending;
    public int connectionCount;
    public boolean authenticated;
    public boolean requiresAuth;
    public boolean paired;
    public String licenseText = null;
    public boolean care = false;
    public String keyFile = null;
    public String certFile = null;
    public int serverPort = 7777;

    /**
     * Only displayBounds is set here. Every other field keeps its declared default or Java's zero,
     * false or null.
     */
    public StreamConfig(Rect bounds) {
        displayBounds = bounds;
    }

    /**
     * Zero connections also counts as single.
     */
    public boolean hasSingleConnection() {
        return connectionCount <= 1;
    }

    /**
     * authenticated matters only when requiresAuth is true.
     */
    public boolean isAuthorized() {
        return !requiresAuth
                || authenticated;
    }

    /**
     * Gives 0 when no orientation was set, otherwise +1 for ascending and -1 for descending.
     */
    public int getOrientationSign() {
        return orientationSet
                ? (orientationAscending ? 1 : -1)
                : 0;
    }

    /**
     * Higher levels give smaller factors: 1 gives 0.6, 2 gives 0.4, 3 gives 0.2. Any other level,
     * including 0 or a negative one, gives 0.
     */
    public float getDropFactor() {
        float dropFactor = 0;
        switch (dropLevel) {
            case 1:
                dropFactor = 0.6f;
                break;
            case 2:
                dropFactor = 0.4f;
                break;
            case 3:
                dropFactor = 0.2f;
                break;
        }
        return dropFactor;
    }
}
