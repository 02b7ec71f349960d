/*
 * Registers and unregisters a DNS-SD service through Android's NsdManager. register builds the
 * service info and a new listener, and unregister later passes that same listener, so register
 * must come first. Failures are caught and logged as warnings.
 */
package com.landato.trinus.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

@TargetApi(16)
public class NsdRegistrar {
    NsdManager nsdManager = null;
    /**
     * Replaced by the name the system confirms on success, which can differ from the requested
     * name on a clash; later registrations reuse it.
     */
    String serviceName = "trinusvr";
    NsdManager.RegistrationListener listener = null;

    private void createListener() {
        listener = new NsdManager.RegistrationListener() {
            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {

            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {

            }

            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                serviceName = info.getServiceName();
                Log.d("trinuscb", "NSD Registration success");
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {

            }
        };
    }

    public void unregister(Context ctx) {
        try {
            nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            // Unregistration is keyed by the listener from the last register call; if there is
            // none, the call throws and the error is logged.
            nsdManager.unregisterService(listener);
        } catch (Exception e) {
            Log.w("trinuscb", "Could not register for NSD");
        }
    }

    public void register(Context ctx, int registerPort) {
        try {
            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType("_http._tcp.");
            serviceInfo.setPort(registerPort);
            nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            createListener();
            nsdManager.registerService(
                    serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception e) {
            Log.w("trinuscb", "Could not register for NSD");
        }
    }

}
