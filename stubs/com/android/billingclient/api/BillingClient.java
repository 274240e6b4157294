// Stand-in for Google Play Billing Library com.android.billingclient.api.BillingClient. No Play Store:
// the connection always succeeds; the store answers product details for the ids asked (no price is
// known: the formatted price is empty); it owns no purchases; every purchase flow ends unpaid
// (USER_CANCELED). Only a test's own call to recordTestPurchase(...) puts a purchase in the store; the
// app never calls it. All answers arrive asynchronously on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {

    /**
     * Only five of the library's response codes are defined here; their values match the Play
     * Billing Library's.
     */
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {}
    }

    /** The stand-in store's owned purchases (as JSON) with their product type; shared by all clients. */
    private static final List<Object[]> STORE = new ArrayList<>();
    private static final List<BillingClient> CONNECTED = new CopyOnWriteArrayList<>();
    private static int orderCounter = 0;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    /**
     * Test hook (never called by the app): records a paid purchase of productId in the stand-in
     * store, as if bought elsewhere (unacknowledged), and tells connected clients' purchase listeners.
     * Returns the purchase token.
     */
    public static String recordTestPurchase(String productId, String productType) {
        String token;
        synchronized (STORE) {
            orderCounter++;
            token = "test-token-" + orderCounter + "-" + productId;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "TEST.ORDER-" + orderCounter);
                json.put("productId", productId);
                json.put("productIds", new JSONArray().put(productId));
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", token);
                json.put("acknowledged", false);
                STORE.add(new Object[]{json, productType == null ? ProductType.INAPP : productType});
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (BillingClient client : CONNECTED) {
            final List<Purchase> owned = client.ownedPurchases(null);
            client.post(() -> client.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), owned));
        }
        return token;
    }

    /** Test hook (never called by the app): empties the stand-in store. */
    public static void clearTestPurchases() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        if (!CONNECTED.contains(this)) CONNECTED.add(this);
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
        CONNECTED.remove(this);
        mainHandler.removeCallbacksAndMessages(null);
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        // Only SUBSCRIPTIONS is reported as supported here, whereas the real client answers each
        // feature from the Play service.
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            details.add(new ProductDetails(p.getProductId(), p.getProductType(), p.getProductId(), "", ""));
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), new ArrayList<>()));
            return;
        }
        final List<Purchase> owned = ownedPurchases(params.getProductType());
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /** The flow opens and the user leaves it unpaid: the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        boolean removed = false;
        synchronized (STORE) {
            for (int i = 0; i < STORE.size(); i++) {
                if (token != null && token.equals(((JSONObject) STORE.get(i)[0]).optString("purchaseToken"))) {
                    STORE.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        final BillingResult r = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.")
                : removed ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        post(() -> listener.onConsumeResponse(r, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean found = false;
        synchronized (STORE) {
            for (Object[] entry : STORE) {
                JSONObject json = (JSONObject) entry[0];
                if (params.getPurchaseToken() != null && params.getPurchaseToken().equals(json.optString("purchaseToken"))) {
                    try {
                        json.put("acknowledged", true);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    found = true;
                }
            }
        }
        final BillingResult r = !ready ? result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.")
                : found ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    private List<Purchase> ownedPurchases(String productType) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (STORE) {
            for (Object[] entry : STORE) {
                if (productType == null || productType.equals(entry[1])) {
                    try {
                        // The signature is empty here, whereas Play signs the JSON of each
                        // purchase it returns.
                        owned.add(new Purchase(entry[0].toString(), ""));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return Collections.unmodifiableList(owned);
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * Does nothing here, whereas the library's builder turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }
}
