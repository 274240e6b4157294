/*
 * Wraps a Google Play BillingManager behind the PurchaseHelper interface as one process-wide
 * instance that keeps product details, owned purchases and available/busy flags in memory. initIAP
 * creates the manager, and its setup callback marks the store available and replays any product
 * query that arrived too early. requestAppStoreInfo queries in-app and subscription details into
 * one shared inventory and then queries purchases. The purchase callback keeps only PURCHASED
 * records, acknowledges them and prunes a per-sku ownership cache held in shared preferences.
 * Query, consume and purchase callbacks all end by sending a local broadcast and calling each
 * registered listener.
 */
package com.zenvira.library.billing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import android.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.billing.google.BillingInventory;
import com.zenvira.library.billing.google.BillingManager;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class will provide limited purchase support through the Google Play service.
 */
public class GooglePurchaseHelper implements PurchaseHelper, BillingManager.BillingUpdatesListener {
	public final static String TAG = "GooglePurchaseHelper";

	/**
	 * Created lazily by sharedInstance and kept for the life of the process.
	 */
	private static GooglePurchaseHelper _purchaseHelper;

	/**
	 * Application context, so the long-lived instance holds no Activity.
	 */
	private final Context _appContext;
	/**
	 * Product ids added by addAppStoreProduct, kept in the order added and with duplicates. Query
	 * results and purchase lookups are filtered against this list.
	 */
	private final List<String> _skus = new ArrayList<>();
	/**
	 * Details of both "inapp" and "subs" products, filled only by query callbacks. Once it holds
	 * any entry, later non-forced queries of both types return early.
	 */
	private final List<ProductDetails> _inventoryAll = new ArrayList<>();
	/**
	 * Only PURCHASED records from the latest onPurchasesUpdated; the whole list is replaced on
	 * each update.
	 */
	private final List<Purchase> _purchases = new ArrayList<>();
	/**
	 * Becomes true only when the setup callback sees response code 0, the Play Billing OK code.
	 */
	private boolean _available;
	/**
	 * Set when an async manager call starts and cleared by the matching callback.
	 */
	private boolean _busy;
	/**
	 * Records a product query made before setup finished, so onBillingClientSetupFinished can
	 * replay it once.
	 */
	private boolean _requestInventory = false;
	/**
	 * Sku of the last purchase flow started; onPurchasesUpdated clears it when no owned purchase
	 * has that sku.
	 */
	private String _recentPurchase = "";
	/**
	 * Set by every onPurchasesUpdated and stays true until clearPurchasesUpdated.
	 */
	private boolean _purchasesUpdated = false;
	private BillingManager _manager;
	/**
	 * Called in registration order by onAppStorePurchasesUpdated; addPurchaseListener keeps out
	 * duplicates.
	 */
	private final ArrayList<PurchaseUpdateListener> _listeners = new ArrayList<>();

	/**
	 * Synchronized so that concurrent first calls create only one instance; the context passed on
	 * later calls is ignored.
	 */
	public static synchronized PurchaseHelper sharedInstance(Context context) {
		if (_purchaseHelper == null) {
			_purchaseHelper = new GooglePurchaseHelper(context);
		}
		return _purchaseHelper;
	}

