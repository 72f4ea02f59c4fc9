/*
 * Tests the chart-service sign-in against a local HTTPS server that serves an OpenID discovery
 * document and a token endpoint. setUp resets the NavigraphFetcher and AuthStateManager
 * singletons, starts the server with a keytool-made certificate, gives the device a browser and
 * creates the engine activity. startSignIn calls authenticate and waits for the authorization
 * request. signInThroughTheBrowser then plays AppAuth's activities and the redirect before handing
 * the result back to XPlaneNativeActivity. The native callbacks are shadowed so each one becomes a
 * line in ShadowFetcher.calls, and await polls that list while idling the main looper, so the
 * status codes and their order can be checked.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Chart-service sign-in: NavigraphFetcher with AuthStateManager on AppAuth, against a local HTTPS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigraphTest.ShadowFetcher.class)
// The JDK's own TLS serves and trusts the local certificate; Robolectric's Conscrypt would stand in its way.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NavigraphTest {
    @Implements(NavigraphFetcher.class)
    public static class ShadowFetcher {
        /**
         * Each entry reads "auth fptr success status" or "token fptr token success status"; an
         * empty token shows up as two spaces.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void call_auth_callback(long fptr, boolean success, int status_code, String error) {
            calls.add("auth " + fptr + " " + success + " " + status_code);
        }

        @Implementation
        protected static void call_token_callback(long fptr, String token, boolean success, int status_code,
                String error) {
            calls.add("token " + fptr + " " + token + " " + success + " " + status_code);
        }
    }

    /**
     * Built once per JVM and reused by every test, on both the server side and the client side.
     */
    private static SSLContext s_tls;
    private HttpsServer server;
    private String issuer;
    private XPlaneNativeActivity sim;
    private NavigraphFetcher fetcher;

    /** A certificate for 127.0.0.1 made by the JDK's keytool, trusted by this test's JVM alone. */
    private static SSLContext tls() throws Exception {
        if (s_tls == null) {
            // Only a unique path is wanted: the empty file is deleted so keytool writes a new
            // store at that path instead of reading an empty one.
            File store = File.createTempFile("navigraph", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "secret1".toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            km.init(keys, "secret1".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            // The same store also serves as trust material, so the client trusts the server's
            // self-signed certificate.
            tm.init(keys);
            // SunJSSE is named so that the JDK's provider is used for the context.
            s_tls = SSLContext.getInstance("TLS", "SunJSSE");
            s_tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        }
        return s_tls;
    }

    private void respond(String path, String json) {
        // Every request to the path is answered with status 200 and the fixed JSON; the exact body
        // length is sent so the client reads the body to its end.
        server.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws Exception {
        ShadowFetcher.calls.clear();
        // Cleared by reflection so getInstance builds new objects bound to this test's activity
        // instead of reusing ones from an earlier test.
        ReflectionHelpers.setStaticField(NavigraphFetcher.class, "m_instance", null);
        ReflectionHelpers.setStaticField(AuthStateManager.class, "m_instance", null);
        // Port 0 asks for a free port, which is read back below to build the URLs.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // HttpsURLConnection requests made after this use the default factory, so they trust the
        // local certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        issuer = base + "/issuer";
        // The issuer in the document must equal the one passed to authenticate; the endpoints
        // point back at this server.
        respond("/issuer/.well-known/openid-configuration", "{\"issuer\":\"" + issuer + "\","
                + "\"authorization_endpoint\":\"" + base + "/authorize\",\"token_endpoint\":\"" + base + "/token\","
                + "\"jwks_uri\":\"" + base + "/jwks\",\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
        // Every code exchange and every refresh gets the same tokens, at-1 and rt-1, valid for
        // 3600 seconds.
        respond("/token", "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"rt-1\"}");
        server.start();

        // A device with a browser for the sign-in page.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        // The engine activity must exist first: the fetcher is created for it, and it receives the
        // sign-in result.
        sim = LaunchTest.startNative().get();
        PackageInfo browserApp = new PackageInfo();
        browserApp.packageName = browser.getPackageName();
        browserApp.signatures = new Signature[]{new Signature("0badc0de")};
        shadowOf(sim.getPackageManager()).installPackage(browserApp);
        shadowOf(sim.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // With the installed package, the added activity and this browsable http/https filter, a
        // VIEW intent for a web page resolves to the browser.
        shadowOf(sim.getPackageManager()).addIntentFilterForActivity(browser, filter);
        fetcher = NavigraphFetcher.getInstance(sim);
        // As on a device, an activity the manifest does not declare cannot be started.
        shadowOf(sim.getApplication()).checkActivities(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void await(int calls) throws InterruptedException {
        // Returns without error after 15 seconds; the assertions that follow then fail on a list
        // that is too short.
        long end = System.currentTimeMillis() + 15000;
        while (ShadowFetcher.calls.size() < calls && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // The main looper is idled on each turn so work posted to it during the requests can
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Discovery, then the authorization request the resumed activity starts for RC_AUTH (123). */
    private ShadowActivity.IntentForResult startSignIn(long fptr) throws Exception {
        fetcher.authenticate(issuer, fptr);
        ShadowActivity.IntentForResult started = null;
        long end = System.currentTimeMillis() + 15000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The authorization intent appears only after discovery completes and the activity
            // starts it for a result.
            started = shadowOf(sim).getNextStartedActivityForResult();
        }
        // If nothing was started within 15 seconds, started is still null and this line throws a
        // NullPointerException.
        assertEquals(123, started.requestCode);
        return started;
    }

    /**
     * AppAuth's own activities, as a device runs them: the one XPlaneNativeActivity started opens the
     * sign-in page in the browser, which comes back with the redirect's query, or with no redirect (null).
     * Their result goes back to XPlaneNativeActivity. Returns the page the browser was sent to.
     */
    private Uri signInThroughTheBrowser(ShadowActivity.IntentForResult started, String query) {
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        // AuthorizationManagementActivity opens the authorization page in the browser during its
        // setup.
        Intent browse = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals("org.browser", browse.getPackage());
        Uri page = browse.getData();
        // Pausing and stopping it mirrors the app going to the background while the browser is in
        // front.
        auth.pause().stop();
        if (query != null) {
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("navigraph://oidc_redirect_uri?" + query
                    + "&state=" + page.getQueryParameter("state"))).addCategory(Intent.CATEGORY_BROWSABLE);
            ActivityInfo receiver = sim.getPackageManager().resolveActivity(back, 0).activityInfo;
            assertEquals(RedirectUriReceiverActivity.class.getName(), receiver.name);
            Activity redirect = Robolectric.buildActivity(RedirectUriReceiverActivity.class, back).create().get();
            assertTrue(redirect.isFinishing());
            // The receiver forwards the redirect as a new intent for the management activity, and
            // that intent is delivered here.
            auth.newIntent(shadowOf(redirect).getNextStartedActivity());
        }
        // On returning, the management activity finishes with a result: the redirect's outcome, or
        // a cancellation when no redirect came.
        auth.restart().resume();
        assertTrue(auth.get().isFinishing());
        // Feeds that result to the engine activity as the answer to the request with code 123.
        shadowOf(sim).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(),
                shadowOf(auth.get()).getResultIntent());
        return page;
    }

    @Test
    public void signInExchangesTheCodeAndKeepsTheState() throws Exception {
        ShadowActivity.IntentForResult started = startSignIn(1);
        // A second authenticate while the first is still pending is refused at once, before any
        // waiting, with status 4.
        fetcher.authenticate(issuer, 2);
        assertEquals(Arrays.asList("auth 2 false 4"), ShadowFetcher.calls);

        Uri page = signInThroughTheBrowser(started, "code=c-1");
        assertTrue(page.toString().startsWith(issuer.replace("/issuer", "/authorize?")));
        // The sign-in request asks for these three scopes.
        assertEquals("openid offline_access fmsdata", page.getQueryParameter("scope"));
        await(2);
        assertEquals("auth 1 true 0", ShadowFetcher.calls.get(1));
        assertTrue(fetcher.is_authenticated());
        // A new AuthStateManager reads the stored state, which shows the authorization was
        // persisted.
        assertTrue(new AuthStateManager(sim).getCurrent().isAuthorized());

        fetcher.get_access_token(3);
        // With a fresh token the callback runs at once, without await.
        assertEquals("token 3 at-1 true 0", ShadowFetcher.calls.get(2));
        AuthStateManager.getInstance(sim).getCurrent().setNeedsTokenRefresh(true);
        fetcher.get_access_token(4);
        fetcher.get_access_token(5);
        await(5);
        // With a refresh pending, call 5 is rejected with status 8, while call 4 waits for the
        // refresh and then gets the token from the token endpoint.
        assertEquals(Arrays.asList("token 5  false 8", "token 4 at-1 true 0"), ShadowFetcher.calls.subList(3, 5));

        fetcher.deauthenticate();
        assertFalse(fetcher.is_authenticated());
        // Deauthentication also clears the stored state.
        assertFalse(new AuthStateManager(sim).getCurrent().isAuthorized());
        fetcher.get_access_token(6);
        await(6);
        // After deauthentication a token request fails with status 9 and no token.
        assertEquals("token 6  false 9", ShadowFetcher.calls.get(5));
    }

    @Test
    public void cancelledFailedAndEmptyResultsAreReported() throws Exception {
        // Request codes other than 123 are not handled and return false.
        assertFalse(fetcher.HandleActivityResult(124, Activity.RESULT_OK, new Intent()));
        // Returning without a redirect counts as cancelled (status 5), an error redirect gives
        // status 2, and a result intent with no response gives status 3.
        signInThroughTheBrowser(startSignIn(1), null);
        signInThroughTheBrowser(startSignIn(2), "error=access_denied");
        startSignIn(3);
        sim.onActivityResult(123, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("auth 1 false 5", "auth 2 false 2", "auth 3 false 3"), ShadowFetcher.calls);
        assertFalse(fetcher.is_authenticated());
    }

    @Test
    public void failedDiscoveryIsReported() throws Exception {
        // No context serves this path, so the server answers discovery with 404 and the fetcher
        // reports status 1.
        fetcher.authenticate(issuer.replace("/issuer", "/nowhere"), 7);
        await(1);
        assertEquals(Arrays.asList("auth 7 false 1"), ShadowFetcher.calls);
    }
}
