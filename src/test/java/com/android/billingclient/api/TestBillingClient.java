/*
 * Stands in for the Play billing client in tests and answers every call synchronously on the
 * caller's thread. Its answers come from public fields a test sets: catalog holds the products,
 * owned holds the purchases, and there is one response code per kind of call. A test builds
 * products with product and subscription, creates purchases with pay, and sends billing-flow
 * outcomes with finishFlow to the listener given at construction. Queries filter catalog and owned
 * by product type, and acknowledgePurchase records the token and swaps in an acknowledged copy of
 * the purchase. Features outside that path throw UnsupportedOperationException.
 */
package com.android.billingclient.api;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A billing client written among the tests (in the library's package, for its package-private
 * constructors). It answers from the products a test gives it and is unpaid: no purchase exists
 * until a test makes one with pay().
 */
public class TestBillingClient extends BillingClient {
    private final PurchasesUpdatedListener m_listener;
    /** Response codes for successive connection attempts; OK once used up. */
    public final ArrayDeque<Integer> setupCodes = new ArrayDeque<>();
    /**
     * Keyed by the string the queries look up. An entry is returned only when its product type
     * matches the one requested, and purchases of products missing here are never reported.
     */
    public final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    /**
     * pay keeps at most one purchase per product id in this list.
     */
    public final List<Purchase> owned = new ArrayList<>();
    /**
     * Tokens in acknowledgement order, added only when acknowledgeCode is OK; acknowledging the
     * same token twice adds it twice.
     */
    public final List<String> acknowledged = new ArrayList<>();
    public int productQueryCode = BillingResponseCode.OK;
    public int subscriptionQueryCode = BillingResponseCode.OK;
    public int purchaseQueryCode = BillingResponseCode.OK;
    public int acknowledgeCode = BillingResponseCode.OK;
    public int launchCode = BillingResponseCode.OK;
    /**
     * Counts startConnection calls, whether they fail or not.
     */
    public int connections = 0;
    /**
     * Set by endConnection and never cleared, not even by a later startConnection.
     */
    public boolean ended = false;
    /**
     * Kept even when launchCode reports a failure; lastFlowProduct reads it.
     */
    public BillingFlowParams lastFlow;
    /**
     * Counter behind purchase tokens: the first pay("pro", false) yields "token-pro-1", and the
     * next payment for any product uses 2.
     */
    private int m_tokens = 0;

    public TestBillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    public static BillingResult result(int code, int subCode) {
        return BillingResult.newBuilder().setResponseCode(code)
                .setOnPurchasesUpdatedSubResponseCode(subCode).build();
    }

