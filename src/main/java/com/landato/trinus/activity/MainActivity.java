/*
 * Hosts the whole app in one activity. onCreate loads the trial state, sizes a StreamConfig to the
 * display, and builds the sensor tracker, stream manager and HudView; the HudView becomes the
 * content view and gets every touch. Menu buttons come back through onControlAction, where the
 * switch button fills config.session with a fresh NetworkAddress before the manager starts. Other
 * parts may call the public show, toast and dialog methods from any thread, because each one posts
 * its work with runOnUiThread. A USB state receiver is registered in onCreate and unregistered in
 * onDestroy, which also stops streaming, VR rendering and RemoteService.
 */
package com.landato.trinus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.landato.trinus.NetworkAddress;
import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;
import com.landato.trinus.TrialManager;
import com.landato.trinus.display.FramePlayer;
import com.landato.trinus.hud.Control;
import com.landato.trinus.hud.ControlListener;
import com.landato.trinus.hud.HudView;
import com.landato.trinus.sensor.SensorTracker;
import com.landato.trinus.service.RemoteService;

/**
 * Creates the settings, sensor, stream manager and head-up menu, joins them and runs them.
 */
public class MainActivity extends Activity implements ControlListener {
    /**
     * The external video client opened in limelight mode.
     */
    public static String limelightPackage = "com.limelight";
    StreamConfig config;
    SensorTracker sensor;
    StreamManager manager;
    HudView hud;
    /**
     * Passes each USB state broadcast to the menu with the current streaming flag; a broadcast
     * without the connected extra counts as disconnected.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // hud and manager are never null here, because registration is the last step of
            // onCreate.
            hud.setUsbState(intent.getBooleanExtra("connected", false), manager.isStreaming());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading first records the first start on the very first launch, before any screen reads
        // the remaining trial time.
        TrialManager.load(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The config starts as the full display in pixels, such as 0,0,1920,1080 on a 1920x1080
        // landscape screen.
        config = new StreamConfig(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));
        // The same config object goes to the tracker, the menu and later the manager's start, so a
        // setting changed in one place is seen by all of them.
        sensor = new SensorTracker((SensorManager) getSystemService(Context.SENSOR_SERVICE), config, this);
        manager = new StreamManager();
        hud = new HudView(this, sensor, config, false, metrics.widthPixels, metrics.heightPixels);
        setContentView(hud);
        hud.startVR();
        // Registering here is required, because onDestroy unregisters the receiver without
        // checking, and unregistering a receiver that was never registered throws.
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the tracker may still run from a stream that went on while the app was paused
        sensor.restart();
    }

    /**
     * While a stream is on, head tracking goes on behind another app, such as the video client.
     */
    @Override
    protected void onPause() {
        if (!manager.isStreaming()) {
            sensor.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        // stopStream shows that the first two arguments are keepSensor and showGlasses, so here
        // neither the sensor nor the glasses prompt is kept.
        manager.stopStreaming(false, false, false);
        hud.stopVR();
        // Stopping the service runs its onDestroy, which stops any sensor delivery server and
        // connection attached to it.
        stopService(new Intent(this, RemoteService.class));
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hud.handleTouch(event);
        // Every touch is consumed, so none reaches the activity's default handling.
        return true;
    }

    @Override
    public boolean onControlAction(Control control) {
        switch (control.getType()) {
            case SWITCH_BUTTON:
                if (!manager.isStreaming()) {
                    // A new address is read on every start, so a Wi-Fi change or a switched USB
                    // ADB setting between sessions is picked up.
                    config.session = networkAddress();
                    manager.start(this, sensor, config);
                    hud.setStreaming(true);
                } else {
                    manager.stopStreaming(false, false, true);
                }
                return true;
            case EXIT_BUTTON:
                finish();
                return true;
            default:
                // Returning false tells the caller the control was not handled here.
                return false;
        }
    }

    /**
     * With the USB ADB setting the PC comes in through a forward to the loopback address;
     * otherwise the phone is found on its Wi-Fi network.
     */
    NetworkAddress networkAddress() {
        NetworkAddress address = new NetworkAddress();
        if (config.usbAdb) {
            address.connectionType = "ADB";
            // broadcastAddress stays null in this branch, and only the loopback address is filled
            // in.
            address.localAddress = "127.0.0.1";
        } else {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi.getDhcpInfo();
            address.connectionType = "WIFI";
            // Formatter turns the platform's int address into dotted text.
            address.localAddress = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
            // Keeps the network bits of the address and sets every host bit: under a mask whose
            // last byte is 0, a host part of 23 becomes 255 and the first three bytes stay.
            address.broadcastAddress = Formatter.formatIpAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
        }
        // Both branches end with ip equal to localAddress.
        address.ip = address.localAddress;
        return address;
    }

    public void showView(final FramePlayer player) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The player is cast to View, so every FramePlayer passed here must be a View, or
                // the cast throws on the UI thread.
                setContentView((View) player);
            }
        });
    }

    /**
     * showGlasses is true when the PC ended the stream; nothing shows it yet.
     */
    public void showMenu(final boolean streaming, boolean showGlasses) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same HudView instance goes back on screen, so menu state set earlier
                // survives the stream.
                setContentView(hud);
                hud.setStreaming(streaming);
            }
        });
    }

    public void stopStream(boolean keepSensor, boolean showGlasses) {
        manager.stopStreaming(keepSensor, showGlasses, false);
    }

    public void refreshMenu() {
        // Reads the flag from the manager rather than taking a parameter, so the menu matches
        // whatever the manager reports right now.
        hud.setStreaming(manager.isStreaming());
    }

    /**
     * Tethering changes the phone's address, so the stream is stopped first.
     */
    public void resetNetwork() {
        manager.stopStreaming(false, false, true);
    }

    /**
     * The service keeps the sensor running while another app shows the video.
     */
    public void openLimelight(boolean launchClient) {
        // The service starts even when the client is not launched, so its onDestroy later stops
        // any attached sensor delivery.
        startService(new Intent(this, RemoteService.class));
        if (launchClient) {
            // Null when the package is not installed or has no launcher activity; either case
            // leads to the toast below.
            Intent intent = getPackageManager().getLaunchIntentForPackage(limelightPackage);
            if (intent != null) {
                startActivity(intent);
            } else {
                showToastMessage("The video client (" + limelightPackage + ") is not installed", Toast.LENGTH_LONG);
            }
        }
    }

    public void showToastMessage(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, duration).show();
            }
        });
    }

    public void showToastResource(int resId, int duration) {
        // getString runs on the calling thread; only the Toast itself is posted to the UI thread.
        showToastMessage(getString(resId), duration);
    }

    public void showFormattedToast(int resId, Object[] args, int duration) {
        showToastMessage(getString(resId, args), duration);
    }

    /**
     * A button id of -1 leaves that button out.
     */
    public void showConfirmDialog(final int titleId, final int messageId, final int positiveId, final int negativeId,
                                  final DialogInterface.OnClickListener positive,
                                  final DialogInterface.OnClickListener negative) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(titleId)
                        .setMessage(messageId);
                // With both ids at -1 the dialog has only its title and message.
                if (positiveId != -1) {
                    builder.setPositiveButton(positiveId, positive);
                }
                if (negativeId != -1) {
                    builder.setNegativeButton(negativeId, negative);
                }
                // Built and shown inside the posted Runnable, so stream threads can call this
                // method directly.
                builder.show();
            }
        });
    }
}
