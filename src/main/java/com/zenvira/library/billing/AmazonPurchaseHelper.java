/*
 * Wraps the Amazon Appstore in-app purchasing service behind the PurchaseHelper interface and
 * keeps its results in memory. initIAP registers this object as the store listener and requests
 * user data and purchase history; the store answers later through the on...Response callbacks,
 * which fill the product inventory and the receipt map keyed by SKU. Each store request sets a
 * shared busy flag and each callback clears it. Purchase queries read the receipt map and can also
 * read a per-SKU flag kept in default shared preferences. Purchase and history responses send a
 * local PURCHASES_UPDATED broadcast to receivers registered here.
 */
package com.zenvira.library.billing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AmazonPurchaseHelper implements PurchaseHelper, PurchasingListener
{
    /**
     * Intent action sent through LocalBroadcastManager after every purchase response and every
     * purchase-updates response, whatever its status.
     */
    public static final String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";
    public static final String TAG = "AmazonPurchaseHelper";
    /**
     * Stays null until the first successful product-data response. Every getter treats null as "no
     * store info" and returns an empty or false result.
     */
    private Map<String, Product> amazonInventory = null;
    /**
     * Receipts keyed by SKU. A later receipt for the same SKU replaces the earlier one, and
     * entries are only ever added, never removed.
     */
    private Map<String, Receipt> amazonPurchases = new HashMap<>();

    private Context appContext;
    /**
     * One flag shared by every request. Each request sets it and each callback clears it, so with
     * requests overlapping it reflects whichever callback ran last.
     */
    private boolean amazonStoreBusy = false;

    /**
     * Records a product-info request made before user data arrived. onUserDataResponse replays it
     * once.
     */
    private boolean iapRequestInfo = false;
    /**
     * Becomes true only on a successful user-data response. initIAP resets it to false.
     */
    private boolean iapAvailable = false;
    private String iapKey = "";
    /**
     * SKUs registered through addAppStoreProduct. Duplicates are kept here and collapse into a set
     * when product data is requested.
     */
    private List<String> iapProducts = new ArrayList<>();
    private String currentUserID = "";
    /**
     * Returned by getRecentPurchase and reset to empty by clearRecentPurchase.
     */
    private String _recentPurchase = "";
    /**
     * Listeners notified by registerPurchasesReceiver. addPurchaseListener keeps this list free of
     * nulls and duplicates.
     */
    private ArrayList<PurchaseUpdateListener> _listeners = new ArrayList<>();

    public AmazonPurchaseHelper(Context context)
    {
        if(context == null)
            throw new IllegalArgumentException("Context must not be null.");

        // Keeps the application context rather than the caller's context, so preferences and the
        // broadcast manager are not tied to one Activity's lifetime.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Purchase cache entries live in the default shared preferences under "appstore." plus the
     * SKU. For example, SKU "gold" maps to key "appstore.gold".
     */
    private void removeCachedPurchase(String sku)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if( prefs == null )
            return;

        final String key = "appstore." + sku;
        prefs.edit().remove(key).apply();
    }

    private void savePurchaseInCache(String sku)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if( prefs == null )
            return;

        final String key = "appstore." + sku;
        // apply() writes to disk asynchronously, but the in-memory preferences see the value at
        // once, so isPurchaseCached returns true on the next call.
        prefs.edit().putBoolean(key, true).apply();
    }

    private boolean isPurchaseCached(String sku)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if( prefs == null )
            return false;

        final String key = "appstore." + sku;
        // A SKU that was never cached reads as false.
        return prefs.getBoolean(key, false);
    }

    @Override
    public void addAppStoreProduct(String productID)
    {
        Log.d(TAG, "Java::addAppStoreProduct - " + productID);
        iapProducts.add(productID);
    }

    @Override
    public void addPurchaseListener(PurchaseUpdateListener listener)
    {
        if( listener == null )
            return;

        // Ignoring duplicates means each listener gets one onPurchasesUpdated call per
        // notification.
        if( _listeners.contains(listener))
            return;

        _listeners.add(listener);
    }

    @Override
    public void clearPurchasesUpdated()
    {
        // Not used on this platform
    }

    @Override
    public void clearRecentPurchase()
    {
        _recentPurchase = "";
    }

    @Override
    public String getAppStoreInfoDescription(String productID)
    {
        // Returns an empty string when the inventory has not arrived yet or the SKU is not in it.
        String description = "";
        if(amazonInventory != null)
        {
            Product item = amazonInventory.get(productID);
            if(item != null)
            {
                description = item.getDescription();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoDescription: " + productID + " = " + description);
        return description;
    }

    @Override
    public String getAppStoreInfoPrice(String productID)
    {
        String price = "";
        if(amazonInventory != null)
        {
            Product item = amazonInventory.get(productID);
            if(item != null)
            {
                // The price is turned into a string by concatenation. The same empty-string
                // fallback applies as for the description.
                price = item.getPrice() + "";
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoPrice: " + productID + " = " + price);
        return price;
    }

    @Override
    public JSONObject getAppStoreReceipt(String productId)
    {
        if(amazonPurchases == null)
            return null;

        // Unlike hasPurchase, this returns a receipt even when it is canceled.
        Receipt purchase = amazonPurchases.get(productId);
        if(purchase == null)
            return null;

        return purchase.toJSON();
    }

    @Override
    public List<String> getProductSkus()
    {
        // Builds a fresh list, so callers can change it without touching the inventory. The list
        // is empty before the first successful product-data response.
        ArrayList<String> list = new ArrayList<>();
        if(amazonInventory == null)
            return list;

        list.addAll(amazonInventory.keySet());

        return list;
    }

    @Override
    public int getPurchasesCount()
    {
        // The count covers every stored receipt, including canceled ones stored by
        // onPurchaseResponse.
        return amazonPurchases != null ? amazonPurchases.size() : 0;
    }

    @Override
    public String getRecentPurchase()
    {
        return _recentPurchase;
    }

    @Override
    public boolean haveAppStoreInfo(String productID)
    {
        boolean result = false;
        if(amazonInventory != null)
        {
            Product item = amazonInventory.get(productID);
            result = (item != null);
        }

        Log.d(TAG, "Java::haveAppStoreInfo: " + productID + " = " + result);
        return result;
    }

    public boolean hasPurchase(String productId)
    {
        if(amazonPurchases == null)
            return false;

        Receipt receipt = amazonPurchases.get(productId);
        if(receipt == null)
            return false;

        // A receipt that is present but canceled counts as not purchased.
        return !receipt.isCanceled();
    }

    @Override
    public boolean haveAppStorePurchased(String productID, boolean useOnlyLocal)
    {
        boolean result = false;
        // With useOnlyLocal false, a SKU cached in an earlier call or run returns true at once,
        // without consulting the receipts held in memory.
        if(!useOnlyLocal && isPurchaseCached(productID))
        {
            result = true;
            Log.d(TAG, "Java::haveAppStorePurchased: " + productID + " = " + result + " (cached)");
            return result;
        }

        if(amazonInventory == null && amazonPurchases == null)
        {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productID + " = " + result + " (inventory unavailable)");
            return result;
        }

        result = hasPurchase(productID);
        if(result)
        {
            if( !useOnlyLocal )
            {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productID + " = " + result + " (inventory available and caching value)");
                // Only positive results are written to the cache. A false result is never stored,
                // so it is checked again on every call.
                savePurchaseInCache(productID);
            }
            else
            {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productID + " = " + result + " (inventory available)");
            }
        }
        else
        {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productID + " = " + result + " (not found in inventory)");
        }

        return result;
    }

    @Override
    public boolean haveAppStorePurchased(String productID)
    {
        // The one-argument form consults the preference cache first.
        return haveAppStorePurchased(productID, false);
    }

    @Override
    public boolean havePurchasedSubscription()
    {
        if(amazonPurchases == null)
            return false;

        Set<String> keys = amazonPurchases.keySet();
        for(String key : keys)
        {
            Receipt purchase = amazonPurchases.get(key);
            if(purchase == null)
                continue;

            // Returns true on the first receipt of SUBSCRIPTION type. Its canceled state is not
            // checked here.
            if( purchase.getProductType() == ProductType.SUBSCRIPTION )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean haveSubscriptions()
    {
        if(amazonInventory == null)
            return false;

        Set<String> keys = amazonInventory.keySet();
        for(String key : keys)
        {
            Product purchase = amazonInventory.get(key);
            if(purchase == null)
                continue;

            // Returns true if any product the store offers is a subscription, whether or not it
            // was bought.
            if( purchase.getProductType() == ProductType.SUBSCRIPTION )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void initIAP(String key)
    {
        // The key is only checked for presence. A null or empty key stops setup and leaves
        // iapAvailable false, so no store requests are made.
        this.iapKey = key;
        Log.d(TAG, "Java::initIAP - initIAP (enabled)");

        iapAvailable = false;
        if(iapKey == null || iapKey.length() == 0)
        {
            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;
        }

        Log.d(TAG, "Java::initIAP - Registering Amazon Purchasing Observer");
        // The listener has to be registered before the requests, so their answers reach this
        // object's callbacks. getUserData leads to onUserDataResponse, which marks the store
        // available. getPurchaseUpdates(true) asks for the full purchase history, which
        // onPurchaseUpdatesResponse loads into amazonPurchases.
        amazonStoreBusy = true;
        PurchasingService.registerListener(appContext, this);
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isAppStoreAvailable()
    {
        Log.d(TAG, "Java::isAppStoreAvailable - " + iapAvailable);
        return iapAvailable;
    }

    @Override
    public boolean isAppStoreBusy()
    {
        Log.d(TAG, "Java::isAppStoreBusy - " + amazonStoreBusy);
        return amazonStoreBusy;
    }

    @Override
    public boolean isPurchasesUpdated()
    {
        // Always false here. Purchase changes are signalled by the PURCHASES_UPDATED broadcast
        // instead of a polled flag.
        return false;
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        // Needs finished setup and received inventory. It is then true only if at least one
        // offered product is a subscription.
        if(!iapAvailable)
            return false;

        if(amazonInventory == null)
            return false;

        return haveSubscriptions();
    }

    @Override
    public void onAppStorePurchasesUpdated()
    {
        Log.d(TAG, "java::onAppStorePurchasesUpdated");
        // LocalBroadcastManager delivers only to receivers registered in this app's process, here
        // through registerPurchasesReceiver.
        Intent intent = new Intent(PURCHASES_UPDATED);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response)
    {
        // The busy flag is cleared whatever the status, so a failed request does not leave the
        // store marked busy.
        amazonStoreBusy = false;
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "java::onItemDataResponse - SUCCESSFUL");

                // A successful response replaces the whole inventory, so a forced refresh drops
                // products the store no longer returns. On FAILED or NOT_SUPPORTED the previous
                // inventory is kept.
                amazonInventory = response.getProductData();
                Set<String> keys = amazonInventory.keySet();
                for(String key : keys)
                {
                    Product item = amazonInventory.get(key);
                    if(item == null)
                        continue;

                    Log.v(TAG, String.format(
                            "Java::onItemDataResponse - Item: %s\n Type: %s\n SKU: %s\nPrice: %s\n Description: %s\n",
                            item.getTitle(),
                            item.getProductType(),
                            item.getSku(),
                            item.getPrice().toString(),
                            item.getDescription()));
                }

                break;

            case FAILED:
                Log.d(TAG, "java::onItemDataResponse - FAILED");

                // A failed request only logs the SKUs the store rejected. The inventory is left
                // unchanged.
                final Iterator<String> unavailableSkus = response.getUnavailableSkus().iterator();
                while (unavailableSkus.hasNext())
                {
                    Log.v(TAG, "Java::onItemDataResponse - Unavailable SKU:" + unavailableSkus.next());
                }
                break;

            case NOT_SUPPORTED:
                Log.d(TAG, "java::onItemDataResponse - NOT_SUPPORTED");

                break;

            default:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        amazonStoreBusy = false;
        Log.d(TAG, "Java::onPurchaseResponse - " + response);

        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL)
        {
            final Receipt receipt = response.getReceipt();
            final String sku = receipt.getSku();
            final String receiptId = receipt.getReceiptId();

            // A new purchase is stored and then reported as FULFILLED to the store.
            // ALREADY_PURCHASED below only records the receipt and reports no fulfillment.
            amazonPurchases.put(sku, receipt);
            Log.d(TAG, "Java:onPurchaseResponse - purchase completed for sku: " + sku);
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
        }
        else if(status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
        {
            // Already own the product
            final Receipt receipt = response.getReceipt();
            final String sku = receipt.getSku();

            amazonPurchases.put(sku, receipt);
            Log.d(TAG, "Java:onPurchaseResponse - already entitled for sku: " + sku);
        }
        else
        {
            Log.d(TAG, "Java:onPurchaseResponse - purchase failed or invalid sku.");
        }

        // The broadcast goes out for every status, failures included, so receivers waiting on a
        // purchase are always told it finished.
        onAppStorePurchasesUpdated();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        amazonStoreBusy = false;

        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:
                Log.d(TAG, "Java::onPurchaseResponse - SUCCESSFUL");

                // Only non-canceled ENTITLED and SUBSCRIPTION receipts are added. Other product
                // types are skipped. A SKU already in the map is not removed when its receipt is
                // now canceled.
                for(final Receipt receipt : response.getReceipts())
                {
                    if(!receipt.isCanceled())
                    {
                        final ProductType productType = receipt.getProductType();
                        if (productType == ProductType.ENTITLED)
                        {
                            Log.d(TAG, "Java::onPurchaseUpdateResponse - purchase restored for sku: " + receipt.getSku());
                            amazonPurchases.put(receipt.getSku(), receipt);
                        }
                        else if (productType == ProductType.SUBSCRIPTION)
                        {
                            Log.d(TAG, "Java::onPurchaseUpdateResponse - subscription restored for sku: " + receipt.getSku());
                            amazonPurchases.put(receipt.getSku(), receipt);
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Ignoring cancelled receipt: " + receipt.getSku());
                    }
                }
                break;
            case FAILED:
                Log.d(TAG, "Java::onPurchaseResponse - FAILED");
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "Java::onPurchaseResponse - NOT SUPPORTED");
                break;
        }

        // Receivers are notified for every status, including FAILED and NOT_SUPPORTED.
        onAppStorePurchasesUpdated();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response)
    {
        // Cleared first, then set again on success because a new purchase-updates request is sent
        // below.
        amazonStoreBusy = false;

        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        if (status == UserDataResponse.RequestStatus.SUCCESSFUL)
        {
            iapAvailable = true;
            currentUserID = response.getUserData().getUserId();
            Log.d(TAG, "Java::onGetUserIdResponse - Got user id: " + currentUserID);

            amazonStoreBusy = true;
            // History is requested again now that the user is known, on top of the request initIAP
            // already sent.
            PurchasingService.getPurchaseUpdates(true);

            if(iapRequestInfo)
            {
                Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                // The flag is cleared before the replay, so a later user-data response does not
                // repeat the request. With iapAvailable now true, requestAppStoreInfo will not set
                // the flag again.
                iapRequestInfo = false;
                requestAppStoreInfo();
            }
        }
        else
        {
            Log.d(TAG, "Java::onGetUserIdResponse - Failed to get user id.");
        }
    }

    @Override
    public boolean openSubManager(Context context, String productId)
    {
        boolean result = false;

        if(context == null)
            return result;

        try
        {
            // Open amazon app store to this apps sub list where they can manage subscriptions
            final Intent myAppsIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("amzn://apps/library/subscriptions"));

            // If no app handles the amzn URI, startActivity throws and the catch below only logs
            // the error.
            context.startActivity(myAppsIntent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to open sub manager uri: " + e.getMessage());
        }

        return result;
    }

    @Override
    public boolean purchaseAppStoreProduct(Activity activity, String productID)
    {
        // Returns true as soon as the request is sent. The outcome arrives later through
        // onPurchaseResponse and the PURCHASES_UPDATED broadcast.
        boolean result = true;
        Log.d(TAG, "Java::purchaseAppStoreProduct - Initiated amazon purchase request with sku: " + productID);

        amazonStoreBusy = true;
        PurchasingService.purchase(productID);

        return result;
    }

    @Override
    public boolean purchaseSubscription(Activity activity, String productID)
    {
        boolean result = true;
        Log.d(TAG, "Java::purchaseAppStoreProduct - Initiated amazon purchase request with sku: " + productID);
        amazonStoreBusy = true;
        // Subscriptions use the same store purchase call as one-off products, so the response goes
        // through onPurchaseResponse too.
        PurchasingService.purchase(productID);

        return result;
    }

    @Override
    public void registerPurchasesReceiver(BroadcastReceiver receiver)
    {
        if(receiver == null)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(PURCHASES_UPDATED);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

        // Every listener added through addPurchaseListener is notified as soon as a receiver is
        // registered.
        for( int i = 0; i < _listeners.size(); i++ )
        {
            PurchaseUpdateListener listener = _listeners.get(i);
            listener.onPurchasesUpdated();
        }
    }

    @Override
    public void removePurchaseListener(PurchaseUpdateListener listener)
    {
        if(listener == null)
            return;

        _listeners.remove(listener);
    }

    @Override
    public void requestAppStoreInfo()
    {
        requestAppStoreInfo(false);
    }

    @Override
    public void requestAppStoreInfo(boolean force)
    {
        // Nothing is requested until at least one SKU has been added through addAppStoreProduct.
        if(iapProducts == null || iapProducts.size() == 0)
        {
            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }

        if(!iapAvailable)
        {
            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            // Before setup completes, the request is only remembered. onUserDataResponse replays
            // it once user data succeeds.
            iapRequestInfo = true;
            return;
        }

        // An existing non-empty inventory is reused unless force is true. An empty inventory is
        // always requested again.
        if(!force && amazonInventory != null && amazonInventory.size() > 0)
        {
            Log.e(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        Log.d(TAG, "Java::requestAppStoreInfo - Validating skus with amazon: " + iapProducts.toString());
        amazonStoreBusy = true;
        // The HashSet drops duplicate SKUs. For example, added products ["a", "b", "a"] are sent
        // as the set {a, b}.
        final Set<String> productSkus = new HashSet<>(iapProducts);
        PurchasingService.getProductData(productSkus);
        Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");
    }

    @Override
    public void resetAllPurchases() {
        /* Not Used */
    }

    @Override
    public void resetAppStorePurchase(String sku) {
        /* Not Used */
    }

    @Override
    public void restoreAppStorePurchases()
    {
        Log.d(TAG, "Java::restoreAppStorePurchases");
        amazonStoreBusy = true;
        // The answer arrives in onPurchaseUpdatesResponse, which adds restored receipts and sends
        // the PURCHASES_UPDATED broadcast.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void unregisterPurchasesReceiver(BroadcastReceiver receiver)
    {
        if(receiver == null)
            return;

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date date, int count)
    {
        // Returns null on this platform whatever the date or count.
        return null;
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date date)
    {
        return null;
    }
}
