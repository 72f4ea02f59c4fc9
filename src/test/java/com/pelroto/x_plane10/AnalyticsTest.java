/*
 * Robolectric tests of analytics events sent through GoogleAnalyticsAndroid and of network
 * reporting by XPlaneAnalyticsBridge. Shadows replace FirebaseAnalytics.logEvent and the bridge's
 * native network callback with recorders that fill static lists, so assertions read exactly what
 * would have left the app. setUp empties those lists and resets the singleton and monitoring
 * fields by reflection, because static state would otherwise carry over from one test to the next.
 * One test checks event names and bundle contents, and the others drive the registered network
 * callback by hand.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Analytics (GoogleAnalyticsAndroid on Firebase) and network monitoring (XPlaneAnalyticsBridge). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsTest.ShadowFirebaseAnalytics.class, AnalyticsTest.ShadowBridge.class})
public class AnalyticsTest {
    /** What reaches Firebase. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * names and events are filled in step, so index i of both belongs to the same logEvent
         * call.
         */
        static final List<String> names = new ArrayList<>();
        static final List<Bundle> events = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            names.add(name);
            events.add(params);
        }
    }

    @Implements(XPlaneAnalyticsBridge.class)
    public static class ShadowBridge {
        /**
         * Each connection-type string handed to the native side, in order.
         */
        static final List<String> available = new ArrayList<>();

        @Implementation
        protected static void nativeOnNetworkAvailable(String connectionType) {
            available.add(connectionType);
        }
    }

    /** A device that refuses the network callback to this app. */
    @Implements(ConnectivityManager.class)
    public static class ShadowRefusingConnectivity extends ShadowConnectivityManager {
        @Override
        @Implementation
        protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback cb) {
            // Throwing here stands for a device that withholds the network-state permission.
            throw new SecurityException("no ACCESS_NETWORK_STATE");
        }
    }

    @Before
    public void setUp() {
        ShadowFirebaseAnalytics.names.clear();
        ShadowFirebaseAnalytics.events.clear();
        ShadowBridge.available.clear();
        // These names must match the private static fields exactly; ReflectionHelpers fails if one
        // of them is renamed.
        ReflectionHelpers.setStaticField(GoogleAnalyticsAndroid.class, "m_instance", null);
        ReflectionHelpers.setStaticField(XPlaneAnalyticsBridge.class, "s_started", false);
        ReflectionHelpers.setStaticField(XPlaneAnalyticsBridge.class, "s_cm", null);
        ReflectionHelpers.setStaticField(XPlaneAnalyticsBridge.class, "s_callback", null);
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments alternate key and value and keep their insertion order; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void eventsScreensAndPurchasesReachFirebase() throws Exception {
        // The no-argument getInstance fails until an instance has been created with the activity.
        assertThrows(Exception.class, GoogleAnalyticsAndroid::getInstance);
        GoogleAnalyticsAndroid analytics = GoogleAnalyticsAndroid.getInstance(true, LaunchTest.startNative().get());
        assertEquals(analytics, GoogleAnalyticsAndroid.getInstance());

        // The screen-name argument overrides the map's own "screen_name", so "old" becomes "Map".
        analytics.log_event("flight", map("airport", "KSEA", "screen_name", "old"), "Map");
        // An empty screen name adds no key, which leaves only "count" in the bundle.
        analytics.log_event("menu", map("count", "3"), "");
        analytics.view_screen("Hangar");
        analytics.completed_ecommerce_transaction(map("Aircraft", "Cessna 172", "currency", "EUR",
                "PriceLocalized", "€1,299.99"));
        analytics.log_ecommerce_nontransaction_event("ignored", map("Product Level", "Pro",
                "In-App Purchase Product", "pro pack", "PriceLocalized", "$4.99"), "Store");

        // view_screen logs screen_view, a completed transaction logs purchase, and a
        // non-transaction event logs view_item whatever name it is given.
        assertEquals(Arrays.asList("flight", "menu", "screen_view", "purchase", "view_item"),
                ShadowFirebaseAnalytics.names);
        List<Bundle> e = ShadowFirebaseAnalytics.events;
        assertEquals("KSEA", e.get(0).getString("airport"));
        assertEquals("Map", e.get(0).getString("screen_name"));
        assertEquals(Collections.singleton("count"), e.get(1).keySet());
        assertEquals("Hangar", e.get(2).getString("screen_name"));

        Bundle purchase = e.get(3);
        String id = purchase.getString("transaction_id");
        // The id is the aircraft name with its spaces removed, followed by digits, such as
        // Cessna172 and then a number.
        assertTrue(id, id.matches("Cessna172\\d+"));
        assertEquals("Android App", purchase.getString("affiliation"));
        assertEquals("EUR", purchase.getString("currency"));
        // The localized price "€1,299.99" parses to 1299.99, with the comma read as grouping.
        assertEquals(1299.99, purchase.getDouble("value"), 1e-9);
        assertEquals(0.0, purchase.getDouble("tax"), 0);
        assertEquals(0.0, purchase.getDouble("shipping"), 0);
        Bundle item = (Bundle) purchase.getParcelableArray("items")[0];
        assertEquals("Cessna 172", item.getString("item_name"));
        // Transaction items carry the aircraft as their name but have no id.
        assertEquals(null, item.getString("item_id"));

        Bundle viewItem = e.get(4);
        assertEquals(4.99, viewItem.getDouble("value"), 1e-9);
        assertEquals("Store", viewItem.getString("screen_name"));
        Bundle product = (Bundle) viewItem.getParcelableArray("items")[0];
        // For non-transaction events both the id and the name come from "In-App Purchase Product".
        assertEquals("pro pack", product.getString("item_id"));
        assertEquals("pro pack", product.getString("item_name"));

        // With the comma read as the decimal mark, "1.299,99 €" also yields 1299.99.
        analytics.completed_ecommerce_transaction(map("Aircraft", "Cessna 172", "PriceLocalized", "1.299,99 €"));
        assertEquals(1299.99, e.get(5).getDouble("value"), 1e-9);
    }

    private static NetworkCapabilities caps(int transport, boolean validated) {
        // Sets one transport and, when validated is true, the VALIDATED capability; all other
        // capabilities stay absent.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (validated)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    @Test
    public void networkAvailabilityIsReportedOnFirstValidationAndOnChanges() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        XPlaneAnalyticsBridge.startNetworkMonitoring(app);
        // A second start must not register a second callback.
        XPlaneAnalyticsBridge.startNetworkMonitoring(app);
        assertEquals(1, cm.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback cb = cm.getNetworkCallbacks().iterator().next();

        // Trace: unvalidated wifi reports nothing, its validation reports "wifi", and a repeat for
        // the same network reports nothing. Validated cellular on network 2 reports "cellular".
        // After network 2 is lost, cellular on network 3 is reported again, ethernet is reported
        // as "wired" and bluetooth as "unknown".
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps(NetworkCapabilities.TRANSPORT_WIFI, false));
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps(NetworkCapabilities.TRANSPORT_WIFI, true));
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps(NetworkCapabilities.TRANSPORT_WIFI, true));
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps(NetworkCapabilities.TRANSPORT_CELLULAR, true));
        cb.onLost(ShadowNetwork.newInstance(2));
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(3), caps(NetworkCapabilities.TRANSPORT_CELLULAR, true));
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(4), caps(NetworkCapabilities.TRANSPORT_ETHERNET, true));
        cb.onCapabilitiesChanged(ShadowNetwork.newInstance(5), caps(NetworkCapabilities.TRANSPORT_BLUETOOTH, true));
        assertEquals(Arrays.asList("wifi", "cellular", "cellular", "wired", "unknown"), ShadowBridge.available);

        XPlaneAnalyticsBridge.stopNetworkMonitoring();
        // Stopping unregisters the callback, and a second stop must not throw.
        assertTrue(cm.getNetworkCallbacks().isEmpty());
        XPlaneAnalyticsBridge.stopNetworkMonitoring();
    }

    @Test
    @Config(shadows = ShadowRefusingConnectivity.class)
    public void aRefusedCallbackLeavesMonitoringOff() {
        Context app = RuntimeEnvironment.getApplication();
        // The SecurityException must not escape start, and the later stop must not fail on the
        // missing callback.
        XPlaneAnalyticsBridge.startNetworkMonitoring(app);
        XPlaneAnalyticsBridge.stopNetworkMonitoring();
        assertTrue(ShadowBridge.available.isEmpty());
        assertEquals(null, ReflectionHelpers.getStaticField(XPlaneAnalyticsBridge.class, "s_callback"));
    }
}