	private GooglePurchaseHelper(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// Stores only the application context, because the singleton outlives any Activity passed
		// in.
		_appContext = context.getApplicationContext();
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void initIAP(String key) {
		// A null or empty key leaves every flag and the manager as they were.
		if(key == null || key.length() == 0) {
			Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
			return;
		}

		_available = false;
		_busy = false;

		try {
			// Create BillingManager here to use BillingClient.
			Log.d(TAG, "Java::initIAP - initializing Google IAP");
			// _busy stays true until onBillingClientSetupFinished clears it; this is the only
			// place that starts setup.
			_busy = true;
			_manager = new BillingManager(_appContext, key, this);
		}
		catch(Exception e) {
			// If the manager constructor throws, flags are reset so isAppStoreBusy and
			// isAppStoreAvailable both report false.
			Log.e(TAG, "Java::initIAP - Failed to initialize with exception: "  + e.getMessage());
			_available = false;
			_manager = null;
			_busy = false;
		}
	}

	// See PurchaseHelper interface for documentation
	@Override
	 public List<String> getProductSkus() {
		// Ids come from received details, not from _skus, so configured products that the store
		// did not return are missing.
		return BillingInventory.getAllProductIds(_inventoryAll);
	}

	 // See PurchaseHelper interface for documentation
	@Override
	public void addAppStoreProduct(String productSku) {
		if(productSku == null) {
			return;
		}
		Log.d(TAG, "Java::addAppStoreProduct - " + productSku);
		// No duplicate check, so adding the same sku twice sends it twice in later queries.
		_skus.add(productSku);
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void requestAppStoreInfo() {
		requestAppStoreInfo(false);
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void requestAppStoreInfo(boolean forceRefresh) {
		// Clearing here rather than in the typed query stops the "subs" query from wiping results
		// that the "inapp" query added to the same list.
		if(forceRefresh) {
			_inventoryAll.clear();
		}
		requestAppStoreInfo("inapp", _inventoryAll, forceRefresh);
		requestAppStoreInfo("subs", _inventoryAll, forceRefresh);
		// Purchases are queried at once, not after the detail queries; their results come back
		// through onPurchasesUpdated.
		restoreAppStorePurchases();
	}

	/**
	 * Checks, in order: any skus configured, a list given, setup finished and a manager present
	 * (otherwise the query is deferred through _requestInventory), then whether the list is
	 * already filled. Both typed calls can start before either callback runs, so both usually
	 * query on the first request.
	 */
	private void requestAppStoreInfo(final String skuType, final List<ProductDetails> inventory, boolean forceRefresh) {

		if(_skus == null || _skus.size() == 0) {
			Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
			return;
		}

		if(inventory == null) {
			Log.e(TAG, "Java::requestAppStoreInfo - Failed: no local inventory provided to populate.");
			return;
		}

		if(!_available) {
			Log.d(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
			_requestInventory = true;
			return;
		}

		if(_manager == null) {
			Log.d(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
			_requestInventory = true;
			return;
		}

		if(!forceRefresh && inventory.size() > 0) {
			Log.d(TAG, "Java::requestAppStoreInfo - inventory already received");
			return;
		}

		Log.d(TAG, "Java::requestAppStoreInfo " + _skus.size() + " products for skuType: " + skuType);
		_busy = true;

		// Results are added only if their id is in _skus and the list does not already contain an
		// equal ProductDetails. Listeners are notified whether the query succeeded or not.
		_manager.queryProductDetailsAsync(skuType, _skus, (billingResult, productDetailsList) -> {
			if(billingResult.getResponseCode() != 0) {
				Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get inventory for skuType: " + skuType + " (" + billingResult.getDebugMessage() + ")");
			} else {
				Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received inventory size: " + productDetailsList.size() + " for skuType: " + skuType);
				if(productDetailsList.size() > 0) {
					for (int i = 0; i < productDetailsList.size(); i++) {
						ProductDetails productDetails = productDetailsList.get(i);
						String sku = productDetails.getProductId();
						if (!_skus.contains(sku)) {
							Log.d(TAG, "Java::requestAppStoreInfo - Ignoring products with sku: " + sku + " - Not found in local whitelist.");
						} else if (!inventory.contains(productDetails)) {
							Log.d(TAG, "Java::requestAppStoreInfo - Adding product with sku: " + sku);
							inventory.add(productDetails);
						}
					}
					// Runs only when details were received, and checks the cached ownership flags
					// against the current _purchases.
					verifyCachedPurchases();
				}
			}
			Log.d(TAG, "Java::requestAppStoreInfo - Finished query for type: " + skuType + " total inventory size: " + inventory.size());
			// Clearing _busy before notifying lets listeners see the store as idle.
			_busy = false;
			onAppStorePurchasesUpdated();
		});
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void restoreAppStorePurchases() {
		Log.d(TAG, "Java::restoreAppStorePurchases");
		// Without a manager no query is made and no listener is notified.
		if(_manager == null) {
			Log.d(TAG, "Java::restoreAppStorePurchases - Failed: BillingManager has not been setup.");
			return;
		}
		_busy = true;
		// Completion clears _busy in onPurchasesUpdated.
		_manager.queryPurchases();
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean haveAppStorePurchased(String productSku) {
		return haveAppStorePurchased(productSku, false);
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean haveAppStorePurchased(String productSku, boolean ignoreCache) {
		// First check the cache.
		if(!ignoreCache && isPurchaseCached(productSku)) {
			// A cached true is returned without reading _purchases, so it holds until
			// verifyCachedPurchases removes the flag after a later query.
			Log.d(TAG, "Java::haveAppStorePurchased: " + productSku + " = true (cached)");
			return true;
		}

		// The receipt comes from the in-memory PURCHASED records; a hit writes the cache only when
		// ignoreCache is false.
		JSONObject receipt = getAppStoreReceipt(productSku);
		boolean result = receipt != null;
		if(result) {
			if(!ignoreCache) {
				Log.d(TAG, "Java::haveAppStorePurchased: " + productSku + " = true (purchase available and caching value)");
				savePurchaseInCache(productSku);
			} else {
				Log.d(TAG, "Java::haveAppStorePurchased: " + productSku + " = true (purchase available)");
			}
		} else {
			Log.d(TAG, "Java::haveAppStorePurchased: " + productSku + " = false (not found in purchases)");
		}
		return result;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean haveAppStoreInfo(String productSku) {
		// All the info getters read only _inventoryAll, so before details arrive they report the
		// product as absent.
		boolean result = BillingInventory.containsProduct(_inventoryAll, productSku);
		Log.d(TAG, "Java::haveAppStoreInfo: " + productSku + " = " + result);
		return result;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public String getAppStoreInfoDescription(String productSku) {
		String description = BillingInventory.getProductDescription(_inventoryAll, productSku);
		Log.d(TAG, "Java::getAppStoreInfoDescription: " + productSku + " = " + description);
		return description;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public String getAppStoreInfoPrice(String productSku) {
		String priceLabel = BillingInventory.getProductPrice(_inventoryAll, productSku);
		Log.d(TAG, "Java::getAppStoreInfoPrice: " + productSku + " = " + priceLabel);
		return priceLabel;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean isAppStoreAvailable() {
		Log.d(TAG, "Java::isAppStoreAvailable - " + _available);
		return _available;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean isAppStoreBusy() {
		// With no manager no call can be pending, so false is returned whatever _busy holds.
		if(_manager == null) {
			return false;
		}
		Log.d(TAG, "Java::isAppStoreBusy - " + _busy);
		return _busy;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean isSubscriptionSupported() {
		// Needs setup success, client support for subscriptions, and at least one "subs" product
		// in the inventory.
		if(!_available) {
			return false;
		}
		if (_manager == null) {
			return false;
		}
		if(!_manager.areSubscriptionsSupported()) {
			return false;
		}
		return haveSubscriptions();
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean purchaseAppStoreProduct(Activity currentActivity, String productSku) {
		// Checks availability, then the Activity, then that details exist for the sku; only then
		// is the flow started.
		if(!isAppStoreAvailable()) {
			Log.e(TAG, "Java::purchaseAppStoreProduct: " + productSku + " -- Failed: App store unavailable.");
			return false;
		}

		if(currentActivity == null) {
			Log.e(TAG, "Java::purchaseAppStoreProduct: " + productSku + " -- Failed: Activity context is null.");
			return false;
		}

		try {
			Log.d(TAG, "Java::purchaseAppStoreProduct: " + productSku);

			ProductDetails productDetails = BillingInventory.getProductDetails(_inventoryAll, productSku);
			if (productDetails == null) {
				Log.e(TAG, "Java::purchaseAppStoreProduct: " + productSku + " -- Failed: No SkuDetails for sku.");
				return false;
			}

			_busy = true;
			// Recorded before the flow starts; the outcome arrives through onPurchasesUpdated,
			// which clears this value if the sku is not owned.
			_recentPurchase = productSku;
			_manager.initiatePurchaseFlow(
							currentActivity,
							productDetails);
			return true;
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to start purchase flow: " + e.getMessage());
			_busy = false;
		}
		return false;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean purchaseSubscription(Activity currentActivity, String productSku) {
		Log.d(TAG, "Java::purchaseAppStoreSubscription: " + productSku);
		// Subscriptions use the same flow; the product type comes from the ProductDetails found in
		// the inventory.
		return purchaseAppStoreProduct(currentActivity, productSku);
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean haveSubscriptions() {
		if(!_available) {
			return false;
		}
		if(_manager == null) {
			return false;
		}

		if(_inventoryAll == null || _inventoryAll.size() == 0) {
			return false;
		}

		// True on the first entry typed "subs"; null entries are skipped.
		for(int i = 0; i < _inventoryAll.size(); i++) {
			ProductDetails details = _inventoryAll.get(i);
			if (details == null) {
				continue;
			}

			String productType = details.getProductType();
			if (productType.equals("subs")) {
				return true;
			}
		}
		return false;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public int getPurchasesCount() {
		return _purchases != null ? _purchases.size() : 0;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void clearPurchasesUpdated() {
		// Callers clear the flag after handling an update so that the next onPurchasesUpdated can
		// be seen.
		_purchasesUpdated = false;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean isPurchasesUpdated() {
		Log.d(TAG, "Java::isAppStoreAvailable - " + _purchasesUpdated);
		return _purchasesUpdated;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public String getRecentPurchase() {
		return _recentPurchase;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void clearRecentPurchase() {
		_recentPurchase = "";
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean havePurchasedSubscription() {
		if(!_available) {
			return false;
		}
		if(_manager == null) {
			return false;
		}

		if(_inventoryAll == null || _inventoryAll.size() == 0) {
			return false;
		}

		if(_purchases == null || _purchases.size() == 0) {
			return false;
		}

		// A purchase counts only if its first product id is in _skus and its inventory details are
		// typed "subs"; a purchase without details is typed "unknown" and skipped.
		for(int i = 0; i < _purchases.size(); i++) {
			Purchase record = _purchases.get(i);
			String productId = BillingInventory.getFirstProductId(record);
			if(productId == null || productId.length() == 0) {
				continue;
			}
			if(!_skus.contains(productId)) {
				continue;
			}

			ProductDetails details = BillingInventory.getProductDetails(_inventoryAll, productId);
			String productType = details != null ? details.getProductType() : "unknown";
			if(productType.equals("subs")) {
				return true;
			}
		}
		return false;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public JSONObject getRecentSubPurchaseAfter(Date cachedExpirationDate) {
		return getRecentSubPurchaseAfter(cachedExpirationDate, 0);
	}

	@Override
	public JSONObject getRecentSubPurchaseAfter(Date cachedExpirationDate, int expirationWindowHours) {
		if(!havePurchasedSubscription()) {
			return null;
		}

		Purchase recentPurchase = null;
		// A null date gives -1, so every purchase time passes the cutoff. Example: an expiration
		// at hour 1000 with a window of 24 gives a cutoff of hour 976, and only purchases at or
		// after it are kept; a window of 0 leaves the cutoff unchanged.
		long cachedExpiration = cachedExpirationDate != null ? cachedExpirationDate.getTime() : -1;
		if(cachedExpiration > 0 && expirationWindowHours > 0) {
			cachedExpiration -= TimeUnit.HOURS.toMillis(expirationWindowHours);
		}

		for(int i = 0; i < _purchases.size(); i++) {
			Purchase record = _purchases.get(i);
			String productId = BillingInventory.getFirstProductId(record);
			if(productId == null || productId.length() == 0) {
				continue;
			}
			if(!_skus.contains(productId)) {
				continue;
			}

			ProductDetails details = BillingInventory.getProductDetails(_inventoryAll, productId);
			String productType = details != null ? details.getProductType() : "unknown";
			if(!productType.equals("subs")) {
				continue;
			}

			// Compares the raw Purchase time, not the time adjusted by fix.
			if(record.getPurchaseTime() < cachedExpiration) {
				continue;
			}

			// Keeps the latest purchase time; on a tie the record earlier in the list wins.
			if(recentPurchase == null || record.getPurchaseTime() > recentPurchase.getPurchaseTime()) {
				recentPurchase = record;
			}
		}

		String sku = BillingInventory.getFirstProductId(recentPurchase);
		// The result is rebuilt by sku lookup, so its purchaseTime passes through fix like any
		// other receipt.
		return recentPurchase != null ? getAppStoreReceipt(sku) : null;
	}


	// See PurchaseHelper interface for documentation
	@Override
	public JSONObject getAppStoreReceipt(String productSku) {
		if(_purchases == null) {
			Log.d(TAG, "Java::getAppStoreReceipt: " + productSku + " = false (no purchases)");
			return null;
		}
		// Takes the PURCHASED record for the sku and returns its parsed original JSON after fix. A
		// parse failure is logged and gives null.
		Purchase record = BillingInventory.getPurchase(_purchases, productSku);
		if(record != null) {
			try {
				// Sanitize the original JSON data.
				String original = record.getOriginalJson();
				JSONObject purchase = new JSONObject(original);
				fix(purchase);
				return purchase;
			}
			catch (Exception e) {
				Log.e(TAG, "Failed to parse receipt: " + e.getMessage());
			}
		} else {
			Log.i(TAG, "No purchase record exists for sku: " + productSku);
		}
		return null;
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void registerPurchasesReceiver(BroadcastReceiver receiver) {
		if(receiver == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		// The action must match the one sent in onAppStorePurchasesUpdated; LocalBroadcastManager
		// delivers only within this process.
		filter.addAction("com.zenvira.library.PURCHASES_UPDATED");
		LocalBroadcastManager.getInstance(_appContext).registerReceiver(receiver, filter);
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void unregisterPurchasesReceiver(BroadcastReceiver receiver) {
		if(receiver == null) {
			return;
		}
		LocalBroadcastManager.getInstance(_appContext).unregisterReceiver (receiver);
	}


	// See PurchaseHelper interface for documentation
	@Override
	public void resetAllPurchases() {
		if(_manager == null || _purchases == null) {
			return;
		}

		// Consumes each owned purchase in turn through resetAppStorePurchase.
		for(int i = 0; i < _purchases.size(); i++) {
			String productId = BillingInventory.getFirstProductId(_purchases.get(i));
			resetAppStorePurchase(productId);
		}
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void resetAppStorePurchase(String productSku) {
		Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + productSku + " -- Remove this call for production.");
		if(_manager == null || _purchases == null) {
			return;
		}

		Purchase record = BillingInventory.getPurchase(_purchases, productSku);
		if(record != null) {
			_busy = true;
			// The result arrives in onConsumeFinished, which clears _busy and notifies but does
			// not query purchases again.
			_manager.consumeAsync(record.getPurchaseToken());
		}
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void addPurchaseListener(PurchaseUpdateListener listener) {
		// Identity or equals decides duplicates, so the same listener added twice is called once
		// per update.
		if(listener != null && !_listeners.contains(listener))
		{
			_listeners.add(listener);
		}
	}

	// See PurchaseHelper interface for documentation
	@Override
	public void removePurchaseListener(PurchaseUpdateListener listener) {
		if(listener != null)
		{
			_listeners.remove(listener);
		}
	}

	// See PurchaseHelper interface for documentation
	@Override
	public boolean openSubManager(Context context, String productId) {
		if(context == null) {
			return false;
		}
		try {
			StringBuilder url = new StringBuilder("https://play.google.com/store/account/subscriptions");
			String packageName = context.getPackageName();
			// The package parameter is added only when a package name exists, and the sku is added
			// only together with it.
			if(packageName != null && packageName.length() > 0) {
				url.append(String.format(Locale.US, "?package=%s", packageName));
				if(productId != null && productId.length() > 0) {
					url.append(String.format(Locale.US, "&sku=%s", productId));
				}
			}
			Utils.openURL(context, url.toString());
			return true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to open subscription management view: " + e.getMessage());
			return false;
		}
	}

	/**
	 * For an auto-renewing purchase whose productId ends in "_" and a month count, moves
	 * purchaseTime forward in whole periods in GMT until now falls within one period of it.
	 * Example: suffix 3, bought in month 0, now inside month 7: month 3 has passed so the time
	 * moves to 3; month 6 has passed so it moves to 6; month 9 has not, so the stored time is
	 * month 6. A non-numeric suffix throws, which is caught, and the JSON stays unchanged because
	 * it is written only at the end.
	 */
	void fix(JSONObject purchase) {
		if(purchase == null) {
			return;
		}

		try {
			String productId = JsonHelper.getString(purchase, "productId");
			if(productId == null || productId.length() == 0) {
				return;
			}

			long purchaseTime = JsonHelper.getLong(purchase, "purchaseTime");
			if(purchaseTime <= 0) {
				return;
			}

			boolean autoRenews = JsonHelper.getBoolean(purchase, "autoRenewing");
			if(!autoRenews) {
				return;
			}

			int idx = productId.lastIndexOf("_");
			if(idx < 0) {
				return;
			}

			int monthCount = Integer.parseInt(productId.substring(idx + 1));
			if(monthCount == 0) {
				return;
			}

			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(purchaseTime);
			calendar.add(Calendar.MONTH, monthCount);
			long now = System.currentTimeMillis();
			long sub = calendar.getTimeInMillis();
			// Invariant: after each pass sub equals purchaseTime plus one period, so the loop
			// stops at the first period end that is not yet past.
			while(now > sub) {
				calendar.setTimeInMillis(purchaseTime);
				calendar.add(Calendar.MONTH, monthCount);
				purchaseTime = calendar.getTimeInMillis();
				calendar.add(Calendar.MONTH, monthCount);
				sub = calendar.getTimeInMillis();
			}

			JsonHelper.putLong(purchase, "purchaseTime", purchaseTime);
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to fix: " + e.getMessage());
		}
	}

	private boolean isPurchaseCached(String sku) {
		// The cache is the default shared preferences under "appstore." plus the sku; only true is
		// stored, and a missing key means not cached.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
		if(prefs == null) {
			return false;
		}
		return prefs.getBoolean("appstore." + sku, false);
	}

	private void removeCachedPurchase(String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
		if(prefs == null) {
			return;
		}
		String key = "appstore." + sku;
		// apply writes to disk asynchronously, but later reads in this process already see the
		// change.
		prefs.edit().remove(key).apply();
	}

	private void savePurchaseInCache(String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
		if(prefs == null) {
			return;
		}
		String key = "appstore." + sku;
		prefs.edit().putBoolean(key, true).apply();
	}

	/**
	 * Removes the cached flag for any configured sku with no PURCHASED record. Because it runs
	 * after every purchase update, an empty purchase list clears every cached flag.
	 */
	private void verifyCachedPurchases() {
		if(_skus == null || _inventoryAll == null) {
			return;
		}

		for(int i = 0; i < _skus.size(); i++) {
			String sku = _skus.get(i);
			if(!isPurchaseCached(sku)) {
				continue;
			}
			if(!BillingInventory.containsPurchase(_purchases, sku)) {
				Log.d(TAG, "Cached purchase is missing or revoked: " + sku);
				removeCachedPurchase(sku);
			}
		}
	}

	// See BillingUpdatesListener interface for documentation
	@Override
	public void onBillingClientSetupFinished() {
		// A null manager means initIAP failed, so there is nothing to mark available.
		if(_manager == null) {
			_busy = false;
			return;
		}
		int responseCode = _manager.getBillingClientResponseCode();
		if(responseCode != 0) {
			Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + responseCode);
			_busy = false;
			_available = false;
		}
		else {
			Log.d(TAG, "Java::initIAP - Google IAP was setup");
			_available = true;
			_busy = false;
			// The replay goes through the public requestAppStoreInfo with forceRefresh false,
			// which also queries purchases again.
			if(_requestInventory) {
				Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
				_requestInventory = false;
				requestAppStoreInfo();
			}
		}
	}

	// See BillingUpdatesListener interface for documentation
	@Override
	public void onConsumeFinished(String token, int result) {
		// 0 is the Play Billing OK code.
		if(result == 0) {
			Log.i(TAG, "Purchase " + token + " successfully reset.");
		}
		else {
			Log.e(TAG, "Purchase " + token + " was not reset. (result = " + result + ")");
		}
		_busy = false;
		onAppStorePurchasesUpdated();
	}

	// See BillingUpdatesListener interface for documentation
	@Override
	public void onPurchasesUpdated(List<Purchase> purchases) {
		// Cleared first so the list reflects only this update; pending and other non-PURCHASED
		// states are dropped.
		_purchases.clear();
		if(purchases == null || purchases.size() <= 0) {
			Log.d(TAG, "Purchases updated. No purchases found.");
		} else {
			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				int state = purchase.getPurchaseState();
				if(state == Purchase.PurchaseState.PURCHASED) {
					_purchases.add(purchase);
				} else {
					Log.d(TAG, "Ignoring purchase with state: " + state);
				}
			}
			Log.d(TAG, "Purchases updated. " + _purchases.size() + " purchases found.");
		}

		// Clears the recent sku when the flow did not end in an owned purchase, for example when
		// it was cancelled or is still pending.
		if(_recentPurchase != null && _recentPurchase.length() > 0) {
			if(!BillingInventory.containsPurchase(_purchases, _recentPurchase)) {
				clearRecentPurchase();
			}
		}
		if(_manager != null) {
			for(Purchase purchase : _purchases) {
				// Each owned purchase not yet acknowledged is acknowledged here, as Play Billing
				// requires for purchases.
				if(!purchase.isAcknowledged()) {
					Log.d(TAG, "Acknowledging purchase with skus: " + purchase.getProducts());
					_manager.acknowledgePurchase(purchase);
				}
			}
		}
		// The cache is pruned and the flags are set before notifying, so listeners see the final
		// state.
		verifyCachedPurchases();
		_busy = false;
		_purchasesUpdated = true;
		onAppStorePurchasesUpdated();
	}

	@Override
	public void onAppStorePurchasesUpdated() {
		// Send out a change event...
		Intent refreshIntent = new Intent("com.zenvira.library.PURCHASES_UPDATED");
		// The broadcast is sent first, then each listener is called in order on the thread that
		// delivered the callback.
		LocalBroadcastManager.getInstance(_appContext).sendBroadcast(refreshIntent);

		for(int i = 0; i < _listeners.size(); i++) {
			_listeners.get(i).onPurchasesUpdated();
		}
	}
}
