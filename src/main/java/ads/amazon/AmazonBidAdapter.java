/*
 * Wraps the Amazon ad SDK to fetch bids for two slot groups, one named "admob" and one named
 * "mopub". The static initialize call must come first: it registers the SDK with an app id, loads
 * each group's slot ids from JSON in the options, and records per-group counts that isAvailable
 * reads. Each instance then targets one group and ad size. It either loops bids through an SDK
 * fetch manager (start, pause, resume, stop, peek, dispense) or asks for a single bid with
 * refreshBid. Results arrive on this object's onSuccess and onFailure, which pass them to the
 * caller's callback, clear the first-bid flag and log an analytics event.
 */
package ads.amazon;

import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBFetchFactory;
import com.amazon.device.ads.DTBFetchManager;
import com.amazon.device.ads.DTBLogLevel;
import com.amazon.device.ads.DTBSlotType;
import com.amazon.device.ads.MRAIDPolicy;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AmazonBidAdapter implements DTBAdCallback {

    /**
     * Set only by a fully successful initialize, so a failed attempt can be retried; isAvailable
     * returns false until it is set.
     */
    private static boolean initialized = false;
    /**
     * Number of slots registered per group by initialize, as returned by registerSlots; a group
     * counts as available only when its count is above zero.
     */
    private static int admobSlotCount = 0;
    private static int mopubSlotCount = 0;

    private String slotGroupName = "";
    private int width;
    private int height;
    /**
     * Tracks whether the fetch manager is running, so pauseFetch and resumeFetch never stop or
     * start it twice.
     */
    private boolean fetching = false;
    /**
     * True from construction until the first bid result, success or failure, or until
     * clearFirstBid is called.
     */
    private boolean firstBid;

    private DTBAdCallback callback;
    private DTBFetchManager fetchManager;

    public AmazonBidAdapter(String slotGroupName, int width, int height, DTBAdCallback callback){
        // A null group name becomes empty, which startFetch and refreshBid reject with an error
        // log instead of failing on null.
        this.slotGroupName = slotGroupName != null ? slotGroupName : "";
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.firstBid = true;

        // The MRAID settings are static SDK calls, so they are not scoped to this instance; any
        // other group name leaves them untouched.
        if ("mopub".equals(this.slotGroupName)) {
            Log.d("AmazonBidAdapter", "Setting Amazon mraid policy to MoPub.");
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
        } else if ("admob".equals(this.slotGroupName)) {
            Log.d("AmazonBidAdapter", "Setting Amazon mraid policy to AdMob.");
            String[] mraidSupportedVersions = {"1.0","2.0", "3.0"};
            AdRegistration.setMRAIDSupportedVersions(mraidSupportedVersions);
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        }
    }

    // Picks the slot type matching the ad height.
    private DTBSlotType slotTypeFor(int adHeight) {
        // Only the height decides the slot type: for example a height of 250 or more gives
        // SLOT_300_250, 90 to 249 gives SLOT_728_90, and 50 or 60 falls through to SLOT_320_50.
        if (adHeight >= 250) {
            return DTBSlotType.SLOT_300_250;
        } else if (adHeight >= 90) {
            return DTBSlotType.SLOT_728_90;
        }

        return DTBSlotType.SLOT_320_50;
    }

    /**
     * Does nothing until startFetch has created a fetch manager.
     */
    public void dispense() {
        if (null != this.fetchManager) {
            Log.d("AmazonBidAdapter", "Dispensing current admob request.");
            this.fetchManager.dispense();
        }
    }

    public boolean isFetching() {
        // Reports false whenever there is no manager, even if the flag was left set.
        return null != this.fetchManager && this.fetching;
    }

    public boolean isFirstBid() { return this.firstBid; }

    public void pauseFetch() {
        if (null != this.fetchManager && this.fetching) {
            Log.d("AmazonBidAdapter", "Pause Admob FetchManager.");
            this.fetchManager.stop();
            this.fetching = false;
        }
    }

    /**
     * Returns null when no fetch manager exists; otherwise it returns whatever the manager's peek
     * yields.
     */
    public DTBAdResponse peekResponse() {
        if (null != this.fetchManager) {
            Log.d("AmazonBidAdapter", "Peeking current admob request.");
            return this.fetchManager.peek();
        }

        return null;
    }

    /**
     * Forwards through onSuccess rather than straight to the callback, so a peeked bid also clears
     * firstBid and logs a success event. With no callback set, nothing is forwarded and the result
     * is false.
     */
    public boolean peekAndForward() {
        DTBAdResponse response = peekResponse();
        if (null != response && null != this.callback) {
            Log.d("AmazonBidAdapter", "Peek success. Forwarding to callback.");
            onSuccess(response);
            return true;
        }

        return false;
    }

    public void resumeFetch() {
        if (null != this.fetchManager && !this.fetching) {
            Log.d("AmazonBidAdapter", "Resume Admob FetchManager.");
            this.fetchManager.start();
            this.fetching = true;
        }
    }

    /**
     * Builds the fetch manager only on the first call, and only after the group name, ad size,
     * slot group and slot size all check out. Later calls reuse it and just restart it. If any
     * check fails, no manager exists and fetching stays false.
     */
    public void startFetch() {
        if (null == fetchManager) {
            if(this.slotGroupName != null && this.slotGroupName.length() != 0) {
                // The size is rejected only when both sides are zero; a zero width with a nonzero
                // height still passes.
                if(this.width == 0 && this.height == 0) {
                    Log.e("AmazonBidAdapter", "Failed to start fetch manager with invalid ad size.");
                } else {
                    AdRegistration.SlotGroup group = AdRegistration.getSlotGroup(this.slotGroupName);
                    if(group == null) {
                        Log.e("AmazonBidAdapter", "Failed to start fetch manager with invalid group name: " + this.slotGroupName);
                    } else {
                        DTBAdSize size = group.getSizeBySlotType(slotTypeFor(this.height));
                        if(size == null) {
                            Log.e("AmazonBidAdapter", "Failed to start fetch manager with invalid DTBAdSize.");
                        } else {
                            Log.d("AmazonBidAdapter", "Starting Admob FetchManager.");
                            DTBAdRequest request = createRequest(new DTBAdSize[]{size});
                            // The manager is registered with the factory under the "admob" key,
                            // and stopFetch removes it under that same key.
                            this.fetchManager = DTBFetchFactory.getInstance().createFetchManager("admob", request);
                        }
                    }
                }
            } else {
                Log.e("AmazonBidAdapter", "Failed to start fetch manager with invalid group id.");
            }
        }

        if(null != this.fetchManager) {
            this.fetchManager.start();
            this.fetching = true;
        }
    }

    /**
     * Unlike pauseFetch, this discards the manager, so the next startFetch builds a new request
     * from the current group and size.
     */
    public void stopFetch() {
        if (null != this.fetchManager) {
            Log.d("AmazonBidAdapter", "Stopping Admob FetchManager.");
            this.fetchManager.stop();
            this.fetching = false;
            DTBFetchFactory.getInstance().removeFetchManager("admob");
            this.fetchManager = null;
        }
    }

    /**
     * Sends one bid request with this adapter as its callback, without a fetch manager. It runs
     * the same checks as startFetch, and the result comes back later through onSuccess or
     * onFailure.
     */
    public void refreshBid() {
        if(this.slotGroupName != null && this.slotGroupName.length() != 0) {
            if(this.width == 0 && this.height == 0) {
                Log.e("AmazonBidAdapter", "Failed to load bid with invalid ad size.");
            } else {
                AdRegistration.SlotGroup group = AdRegistration.getSlotGroup(this.slotGroupName);
                if(group == null) {
                    Log.e("AmazonBidAdapter", "Failed to load bid with invalid group name: " + this.slotGroupName);
                } else {
                    DTBAdSize size = group.getSizeBySlotType(slotTypeFor(this.height));
                    if(size == null) {
                        Log.e("AmazonBidAdapter", "Failed to load bid with invalid DTBAdSize.");
                    } else {
                        Log.d("AmazonBidAdapter", "Amazon refreshing bid. First bid: " + this.firstBid);
                        DTBAdRequest request = createRequest(size);
                        request.loadAd(this);
                    }
                }
            }
        } else {
            Log.e("AmazonBidAdapter", "Failed to start fetch manager with invalid group id.");
        }
    }

    public void clearFirstBid() {
        this.firstBid = false;
    }

    /**
     * Sizes are set only when the array is non-null; a request built with no sizes carries none.
     */
    private DTBAdRequest createRequest(DTBAdSize... sizes) {
        DTBAdRequest adRequest = new DTBAdRequest();
        if (sizes != null)
            adRequest.setSizes(sizes);
        return adRequest;
    }

    /**
     * Expects a JSON object whose keys are "WIDTHxHEIGHT" and whose values are slot id strings;
     * for example the key "300x250" adds a 300 by 250 slot. It returns how many slots were added.
     * Null or empty data, or a null group, gives 0.
     */
    public static int registerSlots(AdRegistration.SlotGroup group, String data) {
        int count = 0;

        if (group != null && data != null && data.length() != 0) {
            JsonObject json = GsonHelper.fromString(data);

            // If empty or parse error, bail out with 0
            if (json == null)
                return 0;

            // Otherwise, iterate the entries and try to add.
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {

                try {
                    // A key without an "x", a non-numeric part, or a value that is not a primitive
                    // throws here. The catch logs that entry and moves on to the next one.
                    String[] parts = entry.getKey().split("x");
                    int w = Integer.parseInt(parts[0]);
                    int h = Integer.parseInt(parts[1]);
                    JsonElement value = entry.getValue();
                    String slotId = value.getAsString();

                    // Entries with a non-positive size or an empty slot id are skipped without a
                    // log and are not counted.
                    if (w > 0 && h > 0 && slotId != null && slotId.length() > 0) {
                        group.addSlot(new DTBAdSize(w, h, slotId));
                        count++;
                    }
                } catch (Exception ex) {
                    Log.e("AmazonBidAdapter", String.format("Failed to parse json entry: %s", ex.getMessage()));
                }
            }
        }

        return count;
    }

    /**
     * The group name is matched without regard to case, so "AdMob" counts as "admob"; any other
     * name is unavailable.
     */
    public static boolean isAvailable(String groupName) {
        if(!AmazonBidAdapter.initialized) {
            return false;
        } else if(groupName == null || groupName.length() == 0) {
            return false;
        } else if(groupName.equalsIgnoreCase("admob")) {
            return admobSlotCount > 0;
        } else if(groupName.equalsIgnoreCase("mopub")) {
            return mopubSlotCount > 0;
        }

        return false;
    }

    /**
     * Returns true at once if already initialized. A null options bundle becomes empty and then
     * fails for lack of an app id.
     */
    public static boolean initialize(Context context, Bundle options) {
        if(AmazonBidAdapter.initialized) {
            return true;
        } else {
            Log.d("AmazonBidAdapter", "Amazon: Initializing amazon sdk.");
            if(context == null) {
                Log.e("AmazonBidAdapter", "Amazon: Failed to initialize amazon: context must not be null.");
                return false;
            } else {
                if(options == null) {
                    options = new Bundle();
                }

                String appId = options.getString("amazon_app_id", "");
                if(appId == null || appId.length() == 0) {
                    Log.e("AmazonBidAdapter", "Amazon: Failed to initialize amazon sdk: no amazon app id in config.");
                    return false;
                }

                try {
                    AdRegistration.getInstance(appId, context);
                    AdRegistration.enableLogging(true, DTBLogLevel.Warn);
                } catch (Exception e) {
                    Log.e("AmazonBidAdapter", String.format("Amazon: Failed to initialize amazon: %s", e.getMessage()));
                    return false;
                }

                String slotIds = options.getString("amazon_admob_slot_ids");
                // Both groups are added to the SDK even when one of them registered no slots.
                AdRegistration.SlotGroup admobSlotGroup = new AdRegistration.SlotGroup("admob");
                AmazonBidAdapter.admobSlotCount = AmazonBidAdapter.registerSlots(admobSlotGroup, slotIds);
                AdRegistration.addSlotGroup(admobSlotGroup);
                Log.d("AmazonBidAdapter", String.format(Locale.US, "Amazon: Registered %d slot ids for admob.", AmazonBidAdapter.admobSlotCount));

                slotIds = options.getString("amazon_mopub_slot_ids");
                AdRegistration.SlotGroup mopubSlotGroup = new AdRegistration.SlotGroup("mopub");
                mopubSlotCount = AmazonBidAdapter.registerSlots(mopubSlotGroup, slotIds);
                AdRegistration.addSlotGroup(mopubSlotGroup);
                Log.d("AmazonBidAdapter", String.format(Locale.US, "Amazon: Registered %d slot ids for mopub.", AmazonBidAdapter.mopubSlotCount));

                // Initialization fails only when neither group has a slot; a single populated
                // group is enough.
                if (AmazonBidAdapter.admobSlotCount == 0 && AmazonBidAdapter.mopubSlotCount == 0) {
                    Log.e("AmazonBidAdapter", "Amazon: Initialization failed with no registered slot ids.");
                    return false;
                }

                AmazonBidAdapter.initialized = true;
                Log.d("AmazonBidAdapter", "Amazon: Init completed successfully.");
                return true;
            }
        }
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        Log.d("AmazonBidAdapter", "Amazon bid success.");

        if(this.callback != null) {
            this.callback.onSuccess(dtbAdResponse);
        }

        // Any result, success or failure, ends the first-bid state.
        if(this.firstBid)
            this.firstBid = false;

        Bundle params = new Bundle();
        params.putString("name", "amazon_" + this.slotGroupName);
        TMAnalytics.logEvent("ad_bid_success", params);
    }

    @Override
    public void onFailure(AdError adError) {
        Log.e("AmazonBidAdapter", "Amazon bid failed: " + adError.getMessage());

        if(this.callback != null) {
            this.callback.onFailure(adError);
        }

        if(this.firstBid) {
            this.firstBid = false;
        }

        Bundle params = new Bundle();
        params.putString("name", "amazon_" + this.slotGroupName);
        params.putString("error", adError.getMessage());
        // The code is logged as the enum constant's ordinal, so its numbers follow the order of
        // the SDK's error code constants.
        params.putInt("error_code", adError.getCode().ordinal());
        TMAnalytics.logEvent("ad_bid_failed", params);
    }
}
