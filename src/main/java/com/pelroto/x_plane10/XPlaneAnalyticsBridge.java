/*
 * Tells native code, through nativeOnNetworkAvailable, each time the default network becomes
 * validated or switches transport type while validated. One callback is registered with
 * ConnectivityManager on the first start call and kept in static fields until
 * stopNetworkMonitoring unregisters it. Both methods synchronize on the class.
 */
package com.pelroto.x_plane10;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class XPlaneAnalyticsBridge {
    /**
     * Set before registering, so a failed registration is not retried by later calls.
     */
    private static boolean s_started = false;
    private static ConnectivityManager s_cm;
    private static ConnectivityManager.NetworkCallback s_callback;

    public static synchronized void startNetworkMonitoring(Context ctx) {
        if (s_started) {
            return;
        }
        s_started = true;
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            private String m_last_type = null;
            private boolean m_last_validated = false;

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                String type;
                // Transports are checked in order, so a network that reports both Wi-Fi and
                // cellular counts as wifi.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = "wifi";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = "cellular";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = "wired";
                } else {
                    type = "unknown";
                }
                boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // m_last_type starts null, so the first validated update always reports; wifi
                // unvalidated then wifi validated reports once, and repeated validated wifi
                // updates do not.
                boolean first_or_changed = !type.equals(m_last_type) || validated != m_last_validated;
                m_last_type = type;
                m_last_validated = validated;
                if (validated && first_or_changed) {
                    nativeOnNetworkAvailable(type);
                }
            }

            @Override
            public void onLost(Network network) {
                // Forgetting the last state makes a reconnect to the same type report again.
                m_last_type = null;
                m_last_validated = false;
            }
        };
        try {
            cm.registerDefaultNetworkCallback(cb);
            s_cm = cm;
            s_callback = cb;
        } catch (SecurityException ex) {
            // Non-fatal: network monitoring just stays off.
            Log.w("XPlaneAnalyticsBridge", "registerDefaultNetworkCallback failed", ex);
        }
    }

    public static synchronized void stopNetworkMonitoring() {
        // Nothing was registered, or it was already stopped.
        if (s_callback == null) {
            return;
        }
        s_cm.unregisterNetworkCallback(s_callback);
        s_cm = null;
        s_callback = null;
    }

    public static native void nativeOnNetworkAvailable(String connectionType);
}
