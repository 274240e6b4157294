/*
 * Drives Play Billing for the app's store code. The constructor builds the client and connects; on
 * success the listener hears onBillingClientSetupFinished and the owned purchases are loaded.
 * Every later request goes through executeServiceRequest, which reconnects first when the service
 * has dropped. Lists from queryPurchases pass through signature checks in onQueryPurchasesFinished
 * before they reach the listener, and the client's own onPurchasesUpdated only starts that query
 * again, without passing on the list it was given.
 */
package com.zenvira.library.billing.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenvira.library.Log;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one Play Billing client connection for GooglePurchaseHelper and reports back through
 * {@link BillingUpdatesListener}. Every answer of the client arrives on the main thread.
 *
 * The owned purchase list is always read from the store (queryPurchases): after a purchase flow,
 * whether it ended paid, cancelled or failed, the list is queried again and handed to
 * onPurchasesUpdated, so the listener always sees the full set of owned purchases. Only purchases
 * whose signature verifies against the app's public key are handed on.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public static final String TAG = "BillingManager";

    /** Response code before the connection answered. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Built once in the constructor and never replaced; destroy ends its connection.
     */
    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mListener;
    /** The app's licence key for Play (base64 X.509 RSA public key) that purchases are verified against. */
    private final String mBase64PublicKey;
    /**
     * Set to true only when setup answers OK, and cleared on disconnect and in destroy;
     * executeServiceRequest reads it to decide whether to reconnect.
     */
    private boolean mIsServiceConnected;
    /**
     * Holds the latest setup response, OK or an error, once the connection has answered.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Context context, String base64PublicKey, BillingUpdatesListener listener) {
        // Checked up front, because a null listener would otherwise fail later inside a billing
        // callback.
        if (context == null || listener == null) {
            throw new IllegalArgumentException("Context and listener must not be null.");
        }
        mBase64PublicKey = base64PublicKey;
        mListener = listener;
        // The application context is preferred, so the client does not hold on to an activity.
        // Pending purchases are enabled, so purchases that are paid later can come through with a
        // pending state.
        mBillingClient = BillingClient.newBuilder(context.getApplicationContext() != null ? context.getApplicationContext() : context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        Log.d(TAG, "Starting setup.");
        // Connects at once: on success the listener hears about setup from this action, and on
        // failure it hears from inside the connection callback.
        startServiceConnection(() -> {
            // Setup finished: tell the listener, then load the purchases the user already owns.
            mListener.onBillingClientSetupFinished();
            Log.d(TAG, "Setup successful. Querying inventory.");
            queryPurchases();
        });
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);
                // Stored before branching, so the listener can read the code in either case.
                mBillingClientResponseCode = responseCode;
                // On failure the listener is told that setup finished even when the attempt was
                // started by a later request, and that request does not run.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // The waiting request runs only on a good connection.
                        executeOnSuccess.run();
                    }
                } else {
                    // The listener reads the failure through getBillingClientResponseCode().
                    mListener.onBillingClientSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag drops here; the next request through executeServiceRequest starts
                // a new connection.
                mIsServiceConnected = false;
            }
        });
    }

    /** Runs the request now if connected, else after reconnecting. */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // Each call made while disconnected starts its own connection attempt, with this
            // request as its success action.
            startServiceConnection(runnable);
        }
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public boolean areSubscriptionsSupported() {
        // A synchronous check on the client; any code other than OK counts as not supported.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public void queryProductDetailsAsync(final String productType, final List<String> productIds,
                                         final ProductDetailsResponseListener listener) {
        // The product list is built inside the request, so it is sent after a reconnect when one
        // was needed.
        executeServiceRequest(() -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            // Every id is tagged with the one productType given.
            for (String id : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(productType)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            mBillingClient.queryProductDetailsAsync(params, listener);
        });
    }

    /** Queries one-time products and, where supported, subscriptions; reports the union. */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            // Shared by both nested callbacks, which run one after the other, so the in-app
            // results are already in it when the subscription results are added.
            final List<Purchase> result = new ArrayList<>();
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (inappResult, inappPurchases) -> {
                        // An in-app error ends the query with an empty list and the error result,
                        // and subscriptions are not asked for.
                        if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "queryPurchases() got an error response code: " + inappResult.getResponseCode());
                            onQueryPurchasesFinished(inappResult, result);
                            return;
                        }
                        result.addAll(inappPurchases);
                        // Without subscription support, the in-app list is the answer and is
                        // reported with the in-app result.
                        if (!areSubscriptionsSupported()) {
                            onQueryPurchasesFinished(inappResult, result);
                            return;
                        }
                        mBillingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                                (subsResult, subsPurchases) -> {
                                    if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        result.addAll(subsPurchases);
                                    } else {
                                        Log.e(TAG, "Got an error response trying to query subscription purchases: " + subsResult.getResponseCode());
                                    }
                                    // Reported even after a subscription error, so the in-app
                                    // purchases still reach the listener and the error shows only
                                    // in the log.
                                    onQueryPurchasesFinished(subsResult, result);
                                });
                    });
        });
    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // The response code is only logged; the listener gets the verified list in every case, and
        // that list is empty after an in-app error.
        Log.d(TAG, "Query purchases finished with code " + result.getResponseCode() + ", " + purchases.size() + " purchases.");
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (verifyPurchase(purchase)) {
                verified.add(purchase);
            } else {
                Log.w(TAG, "Purchase signature does not verify, ignored: " + purchase.getOriginalJson());
            }
        }
        // Wrapped as unmodifiable so that the listener cannot change the list.
        mListener.onPurchasesUpdated(Collections.unmodifiableList(verified));
    }

    /** SHA1withRSA signature of the purchase's original JSON, checked against the public key. */
    private boolean verifyPurchase(Purchase purchase) {
        PublicKey key;
        try {
            // The key is decoded again for every purchase, and a key that fails to decode rejects
            // every purchase.
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
            Log.e(TAG, "The public key does not decode, no purchase can be verified: " + e);
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signed data is the purchase's original JSON, taken as UTF-8 bytes.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // The store's signature is base64 and is decoded before the check; any exception
            // counts as not verified.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    public void initiatePurchaseFlow(final Activity activity, final ProductDetails productDetails) {
        executeServiceRequest(() -> {
            BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            String offerToken = BillingInventory.getProductOfferToken(productDetails);
            // An empty token is left out of the params, so a product without an offer launches
            // with no token set.
            if (offerToken.length() != 0) {
                product.setOfferToken(offerToken);
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(product.build()))
                    .build();
            // A successful launch reports its outcome later through onPurchasesUpdated.
            BillingResult result = mBillingClient.launchBillingFlow(activity, flowParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Failed to launch billing flow: " + result.getResponseCode() + " " + result.getDebugMessage());
                // The owned list is read again here too, so a failed launch still gives the
                // listener a full, current list.
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The purchases argument is only counted for the log; the listener's list always comes
        // from the query below.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchases updated: " + (purchases == null ? 0 : purchases.size()));
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow.");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown response code: " + responseCode);
        }
        // In every case the owned list is read again, so the listener sees what is really owned.
        queryPurchases();
    }

    public void consumeAsync(final String purchaseToken) {
        // The listener gets the token back with the raw response code, whether the consume
        // succeeded or not.
        executeServiceRequest(() -> mBillingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> mListener.onConsumeFinished(token, billingResult.getResponseCode())));
    }

    public void acknowledgePurchase(final Purchase purchase) {
        // Null and already acknowledged purchases are skipped, so this can be called for each
        // owned purchase without repeating work.
        if (purchase == null || purchase.isAcknowledged()) {
            return;
        }
        // The outcome is only logged, and the listener is not told.
        executeServiceRequest(() -> mBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                billingResult -> Log.d(TAG, "Acknowledge purchase finished with code: " + billingResult.getResponseCode())));
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // After this, any request sees the flag as false and starts a new connection attempt.
        mBillingClient.endConnection();
        mIsServiceConnected = false;
    }
}
