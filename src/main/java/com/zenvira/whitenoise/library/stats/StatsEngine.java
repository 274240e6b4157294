/*
 * Records how long a sound scene plays, stores the result as a stat row and forwards it to
 * analytics and a remote stats endpoint. startTracking starts a one-minute Timer that adds to
 * _runningTime; stopTracking cancels it, turns the elapsed time into whole minutes and builds a
 * StatsItem through createPlayStat. Depending on the tracking level, it writes that item to the
 * shared WhiteNoiseDatabase. A successful write then triggers an analytics event and a throttled,
 * checksummed upload of pending upload minutes. Static helpers share listening totals through a
 * chooser intent, and upgrade moves legacy per-key preference stats into the database.
 */
package com.zenvira.whitenoise.library.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketDataHelper;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StatsEngine {
    public static final String TAG = "StatsEngine";
    /**
     * Switches checked at the top of sendToAnalytics and postToMarketIfNeeded; when false, the
     * matching method returns false before doing any work.
     */
    private static boolean ENABLE_ANALYTICS_SYNC = true;
    private static boolean ENABLE_MARKET_SYNC = true;
    /**
     * When true, the upload throttle in timeToWaitForUpload drops from four hours to sixty
     * seconds.
     */
    private static boolean MARKET_SYNC_DEBUG;

    /**
     * Levels are compared with >=, so they must stay in this order: NONE records nothing, BASIC
     * stores play count and totals, and FULL also stores the session start date and minutes.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_FULL = 2;

    private StatsClient _statsClient;
    private Context _appContext;


    private SoundScene _trackedScene;
    /**
     * Elapsed milliseconds for the current session. It grows only in whole-minute steps from the
     * timer task and is zeroed by reset.
     */
    private long _runningTime;
    private int _trackingLevel = LEVEL_NONE;
    /**
     * Non-null exactly while a session is being timed; isTracking relies on this.
     */
    private Timer _timer;

    /**
     * Minimum minutes a session or stored total needs before a stat counts for a rating prompt;
     * both stopTracking and the rating query use it.
     */
    public static int timeRequiredForRating() {
        return 15;
    }

    /**
     * Guards creation and cancellation of _timer so that start and stop do not interleave on the
     * timer reference.
     */
    private final Object _timerLock = new Object();

    public StatsEngine(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Only the application context is kept, so later calls do not hold on to an activity.
        this._appContext = context.getApplicationContext();

        this._statsClient = new StatsClient();

        WhiteNoiseDatabase database = WhiteNoiseDatabase.sharedInstance();
        // The database is opened on demand because every stat read and write goes through the
        // shared instance.
        if(!database.isOpen()) {
            database.open(context);
        }
    }

    /**
     * Serialises each non-null entry as a JSON number field. A null map yields an empty string,
     * which postToMarketIfNeeded treats as nothing to send. Entries that fail to serialise are
     * logged and skipped.
     */
    private String buildUploadJSON(Map<String, Long> uploadMap) {
        if(uploadMap == null) {
            return "";
        }
        JSONObject obj = new JSONObject();
        for(String key : uploadMap.keySet()) {
            try {
                Object value = uploadMap.get(key);
                if(value == null) {
                    continue;
                }
                obj.put(key, value);
            }
            catch(Exception e) {
                Log.e(TAG, "Failed to serialize JSON: " + e.getMessage());
            }
        }
        return obj.toString();
    }

    /**
     * Builds a dotted analytics label from the engine's active list and the scene's sorted sound
     * labels, lowercased with spaces turned into underscores. For example, on the "mixes" list
     * with sorted sounds "Ocean Waves" then "Rain", it yields mix.ocean_waves.rain; an
     * unrecognised list gives the prefix unknown.
     */
    private String createTrackingName(SoundScene scene) {
        if(scene == null) {
            return null;
        }
        String prefix;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(_appContext);
        if(engine.getActiveList().equalsIgnoreCase("favorites")) {
            prefix = "favorite";
        }
        else if(engine.getActiveList().equalsIgnoreCase("mixes")) {
            prefix = "mix";
        }
        else if(engine.getActiveList().equalsIgnoreCase("sounds")) {
            prefix = "sound";
        }
        else if(engine.getActiveList().equalsIgnoreCase("playlist")) {
            prefix = "playlist";
        }
        else {
            prefix = "unknown";
        }
        StringBuilder name = new StringBuilder(prefix);
        // The sounds are copied and sorted so that the same set of sounds always produces the same
        // name, whatever order the scene holds them in.
        ArrayList<SoundInfo> allSounds = new ArrayList<>(scene.getAllSounds());
        Collections.sort(allSounds);
        for(SoundInfo info : allSounds) {
            String soundLabel = info.getLabel();
            soundLabel = soundLabel.toLowerCase().replace(" ", "_");
            name.append(".");
            name.append(soundLabel);
        }
        return name.toString();
    }

    private boolean isTracking() {
        return _timer != null;
    }

    /**
     * Returns true only when a post was actually issued. Remote config can disable uploads or
     * leave the URL empty, and the last-upload time stored in preferences throttles how often
     * posts go out.
     */
    private boolean postToMarketIfNeeded() {
        if(!ENABLE_MARKET_SYNC) {
            return false;
        }

        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(_appContext);
        boolean disabled = config.boolForKey("stats_disabled", false);
        if(disabled) {
            return false;
        }

        String postUrl = config.stringForKey("stats_url", "");
        if(postUrl.length() == 0) {
            Log.w(TAG, "No stats url configured in RemoteConfig.");
            return false;
        }

        PreferenceStore preferenceStore = PreferenceStore.defaultStore(_appContext);
        long lastUpload = preferenceStore.getLong("stats_upload", 0);

        long now = System.currentTimeMillis();
        long waitForUpload = timeToWaitForUpload();
        long delta = now - lastUpload;
        // Example: with the last upload at 10:00 and the time now 13:00, delta is three hours,
        // which is under the four-hour wait, so nothing is sent.
        if(delta < waitForUpload) {
            return false;
        }

        // The URL and signature use seconds since the epoch, while the throttle stamp below keeps
        // milliseconds.
        long timeStamp = now / 1000;
        final Map<String,Long> uploadMap = WhiteNoiseDatabase.sharedInstance().getUploadStats();
        // An empty map stops here. A null map passes this check, but buildUploadJSON then returns
        // an empty string and the next check stops it.
        if(uploadMap != null && uploadMap.isEmpty()) {
            // Nothing to upload
            return false;
        }

        String body = buildUploadJSON(uploadMap);
        if(body.length() == 0) {
            return false;
        }
        // The checksum is the uppercase MD5 hex of a fixed prefix, then the timestamp, then the
        // exact JSON body. Any change to the body after this point would break the match.
        String signature = String.format(Locale.US, "STATS_SALT_PLACEHOLDER%d%s", timeStamp, body);
        String hexHash = Utils.getMD5Hash(signature);
        String checksum = hexHash.toUpperCase();

        MarketDataHelper marketDataHelper = MarketDataReader.getLoginData();
        String appName = Utils.getAppName(_appContext).replace(" ", "");
        String appVersion = Utils.getAppVersion(_appContext);
        String userId = marketDataHelper.getString("userId");
        String osName = Build.VERSION.RELEASE;

        // Each {{name}} token in the configured URL template is replaced with a request value.
        // Tokens missing from the template are simply not substituted.
        postUrl = postUrl.replace("{{time}}", String.valueOf(timeStamp));
        postUrl = postUrl.replace("{{checksum}}", checksum);
        postUrl = postUrl.replace("{{user}}", userId);
        postUrl = postUrl.replace("{{app}}", appName);
        postUrl = postUrl.replace("{{ver}}", appVersion);
        postUrl = postUrl.replace("{{os}}", "android");
        postUrl = postUrl.replace("{{osver}}", osName);

        // The post runs asynchronously. Upload minutes for the rows in uploadMap are cleared in
        // the database only in the success callback, so a failed post leaves them to be sent
        // again.
        _statsClient.postStatsUrl(postUrl, body, new StatsClient.StatsPostListener() {
            @Override
            public void onStatsPostSuccess(boolean success) {
                Log.d(TAG, "Stats client post success. Added cleared upload minutes for " + WhiteNoiseDatabase.sharedInstance().clearUploadMinutes(uploadMap) + " row(s).");
            }

            @Override
            public void onStatsPostFailed(StatsClient.StatsClientError error) {
                Log.e(TAG, "Stats client post failed. Status: " + error.statusCode() + " Error: " + error.message());
            }
        });

        // The throttle stamp is written as soon as the post is issued, not when it completes, so
        // the next attempt waits the full interval whatever the outcome.
        preferenceStore.putLong("stats_upload", now);
        return true;
    }

    /**
     * Clears per-session state after stopTracking has recorded it, so the next session starts
     * counting from zero.
     */
    private void reset() {
        _runningTime = 0;
        _trackedScene = null;
    }

    /**
     * Logs a playSound event carrying the tracking name and minutes. It returns false when
     * analytics is off, the scene is null, the minutes are not positive or no name can be built.
     */
    private boolean sendToAnalytics(SoundScene scene, long totalMinutes) {
        if(!ENABLE_ANALYTICS_SYNC) {
            return false;
        }

        if(scene == null || totalMinutes <= 0) {
            return false;
        }

        String track = createTrackingName(scene);
        if(track == null || track.length() == 0) {
            return false;
        }

        Bundle params = new Bundle();
        params.putString("scene", track);
        params.putLong("time", totalMinutes);
        TMAnalytics.logEvent("playSound", params);

        return true;
    }

    private void showRatingIfForeground(final WhiteNoiseStats.StatsItem item) {
    }

    /**
     * Does nothing if a timer already exists, so repeated starts never double-count.
     */
    private void startTimer() {
        if(isTracking()) {
            Log.d(TAG, "Tracking timer is already running.");
            return;
        }

        long step = TimeUnit.MINUTES.toMillis(1);
        Log.d(TAG, "Starting tracking timer with update period: " + step + " ms");

        synchronized (_timerLock) {
            _timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    _runningTime += step;
                }
            };
            // The first tick fires after one full minute, so a session shorter than a minute
            // leaves _runningTime at zero.
            _timer.schedule(task, step, step);
        }
    }

    private void stopTimer() {
        Log.d(TAG, "Stopping tracking timer.");
        synchronized (_timerLock) {
            if(_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    /**
     * Minimum gap in milliseconds between two uploads, measured against the stored stats_upload
     * time.
     */
    private long timeToWaitForUpload() {
        if(MARKET_SYNC_DEBUG) {
            return TimeUnit.SECONDS.toMillis(60);
        }

        return TimeUnit.HOURS.toMillis(4);
    }

    /**
     * Builds a stat for the scene with its id, content type, display name and tint color; mixes
     * use their label and other scenes their title. Flag 1 marks market or stock sounds. A null
     * scene yields an empty item that callers fill in themselves.
     */
    public WhiteNoiseStats.StatsItem createPlayStat(SoundScene scene) {
        WhiteNoiseStats.StatsItem item = new WhiteNoiseStats.StatsItem();
        if(scene != null) {
            item.id = scene.getUUID();
            item.type = scene.getContentType();

            if(scene.isMix()) {
                item.name = scene.getLabel();
            }
            else {
                item.name = scene.getTitle();
            }

            item.color = SoundInfoUtils.getTintColorForScene(_appContext, scene);
            if(SoundInfoUtils.isMarketSound(scene) || SoundInfoUtils.isStockSound(_appContext, scene)) {
                item.addFlag(1);
            }
        }
        return item;
    }

    public String getPlayTimeDescription(SoundScene scene) {
        if(scene == null) {
            return "";
        }
        // Reads the stored total for the scene's id, not the session currently running.
        long minutes = getPlayTimeMinutes(scene);
        return Utils.getTimeDescription(_appContext, minutes, true);
    }

    public long getPlayTimeMinutes(SoundScene scene) {
        if(scene == null) {
            return 0;
        }
        String uuid = scene.getUUID();
        WhiteNoiseDatabase database = WhiteNoiseDatabase.sharedInstance();
        return database.getTotalMinutes(uuid);
    }

    /**
     * Seconds for the session in progress only. Because of the timer step, the value moves in
     * jumps of 60.
     */
    public long getPlayTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(_runningTime);
    }

    public void setTrackingLevel(int trackingLevel) {
        this._trackingLevel = trackingLevel;
    }

    /**
     * Closes and records any running session before starting a new one, so switching scenes keeps
     * each scene's time separate. A null scene just stops tracking.
     */
    public void startTracking(SoundScene scene) {
        stopTracking();
        this._trackedScene = scene;
        if(this._trackedScene != null) {
            startTimer();
        }
    }

    /**
     * Records the finished session and then resets. The stat is stored only when the level is at
     * least BASIC, at least one whole minute elapsed and the item is valid. Analytics, market
     * upload and the rating check run only after the database write succeeds.
     */
    public void stopTracking() {
        // Ignores repeated calls to stopTracking
        if(!isTracking()) {
            return;
        }

        stopTimer();

        if(_trackedScene == null) {
            Log.e(TAG, "Failed to record null scene.");
            return;
        }

        long runningTimeInMillis = _runningTime;
        // Truncates to whole minutes; for example, three timer ticks give 180000 ms, which is 3
        // minutes.
        long runningTimeInMinutes = TimeUnit.MILLISECONDS.toMinutes(runningTimeInMillis);

        if(_trackingLevel >= LEVEL_BASIC) {
            WhiteNoiseStats.StatsItem item = createPlayStat(_trackedScene);
            item.updated = WhiteNoiseDatabase.getNowSqlDateString();
            item.plays++;

            boolean putStatResult = false;
            if(runningTimeInMinutes >= 1) {
                item.total += runningTimeInMinutes;
                if(SoundInfoUtils.isMarketSound(_trackedScene) || SoundInfoUtils.isStockSound(_appContext, _trackedScene)) {
                    // Only market or stock sounds add to the upload counter that
                    // postToMarketIfNeeded sends.
                    item.upload += runningTimeInMinutes;
                }
                if(_trackingLevel >= LEVEL_FULL) {
                    Calendar calendar = Calendar.getInstance();
                    // Backdates the stat by the session length, so at FULL level the date records
                    // roughly when playback began. For example, a 30-minute session stopped at
                    // 14:30 is dated 14:00.
                    calendar.add(Calendar.MINUTE, -(int)runningTimeInMinutes);
                    Date date = calendar.getTime();
                    if(date != null) {
                        item.date = WhiteNoiseDatabase.getSqlDateFromDate(date);
                    }
                    else {
                        item.date = WhiteNoiseDatabase.getNowSqlDateString();
                    }
                    item.minutes = runningTimeInMinutes;
                }
                if(item.valid()) {
                    WhiteNoiseDatabase database = WhiteNoiseDatabase.sharedInstance();
                    putStatResult = database.putStat(item);
                }
                if(putStatResult) {
                    Log.d(TAG, String.format(Locale.US, "Recorded stat %s with tracking level: %d", item.describe(), _trackingLevel));
                    sendToAnalytics(_trackedScene, runningTimeInMinutes);
                    postToMarketIfNeeded();

                    // Sessions of 15 minutes or more call showRatingIfForeground with the stored
                    // item.
                    if(runningTimeInMinutes >= timeRequiredForRating()) {
                        showRatingIfForeground(item);
                    }
                }
            }
        }

        reset();
    }

    /**
     * Converts each legacy minutes key in the stats preference store into a StatsItem. The
     * stats.upload timestamp moves to the default store. Both market and upload suffixes are read
     * from the companion _upload key.
     */
    public void upgrade() {
        // Upgrades earlier versions of stats data.
        PreferenceStore preferenceStore = PreferenceStore.withName(_appContext, "stats");
        Map map = preferenceStore.getAll();
        ArrayList<String> keys = new ArrayList<>(map.keySet());

        ArrayList<WhiteNoiseStats.StatsItem> statsItems = new ArrayList<>();

        for(int idx=0; idx < keys.size(); idx++) {
            try {
                String key = keys.get(idx);
                if(key.equals("stats.upload")) {
                    long statsUpload = preferenceStore.getLong(key, 0);
                    Log.d(TAG, "Moving stats.upload to app PreferenceStore.");
                    PreferenceStore.defaultStore(_appContext).putLong("stats_upload", statsUpload);
                    // Removing the current key and stepping idx back keeps the loop on the element
                    // that shifts into this position.
                    keys.remove(key);
                    idx--;
                    continue;
                }

                key = key.replace("_market", ""); // old upload keys
                key = key.replace("_upload", ""); // old upload keys

                String uploadKey = key + "_upload";
                long upload = preferenceStore.getLong(uploadKey, 0);

                long value = preferenceStore.getLong(key, 0);
                // Estimates a play count as total minutes split into eight-hour blocks. For
                // example, 960 minutes gives 960/60/8, which is 2 plays, and 100 minutes gives 0,
                // which is raised to 1 below.
                long plays = value / 60 / 8;
                // Make sure at least 1 play is recorded
                plays = (plays == 0) ? 1 : plays;

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(_appContext);
                SoundScene scene = engine.findSoundSceneWithId(key);
                // Unknown ids yield a null scene, so createPlayStat returns an empty item. The id
                // and totals are then set directly, and valid decides whether the row is kept.
                WhiteNoiseStats.StatsItem item = createPlayStat(scene);
                item.id = key;
                item.plays = plays;
                item.total = value;
                item.upload = upload;
                item.updated = WhiteNoiseDatabase.getNowSqlDateString();

                if(!item.valid()) {
                    Log.w(TAG, "Skipping stat with id: " + key + ". Failed to create valid stat.");
                }
                else {
                    Log.d(TAG, String.format(Locale.US, "Moving stat with key: %s minutes: %d upload: %d to database.", key, value, upload));
                    statsItems.add(item);
                    // The companion keys are also dropped from the list so they are not processed
                    // as separate stats. idx moves back one for the current key's removal.
                    keys.remove(key);
                    keys.remove(key + "_market"); // old upload key
                    keys.remove(key + "_upload"); // old upload key
                    idx--;
                }
            }
            catch(Exception e) {
                Log.e(TAG, "Failed to upgrade stat: " + e.getMessage());
            }
        }

        // Remove old stats items
        preferenceStore.clear();

        if(statsItems.size() > 0) {
            WhiteNoiseDatabase database = WhiteNoiseDatabase.sharedInstance();
            database.putStats(statsItems);
        }
    }

    public static void shareListeningStats(Context context) {
        shareListeningStats(context, null);
    }

    /**
     * Builds a share message from the item's session minutes, date and name, or, with no item,
     * from the database total for an empty id. The app sharing URL is appended when it is
     * available. Any exception is logged and no chooser is shown.
     */
    public static void shareListeningStats(Context context, WhiteNoiseStats.StatsItem item) {

        try {
            String date = "";
            String time;
            if(item == null) {
                WhiteNoiseDatabase db = WhiteNoiseDatabase.sharedInstance();
                long minutes = db.getTotalMinutes("");
                time = Utils.getTimeShortDescription(context, minutes, false).toLowerCase();
            }
            else {
                time = Utils.getTimeShortDescription(context, item.minutes, false).toLowerCase();
                date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(WhiteNoiseDatabase.getDateFromSqlDate(item.date));
            }

            String message;
            // The message falls back from name, date and time, to time only, to a plain message,
            // depending on which strings came out non-empty.
            if(time.length() > 0 && date.length() > 0) {
                message = String.format(Locale.getDefault(), context.getString(R.string.share_stats_message_with_date_time), item.name, date, time);
            }
            else if(time.length() > 0) {
                message = String.format(Locale.getDefault(), context.getString(R.string.share_stats_message_with_time), time);
            }
            else {
                message = context.getString(R.string.share_stats_message);
            }

            String appUrl = Utils.getAppSharingUrl(context);
            if(appUrl != null && appUrl.length() > 0) {
                message += String.format(Locale.getDefault(), " %s", appUrl);
            }
            String appName = Utils.getAppName(context);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_SUBJECT, appName);
            intent.setType("text/plain");

            TMAnalytics.logEvent("social", "share_message", "stats");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to share listening stats: " + e.getMessage());
        }
    }

    /**
     * Looks up the newest stat that has no rating and a total of at least 15 minutes, then hands
     * it to the item overload. It returns false when no stat matches.
     */
    public static boolean showStatRatingDialog(Activity activity) {
        String query = String.format(Locale.US, "rating = 0 AND total >= %d", timeRequiredForRating());
        WhiteNoiseDatabase db = WhiteNoiseDatabase.sharedInstance();
        WhiteNoiseStats.StatsItem item = db.getNewestEvent(query);
        if(item == null) {
            Log.i(TAG, "Could not find a stat that needs rating.");
            return false;
        }
        return showStatRatingDialog(activity, item);
    }

    public static boolean showStatRatingDialog(final Activity activity, final WhiteNoiseStats.StatsItem item) {
        return false;
    }


}
