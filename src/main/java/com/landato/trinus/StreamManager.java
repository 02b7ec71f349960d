/*
 * Runs one streaming session between the phone and a PC server. start opens a TCP config
 * connection, plus a discovery connection unless the session type is ADB. Once that connection is
 * up, ConfigListener sends the device's display and lens parameters, checks the server's version
 * and reply code, and reads the video and sensor modes the server chose. parseConfig then opens
 * the sensor connection and either hands the config connection to a VideoStreamer through
 * startVideo or opens Limelight, and it may arm a timer that ends the session. stopStreaming
 * records the session time and runs cleanup on a separate thread, which tears everything down. The
 * streaming flag is shared by all of these: it becomes true in start and false only at the end of
 * cleanup, and most error reports are dropped once it is false.
 */
package com.landato.trinus;

import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.connection.Connection;
import com.landato.trinus.connection.ConnectionListener;
import com.landato.trinus.connection.DiscoveryConnection;
import com.landato.trinus.connection.TcpConnection;
import com.landato.trinus.display.FramePlayer;
import com.landato.trinus.display.GlSurfaceView;
import com.landato.trinus.display.SplitSurfaceView;
import com.landato.trinus.display.VideoSurfaceView;
import com.landato.trinus.sensor.SensorDeliveryServer;
import com.landato.trinus.sensor.SensorTracker;
import com.landato.trinus.service.RemoteService;
import com.landato.trinus.test.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StreamManager {
    FramePlayer renderer;
    SensorDeliveryServer sensor;
    VideoStreamer streamer;
    public MainActivity activity;
    StreamConfig config;
    SensorTracker tracker;
    /**
     * Scheduled by parseConfig to end an unpaid session after a set number of minutes; it is
     * cancelled when streaming stops or when a new timer replaces it.
     */
    Timer limitTimer = null;
    /**
     * Wall-clock start of video, set in startVideo; -1 means no timed session, so stopStreaming
     * charges minutes only once per session.
     */
    long startTime = -1;
    /**
     * The config connection, which also carries the video once startVideo hands it to the
     * VideoStreamer; start waits for it to become null, and cleanup clears it near its end.
     */
    Connection videoConnection = null;
    Connection sensorConnection = null;
    /**
     * Discovery connection that runs alongside the config connection for non-ADB sessions; it is
     * stopped as soon as the config connection completes.
     */
    DiscoveryConnection autoConnection = null;
    boolean streaming = false;
    /**
     * Longest session length seen, in milliseconds; it is static, so it spans StreamManager
     * instances, and it is only used in a log line.
     */
    static long maxSessionMillis = 0;

    /**
     * Returns true when a session is in progress or already was. If streaming is already true, the
     * fields are replaced but no new connections are opened.
     */
    public boolean start(MainActivity activity, SensorTracker tracker, StreamConfig config) {
        int retries = 30;
        if (videoConnection != null) {
            log("Connection still open");
        }
        // waits for a previous connection to close, forcing it once the retries run out
        while (videoConnection != null) {
            // retries counts down from 30, and the forced stop happens only once it has gone below
            // zero, after 31 sleeps of 200 ms, about 6.2 seconds; if stop throws, videoConnection
            // stays set and start gives up with false.
            if (retries-- < 0) {
                try {
                    videoConnection.stop();
                    videoConnection = null;
                } catch (Exception e) {
                    Log.e("trinuscb", "Unable to close connection");
                }
                if (videoConnection != null) {
                    return false;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.activity = activity;
        this.config = config;
        this.tracker = tracker;
        System.gc();
        if (!streaming) {
            Log.d("trinuscb", "Manager.begin");
            streaming = true;
            // A sensor connection left over from a session stopped with keepSensor is closed here,
            // because parseConfig opens a fresh one on each handshake.
            if (sensorConnection != null) {
                sensor.stop();
                sensorConnection.stop();
                sensorConnection = null;
            }
            // ConfigListener receives the connected callback, and the whole handshake runs from
            // there.
            videoConnection = new TcpConnection();
            videoConnection.configure(new ConfigListener(), config.session, config.serverPort, "config");
            videoConnection.start();

            // Discovery is started only when the connection type is not ADB; any previous
            // discovery connection is stopped first, and a failure while stopping it is ignored.
            if (!config.session.connectionType.equals("ADB")) {
                log("Using autodetect");
                try {
                    if (autoConnection != null) {
                        autoConnection.stop();
                        autoConnection = null;
                    }
                } catch(Exception e) {
                }
                autoConnection = new DiscoveryConnection();
                autoConnection.configure(new AutoListener(), config.session, config.serverPort, "auto");
                autoConnection.setContext(activity.getApplicationContext());
                autoConnection.start();
            }
        }
        return streaming;
    }

    public void requestRecenter() {
        if (tracker!=null) {
            tracker.requestRecenter();
        }
    }

    /**
     * True only when a config has been set and the server chose the Limelight backend; in that
     * case cleanup leaves the sensor connection open.
     */
    public boolean usesLimelight() {
        return config != null && config.videoMode != null && config.videoMode.equals(StreamConfig.limelightBackend);
    }

    /**
     * keepSensor leaves the sensor connection running, showGlasses is passed on to the menu, and
     * showMenu brings the menu back after cleanup. The call does nothing once streaming is false.
     */
    public void stopStreaming(final boolean keepSensor, final boolean showGlasses, final boolean showMenu) {
        if (streaming) {
            if (limitTimer != null) {
                limitTimer.cancel();
                limitTimer.purge();
            }
            // Elapsed time is charged in whole minutes by integer division, so 90000 ms charges 1
            // minute; resetting startTime to -1 keeps a second call from charging again.
            if (startTime > 0) {
                long elapsed =  System.currentTimeMillis() - startTime;
                startTime = -1;
                if (elapsed > maxSessionMillis) {
                    maxSessionMillis = elapsed;
                }
                TrialManager.consumeMinutes(activity,(int)(elapsed/(60*1000)));
                Log.d("trinuscb", "Total minutes " +
                    (elapsed/(1.0f*(60*1000))) + " " +
                    (maxSessionMillis /(1.0f*60*1000)) + " " +
                    TrialManager.getStatusText());

                // The fps toast appears only for sessions longer than 0.1 minutes, which is 6
                // seconds. Example: 3600 frames in 120000 ms gives 3600 / 120 = 30 fps.
                if (elapsed/(1.0f*(60*1000)) > 0.10f) {
                    int frames =  renderer == null ? -1 : renderer.getFrames();
                    log("Frames " + frames +
                        " time " + (1.0f*elapsed)/(60*1000) +
                        " frameRate " + (int)(frames*1.0f/(elapsed/(1000f*1.0f))));
                    activity.showToastMessage("Avg fps " +
                        (int)(frames*1.0f/(elapsed/(1000f*1.0f))),
                        Toast.LENGTH_LONG);
                }
            }

            log("Ending streaming");

            // Cleanup runs on its own thread because it sleeps and joins the listener thread
            // inside VideoStreamer.stopStream. stopStreaming itself can be reached from that
            // listener thread, from the timer thread or from the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    cleanup(keepSensor, showGlasses, showMenu);
                }
            }).start();
        }
    }

    /**
     * Tears down in this order: video streamer, renderer config, sensor, renderer, discovery, the
     * config/video connection, then the shared FramePipeline. Each step catches its own exceptions
     * so that one failure does not stop the rest.
     */
    private void cleanup(boolean keepSensor,
                         boolean showGlasses,
                         boolean showMenu) {
        if (streamer != null) {
            try {
                streamer.stopStream();
                streamer = null;
            } catch (Exception ignored) {

            }
        }
        try {
            if (renderer !=null) {
                // The current config is given back to the renderer before it is stopped; the log
                // message on failure says this saves the lens parameters.
                if (renderer instanceof GlSurfaceView) {
                    ((GlSurfaceView) renderer).setConfig(config);
                } else if (renderer instanceof VideoSurfaceView) {
                    ((VideoSurfaceView) renderer).setConfig(config);
                }
            }
        } catch (Exception e) {
            Log.e("trinuscb", "Could not save lens params", e);
        }
        // The sensor stays up when the caller asked to keep it or when Limelight is in use.
        if (!keepSensor && !usesLimelight()) {
            try {
                if (sensor != null) {
                    sensor.stop();
                }
                sensorConnection.stop();
                sensorConnection = null;
                Log.i("trinuscb", "Sensor connection ended");
            } catch (Exception e) {
            }
        }
        if (renderer != null) {
            try {
                renderer.stop();
                renderer = null;
            } catch(Exception e) {
            }
        }
        try {
            if (autoConnection != null) {
                autoConnection.stop();
                autoConnection = null;
                Log.i("trinuscb", "Auto connection ended");
            } else {
                Log.i("trinuscb", "Auto connection was not active");
            }
            Log.i("trinuscb", "Auto connection was not active");
        } catch (Exception e) {
            Log.e("trinuscb", "Could not stop auto connection "+e);
        }
        try {
            if (videoConnection != null) {
                videoConnection.stop();
                videoConnection = null;
                Log.i("trinuscb", "Video connection ended");
            }
        } catch (Exception e) {
            Log.e("trinuscb", "Could not stop video connection "+e);
        }
        // Frame buffers are released only after the streamer that filled them has been stopped.
        FramePipeline.releaseInstance();

        if (showMenu) {
            activity.showMenu(false, showGlasses);
        }
        System.gc();
        // Cleared last, so a start call made while cleanup is still running does not open new
        // connections.
        streaming = false;
    }

    /**
     * Commands arrive from VideoStreamer as oversized frame headers; command 14 recenters the
     * tracker, and every other command goes to the renderer's adjust.
     */
    public void onCommand(int command, int param) {
        Log.i("trinuscb", "Received cmd "+command+" "+param);
        if (command == 14) {
            requestRecenter();
        } else {
            renderer.adjust(command, param);
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Logs the error, then always stops the session with the sensor closed and the menu shown. A
     * popup is shown only if a session was running before the call, showPopup is set and notify is
     * false. streaming is read before stopStreaming because the cleanup thread that stopStreaming
     * starts sets it false at some later point.
     */
    public void reportError(final String value, final Exception e, final boolean showPopup, final boolean notify) {
        logException(value, e);
        final boolean didStream = streaming;
        stopStreaming(false, notify, true);
        if (didStream && showPopup && !notify) {
            if (e!=null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The full stack trace is appended to the message shown in the error toast.
                e.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace as a string
                activity.showFormattedToast(R.string.error, new Object[]{value+" "+sStackTrace}, Toast.LENGTH_LONG);
            } else {
                activity.showFormattedToast(R.string.error, new Object[]{value}, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Same as reportError with no exception, so no stack trace is logged or shown.
     */
    public void reportFailure(String value, boolean showPopup, boolean notify) {
        reportError(value, null, showPopup, notify);
    }

    public void log(String message) {
                Log.i("trinuscb", message);
    }

    public void logException(String message, Exception e) {
        Log.i("trinuscb", message, e);
    }

    /**
     * Looks up the string resource, appends options unchanged and reports the result as an error;
     * debug acts as the showPopup flag, so the session is stopped either way.
     */
    public void showMessageRes(int resId, String options, boolean debug, boolean notify) {
        String message = activity.getString(resId);
        if (options!=null) {
            message += options;
        }
        reportError(message, null, debug, notify);
    }

    public void showDialog(int titleId,
                           int messageId,
                           int positiveButtonId,
                           int negativeButtonId,
                           DialogInterface.OnClickListener pca,
                           DialogInterface.OnClickListener nca) {
        activity.showConfirmDialog(titleId, messageId, positiveButtonId, negativeButtonId, pca, nca);
    }

    public void showStatus(int id, int duration) {
        activity.showToastResource(id, duration);
    }

    /**
     * Listener for the discovery connection. Only errors matter here, and they are reported only
     * while streaming; ConfigListener stops this connection once the config connection completes.
     */
    class AutoListener implements ConnectionListener {
        @Override
        public void onError(String error) {
            if  (streaming) {
                reportFailure(error, true, false);
            }
        }

        @Override
        public void onConnected(Connection connection) {
        }
    }

    /**
     * startTime is set before the UI work is posted, so stopStreaming can time the session even if
     * the UI task returns early.
     */
    private void startVideo(final Connection connection) {
        startTime = System.currentTimeMillis();

        final StreamManager manager = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Synchronized on the manager. The renderer type follows the video mode: H.264
                // gets VideoSurfaceView, lens-off configs get SplitSurfaceView, and anything else
                // gets GlSurfaceView.
                synchronized (manager) {
                    if (config.videoMode.equals(StreamConfig.h264Codec)) {
                        renderer = new VideoSurfaceView(activity);
                    } else if (config.isLensOff()) {
                        renderer = new SplitSurfaceView(activity);
                    } else {
                        renderer = new GlSurfaceView(activity);
                    }
                    // If the session was stopped before this UI task ran, the new renderer is left
                    // unused and no streamer is created.
                    if (!streaming) {
                        return;
                    }
                    if (renderer != null) {
                        renderer.init(manager, config);
                        renderer.start();
                        activity.showView(renderer);
                        // The VideoStreamer takes over the config connection for the frame stream;
                        // its onConnected starts the listener thread.
                        streamer = new VideoStreamer();
                        streamer.init(manager, config);
                        streamer.onConnected(connection);
                    } else {
                        showStatus(R.string.noSurface, Toast.LENGTH_LONG);
                    }
                }
            }
        });
    }

    /**
     * Listener for the config connection; onConnected runs the whole handshake on whichever thread
     * the connection calls it from.
     */
    class ConfigListener implements ConnectionListener {
        @Override
        public void onError(String error) {
            if  (streaming) {
                reportFailure(error, true, false);
            }
        }

        @Override
        public void onConnected(Connection connection) {
            Log.i("trinuscb", "Connection "+connection.getName()+" completed");
            try {
                if (autoConnection != null) {
                    autoConnection.stop();
                    autoConnection = null;
                }
            } catch (Exception e) {
            }

            // Random 5-character reference that must be folded into the server's reply code; the
            // check is done further down.
            String ref = NetworkUtils.randomString(5);
            try {
                JSONObject json = new JSONObject();
                // Display size comes from the right and bottom of displayBounds; scale, lens and
                // warp values are sent one component per key.
                json.put("width", config.displayBounds.right);
                json.put("height", config.displayBounds.bottom);
                json.put("build", Edition.getEdition());
                json.put("scaleX", config.scale[0]);
                json.put("scaleY", config.scale[1]);
                json.put("scaleInX", config.scaleIn[0]);
                json.put("scaleInY", config.scaleIn[1]);
                json.put("screenCenterX", config.screenCenter[0]);
                json.put("screenCenterY", config.screenCenter[1]);
                json.put("lensCenterX", config.lensCenter[0]);
                json.put("lensCenterY", config.lensCenter[1]);

                json.put("warpX", config.warp[0]);
                json.put("warpY", config.warp[1]);
                json.put("warpZ", config.warp[2]);
                json.put("warpW", config.warp[3]);

                // Advertised video modes are no video, MJPEG and Limelight; advertised sensor
                // modes are none and normal.
                json.put("videoSupport", StreamConfig.noVideo+","+
                        StreamConfig.mjpegCodec+","+
                        StreamConfig.limelightBackend);
                json.put("sensorSupport", StreamConfig.noSensor+","+
                        StreamConfig.normalSensor);
                json.put("deviceType", "android");
                json.put("full", Edition.getEdition().equals("full"));
                json.put("version", 75);
                json.put("ref", ref);
                json.put("brand", config.brand);
                json.put("sensorVersion", 1);
                // deviceId is sent only if it is non-null and not blank.
                if (config.deviceId !=null && !config.deviceId.trim().equals("")) {
                    json.put("deviceId", config.deviceId);
                }
                json.put("id", NetworkUtils.getDeviceId(activity.getApplicationContext()));
                String requestString = json.toString();
                connection.send(requestString.getBytes("UTF-8"), true);
            } catch (Exception e) {
                // When streaming has already ended, the failure is not reported and execution
                // continues to the receive step.
                if (streaming) {
                    reportError("Failed init config A", e, true, false);
                    return;
                }
            }

            JSONObject json = null;
            String serverStamp = null;
            String code = null;
            String version = null;
            try {
                byte[] data;
                // If the first read is empty, up to 10 more reads follow with 100 ms sleeps, about
                // one second in all; a reply that is still empty fails JSON parsing and lands in
                // the catch below.
                data = connection.receiveAll();
                int counter = 10;
                while (counter-- >0 && data.length == 0) {
                    data = connection.receiveAll();
                    Thread.sleep(100);
                }
                String serverData = new String(data, "UTF-8");
                json = new JSONObject(serverData);

                version = json.getString("version");
                String rawCode = json.getString("code");
                // The code field has the form digest_stamp, and the stamp keeps the underscore:
                // "abc_xyz" gives code "abc" and serverStamp "_xyz". A code without an underscore
                // aborts the handshake.
                int codeStamp = rawCode.indexOf("_");
                if (codeStamp != -1) {
                    serverStamp = rawCode.substring(codeStamp, rawCode.length());
                    code = rawCode.substring(0, codeStamp);
                } else {
                    throw new Exception("Incorrectly formatted input data");
                }

                // optional
                try {
                    // Each optional key falls back to a default when it is missing or of the wrong
                    // type: the booleans to false, source to the server version, and project and
                    // proc to "na".
                    config.motionBoost = json.getBoolean("motionboost");
                } catch (Exception e) {
                    config.motionBoost = false;
                    Log.i("trinuscb", "No motion data");
                }
                try {
                    config.noLens = json.getBoolean("nolens");
                } catch (Exception e) {
                    config.noLens = false;
                    Log.i("trinuscb", "No lens data");
                }
                try {
                    config.convertImage = json.getBoolean("convertimage");
                } catch (Exception e) {
                    config.convertImage = false;
                    Log.i("trinuscb", "No convertimage data");
                }
                try {
                    config.fakeRoll = json.getBoolean("fakeroll");
                } catch (Exception e) {
                    config.fakeRoll = false;
                    Log.d("trinuscb", "No fakeroll data");
                }
                try {
                    config.source = json.getString("source");
                } catch (Exception e) {
                    config.source = version;
                    Log.d("trinuscb", "No source");
                }
                try {
                    config.project = json.getString("project");
                } catch (Exception e) {
                    config.project = "na";
                    Log.d("trinuscb", "No project data");
                }
                try {
                    config.proc = json.getString("proc");
                } catch (Exception e) {
                    config.proc = "na";
                    Log.d("trinuscb", "No proc data");
                }

                try {
                    // A missing stroverlay leaves overlayText null, and Edition.validateId then
                    // supplies a value below.
                    config.overlayText = json.getString("stroverlay");
                } catch (Exception e) {
                   config.overlayText= null;
                }
                try {
                    // trilibSource is true only when the server reported its source as "trilib".
                    config.trilibSource = config.source != null && config.source.equals("trilib");
                } catch (Exception e) {
                    config.overlayText= null;
                }
                if (config.overlayText == null) {
                    Log.d("trinuscb", "Checking ban "+config.session.localAddress+" against "+config.project);
                    config.overlayText = Edition.validateId(config);
                }

            } catch (Exception e) {
                if (streaming) {
                    reportError("Failed init config B", e, true, false);
                }
                // Without a parsed reply there is nothing to check.
                return;
            }

            // The server's version string must equal SERVER_CODE followed by the first protocol
            // byte as a decimal int; any other value asks the user to update the server.
            String clientCode = StreamConfig.SERVER_CODE + ((int)(StreamConfig.protocolVersionBytes[0]));
            if (version.equals(clientCode)) {
                // The stamp must be one of the known keys. The code must then match the Base64 (no
                // wrap) SHA-1 of ref plus stamp: ref "a1b2c" with stamp "_xyz" hashes "a1b2c_xyz".
                // Only a match reaches parseConfig.
                if (!AppConstants.knownKeys.contains(serverStamp)) {
                    reportFailure("Wrong server provider, contact support", true, false);
                } else {
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        String refWithStamp = ref+serverStamp;
                        md.update(refWithStamp.getBytes("utf-8"), 0, refWithStamp.length());
                        String finalCode = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        if (!code.equals(finalCode)) {
                            reportFailure("Wrong server license, contact support", true, false);
                            return;
                        } else {
                            parseConfig(connection, json);
                        }
                    } catch(Exception e) {
                        reportError("Failed config handshake", e, true, false);
                    }
                }
            } else {
                reportFailure("Configuration error, update server", true, false);
            }
        }

        /**
         * The session goes on only if the server reports extcompra as the string "true" or a trial
         * is active. The video mode, sensor mode and sensor port keys are required; sensorVersion
         * is optional and defaults to 0.
         */
        private void parseConfig(Connection connection, JSONObject json) {
            String feature;
            String result = null;
            try {
                feature = json.getString("extcompra");
                result = feature;
            } catch (Exception e) {
            }
            // A missing extcompra value, or any value other than "true", counts as not approved.
            final boolean productApproved = result!=null && result.equals("true");
            if (!productApproved && !Edition.isTrialActive(activity)) {
                activity.showToastMessage("Err: c42", Toast.LENGTH_LONG);
                stopStreaming(false, false, true);
            } else {
                try {
                    config.videoMode = json.getString("videostream");
                    config.sensorMode = json.getString("sensorstream");
                    config.sensorPort = json.getInt("sensorport");
                    try {
                        config.sensorVersion = json.getInt("sensorVersion");
                    } catch (Exception e) {
                        config.sensorVersion = 0;
                    }
                } catch (Exception e) {
                    if (streaming) {
                        reportError("Failed init config C", e, true, false);
                        return;
                    }
                }

                // A sensor server and its own TCP connection on the port the server gave are
                // opened only in normal sensor mode, and both are registered with RemoteService;
                // sensorVersion 1 sets the last constructor flag.
                try {
                    if (config.sensorMode.equals(StreamConfig.normalSensor)) {
                        sensor = new SensorDeliveryServer(StreamManager.this,
                                tracker,
                                5,
                                config.sensorVersion == 1
                                );

                        sensorConnection = new TcpConnection();
                        sensorConnection.configure(sensor, config.session, config.sensorPort, "sensor");
                        sensorConnection.start();
                        RemoteService.attachSensor(sensor, sensorConnection);
                    }
                } catch (Exception e) {
                    if (streaming) {
                        reportError("Failed sensor config", e, true, false);
                        return;
                    }
                }

                try {
                    log("Video mode: "+config.videoMode);
                    // Limelight and no-video both open Limelight, with true and false
                    // respectively. MJPEG and H.264 both reuse the config connection for frames
                    // through startVideo. Any other mode ends the session.
                    if (config.videoMode.equals(StreamConfig.limelightBackend)) {
                        activity.openLimelight(true);
                    }
                    else if (config.videoMode.equals(StreamConfig.mjpegCodec)) {
                        startVideo(connection);
                    }
                    else if (config.videoMode.equals(StreamConfig.h264Codec)) {
                        startVideo(connection);
                    }
                    else if (config.videoMode.equals(StreamConfig.noVideo)) {
                        activity.openLimelight(false);
                    }
                    else {
                        reportFailure("Wrong video protocol ("+ config.videoMode+")", true, false);
                        return;
                    }

                    // Unapproved sessions in editions that are not paid get a timer: 14 minutes
                    // when Edition.isSupported, otherwise the remaining trial minutes less one. It
                    // fires after minutes + 1. Example: 10 minutes remaining gives 9, so the stop
                    // comes after 10 × 60000 = 600000 ms; 1 minute remaining gives 0 and no timer.
                    if (!productApproved && !Edition.isPaidEdition()) {
                        int minutes;

                        if (Edition.isSupported()) {
                            minutes = 14;
                        } else {
                            minutes = TrialManager.getMinutesRemaining() - 1;
                        }
                        if (minutes > 0) {
                            if (limitTimer != null) {
                                limitTimer.cancel();
                                limitTimer.purge();
                            }
                            limitTimer = new Timer();
                            // The task runs on the Timer's own thread. It stops the session with
                            // the menu shown and requests a dialog that has only a positive
                            // button.
                            limitTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    stopStreaming(false, false, true);
                                    showDialog(R.string.startLiteUnlockTitle,
                                            R.string.startLiteUnlockMain,
                                            android.R.string.yes, -1, null, null);
                                }
                            }, (minutes + 1) * 1000 * 60);
                        }
                    }
                } catch (Exception e) {
                    if (streaming) {
                        reportError("Failed video config", e, true, false);
                    }
                }
            }
        }
    }

}
