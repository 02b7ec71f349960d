/*
 * Drives the main activity's head-up menu under Robolectric and checks what each control does:
 * trial captions and the unlock button, settings that change the activity's StreamConfig, the port
 * keypad, drag limits, the log mail, USB broadcasts, exit, and gaze scrolling in VR mode. Each
 * test launches its own activity and reaches controls by tapping them by type, so menus must be
 * opened in order, quick settings before full settings. Private state is read by field name
 * through TestKit.get, and trial state is written to shared preferences before the launch.
 */
package com.landato.trinus.hud;

import static com.landato.trinus.TestKit.find;
import static com.landato.trinus.TestKit.get;
import static com.landato.trinus.TestKit.headset;
import static com.landato.trinus.TestKit.hold;
import static com.landato.trinus.TestKit.items;
import static com.landato.trinus.TestKit.await;
import static com.landato.trinus.TestKit.launch;
import static com.landato.trinus.TestKit.launchWithSensors;
import static com.landato.trinus.TestKit.tap;
import static com.landato.trinus.TestKit.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;

import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;
import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.sensor.SensorTracker;
import com.landato.trinus.hud.Control.ControlType;
import com.landato.trinus.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Writes the trial record ahead of a launch; firstStart is in wall-clock milliseconds, like
     * System.currentTimeMillis(). commit() writes synchronously, so the activity launched next
     * already sees both values.
     */
    static void trial(long firstStart, int minutesUsed) {
        RuntimeEnvironment.getApplication().getSharedPreferences("trial", Context.MODE_PRIVATE).edit()
                .putLong("firstStart", firstStart).putInt("minutesUsed", minutesUsed).commit();
    }

    /**
     * Collects the texts of inert TextButtons in menu order; these are the captions, such as the
     * trial status.
     */
    static List<String> labels(MainActivity activity) {
        List<String> texts = new ArrayList<String>();
        for (Control control : items(activity)) {
            if (control.getType() == ControlType.INERT && control instanceof TextButton) {
                texts.add(((TextButton) control).getText());
            }
        }
        return texts;
    }

    /**
     * Tests keep this reference across taps and check it afterwards, so they rely on the menu
     * changing this same object rather than replacing it.
     */
    static StreamConfig config(MainActivity activity) {
        return get(activity, "config");
    }

    /**
     * A character with no matching NUM_KEY is skipped without failing, so a bad digit string just
     * enters fewer digits.
     */
    static void enterPort(MainActivity activity, String digits, ControlType close) {
        tap(activity, ControlType.MAIN_PORT);
        for (char digit : digits.toCharArray()) {
            for (Control control : items(activity)) {
                if (control.getType() == ControlType.NUM_KEY && ((TextButton) control).getText().equals("" + digit)) {
                    tapAt(activity, control.getBounds().centerX(), control.getBounds().centerY());
                }
            }
        }
        tap(activity, close);
    }

    /**
     * Full settings open only from inside quick settings, hence two taps in this order.
     */
    static void openSettings(MainActivity activity) {
        tap(activity, ControlType.QUICK_SETTINGS_BUTTON);
        tap(activity, ControlType.SETTINGS_BUTTON);
    }

    /**
     * The first menu item must be the IconButton background that the drag test keeps at left 0.
     * With no trial record seeded, the captions read seven days left and an ellipsis.
     */
    @Test
    public void launchShowsTheHeadUpMenu() {
        MainActivity activity = launch();
        for (ControlType type : new ControlType[] { ControlType.SWITCH_BUTTON, ControlType.QUICK_SETTINGS_BUTTON,
                ControlType.EXIT_BUTTON, ControlType.USB_BUTTON }) {
            assertNotNull(type.name(), find(activity, type));
        }
        assertTrue(items(activity).get(0) instanceof IconButton);
        assertEquals("[7 days left, ...]", labels(activity).toString());
    }

    @Test
    public void trialTextsAndUnlockButton() {
        // Eight days back, past the seven days that a new record shows: 8 × 24 × 3600 × 1000 =
        // 691,200,000 ms.
        long expired = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        // Rows are firstStart, minutesUsed, caption and badge. Once the days are gone, the numbers
        // fit a two-hour allowance: 75 used leaves 45 minutes and no badge; 115 used leaves 5,
        // under 30, so the badge shows and the caption reads Basic trial.
        Object[][] cases = { { expired, 0, "2 hours left", false }, { expired, 75, "45 minutes left", false },
                { expired, 115, "Basic trial", true }, { System.currentTimeMillis(), 0, "7 days left", false } };
        for (Object[] each : cases) {
            trial((Long) each[0], (Integer) each[1]);
            MainActivity activity = launch();
            assertTrue(labels(activity).contains(each[2]));
            boolean ending = each[0].equals(expired);
            assertEquals(ending, find(activity, ControlType.EXTRA_BUTTON) != null);
            // the more-time badge shows under 30 minutes
            assertEquals(each[3], items(activity).contains(get(get(activity, "hud"), "moreTimeItem")));
        }
    }

    @Test
    public void unlockButtonStopsAndOpensTheStore() {
        // A first start 1 ms after the epoch is long expired, so the unlock button is there to
        // tap.
        trial(1, 0);
        MainActivity activity = launch();
        tap(activity, ControlType.EXTRA_BUTTON);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.landato.trinus.test", intent.getDataString());
    }

    @Test
    public void quickSettingsKeepLensOffAtSpeed() {
        MainActivity activity = launch();
        StreamConfig config = config(activity);
        tap(activity, ControlType.QUICK_SETTINGS_BUTTON);
        tap(activity, ControlType.SENSOR_TYPE);
        assertEquals(1, config.sensorType);
        tap(activity, ControlType.BUFFERING);
        assertTrue(config.doubleBuffering);
        tap(activity, ControlType.LENS_CORRECTION);
        assertTrue(config.lensCorrection);
        assertEquals(1, config.quality);
        // From quality 1, two taps reach 0, which turns lens correction off with a toast; the next
        // tap leaves 0 and turns it back on.
        tap(activity, ControlType.HIGH_QUALITY);
        tap(activity, ControlType.HIGH_QUALITY);
        assertEquals(0, config.quality);
        assertFalse(config.lensCorrection);
        assertEquals("Lens correction off", ShadowToast.getTextOfLatestToast());
        tap(activity, ControlType.HIGH_QUALITY);
        assertTrue(config.lensCorrection);
        assertEquals("Lens correction on", ShadowToast.getTextOfLatestToast());
        tap(activity, ControlType.SETTINGS_BUTTON);
        assertNotNull(find(activity, ControlType.VR_MODE));
    }

    @Test
    public void settingsMenuChangesEveryShownSetting() {
        MainActivity activity = launch();
        StreamConfig config = config(activity);
        openSettings(activity);
        // Each entry is a control type and the field it should change, split on the space. A tap
        // only has to leave the field unequal to its old boxed value, so both a boolean flip and
        // an int stepping on pass.
        String[] fields = { "VR_MODE vrMode", "FLIP_VIEW flipView", "SENSOR_TYPE sensorType",
                "SENSOR_DRIFT_FILTER driftFilter", "SENSOR_JITTER_FILTER jitterFilter", "CHECK_INTERNET skipInternetCheck",
                "FAKE_ROLL fakeRollInverted", "MOTION_COMPENSATION motionCompensation", "BUFFERING doubleBuffering",
                "LENS_CORRECTION lensCorrection", "HIGH_QUALITY quality", "WIFI_AUTO wifiAutoConnect",
                "HEALTH_WARNING healthWarningDisabled", "INVERT_SBS invertSbs" };
        for (String each : fields) {
            String[] pair = each.split(" ");
            Object before = get(config, pair[1]);
            tap(activity, ControlType.valueOf(pair[0]));
            assertNotEquals(each, before, get(config, pair[1]));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        tap(activity, ControlType.MAIN_BUTTON);
        assertNotNull(find(activity, ControlType.SWITCH_BUTTON));
    }

    /**
     * Trace: 8080 is taken. Eleven nines are not taken, and neither is 1234 when cancelled, so
     * 8080 stays. Entering 80 or 65535 leaves the port at 7777.
     */
    @Test
    public void portKeypadKeepsPortsInRange() {
        MainActivity activity = launch();
        StreamConfig config = config(activity);
        openSettings(activity);
        enterPort(activity, "8080", ControlType.MAIN_PORT_OK);
        assertEquals(8080, config.serverPort);
        enterPort(activity, "99999999999", ControlType.MAIN_PORT_OK);
        assertEquals(8080, config.serverPort);
        enterPort(activity, "1234", ControlType.MAIN_PORT_CANCEL);
        assertEquals(8080, config.serverPort);
        enterPort(activity, "80", ControlType.MAIN_PORT_OK);
        assertEquals(7777, config.serverPort);
        enterPort(activity, "65535", ControlType.MAIN_PORT_OK);
        assertEquals(7777, config.serverPort);
    }

    /**
     * A move from x 10 to 99999 is clamped: the switch control's centre ends at the screen width
     * and the background's left edge at 0. In settings, dragging 490 right and 50 down leaves
     * scrollX at 0 and sets scrollY to 50, one pixel of scroll per pixel dragged.
     */
    @Test
    public void dragScrollsWithinBounds() {
        MainActivity activity = launch();
        HudView hud = get(activity, "hud");
        Control background = items(activity).get(0);
        Control switchItem = find(activity, ControlType.SWITCH_BUTTON);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 99999, 10, 0));
        assertEquals(width, switchItem.getBounds().centerX());
        assertEquals(0, background.getBounds().left);
        openSettings(activity);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 60, 0));
        assertEquals(0, (int) get(hud, "scrollX"));
        assertEquals(50, (int) get(hud, "scrollY"));
    }

    /**
     * Four taps on the version caption start nothing; the fifth opens a chooser that wraps a
     * SENDTO mail intent.
     */
    @Test
    public void versionTappedFiveTimesSendsLogsByEmail() {
        MainActivity activity = launch();
        openSettings(activity);
        for (int i = 0; i < 4; i++) {
            tap(activity, ControlType.INERT_SPECIAL);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(activity, ControlType.INERT_SPECIAL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getDataString().startsWith("mailto:support@app.example"));
    }

    /**
     * The button opens the system tethering settings. USB_STATE broadcasts hide the button when
     * disconnected and show it when connected, with the inactive icon until the manager is
     * streaming. Idling the main looper delivers each broadcast before the asserts run.
     */
    @Test
    public void usbButtonAndUsbState() {
        MainActivity activity = launch();
        IconButton usb = (IconButton) find(activity, ControlType.USB_BUTTON);
        tap(activity, ControlType.USB_BUTTON);
        assertEquals("com.android.settings.TetherSettings",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent state = new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false);
        activity.sendBroadcast(state);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(usb.visible);
        // putExtra changes state in place, so the last broadcast also carries connected true.
        activity.sendBroadcast(state.putExtra("connected", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(usb.visible);
        assertEquals(R.drawable.usbinactive, shadowOf(usb.icon).getCreatedFromResId());
        ((StreamManager) get(activity, "manager")).stopStreaming(false, false, false);
        // Forcing the flag after stopStreaming makes the next broadcast see a streaming manager
        // with no real stream running.
        com.landato.trinus.TestKit.set(get(activity, "manager"), "streaming", true);
        activity.sendBroadcast(state);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.usbactive, shadowOf(usb.icon).getCreatedFromResId());
    }

    @Test
    public void exitButtonClosesTheApp() {
        MainActivity activity = launch();
        tap(activity, ControlType.EXIT_BUTTON);
        assertTrue(activity.isFinishing());
    }

    /**
     * Turns the head in a headset left by the given degrees, and lets the tracker publish it.
     */
    static void look(MainActivity activity, double left) throws Exception {
        hold(activity, headset(2, left));
        final SensorTracker sensor = get(activity, "sensor");
        await(() -> !(Boolean) get(sensor, "orientationReady"));
    }

    /**
     * The reference is yaw 5, then the head looks left to 32. The 27-degree turn must scroll 27/90
     * of an eye's width, so 90 degrees span one eye, for example 120 pixels for a 400-pixel eye.
     * Holding the gaze for up to 100 looks, 30 ms apart, must let dwell start streaming. Looking
     * up 9 degrees must scroll a fifth of the height, so 45 degrees span the full height. A tap
     * then drops the reference.
     */
    @Test
    public void gazeScrollsTheVrMenuAndDwellFiresControls() throws Exception {
        MainActivity activity = launchWithSensors();
        StreamConfig config = config(activity);
        config.usbAdb = true;
        config.serverPort = 18200;
        HudView hud = get(activity, "hud");
        openSettings(activity);
        tap(activity, ControlType.VR_MODE);
        tap(activity, ControlType.MAIN_BUTTON);
        int eyeWidth = (Integer) get(hud, "viewWidth");
        int height = (Integer) get(hud, "viewHeight");
        // lastHead is static. Filling it with 1s makes the first held pose differ from it, since
        // updateHead publishes nothing for a sample equal to the last one.
        Arrays.fill(SensorTracker.lastHead, 1);
        SensorTracker sensor = get(activity, "sensor");
        // the menu takes its reference from a sample at yaw 5
        for (int i = 0; (Boolean) get(get(hud, "sensorThread"), "firstSample"); i++) {
            // Alternating 5 and 5.01 makes each look differ from the one before, so each is
            // published until the sensor thread has its first sample.
            look(activity, 5 + i % 2 * 0.01);
        }
        look(activity, 32);
        await(() -> Math.abs((int) get(hud, "scrollX") - 27 * eyeWidth / 90) <= 1);
        StreamManager manager = get(activity, "manager");
        for (int i = 0; i < 100 && !manager.isStreaming(); i++) {
            look(activity, 32 + i % 2 * 0.1);
            Thread.sleep(30);
        }
        assertTrue(manager.isStreaming());
        // looking up by 9 degrees
        hold(activity, headset(0, 9));
        await(() -> Math.abs((int) get(hud, "scrollY") - height / 5) <= 2);
        tapAt(activity, 1, 1);
        assertTrue((Boolean) get(get(hud, "sensorThread"), "firstSample"));
        // The stream and the VR sensor thread were both started here, so both are stopped before
        // the test ends.
        hud.stopVR();
        manager.stopStreaming(false, false, false);
    }
}
