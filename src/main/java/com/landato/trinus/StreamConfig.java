/*
 * Holds the settings for one streaming session: public fields that callers fill in, and class-wide
 * strings that name backends, codecs, sensor modes and the protocol. A few methods turn raw field
 * values into what is used: the quality tier, whether lens correction is off, the fake-roll sign
 * and the drift smoothing factor. The constructor sets only the display bounds, and every other
 * field keeps its default until assigned.
 */
package com.landato.trinus;

import android.graphics.Rect;

public class StreamConfig {

    public static String defaultStyle = "std";
    /**
     * Copied once at class load, so a later change to AppConstants.protocolVersion does not show
     * up here.
     */
    public static String SERVER_CODE = AppConstants.protocolVersion;
    public static byte[] protocolVersionBytes = new byte[] { 2 };
    public static String limelightBackend = "limelight";
    public static String mjpegCodec = "mjpeg";
    public static String h264Codec = "h264";
    public static String noVideo = "none";
    public static String normalSensor = "normal";
    public static String udpProtocol = "udp";
    public static String noSensor = "none";
    public boolean invertSbs = false;
    public boolean doubleBuffering = false;
    public boolean skipInternetCheck = true;
    public boolean vrMode = false;
    public int hostOsCode = 0;
    public NetworkAddress session;
    public Rect displayBounds;
    public int deadlineMs = 0;
    public int readTimeout = 0;
    public boolean jitterFilter = false;
    public int sensorType = 0;
    public int driftFilter = 0;
    public boolean healthWarningDisabled = false;
    public String serverUuid = null;
    public boolean overlayEnabled = false;
    /**
     * These arrays are created per instance, so changing one config's values leaves the others
     * alone.
     */
    public float[] screenCenter = new float[] { 0.5f, 0.5f };
    public float[] lensCenter = new float[] { 0.5363248f, 0.5f };
    public float[] scale = new float[] { 0.1469278f, 0.23f };
    public float[] scaleIn = new float[] { 2.45f, 1.7f };
    public float[] warp = new float[] { 2.3f, 0.22f, 0.24f, 0 };
    public String brand = null;
    public boolean motionBoost = false;
    public boolean motionCompensation = false;
    public boolean frameSkip = true;
    public String source = "na";
    public String project = "na";
    public String proc = "na";
    public String serverVersion = "";
    public String serverName = "";
    public String serverIp = "";
    public String videoMode;
    public String sensorMode;
    public int frameRate;
    public int sensorPort;
    public int frameHeight;
    public int sensorVersion;
    public boolean usbAdb;
    public boolean seeThroughGesture;
    public boolean convertImage;
    public boolean wifiAutoConnect;
    public boolean flipView;
    public boolean fakeRoll;
    public boolean fakeRollInverted;
    public int quality;
    public boolean noLens;
    public boolean lensCorrection;
    public boolean paired;
    public String overlayText = null;
    public boolean trilibSource = false;
    public String deviceId = null;
    public String certFile = null;
    public int serverPort = 7777;

    public StreamConfig(Rect bounds) {
        displayBounds = bounds;
    }

    /**
     * Speed is 0, balanced 1 and quality 2.
     */
    public boolean isSpeedOrBalanced() {
        // Values 0 and 1, and any negative value, give true; 2 and above give false.
        return quality <= 1;
    }

    /**
     * noLens, the server's word, matters only when lensCorrection is true.
     */
    public boolean isLensOff() {
        // For example, lensCorrection false gives true; true with noLens false gives false.
        return !lensCorrection
                || noLens;
    }

    /**
     * Gives 0 when the server asks for no fake roll, otherwise +1 when inverted and -1 when regular.
     */
    public int getFakeRollSign() {
        return fakeRoll
                ? (fakeRollInverted ? 1 : -1)
                : 0;
    }

    /**
     * Levels 1, 2 and 3 give 0.6, 0.4 and 0.2, so a higher level gives a smaller factor; 0 or any
     * unlisted level gives 0.
     */
    public float getDriftSmoothing() {
        float smoothing = 0;
        switch (driftFilter) {
            case 1:
                smoothing = 0.6f;
                break;
            case 2:
                smoothing = 0.4f;
                break;
            case 3:
                smoothing = 0.2f;
                break;
        }
        return smoothing;
    }
}
