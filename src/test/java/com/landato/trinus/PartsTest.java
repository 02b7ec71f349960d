/*
 * Robolectric tests, one per component, each driving the real class through its public methods or
 * through fields set reflectively by TestKit. They cover the terms screen, the account content
 * provider, the connectivity receiver, the camera gesture, EGL config choice, side-by-side
 * drawing, exact TCP reads and the frame queue. Some tests change static state, and the Config and
 * FramePipeline tests put theirs back at the end.
 */
package com.landato.trinus;

import static com.landato.trinus.TestKit.await;
import static com.landato.trinus.TestKit.connect;
import static com.landato.trinus.TestKit.get;
import static com.landato.trinus.TestKit.launch;
import static com.landato.trinus.TestKit.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landato.trinus.activity.TermsActivity;
import com.landato.trinus.analytics.AccountProvider;
import com.landato.trinus.analytics.UserDataDeliver;
import com.landato.trinus.camera.CameraPreview;
import com.landato.trinus.connection.Connection;
import com.landato.trinus.connection.ConnectionListener;
import com.landato.trinus.connection.TcpConnection;
import com.landato.trinus.display.EglConfigChooser;
import com.landato.trinus.display.SplitSurfaceView;
import com.landato.trinus.sensor.SensorTracker;
import com.landato.trinus.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {
    @Test
    public void termsScreenShowsTermsAndPrivacyLink() {
        // setup runs the activity through create, start and resume, so its views exist before
        // findViewById.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.textTerms)).getText().toString().startsWith("Terms of use"));
        assertTrue(((TextView) terms.findViewById(R.id.textPrivacyLink)).getText().toString().startsWith("Privacy Policy"));
        // performClick fires the back button's listener, and the assertion expects that listener
        // to finish the activity.
        terms.findViewById(R.id.backButton).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void accountProviderReturnsTheStoredEmail() {
        // Registers the provider under the authority the content URI uses, so the resolver sends
        // the queries below to it.
        Robolectric.setupContentProvider(AccountProvider.class, "com.landato.trinus");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri account = Uri.parse("content://com.landato.trinus/account");
        // With no email stored, the query must return an empty cursor rather than null, since
        // getCount is called on it.
        assertEquals(0, resolver.query(account, null, null, null, null).getCount());
        // commit writes synchronously, so the next query already sees the stored value.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("email", "user@app.example").commit();
        Cursor cursor = resolver.query(account, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The stored email comes back in a column named account.
        assertEquals("user@app.example", cursor.getString(cursor.getColumnIndex("account")));
    }

    @Test
    public void connectivityReceiverDeliversAsynchronouslyWhenEnabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runs once with delivery on and once with it off, each time with a new receiver
        // registered for the connectivity action.
        for (boolean enabled : new boolean[] { true, false }) {
            Config.enabled = enabled;
            UserDataDeliver receiver = new UserDataDeliver();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper delivers the queued broadcast before wentAsync is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // wentAsync is true only when the receiver called goAsync, and the test expects that
            // exactly when Config.enabled is true.
            assertEquals(enabled, shadowOf(receiver).wentAsync());
            if (enabled) {
                ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
                // Waits up to 5 seconds for the asynchronous work to finish its pending result; a
                // timeout fails the test.
                pending.getFuture().get(5, TimeUnit.SECONDS);
            }
        }
        // The field is static and shared with other tests, so the default is restored.
        Config.enabled = true;
    }

    @Test
    public void cameraGestureTogglesTheEnlargedPreview() {
        CameraPreview preview = new CameraPreview();
        Camera camera = Camera.open();
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
        // Fields are set in name-value pairs. The preview is its own listener, and it gets two fps
        // ranges and two preview sizes, with 300 as the enlarged width.
        Object[] fields = { "camera", camera, "surfaceView", view, "darkThreshold", 50, "brightThreshold", 200,
                "listener", preview, "toneHistory", new LinkedList<Object>(), "lowFpsRange", new int[] { 5000, 10000 },
                "highFpsRange", new int[] { 15000, 30000 }, "smallPreviewSize", camera.new Size(176, 144),
                "largePreviewSize", camera.new Size(640, 480), "enlargedWidth", 300 };
        for (int i = 0; i < fields.length; i += 2) {
            set(preview, (String) fields[i], fields[i + 1]);
        }
        // One byte per pixel of the 176x144 small preview size, every byte set to the same tone.
        byte[] frame = new byte[176 * 144];
        // The tones fall below darkThreshold 50, between the thresholds, above brightThreshold
        // 200, and below again.
        int[] tones = { 10, 120, 250, 10 };
        for (int i = 0; i < tones.length; i++) {
            // enlarged must still be false before every frame, the fourth included, so only the
            // complete four-frame sequence turns it on.
            assertFalse((Boolean) get(preview, "enlarged"));
            Arrays.fill(frame, (byte) tones[i]);
            set(preview, "lastFrameTime", 0L);
            preview.onPreviewFrame(frame, camera);
        }
        assertTrue((Boolean) get(preview, "enlarged"));
        // Once enlarged, the surface view's width is enlargedWidth, 300.
        assertEquals(300, view.getLayoutParams().width);
    }

    /**
     * EGL with the given configs of red, green, blue and depth sizes.
     */
    static class FakeEgl implements EGL10 {
        /**
         * configs[i] holds the red, green, blue and depth sizes of handles[i].
         */
        final int[][] configs;
        final EGLConfig[] handles;

        FakeEgl(int[][] configs) {
            this.configs = configs;
            handles = new EGLConfig[configs.length];
            for (int i = 0; i < configs.length; i++) {
                // Each handle is its own anonymous object, so indexOf finds a handle by identity.
                handles[i] = new EGLConfig() {
                };
            }
        }

        public boolean eglChooseConfig(EGLDisplay d, int[] attributes, EGLConfig[] out, int size, int[] count) {
            // Ignores the requested attributes and reports every config; a null array asks only
            // for the count.
            if (out != null) {
                System.arraycopy(handles, 0, out, 0, handles.length);
            }
            count[0] = handles.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            int[] names = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_DEPTH_SIZE };
            for (int i = 0; i < names.length; i++) {
                if (names[i] == attribute) {
                    // Finds the config's row and returns the column for the requested attribute;
                    // any other attribute leaves value untouched.
                    value[0] = configs[Arrays.asList(handles).indexOf(config)][i];
                }
            }
            return true;
        }

        /**
         * The remaining EGL10 methods do nothing and return false, null or 0.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void eglConfigChoiceFallsBackTo565ThenFails() throws Exception {
        StreamManager manager = new StreamManager();
        // The manager gets a launched activity, and the toasts checked below are expected to
        // appear through it.
        manager.activity = launch();
        // First case: an exact 8-8-8 config sits next to a 5-6-5 one, and its depth of 16 shows
        // the exact one was chosen.
        EGL10 egl = new FakeEgl(new int[][] { { 5, 6, 5, 0 }, { 8, 8, 8, 16 } });
        EGLConfig chosen = new EglConfigChooser(manager, 8, 8, 8, 0, 0, 0).chooseConfig(egl, null);
        int[] depth = new int[1];
        egl.eglGetConfigAttrib(null, chosen, EGL10.EGL_DEPTH_SIZE, depth);
        assertEquals(16, depth[0]);
        // Second case: no 8-8-8 config exists, so a config is still expected, together with a
        // toast that names the 5-6-5 fallback.
        egl = new FakeEgl(new int[][] { { 4, 4, 4, 0 }, { 5, 6, 5, 0 } });
        assertTrue(new EglConfigChooser(manager, 8, 8, 8, 0, 0, 0).chooseConfig(egl, null) != null);
        assertEquals("Exact colour depth not available, using 5-6-5", ShadowToast.getTextOfLatestToast());
        // Last cases: a single 4-4-4 config, then no configs at all; each must give null, stop the
        // stream and show an error toast.
        for (int[][] configs : new int[][][] { { { 4, 4, 4, 0 } }, {} }) {
            // Streaming is set true each time, so the wait below shows that the chooser itself
            // ended the stream.
            manager.streaming = true;
            assertNull(new EglConfigChooser(manager, 8, 8, 8, 0, 0, 0).chooseConfig(new FakeEgl(configs), null));
            await(() -> !manager.isStreaming());
            assertEquals("Error: No suitable OpenGL configuration found", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Draws the quadrant frame (red top left, green bottom left, blue top right, yellow bottom
     * right) through a side-by-side view on a 200x100 display, whose eyes are 90 pixels square.
     */
    static Bitmap drawSplit(StreamConfig config, Object... fields) {
        SplitSurfaceView view = new SplitSurfaceView(RuntimeEnvironment.getApplication());
        view.init(new StreamManager(), config);
        set(view, "frame", TestKit.quadrants());
        for (int i = 0; i < fields.length; i += 2) {
            set(view, (String) fields[i], fields[i + 1]);
        }
        // Only a call with no fields runs adjust(3, 0); calls that set fields draw without it.
        if (fields.length == 0) {
            view.adjust(3, 0);
        }
        // The bitmap matches the 200x100 display the tests give StreamConfig.
        Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void sideBySideDrawingRules() {
        // A 200x100 display, the size drawSplit's eye geometry assumes.
        StreamConfig config = new StreamConfig(new Rect(0, 0, 200, 100));
        // left eye (5,5)-(95,95): its top left quarter point is (32,27), bottom left (32,72)
        Bitmap plain = drawSplit(config, "swapEyes", false);
        assertEquals(Color.RED, plain.getPixel(32, 27));
        // The same point 100 pixels to the right, in the right eye, is blue, so the right eye
        // draws the frame's right half.
        assertEquals(Color.BLUE, plain.getPixel(132, 27));
        // With swapEyes set, the left eye's point (77,27) is expected to be blue, the colour of
        // the right half's top.
        assertEquals(Color.BLUE, drawSplit(config, "swapEyes", true).getPixel(77, 27));
        // lastHead is static, so the 90 stays in place for the drawSplit calls after this one.
        SensorTracker.lastHead[5] = 90;
        // With that value and rotation 1, the left eye's top left point shows green, the frame's
        // bottom left colour, instead of red.
        assertEquals(Color.GREEN, drawSplit(config, "rotation", 1).getPixel(32, 27));
        config.invertSbs = true;
        // invertSbs makes the left eye's top left point blue, so the left eye shows the right
        // half.
        assertEquals(Color.BLUE, drawSplit(config, "swapEyes", false).getPixel(32, 27));
        config.invertSbs = false;
        config.convertImage = true;
        // flipped, with red and blue swapped
        assertEquals(Color.GREEN, drawSplit(config, "swapEyes", false).getPixel(32, 27));
        // After the flip the bottom left point gets the top left's red, which the red and blue
        // swap shows as blue.
        assertEquals(Color.BLUE, drawSplit(config, "swapEyes", false).getPixel(32, 72));
        // Reset so the last check draws without the conversion.
        config.convertImage = false;
        // With no fields, drawSplit calls adjust(3, 0), and the left eye's point (21,52) is then
        // expected to be gray instead of a quadrant colour.
        assertEquals(Color.GRAY, drawSplit(config).getPixel(21, 52));
    }

    @Test
    public void tcpConnectionReadsExactly() throws Exception {
        TcpConnection phone = new TcpConnection();
        NetworkAddress address = new NetworkAddress();
        // The phone side is set up on the loopback address and port 18300, and the PC side
        // connects to it as a plain socket.
        address.localAddress = "127.0.0.1";
        final Connection[] connected = new Connection[1];
        phone.configure(new ConnectionListener() {
            @Override
            public void onConnected(Connection connection) {
                connected[0] = connection;
            }

            @Override
            public void onError(String msg) {
            }
        }, address, 18300, "test");
        phone.start();
        Socket pc = connect(18300);
        // Waits for onConnected before writing, so the connection exists when data arrives.
        await(() -> connected[0] != null);
        final OutputStream out = pc.getOutputStream();
        // The first four bytes read as a big-endian int give 6, but only three body bytes arrive
        // now; the other three come 100 ms later from a second thread.
        out.write(new byte[] { 0, 0, 0, 6, 1, 2, 3 });
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    out.write(new byte[] { 4, 5, 6 });
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }.start();
        byte[] header = new byte[4];
        // receive fills the 4-byte buffer with just the header bytes.
        assertEquals(4, phone.receive(header));
        byte[] body = new byte[10];
        // receiveExact must wait across the 100 ms gap until all 6 bytes arrive; the expected
        // array shows them written at indexes 4 to 9 of the 10-byte buffer.
        assertEquals(6, phone.receiveExact(body, 6));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 2, 3, 4, 5, 6 }, body);
        out.write("{\"a\":1}".getBytes("UTF-8"));
        // receiveAll is expected to return just the seven JSON bytes written after the framed
        // message.
        assertEquals("{\"a\":1}", new String(phone.receiveAll(), "UTF-8"));
        phone.stop();
        InputStream in = pc.getInputStream();
        // After stop, the PC reads one byte of 102 and then the end of the stream, so stop sends
        // that byte before closing.
        assertEquals(102, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void framePipelineHandsOutTheNewestPendingFrame() {
        // Releasing first keeps buffers queued by an earlier test out of this instance.
        FramePipeline.releaseInstance();
        FramePipeline pipeline = FramePipeline.getInstance(true);
        FramePipeline.TimedBuffer[] buffers = new FramePipeline.TimedBuffer[3];
        for (int i = 0; i < 3; i++) {
            buffers[i] = pipeline.pollFreeBuffer();
            // Three free buffers are queued as pending in the order 0, 1, 2.
            pipeline.queuePendingBuffer(buffers[i]);
        }
        assertSame(buffers[2], pipeline.pollPendingBuffer());
        assertEquals("RB3 PB0 BL0 BD0", pipeline.getQueueStats());
        // After the newest is handed out, no pending buffer is left, so the older two are never
        // returned by a later poll.
        assertNull(pipeline.pollPendingBuffer());
        // Released again, so later tests get a new instance.
        FramePipeline.releaseInstance();
    }
}
