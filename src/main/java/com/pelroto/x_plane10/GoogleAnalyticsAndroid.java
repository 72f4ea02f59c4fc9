/*
 * Sends app analytics to Firebase Analytics through one shared instance. The two-argument
 * getInstance must run once before the no-argument getInstance, which otherwise throws. Callers
 * pass string maps, and the helpers read the product name, currency and localized price from them.
 * They pack these into Bundles that become "purchase", "view_item", "screen_view" or caller-named
 * events. Prices are parsed from display text, so a price with no digits throws before anything is
 * logged.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class GoogleAnalyticsAndroid {
    public static final String IAP_PRODUCT = "In-App Purchase Product";
    public static final String METRIC_PRICE_LOCALIZED = "PriceLocalized";
    public static final String PARAMETER_AIRCRAFT = "Aircraft";
    public static final String PARAMETER_CURRENCY = "currency";
    public static final String PARAMETER_PRODUCT_LEVEL = "Product Level";
    private static GoogleAnalyticsAndroid m_instance;
    private final FirebaseAnalytics m_firebase;

    /**
     * Joins the chosen product name, with all whitespace removed, to the current epoch
     * milliseconds, so "Pro Pack" at 1700000000000 gives "ProPack1700000000000". Two purchases of
     * the same product in the same millisecond get the same id.
     */
    private static String create_transaction_id(Map<String, String> map) {
        return select_product(map).replaceAll("\\s+", "") + System.currentTimeMillis();
    }

    /**
     * Returns only an instance already made by the two-argument overload.
     */
    public static GoogleAnalyticsAndroid getInstance() throws Exception {
        if (m_instance != null) {
            return m_instance;
        }
        throw new Exception("You need to initialize this class first!");
    }

    /**
     * Creates the instance at most once, checking again inside the class lock so two threads that
     * both pass the first check still build only one. Later calls return that first instance and
     * ignore their arguments.
     */
    public static GoogleAnalyticsAndroid getInstance(boolean debug, Activity activity) {
        if (m_instance == null) {
            synchronized (GoogleAnalyticsAndroid.class) {
                if (m_instance == null) {
                    m_instance = new GoogleAnalyticsAndroid(debug, activity);
                }
            }
        }
        return m_instance;
    }

    /**
     * Builds the single entry of an event's "items" array; currency and value are added only when
     * their keys are in the map.
     */
    private static Bundle make_product(Map<String, String> map) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", map.get(IAP_PRODUCT));
        bundle.putString("item_name", select_product(map));
        if (map.containsKey(PARAMETER_CURRENCY)) {
            bundle.putString("currency", map.get(PARAMETER_CURRENCY));
        }
        if (map.containsKey(METRIC_PRICE_LOCALIZED)) {
            bundle.putDouble("value", parse_local_price(map));
        }
        return bundle;
    }

    private static Bundle map_to_bundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    // Keeps only digits, dots and commas of the localized price before parsing it
    private static double parse_local_price(Map<String, String> map) {
        // A separator with another one after it, or a comma before three final digits, groups
        // thousands; the one left is the decimal point. For example, "$1,299.99" and "1.299,99 €"
        // become "1299.99", and "¥1,299" becomes "1299". A price with no digits left throws
        // NumberFormatException, which aborts the event being built.
        return Double.parseDouble(map.get(METRIC_PRICE_LOCALIZED).replaceAll("[^\\d.,]", "")
                .replaceAll(",(?=\\d{3}$)|[.,](?=.*[.,])", "").replace(',', '.'));
    }

    /**
     * Picks the name by precedence: in-app purchase product, then aircraft, then product level,
     * else "". A map holding both aircraft and product level yields the aircraft.
     */
    private static String select_product(Map<String, String> map) {
        return map.containsKey(IAP_PRODUCT) ? map.get(IAP_PRODUCT) : map.containsKey(PARAMETER_AIRCRAFT) ? map.get(PARAMETER_AIRCRAFT) : map.containsKey(PARAMETER_PRODUCT_LEVEL) ? map.get(PARAMETER_PRODUCT_LEVEL) : "";
    }

    /**
     * Sends the transaction id, a fixed affiliation and zero tax and shipping next to the optional
     * currency and value. The same map also feeds the one item, so those two fields appear at both
     * levels.
     */
    void completed_ecommerce_transaction(Map<String, String> map) {
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", create_transaction_id(map));
        bundle.putString("affiliation", "Android App");
        if (map.containsKey(PARAMETER_CURRENCY)) {
            bundle.putString("currency", map.get(PARAMETER_CURRENCY));
        }
        if (map.containsKey(METRIC_PRICE_LOCALIZED)) {
            bundle.putDouble("value", parse_local_price(map));
        }
        bundle.putDouble("tax", 0.0d);
        bundle.putDouble("shipping", 0.0d);
        bundle.putParcelableArray("items", new Parcelable[]{make_product(map)});
        this.m_firebase.logEvent("purchase", bundle);
    }

    /**
     * The event is always named "view_item"; screen_name is added only when the screen name is
     * non-empty.
     */
    void log_ecommerce_nontransaction_event(String eventName, Map<String, String> map, String screenName) {
        Bundle bundle = new Bundle();
        if (map.containsKey(PARAMETER_CURRENCY)) {
            bundle.putString("currency", map.get(PARAMETER_CURRENCY));
        }
        if (map.containsKey(METRIC_PRICE_LOCALIZED)) {
            bundle.putDouble("value", parse_local_price(map));
        }
        bundle.putParcelableArray("items", new Parcelable[]{make_product(map)});
        if (!screenName.isEmpty()) {
            bundle.putString("screen_name", screenName);
        }
        this.m_firebase.logEvent("view_item", bundle);
    }

    /**
     * Copies every map entry as a string parameter. A non-empty screen name then replaces any
     * "screen_name" entry taken from the map.
     */
    public void log_event(String eventName, Map<String, String> map, String screenName) {
        Bundle bundle = map_to_bundle(map);
        if (!screenName.isEmpty()) {
            bundle.putString("screen_name", screenName);
        }
        this.m_firebase.logEvent(eventName, bundle);
    }

    void view_screen(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        this.m_firebase.logEvent("screen_view", bundle);
    }

    /**
     * Takes the Firebase instance through the activity, which the only instance keeps for its
     * whole life.
     */
    private GoogleAnalyticsAndroid(boolean debug, Activity activity) {
        this.m_firebase = FirebaseAnalytics.getInstance(activity);
    }
}
