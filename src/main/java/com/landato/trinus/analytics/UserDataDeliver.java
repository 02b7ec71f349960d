package com.landato.trinus.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.landato.trinus.Config;

/**
 * Receiver that delivers the user data when a network connection is available.
 */
public class UserDataDeliver extends BroadcastReceiver {

    /**
     * True if enabled and the device has an active network connection
     * @return true if available
     */
    public static boolean isNetworkAvailable(Context context) {
        // Disabled config reports no network without querying connectivity.
        if (! Config.isEnabled() ) return false;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no default network exists, so it is checked
            // before isConnected.
            return (connectivityManager != null)
                    && (connectivityManager.getActiveNetworkInfo() != null) &&
                    connectivityManager.getActiveNetworkInfo().isConnected();
        }catch (Exception e){

        }
        // Any exception while querying connectivity counts as no network.
        return false;
    }

    public static void deliver(Context context) {
        // Nothing is delivered yet.
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (isNetworkAvailable(context)) {

            // Keep the broadcast alive while delivering on another thread.
            final PendingResult pendingResult = goAsync();
            Thread asyncTask = new Thread() {
                @Override
                public void run() {
                    UserDataDeliver.deliver(context);
                    // Ends the broadcast kept open by goAsync. It runs only after deliver returns,
                    // so the receiver stays alive for the whole delivery.
                    pendingResult.finish();
                }
            };
            asyncTask.start();

        }

    }


}
