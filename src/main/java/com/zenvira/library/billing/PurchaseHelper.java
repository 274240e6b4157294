/*
 * Declares the contract for an app-store billing back end: availability and product-info queries,
 * purchases and subscriptions, restoring or resetting purchases, and change notification through
 * listeners or broadcast receivers.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public interface PurchaseHelper {
    /**
     * A constant shared by every implementer, namespaced under the library's package.
     */
    String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";

    boolean isAppStoreAvailable();

    boolean isAppStoreBusy();

    void requestAppStoreInfo(boolean force);

    void clearRecentPurchase();

    boolean isPurchasesUpdated();

    void clearPurchasesUpdated();

    void restoreAppStorePurchases();

    String getAppStoreInfoPrice(String productId);
    String getAppStoreInfoDescription(String productId);
    boolean haveAppStoreInfo(String productId);

    void addAppStoreProduct(String productId);

    void addPurchaseListener(PurchaseUpdateListener listener);

    void removePurchaseListener(PurchaseUpdateListener listener);

    void registerPurchasesReceiver(BroadcastReceiver receiver);
    void unregisterPurchasesReceiver(BroadcastReceiver receiver);

    /**
     * Overload of requestAppStoreInfo without the force flag.
     */
    void requestAppStoreInfo();

    void resetAppStorePurchase(String productId);

    void resetAllPurchases();

    boolean haveAppStorePurchased(String productId, boolean alsoNeedVerified);

    /**
     * Overload without the alsoNeedVerified flag.
     */
    boolean haveAppStorePurchased(String productId);

    String getRecentPurchase();

    boolean havePurchasedSubscription();

    boolean purchaseAppStoreProduct(Activity activity, String productId);

    void onAppStorePurchasesUpdated();

    int getPurchasesCount();

    boolean haveSubscriptions();

    List<String> getProductSkus();

    boolean openSubManager(Context activity, String productId);

    boolean purchaseSubscription(Activity activity, String productId);

    JSONObject getAppStoreReceipt(String productId);

    JSONObject getRecentSubPurchaseAfter(Date after);

    JSONObject getRecentSubPurchaseAfter(Date after, int validDurationInSeconds);

    /**
     * The public modifier here is implicit for interface methods.
     */
    public void initIAP(String base64PublicKey);

    public boolean isSubscriptionSupported();

    /**
     * A nested interface is implicitly public and static, so listeners can be implemented without
     * an outer instance.
     */
    public interface PurchaseUpdateListener {
        void onPurchasesUpdated();
    }
}
