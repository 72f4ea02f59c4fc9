/*
 * Robolectric tests of what the engine calls on the running XPlaneNativeActivity and on
 * XPlaneUtils. They cover gamepad choice, the in-app browser, banner ads, web pages, toasts and
 * crash mail, fatal alerts, device info, activity results and utilities. The two shadows record
 * each native call as a string in their calls lists, and the tests compare those lists against
 * expected sequences. setUp clears the browser calls, launches the activity and only then clears
 * the activity calls, so calls made during launch are not counted. Browser tests may run a local
 * HttpServer, which tearDown stops.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** What the engine calls on the running XPlaneNativeActivity and XPlaneUtils. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXPlaneNativeActivity.class, ShadowXPlaneBrowserWidget.class})
public class HostActivityTest {
    // A device counts as a gamepad only when both of these source bits are set.
    private static final int PAD = InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD;

    private XPlaneNativeActivity sim;
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowXPlaneBrowserWidget.calls.clear();
        sim = LaunchTest.startNative().get();
        ShadowXPlaneNativeActivity.calls.clear();
    }

    @After
    public void tearDown() {
        // Null when a test served nothing or has already stopped its server.
        if (server != null)
            server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowInputManager inputs() {
        // The shadow lets tests add devices that the activity will see.
        return Shadow.extract(sim.getSystemService(InputManager.class));
    }

    private static InputDevice device(int id, int sources) {
        // The name is built from the id, for example "device 7".
        return new InputDevice.Builder().setId(id).setName("device " + id).setSources(sources).build();
    }

    // Gamepads

    @Test
    public void gamepadsChosenFromExistingAddedAndRemovedDevices() {
        // Device 7 has only the joystick source and is skipped, so starting picks device 8.
        inputs().addInputDevice(device(7, InputDevice.SOURCE_JOYSTICK));
        inputs().addInputDevice(device(8, PAD));
        sim.startListeningForGamepads();
        assertEquals(Collections.singletonList("set_gamepad_device_to_use 8"), ShadowXPlaneNativeActivity.calls);

        // While 8 is in use, adding or changing 9 and removing the unused 7 trigger no new choice.
        inputs().addInputDevice(device(9, PAD));
        sim.onInputDeviceAdded(9);
        sim.onInputDeviceChanged(9);
        sim.onInputDeviceRemoved(7);
        assertEquals(1, ShadowXPlaneNativeActivity.calls.size());

        // Removing the device in use switches to the remaining pad, and removing the last one
        // reports -1.
        sim.onInputDeviceRemoved(8);
        sim.onInputDeviceRemoved(9);
        assertEquals(Arrays.asList("set_gamepad_device_to_use 8", "set_gamepad_device_to_use 9",
                "set_gamepad_device_to_use -1"), ShadowXPlaneNativeActivity.calls);
        sim.stopListeningForGamepads();
    }

    @Test
    public void onlyDevicesWithBothJoystickAndGamepadSourcesCount() {
        inputs().addInputDevice(device(3, InputDevice.SOURCE_GAMEPAD));
        sim.startListeningForGamepads();
        inputs().addInputDevice(device(4, InputDevice.SOURCE_JOYSTICK));
        sim.onInputDeviceAdded(4);
        // Neither a gamepad-only nor a joystick-only device qualifies: -1 is reported once at
        // start, and adding device 4 changes nothing.
        assertEquals(Collections.singletonList("set_gamepad_device_to_use -1"), ShadowXPlaneNativeActivity.calls);
    }

    // In-app browser

    private XPlaneBrowserWidget browser() {
        // The browser is created with id 42 over a 512 by 384 space, and later bounds are scaled
        // from that space.
        XPlaneBrowserWidget browser = sim.createXPlaneBrowser(42, 512, 384);
        assertEquals(Collections.singletonList("OnBrowserCreated 42"), ShadowXPlaneBrowserWidget.calls);
        return browser;
    }

    private static WebView webViewOf(PopupWindow popup) {
        // The popup's content is a LinearLayout whose first child is the WebView.
        return (WebView) ((LinearLayout) popup.getContentView()).getChildAt(0);
    }

    private String serve(int code) throws Exception {
        // Port 0 lets the system pick a free port; every path answers with the given code and no
        // body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @Test
    public void browserLoadsAPageThatAnswers200AndShowsItScaled() throws Exception {
        XPlaneBrowserWidget browser = browser();
        DisplayMetrics met = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        sim.setXPlaneBrowserBounds(browser, 10, 20, 100, 50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Bounds scale by the display size over the browser size: on a 1024-pixel-wide display, a
        // width of 100 becomes (int)(100 * 2.0) = 200.
        assertEquals((int) (100 * (float) met.widthPixels / 512), popup.getWidth());
        assertEquals((int) (50 * (float) met.heightPixels / 384), popup.getHeight());

        String url = serve(200);
        WebView web = webViewOf(popup);
        ShadowWebView shadowWeb = shadowOf(web);
        // Makes the shadow WebView run its client's page callbacks when a page loads.
        shadowWeb.performSuccessfulPageLoadClientCallbacks();
        sim.setXPlaneBrowserURL(browser, url);
        // Loading waits on the server's answer, which is handled off the main thread, so the test
        // idles in a loop for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (shadowWeb.getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        // Index 1 is the call that follows "OnBrowserCreated 42".
        assertEquals("OnNavigationComplete 42 " + url, ShadowXPlaneBrowserWidget.calls.get(1));

        sim.runXPlaneBrowserJS(browser, "go()");
        // The script runs as a javascript: URL.
        assertEquals("javascript:go()", shadowWeb.getLastLoadedUrl());
        Object app = shadowWeb.getJavascriptInterface("app");
        // The page talks back through the interface named "app", and its postMessage reaches the
        // engine as OnScriptMessage.
        app.getClass().getMethod("postMessage", String.class).invoke(app, "hello");
        assertEquals("OnScriptMessage 42 hello", ShadowXPlaneBrowserWidget.calls.get(2));

        sim.setXPlaneBrowserVisibility(browser, false);
        // Hiding sets the WebView to GONE and dismisses the popup.
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(popup.isShowing());
        sim.setXPlaneBrowserVisibility(browser, true);
        assertEquals(View.VISIBLE, web.getVisibility());

        sim.disposeOfXPlaneBrowser(browser);
        // Disposal detaches the client and destroys the WebView.
        assertNull(shadowWeb.getWebViewClient());
        assertTrue(shadowWeb.wasDestroyCalled());
    }

    private void assertNavigationFails(String url) throws Exception {
        XPlaneBrowserWidget browser = browser();
        sim.setXPlaneBrowserURL(browser, url);
        long end = System.currentTimeMillis() + 10000;
        // Polls until the failure, which is the second call, arrives or 10 seconds pass.
        while (ShadowXPlaneBrowserWidget.calls.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Arrays.asList("OnBrowserCreated 42", "OnNavigationFailed 42"), ShadowXPlaneBrowserWidget.calls);
    }

    @Test
    public void browserNavigationFailsOnAnotherCode() throws Exception {
        assertNavigationFails(serve(404));
    }

    @Test
    public void browserNavigationFailsWithNoServer() throws Exception {
        String url = serve(200);
        // Stopping the server frees the port, so the request has nothing to connect to.
        server.stop(0);
        server = null;
        assertNavigationFails(url);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns mainFrame, so it serves only as a request whose
        // boolean queries all give the same answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void browserPageErrorHidesThePageAndFailsButAFailedImageDoesNot() {
        XPlaneBrowserWidget browser = browser();
        sim.setXPlaneBrowserBounds(browser, 0, 0, 10, 10);
        WebView web = webViewOf(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // Errors on subresources, here an HTTP 404 and a null error, leave the page visible and
        // the navigation complete.
        browser.onPageStarted(web, "http://127.0.0.1/x", null);
        browser.onReceivedHttpError(web, request(false), notFound);
        browser.onReceivedError(web, request(false), null);
        browser.onPageFinished(web, "http://127.0.0.1/x");
        assertEquals(View.VISIBLE, web.getVisibility());

        browser.onPageStarted(web, "http://127.0.0.1/x", null);
        // A main-frame HTTP error hides the page and fails the navigation, with no second
        // completion.
        browser.onReceivedHttpError(web, request(true), notFound);
        browser.onPageFinished(web, "http://127.0.0.1/x");
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(Arrays.asList("OnBrowserCreated 42", "OnNavigationComplete 42 http://127.0.0.1/x",
                "OnNavigationFailed 42"), ShadowXPlaneBrowserWidget.calls);
    }

    // Ads

    @Test
    public void adsShowHideAndReportTheLoadedSize() {
        // With no ad, the best size is 0 by 0 and hide_ads does nothing.
        assertArrayEquals(new int[]{0, 0}, sim.get_best_ad_size(320, 50));
        assertFalse(sim.does_ad_exist());
        sim.hide_ads();

        sim.show_ads(77);
        idle();
        assertTrue(sim.does_ad_exist());
        // Read by reflection to reach the listener that the activity installed.
        AdView ad = ReflectionHelpers.getField(sim, "m_ad_view");
        assertEquals(sim.getString(R.string.banner_ad_unit_id), ad.getAdUnitId());
        AdListener listener = ad.getAdListener();
        listener.onAdLoaded();
        assertEquals(Collections.singletonList("on_ad_loaded 77"), ShadowXPlaneNativeActivity.calls);
        int[] size = sim.get_best_ad_size(320, 50);
        assertEquals(ad.getAdSize().getWidthInPixels(sim), size[0]);
        // Once the ad has loaded, the reported size is the ad's own size in pixels.
        assertEquals(ad.getAdSize().getHeightInPixels(sim), size[1]);

        listener.onAdFailedToLoad(0);
        listener.onAdFailedToLoad(1);
        listener.onAdFailedToLoad(2);
        listener.onAdFailedToLoad(3);
        // Of the four error codes, only two produce on_ad_failed.
        assertEquals(Arrays.asList("on_ad_loaded 77", "on_ad_failed 77", "on_ad_failed 77"),
                ShadowXPlaneNativeActivity.calls);

        sim.hide_ads();
        idle();
        assertFalse(sim.does_ad_exist());
    }

    // Web pages

    @Test
    public void webPageOpensInABrowserOnAPhone() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        sim.openWebPage("https://example.org/", false);
        idle();
        // With no app to handle the view intent, nothing is started.
        assertNull(shadowOf(sim).getNextStartedActivity());

        ComponentName browserApp = new ComponentName("org.browser", "org.browser.Main");
        // Registers an activity with an https view filter in the default category, so the intent
        // now resolves.
        shadowOf(sim.getPackageManager()).addActivityIfNotPresent(browserApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(sim.getPackageManager()).addIntentFilterForActivity(browserApp, filter);
        sim.openWebPage("https://example.org/", false);
        idle();
        Intent started = shadowOf(sim).getNextStartedActivity();
        assertEquals(view.getAction(), started.getAction());
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void webPageOpensInWebviewActivityOnATv() {
        // On a TV the page opens in WebviewActivity instead of a browser app.
        sim.openWebPage("https://example.org/tv", true);
        idle();
        Intent started = shadowOf(sim).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The activity's content WebView loads the URL passed in the intent.
        assertEquals("https://example.org/tv", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    // Messages

    @Test
    public void toastAndCrashMail() {
        sim.showToast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        sim.sendEmail("stack trace");
        // The mail is sent wrapped in a chooser, with the given text as its body.
        Intent chooser = shadowOf(sim).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("stack trace", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"crash-reports@mailhost.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static void assertOkEndsIn(String message) {
        // Clicking OK on these dialogs ends in an AssertionError, and its message tells which
        // dialog it was.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AssertionError error = assertThrows(AssertionError.class, () -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertEquals(message, error.getMessage());
    }

    @Test
    public void fatalAlertsEndInTheirAssertionErrors() throws Exception {
        sim.showContextDeathAlertDialog();
        idle();
        assertOkEndsIn("Could not create loader context!");
        sim.showVBODeathAlertDialog();
        idle();
        assertOkEndsIn("VBO Test Failed!");

        // showWrongVersionAlertDialog blocks its thread until OK is pressed, so it runs on a
        // separate thread.
        Thread engine = new Thread(() -> {
            try {
                sim.showWrongVersionAlertDialog();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        engine.start();
        // Waits until that thread blocks, then idles so that the dialog shows.
        while (engine.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        idle();
        assertTrue(engine.isAlive());
        assertOkEndsIn("Wrong APK for Device!");
        // After OK, the blocked thread must end within 5 seconds.
        engine.join(5000);
        assertFalse(engine.isAlive());
    }

    // Device info

    @Test
    public void deviceInfo() throws Exception {
        assertEquals(android.os.Build.MODEL, XPlaneNativeActivity.getModel());
        File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // The file holds kHz, which is divided down to MHz: 2400000 gives 2400, and the value is
        // -1 when the file cannot be read.
        int mhz = freq.canRead() ? Integer.parseInt(Files.readAllLines(freq.toPath()).get(0).trim()) / 1000 : -1;
        assertArrayEquals(new int[]{mhz, Runtime.getRuntime().availableProcessors()},
                XPlaneNativeActivity.getCpuInfo());
        DisplayMetrics met = sim.getResources().getDisplayMetrics();
        assertArrayEquals(new float[]{met.xdpi, met.density}, XPlaneNativeActivity.getDisplayInfo(), 0f);
        assertFalse(sim.hasSystemFeature(PackageManager.FEATURE_LEANBACK));
        // The feature flag is read live from the package manager.
        shadowOf(sim.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(sim.hasSystemFeature(PackageManager.FEATURE_LEANBACK));
        // Robolectric's clock advances with sleep, so uptime must match straight away.
        SystemClock.sleep(5);
        assertEquals(SystemClock.uptimeMillis(), XPlaneNativeActivity.getUptimeMillis());
    }

    // Activity results

    @Test
    public void activityResultsGoToSignInFirstThenNative() {
        // Request 123 goes to sign-in handling first and never reaches native code.
        sim.onActivityResult(123, Activity.RESULT_CANCELED, new Intent());
        assertTrue(ShadowXPlaneNativeActivity.calls.isEmpty());
        sim.onActivityResult(5, Activity.RESULT_OK, null);
        // Other results reach native code with their request code and result code, RESULT_OK being
        // -1.
        assertEquals(Collections.singletonList("nativeOnActivityResult 5 -1"), ShadowXPlaneNativeActivity.calls);
    }

    // Utilities

    @Test
    public void utilities() throws Exception {
        Settings.Secure.putString(sim.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // mmo_uuid returns the secure ANDROID_ID.
        assertEquals("a1b2c3", XPlaneUtils.mmo_uuid());
        assertEquals("cba", XPlaneUtils.reverse_string("abc"));
        assertEquals("", XPlaneUtils.reverse_string(""));
        // The fixed string is checked only by its prefix and its length.
        String dooDad = XPlaneUtils.get_the_doo_dad();
        assertTrue(dooDad.startsWith("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgztON5r5I"));
        assertEquals(392, dooDad.length());
        // getActivity returns the running activity.
        assertSame(sim, XPlaneUtils.getActivity());
    }
}
