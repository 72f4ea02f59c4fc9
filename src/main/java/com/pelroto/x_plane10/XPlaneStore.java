/*
 * Wraps the Play Billing client so native code can sell in-app products and subscriptions: it
 * connects with a limited number of retries, loads product and subscription details, launches
 * purchase flows, acknowledges purchases and restores ownership. Public methods return at once,
 * and every outcome arrives later through XPStoreCallbacks, which by default forwards to the
 * native On* methods. Product details, owned purchases, subscriptions, pending ids and
 * acknowledged tokens live in maps and sets guarded by m_sync. The volatile m_billing_client is
 * swapped out by Shutdown, and asynchronous results check that the client they captured is still
 * current before acting. Call getInstance, then Init, then DoInventory; buying only works for
 * products that a successful DoInventory has cached.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * In App purchase handling code
 *
 * The functions declared in this class must return immediately after calling the vendor interface (or a few simple calculations)
 * Monitor the OnInventorySucceeded, OnBuySuccessful, OnInventoryFailed, and OnBuyFailed to get information about operation status
 *
 * IE - Expect these functions to call back multiple times if the order completed successfully:
 *
 * DoInventory ->         message OnInventorySucceeded
 * BuyProduct ->          messages OnBuyPending then OnBuySuccessful
 * BuyProduct ->          messages OnBuyPending then OnBuyPending again, then much later OnBuySuccessful
 */
