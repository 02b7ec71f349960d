/*
 * Stands in for the PC on loopback sockets and checks what the phone sends and does over a
 * streaming session: the Wi-Fi announcement, the handshake request, trial and licence refusals,
 * MJPEG, lens-corrected and H.264 video, in-band server commands, the Limelight hand-off and
 * sensor packets. Each test launches the activity through TestKit, usually starts a stream with
 * streamBehindCheck, and answers the phone's requests with request, reply and serve. Every test
 * stops the stream and awaits isStreaming turning false, so no socket or thread is left for the
 * next test. Each stream takes its own port, so a port still closing from an earlier stream never
 * collides with a new one.
 */
package com.landato.trinus;

import static com.landato.trinus.TestKit.await;
import static com.landato.trinus.TestKit.connect;
import static com.landato.trinus.TestKit.feed;
import static com.landato.trinus.TestKit.get;
import static com.landato.trinus.TestKit.headset;
import static com.landato.trinus.TestKit.hold;
import static com.landato.trinus.TestKit.launch;
import static com.landato.trinus.TestKit.launchWithSensors;
import static com.landato.trinus.TestKit.set;
import static com.landato.trinus.TestKit.streamBehindCheck;
import static com.landato.trinus.TestKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.media.MediaFormat;
import android.net.DhcpInfo;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.display.GlSurfaceView;
import com.landato.trinus.display.SplitSurfaceView;
import com.landato.trinus.display.VideoSurfaceView;
import com.landato.trinus.hud.Control.ControlType;
import com.landato.trinus.sensor.SensorTracker;
import com.landato.trinus.service.RemoteService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The phone as the PC sees it, over loopback sockets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamTest {
    /**
     * Reads the phone's handshake request from the PC's side of the config socket and returns it
     * once the bytes received so far form complete JSON.
     */
    static JSONObject request(Socket pc) throws Exception {
        // A phone that sends nothing makes read throw after ten seconds instead of hanging the
        // test.
        pc.setSoTimeout(10000);
        byte[] buffer = new byte[4096];
        int length = 0;
        while (true) {
            // Reads append at the current length, so a request split over several TCP segments
            // builds up in the one 4096-byte buffer, which caps the request size.
            length += pc.getInputStream().read(buffer, length, buffer.length - length);
            try {
                // A truncated object fails to parse, and the loop goes back for more bytes.
                return new JSONObject(new String(buffer, 0, length, "UTF-8"));
            } catch (JSONException e) {
                // not all of it yet
            }
        }
    }

    /**
     * Builds the PC's reply to the handshake; reply("none", "none", 0, 0) gives
     * {"videostream":"none","sensorstream":"none","sensorport":0,"sensorVersion":0}. The strings
     * go in unescaped, so they must not contain quotes, and the output holds exactly one closing
     * brace, which the extcompra test depends on when it replaces it.
     */
    static String reply(String video, String sensor, int sensorPort, int sensorVersion) {
        return "{\"videostream\":\"" + video + "\",\"sensorstream\":\"" + sensor + "\",\"sensorport\":" + sensorPort
                + ",\"sensorVersion\":" + sensorVersion + "}";
    }

    static StreamManager manager(MainActivity activity) {
        return get(activity, "manager");
    }

    /**
     * Writes the trial preferences before the activity launches; commit is synchronous, so the
     * values are in place when the app first reads them. A firstStart of 1 millisecond after the
     * epoch lies far in the past.
     */
    static void trial(long firstStart, int minutesUsed) {
        RuntimeEnvironment.getApplication().getSharedPreferences("trial", Context.MODE_PRIVATE).edit()
                .putLong("firstStart", firstStart).putInt("minutesUsed", minutesUsed).commit();
    }

    /**
     * Polls, with the main looper running, until the latest toast has exactly this text.
     */
    static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Answers each frame request with the next command, then with the frame.
     */
    static void serve(final Socket pc, final byte[] jpeg, final int... commands) {
        // Runs on its own thread because the phone blocks on each answer while the test thread
        // keeps driving the main looper.
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = pc.getInputStream();
                    DataOutputStream out = new DataOutputStream(pc.getOutputStream());
                    // Every byte equal to the ping header counts as one frame request; any other
                    // byte, end of stream (-1) or a socket error ends the loop. Request n gets
                    // commands[n] while any remain, and after that the JPEG frame.
                    for (int n = 0; in.read() == AppConstants.pingHeader[0]; n++) {
                        if (n < commands.length) {
                            // DataOutputStream writes the int big-endian, the same four bytes as
                            // the frame length written below, so the phone reads one int per
                            // request and tells a command from a length by its value.
                            out.writeInt(commands[n]);
                        } else {
                            // A frame is its length as an int followed by the JPEG bytes.
                            out.writeInt(jpeg.length);
                            out.write(jpeg);
                        }
                        out.flush();
                    }
                } catch (Exception e) {
                    // the phone closed the stream
                }
            }
        }.start();
    }

    /**
     * Encodes TestKit's 64x32 quadrant bitmap as the JPEG served as every frame.
     */
    static byte[] quadrants() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy even at quality 95, so decoded colours only come close to the originals;
        // nearest snaps them back before comparing.
        TestKit.quadrants().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Packs a command code into the top byte and its parameter into the low 24 bits. For example
     * command(17, 250000) = 17 << 24 | 250000 = 285462672. A param of 2^24 or more would spill
     * into the code bits.
     */
    static int command(int code, int param) {
        return (code << 24) | param;
    }

    @Test
    public void wifiModeAnnouncesThePhone() throws Exception {
        MainActivity activity = launch();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The phone's Wi-Fi address, which the HUD message asserted below reports.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0300007f;
        dhcp.netmask = -1;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Points the announcements at loopback, where the socket bound below can receive them.
        AppConstants.multicastGroup = "127.0.0.1";
        ((StreamConfig) get(activity, "config")).serverPort = 17100;
        // The PC's socket listens on the server port; five-second timeouts keep a missing
        // announcement from hanging the test.
        try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("127.0.0.3", 17100))) {
            pc.setSoTimeout(5000);
            tap(activity, ControlType.SWITCH_BUTTON);
            DatagramPacket ping = new DatagramPacket(new byte[8], 8);
            pc.receive(ping);
            // The second announcement must arrive more than 0.8 s after the first, so the phone
            // paces its pings instead of sending them in a burst.
            long first = System.nanoTime();
            pc.receive(ping);
            assertEquals(1, ping.getLength());
            assertEquals(101, ping.getData()[0]);
            assertTrue(System.nanoTime() - first > 800_000_000L);
        }
        // the probe socket is bound anew every few milliseconds, so connect retries
        connect(17101).close();
        // The NSD registration must advertise the configured server port, 17100.
        Object discovery = get(manager(activity), "autoConnection");
        NsdManager nsd = (NsdManager) activity.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        assertEquals(17100, shadowOf(nsd).getRegisteredServiceInfo(
                (NsdManager.RegistrationListener) get(get(discovery, "nsdRegistrar"), "listener")).getPort());
        assertEquals("Waiting for the PC at 127.0.0.2", get(get(activity, "hud"), "messageText"));
        // A second tap on the switch ends Wi-Fi mode.
        tap(activity, ControlType.SWITCH_BUTTON);
        await(() -> !manager(activity).isStreaming());
    }

    @Test
    public void handshakeSendsTheRequestAndRefusesWrongServers() throws Exception {
        MainActivity activity = launch();
        StreamConfig config = get(activity, "config");
        config.usbAdb = true;
        // Each pair is a server reply and the toast text the phone must show, after "Error: ",
        // when it refuses that server.
        String[][] cases = { { "{\"version\":\"2.2.11\",\"code\":\"a_defaulttglibva\"}", "Configuration error, update server" },
                { "{\"version\":\"2.2.12\",\"code\":\"a_pcstandin\"}", "Wrong server provider, contact support" },
                { "{\"version\":\"2.2.12\",\"code\":\"a_defaulttglibva\"}", "Wrong server license, contact support" } };
        // Each case streams on a new port, so the stopped stream's listener does not block the
        // next bind.
        int port = 17200;
        for (String[] each : cases) {
            config.serverPort = port++;
            tap(activity, ControlType.SWITCH_BUTTON);
            try (Socket pc = connect(config.serverPort)) {
                JSONObject request = request(pc);
                // The request carries the screen width, lens and warp values, the build flavour, a
                // full flag and a random five-character alphanumeric ref.
                assertEquals(activity.getResources().getDisplayMetrics().widthPixels, request.getInt("width"));
                assertEquals(0.5363248, request.getDouble("lensCenterX"), 1E-6);
                assertEquals(2.3, request.getDouble("warpX"), 1E-6);
                assertEquals("lite", request.getString("build"));
                assertFalse(request.getBoolean("full"));
                assertTrue(request.getString("ref").matches("[A-Za-z0-9]{5}"));
                pc.getOutputStream().write(each[0].getBytes("UTF-8"));
                awaitToast("Error: " + each[1]);
                await(() -> !manager(activity).isStreaming());
            }
        }
    }

    @Test
    public void expiredTrialIsRefusedUnlessTheProductIsApproved() throws Exception {
        // 120 minutes used with a first start long ago gives an expired trial.
        trial(1, 120);
        MainActivity activity = launch();
        // A reply without extcompra must be refused with "Err: c42" and the stream stopped.
        streamBehindCheck(activity, 17300, reply("none", "none", 0, 0)).close();
        awaitToast("Err: c42");
        await(() -> !manager(activity).isStreaming());
        // The same reply plus "extcompra":"true" must let the stream through, start a service and
        // leave no limit timer running.
        streamBehindCheck(activity, 17301, reply("none", "none", 0, 0).replace("}", ",\"extcompra\":\"true\"}")).close();
        await(() -> shadowOf(activity).peekNextStartedService() != null);
        assertNull(manager(activity).limitTimer);
        assertTrue(manager(activity).isStreaming());
    }

    @Test
    public void sessionTimerStopsTheTrialStream() throws Exception {
        // Leaves only a few minutes of trial, so the session timer runs out during the test.
        trial(1, 118);
        MainActivity activity = launch();
        streamBehindCheck(activity, 17400, reply("none", "none", 0, 0)).close();
        // The timer runs in real time, so this waits up to 150 s, far past await's ten-second cap,
        // idling the main looper every half second so the dialog can appear.
        long end = System.nanoTime() + 150_000_000_000L;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.nanoTime() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(500);
        }
        assertEquals("Trial limit reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(manager(activity).isStreaming());
    }

    @Test
    public void stopConsumesTrialMinutesAndReleasesTheStream() throws Exception {
        MainActivity activity = launch();
        StreamManager manager = manager(activity);
        Socket pc = streamBehindCheck(activity, 17500, reply("mjpeg", "none", 0, 0));
        // Frames make the phone create its streamer, which the stop below must release.
        serve(pc, quadrants());
        await(() -> manager.streamer != null);
        // Taken before the stop so the test can check that stopping replaces the pipeline
        // singleton instead of reusing it.
        FramePipeline pipeline = FramePipeline.getInstance(false);
        // Backdates the start by 3 minutes 1 second; the assertion below expects that stop charges
        // three whole minutes and leaves 117.
        manager.startTime = System.currentTimeMillis() - 3 * 60 * 1000 - 1000;
        tap(activity, ControlType.SWITCH_BUTTON);
        assertEquals(117, TrialManager.getMinutesRemaining());
        // Stopping reports the average frame rate in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Avg fps "));
        await(() -> !manager.isStreaming());
        assertNull(manager.videoConnection);
        assertNull(manager.renderer);
        assertNotSame(pipeline, FramePipeline.getInstance(false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the stream's views go away, the HUD must again be the first child of the content
        // view.
        assertTrue(activity.findViewById(android.R.id.content) != null
                && ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) == get(activity, "hud"));
        pc.close();
    }

    /**
     * Plays the quadrant frames and checks each eye shows its half of the frame.
     */
    void playsMjpegSideBySide(boolean doubleBuffered, int port) throws Exception {
        MainActivity activity = launch();
        ((StreamConfig) get(activity, "config")).doubleBuffering = doubleBuffered;
        StreamManager manager = manager(activity);
        Socket pc = streamBehindCheck(activity, port, reply("mjpeg", "none", 0, 0));
        serve(pc, quadrants());
        await(() -> manager.renderer instanceof SplitSurfaceView);
        SplitSurfaceView view = (SplitSurfaceView) manager.renderer;
        SurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // The fake holder never creates a surface of its own, so its callbacks are invoked by hand
        // to let the view start drawing.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Drawing waits until the view holds a decoded frame.
        await(() -> get(view, "frame") != null);
        Rect display = ((StreamConfig) get(activity, "config")).displayBounds;
        Bitmap screen = Bitmap.createBitmap(display.width(), display.height(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        Rect left = get(view, "leftDest");
        Rect right = get(view, "rightDest");
        // A quarter of the way down lands in the frame's top half; the left eye shows the left
        // half (red over green), the right eye the right half (blue over yellow).
        assertEquals(Color.RED, nearest(screen.getPixel(left.centerX(), left.top + left.height() / 4)));
        assertEquals(Color.BLUE, nearest(screen.getPixel(right.centerX(), right.top + right.height() / 4)));
        assertTrue(view.getFrames() > 0);
        manager.stopStreaming(false, false, true);
        await(() -> !manager.isStreaming());
        pc.close();
    }

    /**
     * Rounds each channel to 0 or 255 at a threshold of 127; a JPEG red such as (250, 3, 8)
     * becomes Color.RED.
     */
    static int nearest(int pixel) {
        return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0,
                Color.blue(pixel) > 127 ? 255 : 0);
    }

    @Test
    public void mjpegFramesPlaySideBySide() throws Exception {
        // The two variants use separate port ranges so they never bind the same port.
        playsMjpegSideBySide(false, 17600);
    }

    @Test
    public void mjpegFramesPlayDoubleBuffered() throws Exception {
        playsMjpegSideBySide(true, 17610);
    }

    @Test
    public void serverCommandsInTheVideoStream() throws Exception {
        MainActivity activity = launch();
        StreamManager manager = manager(activity);
        SensorTracker sensor = get(activity, "sensor");
        Socket pc = streamBehindCheck(activity, 17700, reply("mjpeg", "none", 0, 0));
        await(() -> manager.renderer != null);
        set(sensor, "recenterPending", false);
        // The first three frame requests get codes 14, 15 and 17, then frames follow. The wait
        // expects 14 to set recenterPending, 15 to set swapEyes, and 17 with 250000 to give an
        // offsetX of 0.75.
        serve(pc, quadrants(), command(14, 0), command(15, 0), command(17, 250000));
        await(() -> (Boolean) get(sensor, "recenterPending") && (Boolean) get(manager.renderer, "swapEyes")
                && (Float) get(manager.renderer, "offsetX") == 0.75f);
        // Called directly, code 16 must clear swapEyes again.
        manager.onCommand(16, 0);
        assertFalse((Boolean) get(manager.renderer, "swapEyes"));
        manager.stopStreaming(false, false, true);
        await(() -> !manager.isStreaming());
        pc.close();
    }

    @Test
    public void lensCorrectedVideoRunsUpToOpenGl() throws Exception {
        MainActivity activity = launch();
        StreamConfig config = get(activity, "config");
        config.lensCorrection = true;
        StreamManager manager = manager(activity);
        Socket pc = streamBehindCheck(activity, 17800, reply("mjpeg", "none", 0, 0));
        // With lens correction on, command 21 must change config.scale and 15 must swap the eyes
        // on the OpenGL renderer.
        serve(pc, quadrants(), command(21, 500000), command(15, 0));
        // The wait holds until scale[0] has moved off its earlier value, so the assertion below
        // sees the value command 21 left.
        await(() -> manager.renderer instanceof GlSurfaceView && config.scale[0] != 0.1469278f
                && (Boolean) get(manager.renderer, "swapEyes"));
        assertEquals(0.1f / 5.5f, config.scale[0], 1E-6);
        manager.stopStreaming(false, false, true);
        await(() -> !manager.isStreaming());
        pc.close();
    }

    @Test
    public void h264VideoRelaysTheStreamToTheDecoder() throws Exception {
        // An AVC track with csd-0 and csd-1 buffers is registered so the media extractor finds a
        // video format for the decoder to use.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 32);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 104 }));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 103 }));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("http://video.example/sample/stream.ts"), format, new byte[16]);
        // The relay uses loopback, where the test's sockets can reach it.
        VideoSurfaceView.relayAddress = "127.0.0.1";
        MainActivity activity = launch();
        StreamConfig config = get(activity, "config");
        StreamManager manager = manager(activity);
        // a stream stopped while the relay waits for its sockets frees both ports
        Socket pc = streamBehindCheck(activity, 17900, reply(StreamConfig.h264Codec, "none", 0, 0));
        // Both relay ports are bound once the H.264 stream is up, with no client connected yet.
        await(() -> !free(7778) && !free(7779));
        assertEquals(config.displayBounds.right, (int) get(get(manager.renderer, "renderer"), "width"));
        manager.stopStreaming(false, false, true);
        await(() -> !manager.isStreaming());
        // Stopping while the relay still waits for its sockets must release both ports.
        assertTrue(free(7778) && free(7779));
        pc.close();
        pc = streamBehindCheck(activity, 17901, reply(StreamConfig.h264Codec, "none", 0, 0));
        // The second stream gets command 3 with parameter 150 before any frames.
        serve(pc, quadrants(), command(3, 150));
        await(() -> manager.renderer instanceof VideoSurfaceView);
        // Opening the decoder side first, then the source, lets the relay have both ends before
        // bytes flow.
        try (Socket decoder = connect(7779); Socket source = connect(7778)) {
            byte[] stream = new byte[64];
            // A non-zero marker at byte 4 shows the 64 bytes reached the decoder side unchanged.
            stream[4] = 101;
            source.getOutputStream().write(stream);
            byte[] relayed = new byte[64];
            decoder.setSoTimeout(5000);
            new DataInputStream(decoder.getInputStream()).readFully(relayed);
            assertEquals(101, relayed[4]);
        }
        manager.stopStreaming(false, false, true);
        await(() -> !manager.isStreaming());
        assertEquals(0.5463248f, config.lensCenter[0], 1E-6);
        pc.close();
    }

    /**
     * Reports whether nothing holds the port on loopback: the bind succeeds only then, and
     * try-with-resources closes the socket at once.
     */
    static boolean free(int port) {
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void limelightModeOpensTheClientAndKeepsTheSensor() throws Exception {
        MainActivity activity = launchWithSensors();
        // Registering a launcher activity for the client's package lets the phone resolve and
        // start it.
        ComponentName client = new ComponentName(MainActivity.limelightPackage, "com.limelight.Game");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(client);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(client, filter);
        StreamManager manager = manager(activity);
        streamBehindCheck(activity, 18000, reply(StreamConfig.limelightBackend, "normal", 18001, 0)).close();
        Socket sensor = connect(18001);
        // Streaming through that backend must start the client activity and RemoteService.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(client, shadowOf(activity).getNextStartedActivity().getComponent());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RemoteService.class.getName(), service.getComponent().getClassName());
        // the client in front pauses the app, and head tracking goes on
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        feed(activity, Sensor.TYPE_ROTATION_VECTOR, 0.17f, 0, 0, 0.985f);
        feed(activity, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        sensor.setSoTimeout(5000);
        assertEquals(33, sensor.getInputStream().read());
        manager.stopStreaming(false, false, true);
        await(() -> !manager.isStreaming());
        // on again: the kept delivery server ends with its connection, and takes no sample of the new stream
        streamBehindCheck(activity, 18002, reply(StreamConfig.limelightBackend, "normal", 18003, 0)).close();
        // The old connection is read to end of stream, proving the kept delivery server closes
        // with it and sends nothing from the new stream.
        while (sensor.getInputStream().read() != -1) {
            // the packets sent before the new start
        }
        feed(activity, Sensor.TYPE_ROTATION_VECTOR, 0, 0.17f, 0, 0.985f);
        feed(activity, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // The new stream's sensor port must get packets while the manager keeps streaming.
        Socket kept = connect(18003);
        kept.setSoTimeout(5000);
        assertEquals(33, kept.getInputStream().read());
        assertTrue(manager.isStreaming());
        // the system destroys the service once the activity stops it
        Robolectric.buildService(RemoteService.class).create().destroy();
        while (kept.getInputStream().read() != -1) {
            // the packets sent before the stop
        }
        sensor.close();
        kept.close();
        manager.stopStreaming(false, false, true);
    }

    @Test
    public void sensorPacketsReachThePc() throws Exception {
        MainActivity activity = launchWithSensors();
        ((StreamConfig) get(activity, "config")).sensorType = 1;
        ((SensorTracker) get(activity, "sensor")).restart();
        StreamManager manager = manager(activity);
        int port = 18100;
        // Runs sensor protocol versions 0 and 1, each on a fresh pair of ports: config port and
        // config port + 1 for sensors.
        for (int version = 0; version < 2; version++) {
            streamBehindCheck(activity, port, reply("none", "normal", port + 1, version)).close();
            try (Socket pc = connect(port + 1)) {
                // Holds the phone at 0° for version 0 and at 20° about the up axis for version 1.
                hold(activity, headset(2, version * 20));
                // Version 0 packets are 31 bytes and version 1 packets 53; readFully fails on a
                // short packet by timing out or reaching end of stream.
                byte[] packet = new byte[version == 0 ? 31 : 53];
                pc.setSoTimeout(5000);
                new DataInputStream(pc.getInputStream()).readFully(packet);
                // Floats in the packet are little-endian. Both versions must carry about 90 at
                // offset 17, and version 1 also carries 9.81 at offset 41, the gravity that hold
                // feeds.
                ByteBuffer data = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                assertEquals(33, packet[0]);
                assertEquals(90, data.getFloat(17), 0.5);
                if (version == 1) {
                    assertEquals(9.81f, data.getFloat(41), 1E-5);
                }
            }
            manager.stopStreaming(false, false, true);
            await(() -> !manager.isStreaming());
            port += 2;
        }
    }
}

