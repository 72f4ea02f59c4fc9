/*
 * Drives XPlaneStore the way the engine does, with a TestBillingClient in place of the real
 * billing client. setUp gives the store a factory that runs each time the store builds a client:
 * it wraps the store's purchases listener, moves in any queued setup codes and fills a four-item
 * catalog. Tests call store methods, steer the client's response codes and purchases, advance the
 * main looper for timed retries, and then compare the Engine's recorded callbacks and the store's
 * status numbers. One test uses the real client through getInstance instead, with
 * ShadowXPlaneStore recording the callbacks.
 */
package com.pelroto.x_plane10;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.android.billingclient.api.TestBillingClient.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestBillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Store: XPlaneStore as the engine drives it, through its seam with a billing client among the tests. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** Test shadow of the engine's store callbacks, for the store the program builds itself. */
    @Implements(XPlaneStore.class)
    public static class ShadowXPlaneStore {
        /**
         * Static and never cleared; only the one test that installs this shadow reads it.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void OnInitSucceeded() {
            calls.add("OnInitSucceeded");
        }

        @Implementation
        protected void OnInitFailed() {
            calls.add("OnInitFailed");
        }

        @Implementation
        protected void OnStoreConnected() {
            calls.add("OnStoreConnected");
        }
    }

    /** What the engine would be told. */
    static class Engine implements XPlaneStore.XPStoreCallbacks {
        /**
         * Each callback appends a short tag, so tests can compare whole call sequences.
         */
        final List<String> calls = new ArrayList<>();

        public void onInitSucceeded() { calls.add("init"); }
        public void onInitFailed() { calls.add("initFailed"); }
        public void onStoreConnected() { calls.add("connected"); }
        public void onStoreDisconnected() { calls.add("disconnected"); }
        public void onInventorySucceeded() { calls.add("inventory"); }
        public void onInventoryFailed() { calls.add("inventoryFailed"); }
        public void onBuySuccessful(String id) { calls.add("bought " + id); }
        public void onBuyFailed(String id, int reason) { calls.add("failed " + id + " " + reason); }
        public void onBuyPending(String id) { calls.add("pending " + id); }
        public void onRestoreSucceeded(String[] ids) { calls.add("restored " + Arrays.toString(ids)); }
        public void onRestoreFailed() { calls.add("restoreFailed"); }
        public void onStoreCountry(String country) { calls.add("country " + country); }
    }

    /**
     * A new Engine per test, since JUnit builds a fresh test object for each test method.
     */
    private final Engine engine = new Engine();
    /**
     * Setup codes that a test queues before Init. The factory moves them into the next client, so
     * they must be added before the store builds it.
     */
    private final List<Integer> setupCodes = new ArrayList<>();
    private TestBillingClient client;
    private XPlaneStore store;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init builds the client through this factory, and builds a new one after Shutdown, so
        // client always refers to the latest one.
        store = new XPlaneStore(activity, engine, listener -> {
            client = new TestBillingClient(listener);
            client.setupCodes.addAll(setupCodes);
            setupCodes.clear();
            // Prices are in micros: 4_990_000 is USD 4.99.
            client.catalog.put("plane", TestBillingClient.product("plane", "Plane", 4_990_000, "USD"));
            // The boolean says whether the subscription has a base plan; promo_only has none, so
            // inventory leaves it out.
            client.catalog.put("pro", TestBillingClient.subscription("pro", 9_990_000, "USD", true));
            client.catalog.put("pro_plus", TestBillingClient.subscription("pro_plus", 19_990_000, "USD", true));
            client.catalog.put("promo_only", TestBillingClient.subscription("promo_only", 1_000_000, "USD", false));
            return client;
        });
    }

    private void connect() {
        store.Init();
        // gone is asked for but is not in the catalog, so it ends up absent.
        store.DoInventory(new ArrayList<>(List.of("plane", "gone")),
                new ArrayList<>(List.of("pro", "pro_plus", "promo_only")));
        // Cleared so each test sees only its own callbacks, not those from connecting.
        engine.calls.clear();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running any retries whose delay falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    @Config(shadows = ShadowXPlaneStore.class)
    public void theRealClientFailsInitAfterThreeAttemptsWithNoPlayStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XPlaneStore.getInstance(activity).Init();
        // Idles one retry delay at a time, at most ten times, until failure is reported.
        for (int i = 0; i < 10 && !ShadowXPlaneStore.calls.contains("OnInitFailed"); i++)
            idleFor(XPlaneStore.SETUP_RETRY_DELAY_MS);
        // OnInitSucceeded comes first; OnInitFailed follows once connecting gives up.
        assertEquals(Arrays.asList("OnInitSucceeded", "OnInitFailed"), ShadowXPlaneStore.calls);
        // Shuts the singleton down so its client does not carry over into other tests.
        XPlaneStore.getInstance(activity).Shutdown();
    }

    @Test
    public void initRetriesTwoSecondsApartThenConnects() {
        setupCodes.addAll(List.of(SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE));
        store.Init();
        // Attempts run at 0, 2000 and 4000 ms. After 1999 ms only the first has run, at 2000 ms
        // the second, and at 4000 ms the third, which succeeds because only two failures were
        // queued.
        idleFor(1999);
        assertEquals(1, client.connections);
        idleFor(1);
        assertEquals(2, client.connections);
        idleFor(2000);
        assertEquals(3, client.connections);
        // init means Init was accepted; connected and the client's country follow the successful
        // attempt.
        assertEquals(Arrays.asList("init", "connected", "country US"), engine.calls);
        assertTrue(store.CanMakePayments());
        // A second Init while connected opens no new connection.
        store.Init();
        assertEquals(3, client.connections);
    }

    @Test
    public void initFailsAfterThreeAttemptsAndShutdownStopsRetries() {
        setupCodes.addAll(List.of(SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE));
        store.Init();
        // Ten seconds would allow more attempts, but the store stops at three.
        idleFor(10000);
        assertEquals(3, client.connections);
        assertEquals(Arrays.asList("init", "initFailed"), engine.calls);
        assertFalse(store.CanMakePayments());

        store.Shutdown();
        assertTrue(client.ended);
        setupCodes.addAll(List.of(SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE));
        // Shutdown right after Init cancels the pending retry: the new client connects once and no
        // initFailed is reported.
        store.Init();
        store.Shutdown();
        idleFor(10000);
        assertEquals(1, client.connections);
        assertEquals(Arrays.asList("init", "initFailed", "init"), engine.calls);
    }

    @Test
    public void inventoryProductsAndPrices() {
        connect();
        store.DoInventory(new ArrayList<>(List.of("plane", "gone")),
                new ArrayList<>(List.of("pro", "promo_only")));
        // The products query and the subscriptions query together give a single inventory callback
        // for the round.
        assertEquals(Collections.singletonList("inventory"), engine.calls);
        assertTrue(store.HasProductsAvailable());
        assertTrue(store.ProductExists("plane"));
        assertFalse(store.ProductExists("gone"));
        assertEquals("Plane", store.GetProductName("plane"));
        assertEquals("About Plane", store.GetProductDesc("plane"));
        // 4_990_000 micros divided by a million gives 4.99, shown here as USD 4.99.
        assertEquals("USD 4.99", store.GetProductPrice("plane"));
        assertEquals(4.99, store.GetProductPriceDouble("plane"), 1e-9);
        assertEquals("USD", store.GetProductLocale("plane"));
        assertEquals(4_990_000, store.GetProductListPriceMicros("plane"));
        assertEquals("USD", store.GetProductListPriceCurrency("plane"));
        // An unknown product gives -1 for numbers and an empty string for text.
        assertEquals(-1, store.GetProductPriceDouble("gone"), 0);
        assertEquals("", store.GetProductPrice("gone"));

        // The recurring price is the base plan's last phase; a subscription with no base plan is left out.
        assertTrue(store.SubscriptionExists("pro"));
        assertFalse(store.SubscriptionExists("promo_only"));
        assertEquals("USD 9.99", store.GetSubscriptionPrice("pro"));
        assertEquals(9.99, store.GetSubscriptionPriceDouble("pro"), 1e-9);
        assertEquals(9_990_000, store.GetSubscriptionListPriceMicros("pro"));
        assertEquals("USD", store.GetSubscriptionLocale("pro"));
        assertEquals("USD", store.GetSubscriptionListPriceCurrency("pro"));
        assertEquals("pro", store.GetSubscriptionName("pro"));
        assertEquals(-1, store.GetSubscriptionListPriceMicros("promo_only"));

        // Status numbers as these tests use them: 0 not available, 1 available, 2 pending, 3
        // owned.
        assertEquals(1, store.GetProductStatus("plane"));
        assertEquals(0, store.GetProductStatus("gone"));
        assertEquals(1, store.GetSubscriptionStatus("pro"));
        assertEquals(0, store.GetSubscriptionStatus("promo_only"));
        // For EUR, formatNumber puts the currency symbol before the amount with no space.
        assertEquals("€4.99", XPlaneStore.formatNumber("EUR", 4.99));
    }

    @Test
    public void inventoryRoundFailsWhenEitherQueryFails() {
        connect();
        // In each round one query fails: first the subscriptions query, then the products query.
        client.subscriptionQueryCode = SERVICE_UNAVAILABLE;
        store.DoInventory(new ArrayList<>(List.of("plane")), new ArrayList<>(List.of("pro")));
        client.subscriptionQueryCode = OK;
        client.productQueryCode = SERVICE_UNAVAILABLE;
        store.DoInventory(new ArrayList<>(List.of("plane")), new ArrayList<>(List.of("pro")));
        assertEquals(Arrays.asList("inventoryFailed", "inventoryFailed"), engine.calls);
        // A failed query keeps its previous inventory.
        assertTrue(store.ProductExists("plane"));
    }

    @Test
    public void buyIsPendingThenPurchasedAndAcknowledgedOnce() {
        connect();
        store.BuyProduct("plane");
        // The flow is launched with the product id first, and the status stays 1 until a purchase
        // comes back.
        assertEquals("plane", client.lastFlowProduct()[0]);
        assertEquals(1, store.GetProductStatus("plane"));

        // A pending purchase moves the status to 2 and reports pending to the engine.
        client.finishFlow(result(OK, 0), client.pay("plane", true));
        assertEquals(2, store.GetProductStatus("plane"));
        assertTrue(store.PurchasesPending());

        // The same paid purchase arriving twice, plus a refresh after it, still leads to a single
        // acknowledgement.
        Purchase paid = client.pay("plane", false);
        client.finishFlow(result(OK, 0), paid);
        client.finishFlow(result(OK, 0), paid);
        store.RefreshOwnership();
        assertEquals(Collections.singletonList(paid.getPurchaseToken()), client.acknowledged);
        assertEquals(Arrays.asList("pending plane", "bought plane"), engine.calls.subList(0, 2));
        assertEquals(3, store.GetProductStatus("plane"));
        assertTrue(store.OwnsAnything());
        assertTrue(store.HasValidReceipt());
        assertFalse(store.PurchasesPending());
    }

    @Test
    public void buyFailuresAreMappedForTheEngine() {
        // Before connecting, a buy fails at once with reason 2.
        store.BuyProduct("plane");
        assertEquals(Collections.singletonList("failed plane 2"), engine.calls);
        connect();
        store.BuyProduct("gone");
        // Each pair is a response code plus the second number for result; the expected list maps
        // them to reasons 1, 7, 6, 4 and 0 in turn.
        for (int[] codes : new int[][]{{USER_CANCELED, 0}, {USER_CANCELED, 1}, {USER_CANCELED, 2},
                {ITEM_UNAVAILABLE, 0}, {SERVICE_UNAVAILABLE, 0}}) {
            store.BuyProduct("plane");
            client.finishFlow(result(codes[0], codes[1]));
        }
        // A flow result with no buy in flight adds nothing to the expected calls.
        client.finishFlow(result(USER_CANCELED, 0));
        // A launch that fails with ITEM_UNAVAILABLE gives reason 4 without any flow.
        client.launchCode = ITEM_UNAVAILABLE;
        store.BuyProduct("plane");
        // A failed acknowledgement leaves the purchase pending.
        client.launchCode = OK;
        store.BuyProduct("plane");
        client.acknowledgeCode = SERVICE_UNAVAILABLE;
        client.finishFlow(result(OK, 0), client.pay("plane", false));
        // With the acknowledgement refused, the purchase is reported pending and its status stays
        // 2.
        assertEquals(2, store.GetProductStatus("plane"));
        // An already acknowledged purchase is an unexpected state for the buy in flight.
        client.acknowledgeCode = OK;
        // Once acknowledging works, the refresh completes the purchase and reports it bought.
        store.RefreshOwnership();
        store.BuyProduct("plane");
        client.finishFlow(result(OK, 0), client.owned.get(0));
        // The already acknowledged purchase, handed back for a new buy, is reported as failure
        // reason 0.
        assertEquals(Arrays.asList("failed gone 2", "failed plane 1", "failed plane 7",
                "failed plane 6", "failed plane 4", "failed plane 0", "failed plane 4",
                "pending plane", "bought plane", "failed plane 0"), engine.calls);
    }

    @Test
    public void alreadyOwnedTellsTheUserAndRefreshesQuietly() {
        connect();
        client.pay("plane", false);
        store.BuyProduct("plane");
        client.finishFlow(result(ITEM_ALREADY_OWNED, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text starts with this sentence, and the refresh reports the owned item bought
        // before the failure with reason 8.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You already own this product."));
        assertEquals(Arrays.asList("bought plane", "failed plane 8"), engine.calls);
        assertEquals(3, store.GetProductStatus("plane"));
    }

    @Test
    public void subscribeAndUpdate() {
        connect();
        // Updating from a subscription that is not held fails for the new one with reason 2, as
        // does buying promo_only, which inventory left out.
        store.UpdateSubscription("pro", "pro_plus");
        store.BuySubscription("promo_only");
        store.BuySubscription("pro");
        // A subscription flow gets the id and its offer token.
        assertArrayEquals(new String[]{"pro", "offer-pro"}, client.lastFlowProduct());
        Purchase sub = client.pay("pro", false);
        client.finishFlow(result(OK, 0), sub);
        assertEquals(Arrays.asList("failed pro_plus 2", "failed promo_only 2", "bought pro"), engine.calls);
        assertEquals(3, store.GetSubscriptionStatus("pro"));
        assertTrue(store.SubscribedToAnything());
        // A subscription alone does not count as owning anything.
        assertFalse(store.OwnsAnything());
        assertEquals(sub.getPurchaseToken(), store.GetPurchasedSubscriptionToken("pro"));
        // A subscription that is not held has an empty token.
        assertEquals("", store.GetPurchasedSubscriptionToken("pro_plus"));

        store.UpdateSubscription("pro", "pro_plus");
        assertArrayEquals(new String[]{"pro_plus", "offer-pro_plus"}, client.lastFlowProduct());
        // With the pro purchase removed from the client, pro drops back to available and pro_plus
        // becomes owned.
        client.owned.clear();
        client.finishFlow(result(OK, 0), client.pay("pro_plus", false));
        assertEquals("bought pro_plus", engine.calls.get(3));
        assertEquals(1, store.GetSubscriptionStatus("pro"));
        assertEquals(3, store.GetSubscriptionStatus("pro_plus"));
    }

    @Test
    public void restoreReportsOwnedItemsAndRefreshStaysQuiet() {
        connect();
        client.pay("plane", false);
        client.pay("pro", false);
        // The refresh reports both newly found owned items as bought, the product and the
        // subscription alike.
        store.RefreshOwnership();
        assertEquals(Arrays.asList("bought plane", "bought pro"), engine.calls);
        store.RestorePurchases();
        // Restore lists the owned ids, and both purchases end up acknowledged.
        assertEquals("restored [plane, pro]", engine.calls.get(2));
        assertEquals(2, client.acknowledged.size());

        // With purchase queries failing, restore reports failure, the refresh reports nothing, and
        // what was owned stays owned.
        client.purchaseQueryCode = SERVICE_UNAVAILABLE;
        store.RestorePurchases();
        store.RefreshOwnership();
        assertEquals(Arrays.asList("bought plane", "bought pro", "restored [plane, pro]", "restoreFailed"),
                engine.calls);
        assertTrue(store.OwnsAnything());
    }

    @Test
    public void shutdownEndsTheClientAndLaterBuysFail() {
        connect();
        store.Shutdown();
        assertTrue(client.ended);
        // After Shutdown both buys fail with reason 2, and restore reports nothing.
        store.BuyProduct("plane");
        store.BuySubscription("pro");
        store.RestorePurchases();
        assertEquals(Arrays.asList("failed plane 2", "failed pro 2"), engine.calls);
    }
}