public final class XPlaneStore implements PurchasesUpdatedListener,
                                          BillingClientStateListener
{
    /**
     * Returns the single instance, creating it on first use with double-checked locking on the
     * volatile m_instance. Only the first caller's Activity is kept; later arguments are ignored.
     * That Activity is later used for toasts and for launching billing flows.
     */
    public static XPlaneStore getInstance(Activity a)
    {
        // Fast path with no lock once the instance exists.
        if (m_instance == null)
        {
            synchronized (XPlaneStore.class)
            {
                // Checks again under the class lock, because another thread may have created the
                // instance between the first check and taking the lock.
                if (m_instance == null)
                {
                    m_instance = new XPlaneStore(a);
                }
            }
        }

        return m_instance;
    }

    /**
     * Formats with the default locale's currency style but overrides the currency. For example,
     * code "EUR" and 4.99 under a US default locale gives "€4.99". Currency.getInstance throws
     * IllegalArgumentException for a code that is not ISO 4217.
     */
    public static String formatNumber(String currency_code, double price)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency_code));
        return format.format(price);
    }

    /**
     * Does nothing while a client already exists, so repeated calls are harmless until Shutdown
     * clears the client. Success is reported before the connection finishes, and the real
     * connection result arrives in onBillingSetupFinished.
     */
    public void Init()
    {
        if (m_billing_client != null)
            return;

        // The factory receives this object as the PurchasesUpdatedListener, so every purchase
        // result comes back to onPurchasesUpdated.
        m_billing_client = m_billing_client_factory.create(this);
        // onInitSucceeded fires before any connection attempt has finished, so onInitFailed can
        // still follow if every retry fails.
        m_callbacks.onInitSucceeded();
        // The first connection attempt is counted here, so onBillingSetupFinished allows
        // SETUP_ATTEMPTS - 1 further retries.
        m_setup_attempts = 1;
        // Reset so that, after a Shutdown and a new Init, retries and the one-time country query
        // run again.
        m_has_connected = false;
        m_billing_client.startConnection(this);
    }

    /**
     * Removing posted callbacks first stops a delayed startConnection retry from running after
     * shutdown. Clearing the client makes the pending asynchronous callbacks, which compare
     * against m_billing_client, drop their results. Init may be called again afterwards.
     */
    public void Shutdown()
    {
        m_main_handler.removeCallbacksAndMessages(null);

        if (m_billing_client != null)
        {
            m_billing_client.endConnection();
            m_billing_client = null;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // Takes a snapshot of the volatile field so that the null check, the feature checks and
        // the retry closure all use the same client.
        final BillingClient client = m_billing_client;
        if (client == null)
        {
            Log.w(TAG, "onBillingSetupFinished - ignored, store is shut down");
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.i(TAG, "Billing Service CONNECTED");
            // Auto-reconnection can report success again. The store country is queried only on the
            // first successful connection after Init, while onStoreConnected is reported on every
            // success.
            final boolean was_connected = m_has_connected;
            m_has_connected = true;
            // Payments count as possible only when both product-details and subscription features
            // are supported, and the value is recomputed on each successful connection.
            m_can_make_payments = client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                  client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
            m_callbacks.onStoreConnected();
            if (!was_connected)
                queryStoreCountry(client);
        }
        else
        {
            Log.e(TAG,
                    "onBillingSetupFinished - Got an unexpected BillingResponseCode: " +
                            billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
            // Retries are used only while this Init has never connected. A failure after a
            // successful connection is only logged.
            if (!m_has_connected)
            {
                // With SETUP_ATTEMPTS = 3: Init sets the count to 1; the first failure raises it
                // to 2 and retries after 2000 ms; the second raises it to 3 and retries; the third
                // finds 3 < 3 false and reports onInitFailed. That makes three attempts about 4
                // seconds apart in total.
                if (m_setup_attempts < SETUP_ATTEMPTS)
                {
                    m_setup_attempts++;
                    m_main_handler.postDelayed(() ->
                    {
                        // The retry is skipped if Shutdown or a new Init has replaced the client
                        // that this closure captured.
                        if (client == m_billing_client)
                            client.startConnection(this);
                    }, SETUP_RETRY_DELAY_MS);
                }
                else
                    m_callbacks.onInitFailed();
            }
        }
    }

    /**
     * Asks the billing service for its configuration and reports the country code only if the
     * client is still current and the code is present. Otherwise the result is only logged, and no
     * failure callback exists for this query.
     */
    private void queryStoreCountry(final BillingClient client)
    {
        client.getBillingConfigAsync(
                GetBillingConfigParams.newBuilder().build(),
                (billingResult, billingConfig) ->
                {
                    if (client != m_billing_client)
                        return;

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && billingConfig != null
                            && billingConfig.getCountryCode() != null)
                        m_callbacks.onStoreCountry(billingConfig.getCountryCode());
                    else
                        Log.w(TAG, "getBillingConfigAsync - " +
                                billingResult.getResponseCode() +
                                " - " +
                                billingResult.getDebugMessage());
                });
    }

    /**
     * Only reports the disconnect and starts no reconnection here. The client built by the default
     * factory has automatic service reconnection enabled.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        Log.w(TAG, "Billing Service DISCONNECTED");
        m_callbacks.onStoreDisconnected();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases)
    {
        // Takes a snapshot before the loop, because the loop may clear the field while later
        // purchases in the same update still need to know which product the user was buying.
        final String product_id_of_buy_in_progress = m_in_flight_product_id;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // Handle an updated purchase
            if (purchases != null)
            {
                for (Purchase purchase : purchases)
                {
                    // Each purchase is keyed by its first product id only; all the maps and sets
                    // in this class use that id.
                    String product_id = purchase.getProducts().get(0);
                    // A purchase matches the buy in progress if any of its products is the
                    // in-flight id, not only the first one.
                    final boolean is_product_of_interest =
                            product_id_of_buy_in_progress != null &&
                                    purchase.getProducts().contains(product_id_of_buy_in_progress);
                    // Cleared so that later updates for the same product are no longer treated as
                    // results of this buy.
                    if (is_product_of_interest)
                        m_in_flight_product_id = null;

                    // Only unacknowledged purchases in state PURCHASED are acknowledged here. An
                    // already-acknowledged purchase falls to the last branch.
                    if (!purchase.isAcknowledged() &&
                            (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
                    {
                        // If another path already holds this purchase token, acknowledgeOnce
                        // returns false without calling this listener, so this update produces no
                        // callback for the purchase.
                        acknowledgeOnce(purchase, ar ->
                        {
                            if (ar.getResponseCode() !=
                                    BillingClient.BillingResponseCode.OK)
                            {
                                // A failed acknowledgement is reported as pending, not failed, so
                                // a later refresh can try to acknowledge it again.
                                reportAcknowledgeFailure(product_id, ar);
                                return;
                            }

                            Log.i(TAG, "Acknowledging ProductID: " + product_id);
                            final boolean is_sub;
                            // The subscription check and the state updates happen under one lock,
                            // so readers never see the id removed from pending but not yet added
                            // as owned.
                            synchronized (m_sync)
                            {
                                is_sub = m_sub_details.containsKey(product_id);
                                m_pending_purchases.remove(product_id);
                                if (is_sub)
                                    m_subscriptions.put(product_id, purchase);
                                // An in-app id is recorded as owned only if DoInventory loaded its
                                // details; otherwise it is only logged.
                                if (m_sku_details.containsKey(product_id))
                                    m_purchases.add(product_id);
                                else if (!is_sub)
                                    Log.e(TAG, "Acknowledged ProductID: " + product_id + " but we don't even know what it is");
                            }
                            if (is_sub)
                            {
                                // After a subscription is acknowledged, all owned subscriptions
                                // are queried again and m_subscriptions is replaced, so any
                                // subscription the store no longer returns is dropped.
                                RestoreSubscriptionsInternal((ar2, pending_subs, active_subs) ->
                                {
                                    // If the query fails, the entry put above stays and nothing
                                    // else changes.
                                    if (ar2.getResponseCode() !=
                                            BillingClient.BillingResponseCode.OK)
                                        return;

                                    synchronized (m_sync)
                                    {
                                        // Pending ids are added without clearing, so earlier
                                        // pending entries remain.
                                        m_pending_purchases.addAll(pending_subs);
                                        m_subscriptions.clear();
                                        m_subscriptions.putAll(active_subs);
                                    }
                                });
                            }
                            // Reported after the local state update but without waiting for the
                            // subscription query above.
                            m_callbacks.onBuySuccessful(product_id);
                        });
                    }
                    else if (!purchase.isAcknowledged() && (purchase.getPurchaseState() ==
                            Purchase.PurchaseState.PENDING))
                    {
                        // Pending purchases are not acknowledged. They are recorded so that the
                        // status getters return STATUS_PURCHASE_PENDING until a later update or
                        // refresh resolves them.
                        synchronized (m_sync)
                        {
                            m_pending_purchases.add(product_id);
                        }
                        m_callbacks.onBuyPending(product_id);
                    }
                    else
                    {
                        Log.w(TAG, "onPurchasesUpdated - Got an unexpected PurchaseState: " +
                                purchase.getPurchaseState());
                        // if we're the buy in progress, then fail here
                        if (is_product_of_interest)
                            m_callbacks.onBuyFailed(product_id, FAIL_UNKNOWN);
                    }
                }
            }
        }
        else
        {
            // Handle a failure code
            m_in_flight_product_id = null;

            // A failure code with no buy in flight only logs, because there is no product to
            // report it against.
            if (product_id_of_buy_in_progress == null)
            {
                Log.e(TAG, "onPurchasesUpdated - BillingResponseCode " +
                        billingResult.getResponseCode() + " with no purchase in flight - " +
                        billingResult.getDebugMessage());
            }
            else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.USER_CANCELED)
            {
                // USER_CANCELED is split by its sub-response code into ineligible, insufficient
                // funds or a plain cancel.
                int subresponse_code = billingResult.getOnPurchasesUpdatedSubResponseCode();
                Log.i(TAG, "onPurchasesUpdated - User Cancelled (subResponseCode=" +
                        subresponse_code + ")");

                if (subresponse_code ==
                        BillingClient.OnPurchasesUpdatedSubResponseCode.USER_INELIGIBLE)
                {
                    m_callbacks.onBuyFailed(product_id_of_buy_in_progress,
                            FAIL_USER_INELIGIBLE);
                }
                else if (subresponse_code ==
                        BillingClient.OnPurchasesUpdatedSubResponseCode.PAYMENT_DECLINED_DUE_TO_INSUFFICIENT_FUNDS)
                {
                    m_callbacks.onBuyFailed(product_id_of_buy_in_progress,
                            FAIL_INSUFFICIENT_FUNDS);
                }
                else
                    m_callbacks.onBuyFailed(product_id_of_buy_in_progress, FAIL_CANCELLED);
            }
            else
            {
                Log.e(TAG, "onPurchasesUpdated - Got an unexpected BillingResponseCode: " +
                        billingResult.getResponseCode() + " - " +
                        billingResult.getDebugMessage());
                // Already owned shows a notice and refreshes ownership quietly; failureFor then
                // turns the failure into FAIL_ALREADY_OWNED.
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                    handleAlreadyOwned();
                m_callbacks.onBuyFailed(product_id_of_buy_in_progress,
                        failureFor(billingResult.getResponseCode()));
            }
        }
    }

    /**
     * Acknowledges {@code purchase} once per purchase token; suppresses duplicate calls when
     * multiple refresh paths observe the same unacknowledged purchase.
     *
     * @return false if this purchase was already acknowledged and no call was reported
     */
    private boolean acknowledgeOnce(Purchase purchase,
                                    AcknowledgePurchaseResponseListener listener)
    {
        // When no client exists it returns true, yet starts no acknowledgement and never calls the
        // listener, so restore callers add nothing for this purchase.
        final BillingClient client = m_billing_client;
        if (client == null)
        {
            Log.w(TAG, "acknowledgeOnce - ignored, store is shut down");
            return true;
        }

        final String purchase_token = purchase.getPurchaseToken();
        synchronized (m_sync)
        {
            // Set.add returns false when the token is already present, meaning an acknowledgement
            // for this purchase is in progress or has succeeded in this session.
            if (!m_acknowledged_tokens.add(purchase_token))
                return false;
        }

        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase_token)
                        .build(),
                ar ->
                {
                    // On failure the token is removed, so a later onPurchasesUpdated or refresh
                    // can try again.
                    if (ar.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        synchronized (m_sync)
                        {
                            m_acknowledged_tokens.remove(purchase_token);
                        }
                    }
                    // The caller's listener runs after the token bookkeeping, on whatever thread
                    // the library delivers the response.
                    listener.onAcknowledgePurchaseResponse(ar);
                });
        return true;
    }

    /**
     * Treats a failed acknowledgement as a pending purchase: the id goes into m_pending_purchases
     * and onBuyPending is reported, so status getters show pending until a later acknowledgement
     * succeeds.
     */
    private void reportAcknowledgeFailure(String product_id, BillingResult ar)
    {
        Log.e(TAG, "acknowledgePurchase(" + product_id +
                ") - Got an unexpected BillingResponseCode: " + ar.getResponseCode() + " - " +
                ar.getDebugMessage());
        synchronized (m_sync)
        {
            m_pending_purchases.add(product_id);
        }
        m_callbacks.onBuyPending(product_id);
    }

    /**
     * The toast is posted to the UI thread because this is called from billing callbacks as well
     * as from the UI thread. The quiet refresh then reloads ownership, so the status getters
     * report purchased once the store returns the purchase.
     */
    private void handleAlreadyOwned()
    {
        m_activity.runOnUiThread(() ->
                Toast.makeText(m_activity,
                        "You already own this product. It can take some " +
                                "time for purchases to sync across Google's servers. Please try " +
                                "again in a few moments.", Toast.LENGTH_LONG).show());

        RefreshOwnership();
    }

    private void reportLaunchResult(String product_id, BillingResult br)
    {
        // OK only means the billing flow was shown; the purchase result arrives later in
        // onPurchasesUpdated.
        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.i(TAG, "Launched the Billing Flow for ProductID: " + product_id);
            return;
        }

        // Cleared on a launch failure so that a later onPurchasesUpdated is not attributed to this
        // product.
        m_in_flight_product_id = null;

        Log.e(TAG, "launchBillingFlow for ProductID: " + product_id +
                " - Got BillingResponseCode: " + br.getResponseCode() + " - " +
                br.getDebugMessage());

        m_callbacks.onBuyFailed(product_id, failureFor(br.getResponseCode()));
    }

    /**
     * Sends two detail queries, one for in-app products and one for subscriptions, sharing one
     * InventoryRound. Exactly one inventory callback is reported, after both have answered.
     */
    public void DoInventory(ArrayList<String> productsOfInterest,
                            ArrayList<String> subsOfInterest)
    {
        Log.i(TAG, "DoInventory called...");

        List<QueryProductDetailsParams.Product> product_list = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subs_list = new ArrayList<>();

        for (String id : productsOfInterest)
        {
            product_list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .setProductId(id)
                    .build());
        }
        for (String id : subsOfInterest)
        {
            subs_list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .setProductId(id)
                    .build());
        }

        // One round per call, so the answers of two overlapping DoInventory calls are counted
        // separately.
        final InventoryRound round = new InventoryRound();

        m_billing_client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(product_list).build(),
                (billingResult, productDetailsResult) ->
                {
                    if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK)
                    {
                        synchronized (m_sync)
                        {
                            // Clearing before filling means any product missing from the response
                            // disappears, and GetProductStatus then returns STATUS_UNKNOWN for it.
                            m_sku_details.clear();
                            for (ProductDetails details : productDetailsResult.getProductDetailsList())
                                m_sku_details.put(details.getProductId(), details);
                        }

                        // Products the store could not fetch are only logged; they do not fail the
                        // round.
                        for (UnfetchedProduct unfetched : productDetailsResult.getUnfetchedProductList())
                            Log.w(TAG, "QueryProductDetailsAsync - Unfetched product: " +
                                    unfetched.getProductId() + " statusCode=" + unfetched.getStatusCode());

                        finishInventoryQuery(round, true);
                    }
                    else
                    {
                        Log.e(TAG,
                                "QueryProductDetailsAsync - Got an unexpected BillingResponseCode: " +
                                        billingResult.getResponseCode() + " - " +
                                        billingResult.getDebugMessage());
                        finishInventoryQuery(round, false);
                    }
                });

        m_billing_client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(subs_list).build(),
                (billingResult, productDetailsResult) ->
                {
                    if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK)
                    {
                        synchronized (m_sync)
                        {
                            // Replaced wholesale for the same reason as the in-app map.
                            m_sub_details.clear();
                            for (ProductDetails details : productDetailsResult.getProductDetailsList())
                            {
                                // Only subscriptions that have a base plan offer are kept. This is
                                // why BuySubscription and UpdateSubscription can call
                                // getOfferToken on basePlanOffer for any entry in this map.
                                if (basePlanOffer(details) != null)
                                    m_sub_details.put(details.getProductId(), details);
                                else
                                    Log.e(TAG, "No base plan for " + details.getProductId());
                            }
                        }

                        for (UnfetchedProduct unfetched : productDetailsResult.getUnfetchedProductList())
                            Log.w(TAG, "QuerySubscriptionDetailsAsync - Unfetched product: " +
                                    unfetched.getProductId() + " statusCode=" + unfetched.getStatusCode());

                        finishInventoryQuery(round, true);
                    }
                    else
                    {
                        Log.e(TAG,
                                "QuerySubscriptionDetailsAsync - Got an unexpected BillingResponseCode: " +
                                        billingResult.getResponseCode() + " - " +
                                        billingResult.getDebugMessage());
                        finishInventoryQuery(round, false);
                    }
                });
    }

    /**
     * The two query callbacks may arrive on different threads, so the counter is changed under the
     * round's own lock. Whichever callback brings it to zero reports the result, and one failure
     * fails the whole round. For example, in-app OK takes pending from 2 to 1 and returns;
     * subscriptions failing sets failed and takes pending to 0, so onInventoryFailed is reported.
     */
    private void finishInventoryQuery(InventoryRound round, boolean ok)
    {
        boolean inv_done;
        boolean inv_failed;

        synchronized (round)
        {
            if (!ok)
                round.failed = true;
            round.pending--;
            inv_done = round.pending == 0;
            inv_failed = round.failed;
        }
        // The callback is made outside the lock, so native code never runs while the round is
        // locked.
        if (!inv_done)
            return;

        if (inv_failed)
            m_callbacks.onInventoryFailed();
        else
            m_callbacks.onInventorySucceeded();
    }

    public boolean HasProductsAvailable()
    {
        synchronized (m_sync)
        {
            // True if either detail query has returned at least one product.
            return !m_sku_details.isEmpty() || !m_sub_details.isEmpty();
        }
    }

    public boolean HasValidReceipt()
    {
        synchronized (m_sync)
        {
            // Counts both owned in-app products and active subscriptions, unlike OwnsAnything.
            return !m_purchases.isEmpty() || !m_subscriptions.isEmpty();
        }
    }

    /**
     * Provides a list of in app purchases for consideration of the client
     *
     * @param callback callback handler
     */
    private void RestorePurchasesInternal(
            RestorePurchasesCallback callback)
    {
        // With no client it returns without calling the callback, so an ownership query ends
        // silently and a restore gets neither a success nor a failure callback.
        final BillingClient client = m_billing_client;
        if (client == null)
        {
            Log.w(TAG, "RestorePurchasesInternal - ignored, store is shut down");
            return;
        }

        // Collects owned in-app purchases into two local sets: pending ids, and restored ids in
        // the order the store returned them.
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(), (billing_result, purchases) ->
                {
                    final HashSet<String> pending_restores = new HashSet<>();
                    final LinkedHashSet<String> restored_items = new LinkedHashSet<>();

                    // On failure the callback still runs, with empty sets, so callers can tell the
                    // failure apart by the result code.
                    if (billing_result.getResponseCode() !=
                            BillingClient.BillingResponseCode.OK)
                    {
                        Log.e(TAG,
                                "RestorePurchasesInternal - Got an unexpected BillingResponseCode: " +
                                        billing_result.getResponseCode() + " - " +
                                        billing_result.getDebugMessage());
                        callback.accept(billing_result, pending_restores, restored_items);
                        return;
                    }

                    for (Purchase purchase : purchases)
                    {
                        String product_id = purchase.getProducts().get(0);
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            // When an acknowledgement is newly started, the id is left out of
                            // restored_items here. The listener itself adds the id to m_purchases
                            // and reports success, or marks it pending on failure.
                            if (!purchase.isAcknowledged())
                            {
                                // A false result means another path is already acknowledging this
                                // token, so the product is counted as restored at once.
                                if (!acknowledgeOnce(purchase, ar ->
                                {
                                    if (ar.getResponseCode() ==
                                            BillingClient.BillingResponseCode.OK)
                                    {
                                        Log.i(TAG, "Acknowledging ProductID: " +
                                                product_id);
                                        // The local sets are locked because the acknowledgement
                                        // listener may run on another thread.
                                        synchronized (restored_items)
                                        {
                                            restored_items.add(product_id);
                                        }
                                        synchronized (m_sync)
                                        {
                                            m_pending_purchases.remove(product_id);
                                            m_purchases.add(product_id);
                                        }
                                        // Restored purchases that needed acknowledging also report
                                        // onBuySuccessful.
                                        m_callbacks.onBuySuccessful(product_id);
                                    }
                                    else
                                    {
                                        synchronized (pending_restores)
                                        {
                                            pending_restores.add(product_id);
                                        }
                                        reportAcknowledgeFailure(product_id, ar);
                                    }
                                }))
                                {
                                    synchronized (restored_items)
                                    {
                                        restored_items.add(product_id);
                                    }
                                }
                            }
                            else
                            {
                                Log.i(TAG, "Reinstating ProductID: " + product_id);
                                synchronized (restored_items)
                                {
                                    restored_items.add(product_id);
                                }
                            }
                        }
                        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                        {
                            // Pending purchases are collected for the pending set and never
                            // acknowledged.
                            Log.i(TAG, "Got Purchase state of PENDING for ProductID:" +
                                    product_id);
                            synchronized (pending_restores)
                            {
                                pending_restores.add(product_id);
                            }
                        }
                        else
                            Log.i(TAG, "Got Purchase state of: " + purchase.getPurchaseState() +
                                    " for ProductID:" + product_id);
                    }
                    // Runs once the loop is done, without waiting for acknowledgements started
                    // above.
                    callback.accept(billing_result, pending_restores, restored_items);
                });
    }

    /**
     * Same flow as the in-app restore, but for subscriptions, keeping the Purchase so its token
     * can be used later by UpdateSubscription. Non-PURCHASED states, PENDING included, are only
     * logged, so pending_restores is filled here only by failed acknowledgements.
     */
    private void RestoreSubscriptionsInternal(RestoreSubscriptionsCallback callback)
    {
        final BillingClient client = m_billing_client;
        if (client == null)
        {
            Log.w(TAG, "RestoreSubscriptionsInternal - ignored, store is shut down");
            return;
        }

        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(), (billing_result, purchases) ->
                {
                    final HashSet<String> pending_restores = new HashSet<>();
                    // Keyed by first product id; a second purchase with the same id replaces the
                    // first.
                    HashMap<String, Purchase> restored_subs = new HashMap<>();

                    if (billing_result.getResponseCode() !=
                            BillingClient.BillingResponseCode.OK)
                    {
                        Log.e(TAG,
                                "RestoreSubscriptionsInternal - " +
                                        "Got an unexpected BillingResponseCode: " +
                                        billing_result.getResponseCode() + " - " +
                                        billing_result.getDebugMessage());
                        callback.accept(billing_result, pending_restores, restored_subs);
                        return;
                    }

                    for (Purchase purchase : purchases)
                    {
                        String product_id = purchase.getProducts().get(0);
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            if (!purchase.isAcknowledged())
                            {
                                // A false result means another path already holds this token, so
                                // the subscription is counted as restored now.
                                if (!acknowledgeOnce(purchase, ar ->
                                {
                                    if (ar.getResponseCode() ==
                                            BillingClient.BillingResponseCode.OK)
                                    {
                                        Log.i(TAG, "Acknowledging Subscription ProductID: " +
                                                product_id);
                                        synchronized (restored_subs)
                                        {
                                            restored_subs.put(product_id, purchase);
                                        }
                                        synchronized (m_sync)
                                        {
                                            m_pending_purchases.remove(product_id);
                                            m_subscriptions.put(product_id, purchase);
                                        }
                                        m_callbacks.onBuySuccessful(product_id);
                                    }
                                    else
                                    {
                                        synchronized (pending_restores)
                                        {
                                            pending_restores.add(product_id);
                                        }
                                        reportAcknowledgeFailure(product_id, ar);
                                    }
                                }))
                                {
                                    synchronized (restored_subs)
                                    {
                                        restored_subs.put(product_id, purchase);
                                    }
                                }
                            }
                            else
                            {
                                Log.i(TAG, "Reinstating Subscription ProductID: " + product_id);
                                synchronized (restored_subs)
                                {
                                    restored_subs.put(product_id, purchase);
                                }
                            }
                        }
                        else
                            Log.i(TAG, "Got Purchase state of: " + purchase.getPurchaseState() +
                                    " for ProductID:" + product_id);
                    }

                    callback.accept(billing_result, pending_restores, restored_subs);
                });
    }

    /**
     * Attempt to restore prior purchases
     */
    public void RestorePurchases()
    {
        Log.i(TAG, "RestorePurchases called...");
        // Reports onRestoreSucceeded or onRestoreFailed when done.
        queryOwnership(OwnershipQuery.RESTORE);
    }

    /**
     * Requery ownership quietly, without reporting a restore callback.
     */
    public void RefreshOwnership()
    {
        Log.i(TAG, "RefreshOwnership called...");
        // Runs the same queries and state replacement as a restore but makes no restore callback;
        // state changes are seen only through the getters.
        queryOwnership(OwnershipQuery.REFRESH);
    }

    /**
     * Chains the in-app query, then the subscription query. Local state is replaced only when both
     * succeed, and then in one locked block. A failure at either step leaves all state unchanged.
     * Example: owning in-app "a", subscribed to "s" and with "p" pending gives restored_ids ["a",
     * "s"], and PurchasesPending becomes true.
     */
    private void queryOwnership(OwnershipQuery query)
    {
        RestorePurchasesInternal((responseCode_1, pending_restores_1, restored_items) ->
        {
            if (responseCode_1.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                if (query == OwnershipQuery.RESTORE)
                    m_callbacks.onRestoreFailed();
                return;
            }

            RestoreSubscriptionsInternal((responseCode_2, pending_restores_2, restored_subs) ->
            {
                if (responseCode_2.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    if (query == OwnershipQuery.RESTORE)
                        m_callbacks.onRestoreFailed();
                    return;
                }

                ArrayList<String> native_restored_items = new ArrayList<>();
                synchronized (m_sync)
                {
                    // Rebuilding the pending set drops ids that earlier updates marked pending but
                    // that the store no longer reports as pending.
                    m_pending_purchases.clear();
                    m_pending_purchases.addAll(pending_restores_1);
                    m_pending_purchases.addAll(pending_restores_2);
                    m_subscriptions.clear();
                    m_subscriptions.putAll(restored_subs);
                    m_purchases.clear();
                    m_purchases.addAll(restored_items);
                    // The reported ids list in-app products first, in store order, then
                    // subscription ids.
                    native_restored_items.addAll(m_purchases);
                    native_restored_items.addAll(m_subscriptions.keySet());
                }

                if (query == OwnershipQuery.RESTORE)
                    m_callbacks.onRestoreSucceeded(
                            native_restored_items.toArray(new String[0]));
            });
        });
    }

    public boolean CanMakePayments()
    {
        // False until a successful setup has checked both features; reflects the most recent
        // successful connection.
        return m_can_make_payments;
    }

    public boolean OwnsAnything()
    {
        synchronized (m_sync)
        {
            // Looks only at in-app purchases; subscriptions are reported by SubscribedToAnything.
            return !m_purchases.isEmpty();
        }
    }

    public boolean PurchasesPending()
    {
        synchronized (m_sync)
        {
            return !m_pending_purchases.isEmpty();
        }
    }

    public boolean SubscribedToAnything()
    {
        synchronized (m_sync)
        {
            return !m_subscriptions.isEmpty();
        }
    }

    /**
     * Checks in this order: pending, purchased, no details loaded, unpurchased. An owned product
     * whose details never loaded therefore reports STATUS_PURCHASED, and an id that is both
     * pending and owned reports STATUS_PURCHASE_PENDING.
     */
    public int GetProductStatus(String productID)
    {
        synchronized (m_sync)
        {
            if (m_pending_purchases.contains(productID))
                return STATUS_PURCHASE_PENDING;
            if (m_purchases.contains(productID))
                return STATUS_PURCHASED;
            if (!m_sku_details.containsKey(productID))
                return STATUS_UNKNOWN;
            return STATUS_UNPURCHASED;
        }
    }

    /**
     * Buy a specific product
     *
     * @param productID product ID name
     */
    public void BuyProduct(String productID)
    {
        // Runs on the UI thread because launchBillingFlow is given the Activity, and returns to
        // the caller at once.
        m_activity.runOnUiThread(() ->
        {
            final BillingClient client = m_billing_client;
            if (client == null)
            {
                this.m_callbacks.onBuyFailed(productID, FAIL_INVALID);
                return;
            }

            final boolean has_product;
            final ProductDetails product_details;
            synchronized (m_sync)
            {
                has_product = m_sku_details.containsKey(productID);
                product_details = m_sku_details.get(productID);
            }
            Log.i(TAG, "Attempting to buy: " + productID);
            if (has_product && product_details != null)
            {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(product_details)
                                        .build()))
                        .build();

                // Set before launching so the result in onPurchasesUpdated can be matched to this
                // product. Only one id is tracked, so a second buy replaces the first.
                m_in_flight_product_id = productID;
                BillingResult br = client.launchBillingFlow(m_activity, flowParams);
                // Already owned at launch shows the notice and refreshes ownership;
                // reportLaunchResult then reports FAIL_ALREADY_OWNED.
                if (br.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                    handleAlreadyOwned();
                reportLaunchResult(productID, br);
            }
            else
            {
                // Reached when DoInventory has not run, has failed, or did not return this
                // product.
                Log.e(TAG, "BUY FAILED. Inventory has not succeeded");
                this.m_callbacks.onBuyFailed(productID, FAIL_INVALID);
            }
        });
    }

    public boolean ProductExists(String sku)
    {
        synchronized (m_sync)
        {
            // True only for in-app products loaded by the last successful in-app detail query.
            return m_sku_details.containsKey(sku);
        }
    }

    public String GetProductDesc(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails details = m_sku_details.get(sku);

            // Returns an empty string when the product is unknown.
            return details != null ? details.getDescription() : "";
        }
    }

    public String GetProductName(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails details = m_sku_details.get(sku);

            return details != null ? details.getTitle() : "";
        }
    }

    public String GetProductPrice(String sku)
    {
        synchronized (m_sync)
        {
            // Returns the store's formatted price of the one-time offer, or an empty string if the
            // product or its offer is missing.
            ProductDetails details = m_sku_details.get(sku);
            if (details != null)
            {
                ProductDetails.OneTimePurchaseOfferDetails offer =
                        details.getOneTimePurchaseOfferDetails();
                if (offer != null)
                    return offer.getFormattedPrice();
            }
            return "";
        }
    }

    public double GetProductPriceDouble(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails details = m_sku_details.get(sku);
            if (details != null)
            {
                ProductDetails.OneTimePurchaseOfferDetails offer =
                        details.getOneTimePurchaseOfferDetails();
                if (offer != null)
                    return offer.getPriceAmountMicros() / 1_000_000.0;
            }
            return -1;
        }
    }

    public String GetProductLocale(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails details = m_sku_details.get(sku);
            if (details != null)
            {
                ProductDetails.OneTimePurchaseOfferDetails offer =
                        details.getOneTimePurchaseOfferDetails();
                // Returns the ISO 4217 currency code of the one-time offer, or an empty string
                // when unknown.
                if (offer != null)
                    return offer.getPriceCurrencyCode();
            }
            return "";
        }
    }

    /**
     * Price of the one-time purchase offer in micros; -1 if unknown.
     */
    public long GetProductListPriceMicros(String sku)
    {
        synchronized (m_sync)
        {
            // The lock is taken here because productListOffer reads the details map without
            // locking.
            ProductDetails.OneTimePurchaseOfferDetails offer = productListOffer(sku);
            return offer != null ? offer.getPriceAmountMicros() : -1;
        }
    }

    /**
     * ISO 4217 currency code of the one-time purchase offer; empty if unknown.
     */
    public String GetProductListPriceCurrency(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails.OneTimePurchaseOfferDetails offer = productListOffer(sku);
            return offer != null ? offer.getPriceCurrencyCode() : "";
        }
    }

    /**
     * Caller must hold m_sync. Returns null for unknown products and for products with no one-time
     * offer.
     */
    private ProductDetails.OneTimePurchaseOfferDetails productListOffer(String sku)
    {
        ProductDetails details = m_sku_details.get(sku);
        return details != null ? details.getOneTimePurchaseOfferDetails() : null;
    }

    /**
     * Same order as GetProductStatus, checked against the subscription maps.
     */
    public int GetSubscriptionStatus(String productID)
    {
        synchronized (m_sync)
        {
            if (m_pending_purchases.contains(productID))
                return STATUS_PURCHASE_PENDING;
            if (m_subscriptions.containsKey(productID))
                return STATUS_PURCHASED;
            if (!m_sub_details.containsKey(productID))
                return STATUS_UNKNOWN;
            return STATUS_UNPURCHASED;
        }
    }

    /**
     * Subscribe to a subscription
     *
     * @param productID product ID name
     */
    public void BuySubscription(final String productID)
    {
        // Runs on the UI thread like BuyProduct and returns to the caller at once; the result
        // arrives through onPurchasesUpdated.
        m_activity.runOnUiThread(() ->
        {
            final BillingClient client = m_billing_client;
            if (client == null)
            {
                this.m_callbacks.onBuyFailed(productID, FAIL_INVALID);
                return;
            }

            final boolean has_product;
            final ProductDetails product_details;
            synchronized (m_sync)
            {
                has_product = m_sub_details.containsKey(productID);
                product_details = m_sub_details.get(productID);
            }

            Log.i(TAG, "Attempting to subscribe to: " + productID);
            if (has_product && product_details != null)
            {
                // Buys the base plan offer. Its presence is guaranteed because DoInventory only
                // keeps subscriptions that have one.
                BillingFlowParams.ProductDetailsParams details_params =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product_details)
                                .setOfferToken(basePlanOffer(product_details).getOfferToken())
                                .build();

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(details_params))
                        .build();

                // Set before launching, as in BuyProduct, so the purchase update is matched to
                // this id.
                m_in_flight_product_id = productID;
                BillingResult br = client.launchBillingFlow(m_activity, flowParams);
                // Already owned at launch is not handled separately here, but reportLaunchResult
                // still maps it to FAIL_ALREADY_OWNED.
                reportLaunchResult(productID, br);
            }
            else
            {
                Log.e(TAG, "SUBSCRIBE FAILED. Inventory has not succeeded");
                this.m_callbacks.onBuyFailed(productID, FAIL_INVALID);
            }
        });
    }

    /**
     * Update an existing subscription
     *
     * @param oldSubscriptionID   old subscription product ID string
     * @param newSubscriptionID   new subscription product ID string
     */
    public void UpdateSubscription(final String oldSubscriptionID,
                                   final String newSubscriptionID)
    {
        // Replaces an owned subscription with another one, using the old purchase token and the
        // full-price replacement mode. Every callback reports under the new id.
        m_activity.runOnUiThread(() ->
        {
            final BillingClient client = m_billing_client;
            if (client == null)
            {
                this.m_callbacks.onBuyFailed(newSubscriptionID, FAIL_INVALID);
                return;
            }

            final boolean can_update;
            final String old_purchase_token;
            final ProductDetails product_details;
            synchronized (m_sync)
            {
                // Both ids need loaded details, and the old one must currently be owned.
                can_update = m_sub_details.containsKey(oldSubscriptionID) &&
                        m_sub_details.containsKey(newSubscriptionID) &&
                        m_subscriptions.containsKey(oldSubscriptionID);
                Purchase old_subscription = m_subscriptions.get(oldSubscriptionID);
                // Only used when can_update is true, in which case the old subscription is present
                // and the empty fallback is never sent.
                old_purchase_token = old_subscription != null ?
                        old_subscription.getPurchaseToken() : "";
                product_details = m_sub_details.get(newSubscriptionID);
            }

            Log.i(TAG, "Attempting to update subscription from: " + oldSubscriptionID +
                    " to: " + newSubscriptionID);
            if (can_update && product_details != null)
            {
                BillingFlowParams.ProductDetailsParams details_params =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product_details)
                                .setOfferToken(basePlanOffer(product_details).getOfferToken())
                                .build();

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(details_params))
                        .setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(old_purchase_token)
                                        .setSubscriptionReplacementMode(
                                                BillingFlowParams.SubscriptionUpdateParams
                                                        .ReplacementMode.CHARGE_FULL_PRICE)
                                        .build())
                        .build();

                // The new id is tracked, so onPurchasesUpdated matches the replacement purchase.
                m_in_flight_product_id = newSubscriptionID;
                BillingResult br = client.launchBillingFlow(m_activity, flowParams);
                reportLaunchResult(newSubscriptionID, br);
            }
            else
            {
                Log.e(TAG, "SUBSCRIBE FAILED. Inventory has not succeeded");
                this.m_callbacks.onBuyFailed(newSubscriptionID, FAIL_INVALID);
            }
        });
    }

    public boolean SubscriptionExists(String sku)
    {
        synchronized (m_sync)
        {
            // True only for subscriptions loaded by DoInventory that have a base plan offer.
            return m_sub_details.containsKey(sku);
        }
    }

    public String GetSubscriptionDesc(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails details = m_sub_details.get(sku);

            // Returns an empty string when the subscription is unknown.
            return details != null ? details.getDescription() : "";
        }
    }

    public String GetSubscriptionName(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails details = m_sub_details.get(sku);

            return details != null ? details.getTitle() : "";
        }
    }

    public String GetSubscriptionPrice(String sku)
    {
        synchronized (m_sync)
        {
            // Uses the last pricing phase of the base plan, so earlier phases of that offer do not
            // affect the shown price.
            ProductDetails.PricingPhase base = basePlanPhase(sku);
            return base != null ? base.getFormattedPrice() : "";
        }
    }

    public double GetSubscriptionPriceDouble(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails.PricingPhase base = basePlanPhase(sku);
            // Micros to units, as for products: 9_990_000 gives 9.99. Returns -1 when unknown.
            return base != null ? base.getPriceAmountMicros() / 1_000_000.0 : -1;
        }
    }

    public String GetSubscriptionLocale(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails.PricingPhase base = basePlanPhase(sku);
            // Returns the currency code of the recurring phase, or an empty string when unknown.
            return base != null ? base.getPriceCurrencyCode() : "";
        }
    }

    /**
     * Price of the subscription's base plan, in micros; -1 if unknown.
     */
    public long GetSubscriptionListPriceMicros(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails.PricingPhase base = basePlanPhase(sku);
            return base != null ? base.getPriceAmountMicros() : -1;
        }
    }

    /**
     * ISO 4217 currency code of the subscription's base plan price; empty if unknown.
     */
    public String GetSubscriptionListPriceCurrency(String sku)
    {
        synchronized (m_sync)
        {
            ProductDetails.PricingPhase base = basePlanPhase(sku);
            return base != null ? base.getPriceCurrencyCode() : "";
        }
    }

    /**
     * The base plan is the first offer with no offer id. Returns null when the details carry no
     * subscription offers, as for in-app products, or when every offer has an id.
     */
    private static ProductDetails.SubscriptionOfferDetails basePlanOffer(
            ProductDetails details)
    {
        List<ProductDetails.SubscriptionOfferDetails> offers =
                details.getSubscriptionOfferDetails();
        if (offers == null)
            return null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers)
            if (offer.getOfferId() == null)
                return offer;
        return null;
    }

    /**
     * Last pricing phase of the base plan -- the recurring price.
     */
    private ProductDetails.PricingPhase basePlanPhase(String sku)
    {
        // Caller must hold m_sync, since the map is read without locking.
        ProductDetails details = m_sub_details.get(sku);
        if (details == null)
            return null;
        ProductDetails.SubscriptionOfferDetails base = basePlanOffer(details);
        if (base == null)
            return null;
        List<ProductDetails.PricingPhase> phases =
                base.getPricingPhases().getPricingPhaseList();
        // An empty phase list gives null, so the price getters return their unknown values.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    public String GetPurchasedSubscriptionToken(String sku)
    {
        synchronized (m_sync)
        {
            // Returns an empty string when the id is not an active subscription.
            Purchase p = m_subscriptions.get(sku);
            return p != null ? p.getPurchaseToken() : "";
        }
    }

    private XPlaneStore(Activity a)
    {
        // The instance created by getInstance forwards results to native code and builds its
        // client with the default factory.
        this(a, new JniCallbacks(), DEFAULT_BILLING_CLIENT_FACTORY);
    }

    /**
     * Lets the callbacks and the client factory be supplied directly. It does not set m_instance,
     * which the JNI callbacks depend on.
     */
    XPlaneStore(Activity a, XPStoreCallbacks callbacks,
                BillingClientFactory billing_client_factory)
    {
        m_activity = a;
        m_callbacks = callbacks;
        m_billing_client_factory = billing_client_factory;
    }

    //
    // private implementation from here down
    //

    interface XPStoreCallbacks
    {
        /**
         * Events reported to the owner. Every asynchronous result, from init, inventory, buy and
         * restore, reaches the owner only through these methods.
         */
        void onInitSucceeded();

        void onInitFailed();

        void onStoreConnected();

        void onStoreDisconnected();

        void onInventorySucceeded();

        void onInventoryFailed();

        void onBuySuccessful(String productID);

        /**
         * reason is one of the FAIL_ constants.
         */
        void onBuyFailed(String productID, int reason);

        void onBuyPending(String productID);

        /**
         * In-app ids first, then subscription ids.
         */
        void onRestoreSucceeded(String[] restored_ids);

        void onRestoreFailed();

        void onStoreCountry(String countryCode);
    }

    interface BillingClientFactory
    {
        /**
         * Called once per Init, with the store itself as the listener for purchase updates.
         */
        BillingClient create(PurchasesUpdatedListener listener);
    }

    /**
     * Builds the client from the application context with pending purchases enabled for one-time
     * products, so PENDING purchase states can reach onPurchasesUpdated, and with automatic
     * service reconnection enabled.
     */
    private static final BillingClientFactory DEFAULT_BILLING_CLIENT_FACTORY =
            listener -> BillingClient.newBuilder(XPlaneApplication.getContext())
                    .setListener(listener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .enableAutoServiceReconnection()
                    .build();

    /**
     * Callback for multiple API calls
     *
     * @param responseCode the result from the API call
     * @param pendingRestores purchases pending or not yet acknowledged, to show as "purchase pending"
     * @param otherItems items already purchased (or subscribed to)
     */
    @FunctionalInterface
    private interface RestorePurchasesCallback
    {
        /**
         * Called once per query, with empty sets on failure; on success pendingRestores holds
         * pending ids and otherItems holds the owned ids in store order.
         */
        void accept(BillingResult responseCode, HashSet<String> pendingRestores,
                    LinkedHashSet<String> otherItems);
    }

    /**
     * Callback for subscription API calls
     *
     * @param responseCode the result from the API call
     * @param pendingRestores subscriptions with a pending purchase
     * @param otherItems active subscriptions
     */
    @FunctionalInterface
    private interface RestoreSubscriptionsCallback
    {
        /**
         * Called once per query, with empty collections on failure; on success otherItems maps
         * each owned subscription id to its Purchase.
         */
        void accept(BillingResult responseCode, HashSet<String> pendingRestores,
                    HashMap<String, Purchase> otherItems);
    }

    private static final String TAG = "XPlaneStore";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile XPlaneStore m_instance;

    /**
     * Forwards each event to the matching native method on the singleton, so it only works once
     * getInstance has set m_instance.
     */
    private static final class JniCallbacks implements XPStoreCallbacks
    {
        @Override
        public void onInitSucceeded()
        {
            XPlaneStore.m_instance.OnInitSucceeded();
        }

        @Override
        public void onInitFailed()
        {
            XPlaneStore.m_instance.OnInitFailed();
        }

        @Override
        public void onStoreConnected()
        {
            XPlaneStore.m_instance.OnStoreConnected();
        }

        @Override
        public void onStoreDisconnected()
        {
            XPlaneStore.m_instance.OnStoreDisconnected();
        }

        @Override
        public void onInventorySucceeded()
        {
            XPlaneStore.m_instance.OnInventorySucceeded();
        }

        @Override
        public void onInventoryFailed()
        {
            XPlaneStore.m_instance.OnInventoryFailed();
        }

        @Override
        public void onBuySuccessful(String productID)
        {
            XPlaneStore.m_instance.OnBuySuccessful(productID);
        }

        @Override
        public void onBuyFailed(String productID, int reason)
        {
            XPlaneStore.m_instance.OnBuyFailed(productID, reason);
        }

        @Override
        public void onBuyPending(String productID)
        {
            XPlaneStore.m_instance.OnBuyPending(productID);
        }

        @Override
        public void onRestoreSucceeded(String[] restored_ids)
        {
            XPlaneStore.m_instance.OnRestoreSucceeded(restored_ids);
        }

        @Override
        public void onRestoreFailed()
        {
            XPlaneStore.m_instance.OnRestoreFailed();
        }

        @Override
        public void onStoreCountry(String countryCode)
        {
            XPlaneStore.m_instance.OnStoreCountry(countryCode);
        }
    }

    /** Lets two async product-detail queries funnel into one success/fail callback. */
    private static final class InventoryRound
    {
        /**
         * Starts at 2: one in-app query and one subscription query.
         */
        int pending = 2;
        boolean failed = false;
    }

    /** How many times connecting to the Play Billing service is attempted before init fails. */
    static final int SETUP_ATTEMPTS = 3;
    /** delay between attempts to set up the Play Billing client, in milliseconds. */
    static final long SETUP_RETRY_DELAY_MS = 2000;

    private final Activity m_activity;
    private final XPStoreCallbacks m_callbacks;
    private final BillingClientFactory m_billing_client_factory;

    // Purchase handling
    private final Object m_sync = new Object();
    /**
     * Used only to delay connection retries; Shutdown clears everything posted to it.
     */
    private final Handler m_main_handler = new Handler(Looper.getMainLooper());
    /**
     * Connection attempts made since the last Init.
     */
    private int m_setup_attempts = 0;
    /**
     * True once this Init has connected at least once; it stops retries and repeat country
     * queries.
     */
    private boolean m_has_connected = false;
    private volatile boolean m_can_make_payments = false;
    /**
     * Null before Init and after Shutdown. Read from billing callbacks and the UI thread, so
     * readers take a local copy.
     */
    private volatile BillingClient m_billing_client = null;
    /**
     * In-app product details by id, replaced by each successful in-app query.
     */
    private final HashMap<String, ProductDetails> m_sku_details = new HashMap<>();
    /**
     * Subscription details by id, holding only subscriptions that have a base plan offer.
     */
    private final HashMap<String, ProductDetails> m_sub_details = new HashMap<>();
    /**
     * Acknowledged in-app ids; insertion order is kept for the restore report.
     */
    private final LinkedHashSet<String> m_purchases = new LinkedHashSet<>();
    /**
     * Active subscriptions by first product id, keeping each Purchase so its token is available.
     */
    private final HashMap<String, Purchase> m_subscriptions = new HashMap<>();
    /**
     * Pending ids for both products and subscriptions, read first by both status getters.
     */
    private final HashSet<String> m_pending_purchases = new HashSet<>();
    /**
     * Tokens whose acknowledgement was started or succeeded in this process; failed
     * acknowledgements are removed.
     */
    private final HashSet<String> m_acknowledged_tokens = new HashSet<>();
    /**
     * Product of the single purchase flow being tracked, or null; set by the buy methods and
     * cleared on the first matching update or failure.
     */
    private volatile String m_in_flight_product_id = null;

    // Failure reasons reported to the native layer
    private static final int FAIL_UNKNOWN = 0;
    private static final int FAIL_CANCELLED = 1;
    private static final int FAIL_INVALID = 2;
    private static final int FAIL_NOT_ALLOWED = 3;
    private static final int FAIL_PRODUCT_UNAVAILABLE = 4;
    private static final int FAIL_CLIENT_INVALID = 5;
    private static final int FAIL_USER_INELIGIBLE = 6;
    private static final int FAIL_INSUFFICIENT_FUNDS = 7;
    private static final int FAIL_ALREADY_OWNED = 8;

    /**
     * Maps three response codes to failure reasons. Any other code, such as a service error,
     * becomes FAIL_UNKNOWN.
     */
    private static int failureFor(int billingResponseCode)
    {
        switch (billingResponseCode)
        {
        case BillingClient.BillingResponseCode.USER_CANCELED:
            return FAIL_CANCELLED;
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            return FAIL_PRODUCT_UNAVAILABLE;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            return FAIL_ALREADY_OWNED;
        default:
            return FAIL_UNKNOWN;
        }
    }

    /**
     * Values returned by GetProductStatus and GetSubscriptionStatus.
     */
    private static final int STATUS_UNKNOWN = 0;
    private static final int STATUS_UNPURCHASED = 1;
    private static final int STATUS_PURCHASE_PENDING = 2;
    private static final int STATUS_PURCHASED = 3;

    /**
     * Both values run the same queries and state replacement; only RESTORE reports restore
     * callbacks.
     */
    private enum OwnershipQuery
    {
        REFRESH, RESTORE
    }

    /*
     * C++ interface
     */
    private native void OnInitSucceeded();

    /**
     * These native methods are called only through JniCallbacks on the singleton.
     */
    private native void OnInitFailed();

    private native void OnStoreConnected();

    private native void OnStoreDisconnected();

    private native void OnInventorySucceeded();

    private native void OnInventoryFailed();

    private native void OnBuySuccessful(String productID);

    private native void OnBuyFailed(String productID, int reason);

    private native void OnBuyPending(String productID);

    /**
     * Receives in-app ids followed by subscription ids, built in queryOwnership.
     */
    private native void OnRestoreSucceeded(String[] restored_ids);

    private native void OnRestoreFailed();

    private native void OnStoreCountry(String countryCode);
}