    /**
     * Checked JSON errors become IllegalArgumentException, so the builders below can be called
     * without a throws clause.
     */
    private static ProductDetails details(JSONObject json) {
        try {
            return new ProductDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject price(long micros, String currency) throws JSONException {
        // formattedPrice is the currency code followed by the amount in whole units: 4_990_000
        // micros in USD gives "USD 4.99", and a free phase gives "USD 0.0".
        return new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", currency)
                .put("formattedPrice", currency + " " + micros / 1_000_000.0);
    }

    public static ProductDetails product(String id, String title, long micros, String currency) {
        try {
            // A one-time product whose title also serves as its name.
            return details(new JSONObject().put("productId", id).put("type", ProductType.INAPP)
                    .put("title", title).put("name", title).put("description", "About " + title)
                    .put("oneTimePurchaseOfferDetails", price(micros, currency)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A subscription with a free trial then its recurring price, and with or without a base plan. */
    public static ProductDetails subscription(String id, long micros, String currency, boolean basePlan) {
        try {
            // One offer with two phases: a week at price 0 with recurrenceMode 2, then a monthly
            // charge of micros with recurrenceMode 1. Its token "offer-" + id is what
            // lastFlowProduct should report after that offer is launched.
            JSONObject offer = new JSONObject().put("basePlanId", "monthly")
                    .put("offerIdToken", "offer-" + id).put("offerTags", new JSONArray())
                    .put("pricingPhases", new JSONArray()
                            .put(price(0, currency).put("billingPeriod", "P1W").put("recurrenceMode", 2))
                            .put(price(micros, currency).put("billingPeriod", "P1M").put("recurrenceMode", 1)));
            // An offer without an offerId is the base plan in Play billing, so passing false adds
            // one and the offer is no longer the base plan.
            if (!basePlan)
                offer.put("offerId", "promo");
            return details(new JSONObject().put("productId", id).put("type", ProductType.SUBS)
                    .put("title", id).put("name", id).put("description", "About " + id)
                    .put("subscriptionOfferDetails", new JSONArray().put(offer)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Purchase purchase(String id, String token, boolean pending, boolean acked) {
        try {
            // Pending purchases get purchaseState 4 and all others get 0; the signature is left
            // empty.
            return new Purchase(new JSONObject().put("productIds", new JSONArray().put(id))
                    .put("purchaseToken", token).put("purchaseState", pending ? 4 : 0)
                    .put("acknowledged", acked).toString(), "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The test's payment: the product becomes owned (or pending), unacknowledged. */
    public Purchase pay(String id, boolean pending) {
        // Tokens are unique per client because m_tokens only grows.
        Purchase p = purchase(id, "token-" + id + "-" + (++m_tokens), pending, false);
        // Paying again for the same product replaces its earlier purchase, acknowledged or not,
        // with a new unacknowledged one.
        owned.removeIf(o -> o.getProducts().contains(id));
        owned.add(p);
        return p;
    }

    /** What Play reports after the billing flow: the given purchases, or a failure code. */
    public void finishFlow(BillingResult result, Purchase... purchases) {
        // With no purchases the listener gets null rather than an empty list, as it would for a
        // failed or cancelled flow.
        m_listener.onPurchasesUpdated(result, purchases.length == 0 ? null : List.of(purchases));
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        connections++;
        // Each code is used once, in order, and OK follows once the queue is empty. For example,
        // with setupCodes holding one failure code, the first attempt fails and the second
        // succeeds.
        Integer code = setupCodes.poll();
        listener.onBillingSetupFinished(result(code == null ? BillingResponseCode.OK : code, 0));
    }

    @Override
    public void endConnection() {
        ended = true;
    }

    @Override
    public boolean isReady() {
        // Ready from construction until endConnection, whether or not startConnection was called.
        return !ended;
    }

    @Override
    public int getConnectionState() {
        return ended ? ConnectionState.CLOSED : ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as supported.
        return result(BillingResponseCode.OK, 0);
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        try {
            // The billing config always reports the country "US".
            listener.onBillingConfigResponse(result(BillingResponseCode.OK, 0),
                    new BillingConfig(new JSONObject().put("countryCode", "US").toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        String type = ProductType.INAPP;
        // Each requested product counts only if catalog holds its zza() key with a type equal to
        // its zzb().
        for (Object o : params.zza()) {
            QueryProductDetailsParams.Product p = (QueryProductDetailsParams.Product) o;
            // The type of the last requested product decides which code is reported; an empty
            // request keeps INAPP and so reports productQueryCode.
            type = p.zzb();
            if (catalog.containsKey(p.zza()) && catalog.get(p.zza()).getProductType().equals(type))
                found.add(catalog.get(p.zza()));
        }
        int code = type.equals(ProductType.SUBS) ? subscriptionQueryCode : productQueryCode;
        // The matches are sent even with a failing code, and no product is ever listed as
        // unfetched.
        listener.onProductDetailsResponse(result(code, 0),
                QueryProductDetailsResult.create(found, Collections.emptyList()));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> ofType = new ArrayList<>();
        // Only the first product of each purchase is checked against catalog and the requested
        // type.
        for (Purchase p : owned)
            if (catalog.containsKey(p.getProducts().get(0))
                    && catalog.get(p.getProducts().get(0)).getProductType().equals(params.zza()))
                ofType.add(p);
        // The filtered list is sent along with purchaseQueryCode even when that code is a failure.
        listener.onQueryPurchasesResponse(result(purchaseQueryCode, 0), ofType);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        return result(launchCode, 0);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // A failing acknowledgeCode changes nothing, but it is still reported to the listener.
        if (acknowledgeCode == BillingResponseCode.OK) {
            acknowledged.add(params.getPurchaseToken());
            // Every owned purchase with this token is rebuilt with the same token, acknowledged
            // and with purchaseState 0.
            for (int i = 0; i < owned.size(); i++)
                if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken()))
                    owned.set(i, purchase(owned.get(i).getProducts().get(0), params.getPurchaseToken(), false, true));
        }
        listener.onAcknowledgePurchaseResponse(result(acknowledgeCode, 0));
    }

    /** The first product of the last billing flow, and the offer token it was launched with. */
    public String[] lastFlowProduct() {
        // Needs an earlier launchBillingFlow; while lastFlow is null this throws
        // NullPointerException.
        BillingFlowParams.ProductDetailsParams p = (BillingFlowParams.ProductDetailsParams) lastFlow.zzk().get(0);
        return new String[]{p.zza().getProductId(), p.zzb()};
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Consumption and the alternative-billing, external-offer and in-app-message features
        // below are not used by these tests, and they fail loudly if called.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }
}
