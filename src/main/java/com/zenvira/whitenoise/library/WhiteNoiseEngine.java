/*
 * Owns the sound catalogue, the playback state and the timer events. It loads stock sounds, the
 * user's lists and the timers from assets and saved property lists, and tracks which list and
 * index are active. It drives an AudioEngine for playback, fades and effects, and reacts to
 * EventScheduler callbacks for sleep timers, alarms and moving through the playlist.
 * sharedInstance builds the engine and runs init, which reads resource config and then loads
 * everything either inline or on a BackgroundTask; many public methods do nothing until
 * isInitialized() is true. List edits change the in-memory ArrayLists, set mScenesChanged, find
 * the active scene again and call save(), which copies the lists and writes them in the
 * background, while UI code learns of changes through local broadcasts such as REFRESH_VIEWS and
 * INIT_COMPLETE.
 */
package com.zenvira.whitenoise.library;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.Profiler;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.MarketDataHelper;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundParser;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Implements EventSchedulerListener so the scheduler created in the constructor can report event
 * state changes through eventSchedulerUpdated; the single instance is held in the static mEngine.
 */
@SuppressWarnings("WeakerAccess")
public class WhiteNoiseEngine implements EventScheduler.EventSchedulerListener {

    public static final String TAG = "WhiteNoiseEngine";

    /**
     * Action strings for the local broadcasts the engine sends. INIT_UPDATE carries
     * EXTRA_INIT_MESSAGE, EVENT_SCHEDULER_UPDATE carries the event and its state, and ALARM_START
     * is also sent with the package name as prefix in an explicit broadcast to the alarm receiver
     * component.
     */
    public static final String INIT_UPDATE = "INIT_UPDATE";
    public static final String INIT_COMPLETE = "INIT_COMPLETE";
    public static final String REFRESH_VIEWS = "REFRESH_VIEWS";
    public static final String CATEGORY_CHANGE = "CATEGORY_CHANGE";
    public static final String EXIT_APP = "EXIT_APP";
    public static final String ERROR_MISSING_SOUNDS = "ERROR_MISSING_SOUNDS";
    public static final String ERROR_AUDIO_SUPPRESSED = "ERROR_AUDIO_SUPPRESSED";
    public static final String ERROR_AUDIO_FAIL = "ERROR_AUDIO_FAIL";
    public static final String BEGIN_AUDIO_INTERRUPTION = "BEGIN_AUDIO_INTERRUPTION";
    public static final String END_AUDIO_INTERRUPTION = "END_AUDIO_INTERRUPTION";
    public static final String ALARM_START = "ALARM_START";
    public static final String ALARM_STOP = "ALARM_STOP";
    public static final String ALARM_NOTIFICATION_SNOOZE = "ALARM_NOTIFICATION_SNOOZE";
    public static final String ALARM_NOTIFICATION_DISMISS = "ALARM_NOTIFICATION_DISMISS";
    public static final String EVENT_SCHEDULER_UPDATE = "EVENT_SCHEDULER_UPDATE";

    /**
     * List names. getScenesForList and getMutableScenesForList match them case-sensitively, while
     * addScene, insertScene, moveSceneInList and the is*ListActive checks ignore case. The active
     * list name is kept in AppSettings under soundlist and each list's index under the list name
     * followed by _index.
     */
    public static final String SOUNDLIST_SINGLES = "sounds";
    public static final String SOUNDLIST_MIXES = "mixes";
    public static final String SOUNDLIST_MUSIC = "music";
    public static final String SOUNDLIST_PLAYLIST = "playlist";
    public static final String SOUNDLIST_FAVORITES = "favorites";

    /**
     * Values of EVENT_KEY_ALARM_TYPE. Each value selects one source: an entry of mAlarmSounds
     * chosen by EVENT_KEY_ALARM_INDEX, an installed scene found by EVENT_KEY_SOUND_ID, or music
     * content whose id is stored under that same sound-id key.
     */
    public static final int EVENT_ALARM_TYPE_ALARM = 0;
    public static final int EVENT_ALARM_TYPE_SOUND = 1;
    public static final int EVENT_ALARM_TYPE_MUSIC = 2;

    /**
     * Keys in each Event's extras dictionary. When EVENT_KEY_CATEGORY is set on a sound or mix
     * event, it names the list to make active in place of mixes or sounds.
     */
    public static final String EVENT_KEY_ACTION = "eventAction";
    public static final String EVENT_KEY_FADE = "eventFade";
    public static final String EVENT_KEY_ALARM_TYPE = "eventAlarmType";
    public static final String EVENT_KEY_ALARM_INDEX = "eventAlarmIndex";
    public static final String EVENT_KEY_CATEGORY = "eventCategoryOverride";
    public static final String EVENT_KEY_SOUND_ID = "eventSoundId";

    /**
     * Values of EVENT_KEY_ACTION. It is read with a default of 0, which matches none of them, so
     * an event without an action gets no pre-fire fade, trigger or post-fire handling in
     * processTimerEvent.
     */
    public static final int EVENT_ACTION_STOP = 1;
    public static final int EVENT_ACTION_EXIT = 2;
    public static final int EVENT_ACTION_ALARM = 3;
    public static final int EVENT_ACTION_SOUND = 4;
    public static final int EVENT_ACTION_MIX = 5;
    public static final int EVENT_ACTION_PLAYLIST = 6;

    /**
     * Tags that route scheduler callbacks: events tagged EVENT_TAG_TIMER go to processTimerEvent
     * and events tagged EVENT_TAG_PLAYLIST go to processPlaylistEvent.
     */
    public static final int EVENT_TAG_TIMER = 1;
    public static final int EVENT_TAG_PLAYLIST = 2;

    public static final String EXTRA_INIT_MESSAGE = "init_message";

    // audio session support
    private boolean mAudioInterrupted = false;
    /**
     * Counts consecutive playSoundScene calls in which no stream started. Only a start of every
     * sound in a scene resets it, and a partial start leaves it unchanged. Once it reaches 3,
     * every further total failure broadcasts ERROR_AUDIO_FAIL.
     */
    private int mAudioErrorCount = 0;

    /**
     * Defaults read by loadConfig. mDefaultSound is the fallback index for the singles list when
     * no index is saved, and mDefaultAlarm is the fallback entry of mAlarmSounds for alarms and
     * snoozes.
     */
    private int mDefaultSound = 0;
    private int mDefaultAlarm = 0;
    private int mMaxSoundsPerMix = 0;
    private int mMaxImports = 0;
    private int mMaxRecordings = 0;
    private int mMaxMixes = 100;
    private int mMaxPlaylistItems = 100;

    private boolean mAllowMixImport = false;
    private boolean mAllowMixExport = false;
    private boolean mAllowSingleImport = false;
    private boolean mAllowSingleExport = false;
    private boolean mAllowBGAudio = true;
    private boolean mAutoManageRinger = false;

    // play list
    private int PLAYLIST_FADE_TIME = 10;

    /**
     * mInitializing stops init from running again while loading is under way. mInitialized gates
     * many engine methods; it is set only once handleInit has finished, and in background mode
     * that happens in the task's completion callback.
     */
    private boolean mInitializing = false;
    private boolean mInitialized = false;
    private String mInitMessage = "";
    private String mSoundFilter = "";
    /**
     * The singleton created by sharedInstance. destroy() clears it, so the next sharedInstance
     * call builds and initialises a fresh engine.
     */
    private static WhiteNoiseEngine mEngine;
    /**
     * Read by init, so it only takes effect when set through setInitInBackground before the first
     * sharedInstance call.
     */
    private static boolean mInitInBackground;
    private static boolean _nativeLibLoaded;

    static {
        // Runs once when the class loads. It tries the library by name first and, only if that
        // fails, by absolute path. The result decides in loadConfig whether the native audio
        // engine may be used, and in initNativeContext whether the JNI setup runs.
        if (!(_nativeLibLoaded = tryLoadNativeLib())) {
            _nativeLibLoaded = tryLoadNativeLibByPath();
        }
    }

    /**
     * mStockScenes holds the bundled single sounds from assets; it is the master merged into the
     * saved singles and the source for restoring a deleted stock scene. The other lists are the
     * user's live lists, and mFavoriteScenes is rebuilt at load time from each scene's favourite
     * flag.
     */
    private ArrayList<SoundScene> mStockScenes;
    private ArrayList<SoundScene> mSingleScenes;
    private ArrayList<SoundScene> mMixScenes;
    private ArrayList<SoundScene> mMusicScenes;
    private ArrayList<SoundScene> mPlaylistScenes;
    private ArrayList<SoundScene> mFavoriteScenes;
    private ArrayList<Event> mTimerEvents;
    /**
     * Bundled alarm sounds, indexed by EVENT_KEY_ALARM_INDEX and mDefaultAlarm. loadAlarms refills
     * this same list object, so a reference returned by getAlarms stays current.
     */
    private ArrayList<SoundInfo> mAlarmSounds;
    /**
     * Installed single scenes whose files failed validation. save() writes them to sounds.plist
     * together with mSingleScenes, so they are checked again on each load until they validate or
     * filterInvalidScenes drops them.
     */
    private ArrayList<SoundScene> mMissingScenes;

    /**
     * The scene most recently handed to the audio engine. This includes alarm scenes wrapped
     * around a single SoundInfo, so it can differ from the entry at the active index.
     */
    private SoundScene mPlayingScene;
    private EventScheduler mScheduler;
    private StatsEngine mStatsEngine;
    private boolean mUseStats = true;
    private AudioEngine mAudioEngine;
    private Context mAppContext;
    /**
     * True only while processPlaylistEvent moves to the next playlist item. While it is set, the
     * stopSound call inside playSound does not remove playlist-tagged events from the scheduler.
     */
    private boolean mPlaylistWorking = false;
    /**
     * Set when playSoundScene runs in alarm mode or a music alarm starts. While it is set,
     * stopSound removes fired alarm events instead of stopping stats tracking, and the removal
     * handler stops the sound and broadcasts ALARM_STOP.
     */
    private boolean mAlarmActive;
    /**
     * Dirty flag for the UI. List edits set it, and reading it through haveScenesChanged clears
     * it.
     */
    private boolean mScenesChanged;
    /**
     * Index into the list named by mActiveList. setActiveIndex clamps it and copies it to
     * AppSettings; after setActiveIndex runs on an empty list it holds -1.
     */
    private int mActiveIndex;
    private String mActiveList;
    /**
     * Cached scene at the active index. adjustActiveIndex uses it to find the same scene again
     * after inserts, removals or moves shift positions.
     */
    private SoundScene mActiveScene;
    private AppSettings mAppSettings;
    /**
     * The fade thread currently driving crossFadeToScene. It is replaced or stopped only through
     * the synchronized fade methods.
     */
    private CrossFadeThread mActiveFadeThread = null;
    /**
     * Id maps read from the assets file upgrades.plist: mSoundUpgradeMap goes from old id to new
     * id, and mSoundDowngradeMap goes from new id back to old id.
     */
    private Map<String, String> mSoundUpgradeMap;
    private Map<String, String> mSoundDowngradeMap;
    /**
     * Version flags. checkUpgrade sets them during init and clearUpgraded resets them.
     */
    private boolean mUpgraded;
    private boolean mUpgradedMajor;
    private boolean mNewInstall;

    /**
     * Media artwork settings filled in by loadConfig. The size stays 0 unless a positive
     * media_art_size resource is found.
     */
    private int mMediaArtSize = 0;
    private Bitmap mMediaArtBitmap = null;

    /**
     * Callback that a CrossFadeThread runs on its own thread once the cross-fade factor reaches
     * its target.
     */
    private interface CrossFadeListener {
        void onFadeComplete();
    }

    /**
     * Synchronized, so concurrent first calls create only one engine. init runs inside the lock,
     * but in background mode it returns before loading finishes, so callers check isInitialized or
     * wait for INIT_COMPLETE.
     */
    public static synchronized WhiteNoiseEngine sharedInstance(Context context) {
        if (mEngine == null) {
            mEngine = new WhiteNoiseEngine(context);
            mEngine.init();
        }
        return mEngine;
    }

    public static void setInitInBackground(boolean initInBackground) {
        mInitInBackground = initInBackground;
    }

    public void addAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.addAnimationListener(listener);
        }
    }

    /**
     * Appends to the stored timer list, re-sorts it by Event's natural ordering and saves. It does
     * not register the event with the scheduler; scheduleEvent or validateAndScheduleTimers do
     * that.
     */
    public boolean addEvent(Event event) {
        boolean result = mTimerEvents.add(event);
        if (result) {
            Collections.sort(mTimerEvents);
            save();
        }
        return result;
    }

    /**
     * Looks up the installed scene with the same id, so the favourite flag is set on the instance
     * held in sounds, mixes or music. buildFavoritesList reads that flag on the next load. Returns
     * true only when the scene was newly appended to the favourites list.
     */
    public boolean addFavorite(SoundScene scene) {
        if (!isInitialized()) {
            return false;
        }
        if (scene == null) {
            return false;
        }
        String sceneId = scene.getUUID();
        SoundScene match = findSoundSceneWithId(sceneId);
        if (match != null) {
            scene = match;
        }
        // make sure favorite flag is set
        scene.setFavorite(true);
        if (!getScenesForList(SOUNDLIST_FAVORITES).contains(scene)) {
            addScene(scene, SOUNDLIST_FAVORITES);
            return true;
        }
        return false;
    }

    /**
     * The music list and unknown names leave result false, which only logs an error. The changed
     * flag, the active-index fix-up and the save still run either way.
     */
    public void addScene(SoundScene scene, String whichSounds) {
        if (!isInitialized()) {
            return;
        }
        boolean result = false;
        if (whichSounds.equalsIgnoreCase(SOUNDLIST_MIXES)) {
            result = mMixScenes.add(scene);
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            result = mSingleScenes.add(scene);
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
            result = mFavoriteScenes.add(scene);
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            result = mPlaylistScenes.add(scene);
        }
        if (!result) {
            Log.e(TAG, "Failed to add scene " + scene.getLabel() + " to list " + whichSounds);
        }
        mScenesChanged = true;
        adjustActiveIndex();
        save();
    }

    /**
     * Reads the stored 0-100 pitch value, where the default 50 maps to native 0.0, and applies it
     * through setPitch(int) and appAudioValueToNative.
     */
    public void applyPitch() {
        int p = mAppSettings.getIntForKey("sound_pitch", 50);
        setPitch(p);
    }

    /**
     * Applies the stored volume (default 100) and balance (default 50, centred) from AppSettings.
     * playSound calls it before each play, so saved slider values take effect.
     */
    public void applyVolume() {
        int v = mAppSettings.getIntForKey("sound_volume", 100);
        int b = mAppSettings.getIntForKey("sound_balance", 50);
        setVolume(v,b);
    }

    /**
     * Passes only when SoundInfoUtils validation succeeds and the logged-in market user is an
     * admin or has the upload permission for this scene's type. Content types other than mix and
     * single pass only for admins.
     */
    public boolean canMarketUserUploadScene(SoundScene scene) {
        boolean result = false;
        boolean validate = SoundInfoUtils.canUploadScene(mAppContext,scene);
        if (validate) {
            MarketDataHelper helper = MarketDataReader.getLoginData();
            int type = scene.getContentType();
            boolean isAdmin = helper.isAdmin();
            boolean canUploadMixes = helper.isUploadMixEnabled();
            boolean canUploadSound = helper.isUploadSoundEnabled();

            // content type 1 is a mix, 0 is a single sound
            if (isAdmin ||
                    (type == SoundScene.TYPE_MIX && canUploadMixes) ||
                    (type == SoundScene.TYPE_SINGLE && canUploadSound)) {
                result = true;
            }
        }
        return result;
    }

    public void clearUpgraded() {
        mUpgraded = false;
        mUpgradedMajor = false;
        mNewInstall = false;
    }

    /**
     * Switches to position pos of soundList with the fade time split into halves; for example,
     * timeInterval 4 fades out over 2, starts the new scene and fades in over 2, and a negative
     * interval becomes 0. The switch and the fade-in run from the fade-out thread's completion
     * callback, so setActiveList, playSound and the broadcast happen on that thread, not on the
     * caller's.
     */
    public synchronized void crossFadeToScene(final int pos, final String soundList, float timeInterval) {
        final float fadeTime = timeInterval < 0 ? 0 : timeInterval;
        final float timeHalf = fadeTime / 2.0f;

        // Stops the loop of any earlier fade thread and drops the reference, so the fade started
        // below owns mActiveFadeThread.
        stopCrossFade();

        if (isPlaying()) {
                doFadeOutWithTimeInterval(timeHalf, new CrossFadeListener() {
                    @Override
                    public void onFadeComplete() {
                        Log.d(TAG, "Fade out complete");
                        // Clears this thread's own reference before the fade-in creates the next
                        // thread.
                        stopCrossFade();
                        setActiveList(soundList);
                        setActiveIndex(pos);
                        playSound();
                        doFadeInWithTimeInterval(timeHalf, new CrossFadeListener() {
                            @Override
                            public void onFadeComplete() {
                                Log.d(TAG, "Fade in complete");
                                stopCrossFade();
                            }
                        });
                        notifyApp(REFRESH_VIEWS, null);
                    }
                });
        }
        else {
            // Nothing is playing, so the cross-fade target is set to 0 at once. Playback then
            // starts silent and rises during the fade-in half.
            setTargetVolume(0, 0, 0, true);
            setActiveList(soundList);
            setActiveIndex(pos);
            playSound();
            doFadeInWithTimeInterval(timeHalf, new CrossFadeListener() {
                @Override
                public void onFadeComplete() {
                    stopCrossFade();
                }
            });
            notifyApp(REFRESH_VIEWS, null);
        }
    }

    /**
     * Stops playback and fades, detaches and clears the scheduler, then releases the audio engine
     * and sets mAudioEngine to null. The init flags are cleared, so methods gated on isInitialized
     * do nothing on this instance afterwards, and clearing mEngine makes sharedInstance build a
     * new engine.
     */
    public void destroy() {
        Log.d(TAG, "Shutting down engine");
        stopSound();
        stopCrossFade();
        mScheduler.removeEventSchedulerListener(this);
        mScheduler.removeAllEvents();
        mScheduler.destroy();
        mAudioEngine.stopSilence();
        mAudioEngine.destroy();
        mAudioEngine = null;
        mEngine = null;
        mInitialized = false;
        mInitializing = false;
    }

    /**
     * Stopping first also removes fired alarm events from the scheduler when an alarm is sounding.
     * The given event is then unscheduled; snooze events are also deleted from the stored list,
     * while other alarms stay in mTimerEvents.
     */
    public void dismissAlarm(Event event) {
        Log.d(TAG,"Dismissing alarm.");
        stopSound();

        if (event != null) {
            unscheduleEvent(event);

            // kill the event if this is a snooze
            if (event.isSnoozeEvent()) {
                removeEvent(event);
            }
        }
        else {
            Log.e(TAG,"Alarm event couldn't be found! Cancelling all active alarms.");
            removeActiveAlarmEvents();
        }

        Utils.notifyApp(mAppContext, REFRESH_VIEWS, null);
    }

    /** EventScheduler Listener */
    @Override
    public void eventSchedulerUpdated(Event event, int state) {
        // Callbacks that arrive during background init are dropped, not queued, so no event acts
        // on lists that are still loading.
        if (!isInitialized()) {
            Log.w(TAG, "Ignoring event update while engine is initializing!");
            return;
        }
        Log.d(TAG, event.getDescription() + " state: " + EventScheduler.getStringForEventState(state));
        if (event.getTag() == EVENT_TAG_PLAYLIST) {
            processPlaylistEvent(event, state);
        }
        else if (event.getTag() == EVENT_TAG_TIMER) {
            processTimerEvent(event, state);
        }
        // After the tag-specific handling, every update is broadcast locally with the state int
        // and the Event parcelable, keyed by the Event class's canonical name.
        Bundle extras = new Bundle();
        extras.putInt("eventState", state);
        extras.putParcelable(Event.class.getCanonicalName(),event);
        notifyApp(EVENT_SCHEDULER_UPDATE, extras);
    }

    /**
     * On API 28 and higher, if Do Not Disturb is blocking media, replaces the notification policy
     * with one that adds PRIORITY_CATEGORY_MEDIA and keeps the current call senders, message
     * senders and suppressed visual effects. Without the DND permission, without the service, or
     * below API 28 it only returns or logs.
     */
    private void fixDNDMediaSuppression() {
        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            return;
        }

        NotificationManager service = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            Log.d(TAG, "Engine cannot check PRIORITY_CATEGORY_MEDIA on api: " + Build.VERSION.SDK_INT);
        }
        else {
            // checking is only supported on >= 28
            NotificationManager.Policy policy = service.getNotificationPolicy();
            final int category = NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;
            // A zero result means the media bit is cleared in the current policy's priority
            // categories.
            if ((policy.priorityCategories & category) == 0) {
                Log.w(TAG, "WARNING: Do Not Disturb was enabled with suppressed media category. Attempting to override policy to allow media playback.");

                // copy the current policy with the media category allowed
                int newCategories = policy.priorityCategories | category;
                PolicyApiCheck.verify();
                NotificationManager.Policy newPolicy = NotificationPolicies.createPolicy(
                        newCategories,
                        policy.priorityCallSenders,
                        policy.priorityMessageSenders,
                        policy.suppressedVisualEffects
                );
                service.setNotificationPolicy(newPolicy);
            }
        }
    }

    /**
     * Linear search using SoundScene.equals. Returns -1 before init, for a null scene, or when the
     * scene is not in the list.
     */
    public int findIndexForScene(SoundScene scene, String whichSounds) {
        if (!isInitialized()) {
            return -1;
        }
        if (scene == null) {
            return -1;
        }
        List<SoundScene> list = getScenesForList(whichSounds);
        for (int i = 0; i < list.size(); i++) {
            SoundScene scene1 = list.get(i);
            if (scene.equals(scene1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches singles, then mixes, then music, with an exact, case-sensitive id match. Favourites
     * and playlist are not searched.
     */
    public SoundScene findSoundSceneWithId(String uid) {
        List<SoundScene> list = getScenesForList(SOUNDLIST_SINGLES);
        for (SoundScene scene : list) {
            if (scene.getUUID().equals(uid)) {
                return scene;
            }
        }
        list = getScenesForList(SOUNDLIST_MIXES);
        for (SoundScene scene : list) {
            if (scene.getUUID().equals(uid)) {
                return scene;
            }
        }
        list = getScenesForList(SOUNDLIST_MUSIC);
        for (SoundScene scene : list) {
            if (scene.getUUID().equals(uid)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Returns the first timer-tagged scheduler event whose action is EVENT_ACTION_ALARM and which
     * has already fired while still held by the scheduler. Returns null when there is none or
     * before init.
     */
    public Event getActiveAlarmEvent() {
        if (!isInitialized()) {
            return null;
        }
        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);

        for (int i=0; i<events.size(); i++) {
            Event event = events.get(i);
            NSDictionary extras = event.getEventExtras();
            int type = DictionaryObject.getIntForKey(extras, EVENT_KEY_ACTION, 0);
            if (type == EVENT_ACTION_ALARM) {
                if (event.hasTriggered()) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Clamps the stored index into the active list and, when clamping changed it, writes it back
     * through setActiveIndex; for example, index 7 on a 5-item list becomes 4. An empty list
     * returns 0 without touching the stored value.
     */
    public int getActiveIndex() {
        List<SoundScene> list = getScenesForList(mActiveList);
        if (list.size() == 0) {
            return 0;
        }
        int index = mActiveIndex;
        if (index < 0) {
            index = 0;
        }
        if (index >= list.size()) {
            index = list.size() - 1;
        }

        if (index != mActiveIndex) {
            Log.d(TAG,"adjusting index to " + index);
            setActiveIndex(index);
        }

        return mActiveIndex;
    }

    /**
     * Reads the saved index for any list without checking it against the list size. The singles
     * list falls back to mDefaultSound.
     */
    public int getActiveIndexForList(String list) {
        int defaultIndex = 0;
        if (list.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            defaultIndex = mDefaultSound;
        }
        return mAppSettings.getIntForKey(list + "_index", defaultIndex);
    }

    public String getActiveList() {
        return mActiveList;
    }

    public SoundScene getActiveScene() {
        List<SoundScene> list = getScenesForList(mActiveList);
        if (list.size() == 0) {
            return null;
        }
        int index = getActiveIndex();
        if (index < list.size() && index >= 0) {
            SoundScene scene = list.get(index);
            return scene;
        }
        return null;
    }

    /**
     * Uses the index saved for that list, not mActiveIndex, and returns null instead of clamping
     * when the index is out of range.
     */
    public SoundScene getActiveSceneForList(String listname) {
        List<SoundScene> list = getScenesForList(listname);
        if (list.size() == 0) {
            return null;
        }
        int index = getActiveIndexForList(listname);
        if (index < list.size() && index >= 0) {
            SoundScene scene = list.get(index);
            return scene;
        }
        return null;
    }

    public List<SoundInfo> getAlarms() {
        return mAlarmSounds;
    }

    public AudioEngine getAudioEngine() {
        return mAudioEngine;
    }

    /**
     * Converts the native balance back to the 0-100 scale; for example, native -0.5 gives -25 + 50
     * = 25.
     */
    public int getBalance() {
        if (mAudioEngine != null) {
            float b = mAudioEngine.getBalance();
            return nativeAudioValueToApp(b);
        }
        return 0;
    }

    public double getCurrentTimeForStream(int index) {
        if (mAudioEngine != null) {
            return mAudioEngine.getCurrentTime(index);
        }
        return 0;
    }

    public int getDefaultAlarm() {
        return mDefaultAlarm;
    }

    public Bitmap getDefaultMediaArtwork(){
        return mMediaArtBitmap;
    }

    public int getDefaultMediaArtworkSize() {
        return mMediaArtSize;
    }

    /**
     * Maps a newer sound id back to its older id. If the older id is installed as a single, that
     * scene's first SoundInfo is returned. If it is not installed, a bare SoundInfo with only uid,
     * label and title is built. Any other content type, or an id missing from the map, gives null.
     */
    public SoundInfo getDowngradedSound(SoundInfo info) {
        if (mSoundDowngradeMap == null) {
            return null;
        }
        String oldUid = info.getUUID();
        if (!mSoundDowngradeMap.containsKey(oldUid)) {
            return null;
        }
        String newUid = mSoundDowngradeMap.get(oldUid);
        SoundScene match = findSoundSceneWithId(newUid);
        if (match == null) {
            SoundInfo down = new SoundInfo();
            down.getDictionary().put("uid", newUid);
            down.getDictionary().put("label", info.getLabel());
            down.getDictionary().put("title", info.getTitle());
            return down;
        }
        else if (match.getContentType() == SoundScene.TYPE_SINGLE) {
            return match.getSound(0);
        }
        return null;
    }

    public double getDurationForStream(int index) {
        if (mAudioEngine != null) {
            return mAudioEngine.getDuration(index);
        }
        return 0;
    }

    public EventScheduler getEventScheduler() {
        return mScheduler;
    }

    /**
     * Reports the engine's target fade factor, not the current one; 1.0 when there is no engine.
     */
    public float getFadeFactor() {
        if (mAudioEngine != null) {
            return mAudioEngine.getTargetFadeFactor();
        }
        return 1.0f;
    }

    /**
     * Counts installed singles that can be deleted or shared and are not recordings. Only the
     * first sound of each scene is checked for the recording test.
     */
    public int getImportCount() {
        List<SoundScene> list = getScenesForList(SOUNDLIST_SINGLES);
        int count = 0;

        for (int i=0; i<list.size(); i++) {
            SoundScene scene = list.get(i);
            SoundInfo info = scene.getAllSounds().get(0);
            boolean canShare = SoundInfoUtils.canDeleteOrShare(mAppContext,scene);
            boolean isRecording = SoundInfoUtils.isRecording(mAppContext, info);

            if (canShare && !isRecording) {
                count++;
            }
        }
        return count;
    }

    public String getInitMessage() {
        return mInitMessage;
    }

    public float getMaxFadeFactor() {
        if (mAudioEngine != null) {
            return mAudioEngine.getMaxFadeFactor();
        }
        return 1.0f;
    }

    public int getMaxImports() {
        return mMaxImports;
    }

    public int getMaxMixes() {
        return mMaxMixes;
    }

    public int getMaxPlaylistItems() {
        return mMaxPlaylistItems;
    }

    public int getMaxRecordings() {
        return mMaxRecordings;
    }

    public int getMaxSoundsPerMix() {
        return mMaxSoundsPerMix;
    }

    /**
     * Same mapping as getScenesForList, but typed as ArrayList for callers that remove by index.
     * Names match case-sensitively, and an unknown name gets a new empty list, so edits to it are
     * not kept.
     */
    public ArrayList<SoundScene> getMutableScenesForList(String list) {
        switch (list) {
            case SOUNDLIST_SINGLES:
                return mSingleScenes;
            case SOUNDLIST_MIXES:
                return mMixScenes;
            case SOUNDLIST_MUSIC:
                return mMusicScenes;
            case SOUNDLIST_PLAYLIST:
                return mPlaylistScenes;
            case SOUNDLIST_FAVORITES:
                return mFavoriteScenes;
            default:
                return new ArrayList<>();
        }
    }

    public float getNativeBalance() {
        if (mAudioEngine != null) {
            return mAudioEngine.getBalance();
        }
        return 0.0f;
    }

    public float getNativePitch() {
        if (mAudioEngine != null) {
            return mAudioEngine.getPitch();
        }
        return 0.0f;
    }

    public float getNativeVolume() {
        if (mAudioEngine != null) {
            return mAudioEngine.getVolume();
        }
        return 0.0f;
    }

    /**
     * Describes the next active scheduled event in the 12- or 24-hour style chosen by
     * Utils.is24HourTime. Empty when there is no such event or no scheduler.
     */
    public String getNextEventStatusMessage() {
        if (mScheduler == null) {
            return "";
        }

        Event event = mScheduler.getNextEventWithActive(true);
        if (event != null) {
            return event.getShortDescription(Utils.is24HourTime(mAppContext));
        }

        return "";
    }

    /**
     * Wraps forward: on a 3-item list, index 2 gives 0, and an empty list gives 0.
     */
    public int getNextIndex() {
        if (!isInitialized()) {
            return 0;
        }
        int index = getActiveIndex();
        List<SoundScene> list = getScenesForList(mActiveList);
        if (++index >= list.size()) {
            index = 0;
        }
        if (index < 0) {
            index = list.size() - 1;
        }
        return index;
    }

    public int getPitch() {
        if (mAudioEngine != null) {
            float p = mAudioEngine.getPitch();
            return nativeAudioValueToApp(p);
        }
        return 0;
    }

    public long getPlayTime() {
        if (!mUseStats) {
            return 0;
        }
        return mStatsEngine.getPlayTimeSeconds();
    }

    public SoundScene getPlayingScene() {
        return mPlayingScene;
    }

    /**
     * Wraps backward: index 0 on a 3-item list gives 2. On an empty list the decremented -1
     * becomes size - 1, which is also -1.
     */
    public int getPreviousIndex() {
        if (!isInitialized()) {
            return 0;
        }
        int index = getActiveIndex();
        List<SoundScene> list = getScenesForList(mActiveList);
        if (--index >= list.size()) {
            index = 0;
        }
        if (index < 0) {
            index = list.size() - 1;
        }
        return index;
    }

    /**
     * Counts installed singles whose first sound is a recording that can still be edited.
     */
    public int getRecordingCount() {
        List<SoundScene> list = getScenesForList(SOUNDLIST_SINGLES);
        int count = 0;

        for (int i=0; i<list.size(); i++) {
            SoundScene scene = list.get(i);
            SoundInfo info = scene.getAllSounds().get(0);
            boolean isRecording = SoundInfoUtils.isRecording(mAppContext, info);
            boolean canEdit = SoundInfoUtils.canEdit(mAppContext, info);

            if (isRecording && canEdit) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the engine's own list object, not a copy, for the five known names. Any other name
     * gets a fresh empty list, and a null name makes the String switch throw NullPointerException.
     */
    public List<SoundScene> getScenesForList(String list) {
        switch (list) {
            case SOUNDLIST_SINGLES:
                return mSingleScenes;
            case SOUNDLIST_MIXES:
                return mMixScenes;
            case SOUNDLIST_MUSIC:
                return mMusicScenes;
            case SOUNDLIST_PLAYLIST:
                return mPlaylistScenes;
            case SOUNDLIST_FAVORITES:
                return mFavoriteScenes;
            default:
                return new ArrayList<>();
        }
    }

    public List<Event> getScheduledTimerEvents() {
        if (mScheduler == null) {
            return new ArrayList<>();
        }
        return mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
    }

    /**
     * Looks up an index in the active list without clamping; an out-of-range index gives null.
     */
    public SoundScene getSoundSceneAtIndex(int index) {
        List<SoundScene> list = getScenesForList(getActiveList());
        if (list == null) {
            return null;
        }
        if (index < list.size() && index >= 0) {
            return list.get(index);
        }
        return null;
    }

    public StatsEngine getStatsEngine() {
        return mStatsEngine;
    }
   
    public List<SoundScene> getStockScenes() {
        return mStockScenes;
    }

    public float getStreamCurrentX(int index) {
        if (mAudioEngine == null) {
            return 0.0f;
        }
        return mAudioEngine.getCurrentX(index);
    }

    public float getStreamCurrentY(int index) {
        if (mAudioEngine == null) {
            return 0.0f;
        }
        return mAudioEngine.getCurrentY(index);
    }

    /**
     * Matches stored timer events by UUID, ignoring case. A null or empty uuid returns null
     * without searching.
     */
    public Event getTimerEvent(String uuid) {
        if (uuid == null || uuid.length() == 0) {
            return null;
        }

        List<Event> events = getTimerEvents();
        for (Event event : events) {
            if (uuid.equalsIgnoreCase(event.getUUID())) {
                return event;
            }
        }
        return null;
    }

    /**
     * Returns a copy of the list, so callers can iterate it while calling addEvent or removeEvent,
     * which re-sort or change the stored list. The Event objects themselves are shared.
     */
    public List<Event> getTimerEvents() {
        ArrayList<Event> results = new ArrayList<>(mTimerEvents.size());
        results.addAll(mTimerEvents);
        return results;
    }

    /**
     * Unlike getDowngradedSound, a target that is not installed is built from the given SoundInfo
     * through its copy constructor, with uid, label and title overwritten. upgradeSceneIfNeeded
     * uses it to swap sounds inside mixes and playlist scenes.
     */
    public SoundInfo getUpgradedSound(SoundInfo info) {
        if (mSoundUpgradeMap == null) {
            return null;
        }
        String oldUid = info.getUUID();
        if (!mSoundUpgradeMap.containsKey(oldUid)) {
            return null;
        }
        String newUid = mSoundUpgradeMap.get(oldUid);
        SoundScene match = findSoundSceneWithId(newUid);
        if (match == null) {
            SoundInfo upgrade = new SoundInfo(info);
            upgrade.getDictionary().put("uid", newUid);
            upgrade.getDictionary().put("label", info.getLabel());
            upgrade.getDictionary().put("title", info.getTitle());
            return upgrade;
        }
        else if (match.getContentType() == SoundScene.TYPE_SINGLE) {
            return match.getSound(0);
        }
        return null;
    }

    /**
     * Scales native volume to 0-100 by truncation; for example, 0.755 gives 75.
     */
    public int getVolume() {
        if (mAudioEngine != null) {
            float v = mAudioEngine.getVolume();
            return (int)(v*100);
        }
        return 0;
    }

    /**
     * True when a timer-tagged event whose action is alarm or sound has not fired yet. Mix and
     * playlist actions are not counted here.
     */
    public boolean hasScheduledAlarmTimerEvents() {
        if (mScheduler == null) {
            return false;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i=0; i<events.size(); i++) {
            Event event = events.get(i);
            NSDictionary extras = event.getEventExtras();
            int type = DictionaryObject.getIntForKey(extras, EVENT_KEY_ACTION, 0);
            if (type == EVENT_ACTION_ALARM || type == EVENT_ACTION_SOUND) {
                if (!event.hasTriggered()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a stop or exit timer has not fired yet.
     */
    public boolean hasScheduledSoundTimerEvents() {
        if (mScheduler == null) {
            return false;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i=0; i<events.size(); i++) {
            Event event = events.get(i);
            NSDictionary extras = event.getEventExtras();
            int type = DictionaryObject.getIntForKey(extras, EVENT_KEY_ACTION, 0);
            if (type == EVENT_ACTION_EXIT || type == EVENT_ACTION_STOP) {
                if (!event.hasTriggered()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts every timer-tagged event the scheduler holds, fired or not. stopSound uses it to keep
     * silence playing, and the removal handler uses it to stop silence.
     */
    public boolean hasScheduledTimerEvents() {
        if (mScheduler == null) {
            return false;
        }
        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        return events.size() > 0;
    }

    /**
     * Checks the stored list, which can hold events that the scheduler does not currently have.
     */
    public boolean hasTimerEvents()  {
        if (mTimerEvents == null) {
            return false;
        }
        return mTimerEvents.size() > 0;
    }

    /**
     * Reading the flag also clears it, so only the first caller after a change sees true.
     */
    public boolean haveScenesChanged() {
        boolean changed = mScenesChanged;
        mScenesChanged = false;
        return changed;
    }

    /**
     * Does its work once per engine. Config and native setup run on the calling thread, then
     * loading runs inline or on a BackgroundTask; in background mode mInitializing stays true
     * until the task completes.
     */
    public void init() {

        if (mInitialized || mInitializing) {
            return;
        }

        String initString = Utils.buildInitString(mAppContext, "google");
        setInitMessage(R.string.init_warming_up);
        mInitializing = true;

        if (mInitInBackground) {
            Log.d(TAG, "Init WhiteNoiseEngine in background: " + initString);
            initNativeContext();
            loadConfig();
            handleInitBackground();
        }
        else {
            Log.d(TAG, "Init WhiteNoiseEngine: " + initString);
            initNativeContext();
            loadConfig();
            handleInit();
            mInitializing = false;
            mInitialized = true;
        }
    }

    /**
     * Appends the scene, then moves the new last item into place with moveSceneInList, which also
     * keeps the list's saved active index on the same scene. index is clamped; for example, index
     * 9 in a list that now has 4 items lands at 3. Music and unknown names are not valid targets
     * and return early.
     */
    public void insertScene(SoundScene scene, int index, String whichSounds) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null || whichSounds == null) {
            return;
        }
        ArrayList<SoundScene> thelist = null;
        if (whichSounds.equalsIgnoreCase(SOUNDLIST_MIXES)) {
            thelist = mMixScenes;
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            thelist = mSingleScenes;
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
            thelist = mFavoriteScenes;
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            thelist = mPlaylistScenes;
        }
        if (thelist == null) {
            return;
        }

        if (thelist.add(scene)) {
            if (index < 0) {
                index = 0;
            }
            if (index >= thelist.size()) {
                index = thelist.size() - 1;
            }
            moveSceneInList(thelist.size() - 1, index, whichSounds);
        } else {
            Log.e(TAG, "Failed to add scene " + scene.getLabel() + " to list " + whichSounds);
        }
        mScenesChanged = true;
        adjustActiveIndex();
        save();
    }

    public boolean isActiveListEmpty() {
        List<SoundScene> list = getScenesForList(mActiveList);
        return list == null || list.isEmpty();
    }

    /**
     * True only in alarm mode while either the scene player or the music player is running.
     */
    public boolean isAlarmPlaying() {
        boolean playing = (isPlaying() || isMusicPlaying());
        return playing && mAlarmActive;
    }

    /**
     * All three conditions must hold: the build allows it (allow_bg_audio), the user setting
     * background_audio is on (default off), and the system is not restricting the app in the
     * background.
     */
    public boolean isBGAudioAllowed() {
        boolean allow = mAppSettings.getBooleanForKey("background_audio", false);
        boolean restrict = Utils.isBackgroundRestricted(mAppContext);
        return mAllowBGAudio && allow && !restrict;
    }

    public boolean isEffectPlaying(int index) {
        if (mAudioEngine == null) {
            return false;
        }
        return mAudioEngine.isEffectPlaying(index);
    }

    public boolean isEventScheduled(Event event) {
        if (mScheduler == null) {
            return false;
        }
        return mScheduler.hasEvent(event);
    }

    /**
     * Only sound and mix events can be invalid, because their EVENT_KEY_SOUND_ID must resolve
     * through findSoundSceneWithId; every other action is reported valid. A missing id is looked
     * up as an empty string instead of null.
     */
    public boolean isEventValid(Event event) {
        boolean result = true;
        NSDictionary extras = event.getEventExtras();
        int action = DictionaryObject.getIntForKey(extras, WhiteNoiseEngine.EVENT_KEY_ACTION, 0);
        if (action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX) {
            String uid = DictionaryObject.getStringForKey(extras, WhiteNoiseEngine.EVENT_KEY_SOUND_ID);
            if (uid == null) {
                uid = "";
            }
            SoundScene scene = findSoundSceneWithId(uid);
            if (scene == null) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Requires both the flag on the resolved installed instance and membership in the favourites
     * list.
     */
    public boolean isFavorite(SoundScene scene) {
        if (!isInitialized()) {
            return false;
        }
        if (scene == null) {
            return false;
        }
        String sceneId = scene.getUUID();
        SoundScene match = findSoundSceneWithId(sceneId);
        if (match != null) {
            scene = match;
        }
        List<SoundScene> favs = getScenesForList(SOUNDLIST_FAVORITES);
        return scene.isFavorite() && favs.contains(scene);
    }

    public boolean isFavoriteListActive() {
        String list = getActiveList();
        return list != null && list.equalsIgnoreCase(WhiteNoiseEngine.SOUNDLIST_FAVORITES);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isManagingRinger() {
        return mAutoManageRinger;
    }

    public boolean isMarketInstalled() {
        return Utils.isMarketInstalled(mAppContext);
    }

    /**
     * share_disabled defaults to true, so uploads stay off unless remote config returns false for
     * it.
     */
    public boolean isMarketUploadEnabled() {
        boolean result = false;
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(mAppContext);
        boolean disabled = helper.boolForKey("share_disabled", true);
        if (!disabled) {
            result = true;
        }
        return result;
    }

    /**
     * Needs a non-empty token and a login type other than guest, compared ignoring case. A null
     * type counts as not logged in.
     */
    public boolean isMarketUserLoggedIn() {
        boolean result = false;

        MarketDataHelper helper = MarketDataReader.getLoginData();
        String type = helper.getString("loginType");
        String token = helper.getString("token");

        if (token != null && token.length() > 0 &&
                type != null && !type.equalsIgnoreCase("guest")) {
            result = true;
        }
        return result;
    }

    public boolean isMarketVersionSupportingUploads() {
        String marketPackageName = Utils.getMarketPackageName();
        return Utils.isInstalledAtLeastVersion(mAppContext,marketPackageName,19);
    }

    public boolean isMixExportingEnabled() {
        return mAllowMixExport;
    }

    public boolean isMixImportingEnabled() {
        return mAllowMixImport;
    }

    public boolean isMixListActive() {
        String list = getActiveList();
        return list != null && list.equalsIgnoreCase(WhiteNoiseEngine.SOUNDLIST_MIXES);
    }

    public boolean isMonoPlayback() {
        if (mAudioEngine != null) {
            return mAudioEngine.isMonoPlayback();
        }
        return false;
    }

    public boolean isMusicAvailable() {
        return mAudioEngine != null && mAudioEngine.isMusicAvailable();
    }

    public boolean isMusicListActive() {
        String list = getActiveList();
        return list != null && list.equalsIgnoreCase(WhiteNoiseEngine.SOUNDLIST_MUSIC);
    }

    public boolean isMusicPlaying() {
        return mAudioEngine != null && mAudioEngine.isMusicPlaying();
    }

    public boolean isNewInstall() {
        return mNewInstall;
    }

    public boolean isPlayListActive() {
        String list = getActiveList();
        return list != null && list.equalsIgnoreCase(WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
    }

    public boolean isPlaying() {
        return mAudioEngine != null && mAudioEngine.isPlaying();
    }

    public boolean isSingleExportingEnabled() {
        return mAllowSingleExport;
    }

    public boolean isSingleImportingEnabled() {
        return mAllowSingleImport;
    }

    public boolean isSoundListActive() {
        String list = getActiveList();
        return list != null && list.equalsIgnoreCase(WhiteNoiseEngine.SOUNDLIST_SINGLES);
    }

    public boolean isUpgraded() {
        return mUpgraded;
    }

    public boolean isUpgradedMajor() {
        return mUpgradedMajor;
    }

    public void markScenesChanged() {
        mScenesChanged = true;
    }

    /**
     * Shifts the items between from and to one step toward from, puts the moved item at to, and
     * keeps the list's saved active index on the same scene. Example: [A,B,C,D], from 0 to 2,
     * active 1 (B) gives [B,C,A,D] with newActive 0, still B; had active been 0 (A), it becomes 2.
     * from and to must be valid indices. It does not save; insertScene does.
     */
    public void moveSceneInList(int from, int to, String whichSounds) {

        if (!isInitialized()) {
            return;
        }

        if (from == to) {
            return;
        }
        ArrayList<SoundScene> thelist = null;
        if (whichSounds.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            thelist = mSingleScenes;
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_MIXES)) {
            thelist = mMixScenes;
        } else if (whichSounds.equalsIgnoreCase(SOUNDLIST_FAVORITES)) {
            thelist = mFavoriteScenes;
        } else {
            // Any other list name is treated as the playlist, including music.
            thelist = mPlaylistScenes;
        }
        int dir = from < to ? 1 : -1;
        // Read from AppSettings for this list, not from mActiveIndex, so a move in an inactive
        // list keeps that list's own remembered index correct.
        int active = getActiveIndexForList(whichSounds);
        SoundScene temp = thelist.get(from);
        int newActive = active;
        for (int j = from; j != to; j += dir) {
            thelist.set(j, thelist.get(j + dir));
            if (j + dir == active) {
                // The active item sits among the moved neighbours, so this records the slot it
                // shifts into.
                newActive = j;
            }
        }
        thelist.set(to, temp);
        if (from == active) {
            newActive = to;
        }

        // setActiveIndexForList writes the setting and, when this is the active list, also updates
        // mActiveIndex and mActiveScene.
        setActiveIndexForList(newActive, whichSounds);
        mScenesChanged = true;
        notifyApp(REFRESH_VIEWS, null);
        Log.d(TAG, "Moved scene: " + temp.getLabel() + "(" + temp.getUUID() + ") from: " + from + " to: " + to + " active: " + active + " newActive: " + newActive);
    }

    /**
     * Changes only the active index, with wrap-around; it neither starts nor stops playback.
     */
    public void nextSound() {

        if (!isInitialized()) {
            return;
        }

        int index = getActiveIndex();
        List<SoundScene> list = getScenesForList(mActiveList);
            if (++index >= list.size()) {
                index = 0;
            }
            if (index < 0) {
                index = list.size() - 1;
            }
            setActiveIndex(index);
    }

    /**
     * Sends the event twice: once as an explicit broadcast to the AlarmReceiver component with the
     * action <package>.ALARM_START, and once as a local ALARM_START broadcast for listeners in
     * this process.
     */
    public void notifyAlarmReceiver(Event event) {
        if (event == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putParcelable(Event.class.getCanonicalName(), event);
        String action = mAppContext.getPackageName() + "." + ALARM_START;
        Intent intent = getAlarmReceiverIntent(action, extras);
        mAppContext.sendBroadcast(intent);
        notifyApp(ALARM_START, extras);
    }

    /**
     * Local broadcast only; LocalBroadcastManager delivers it within this process.
     */
    public void notifyApp(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    public void playBackupAlarm() {
        playBackupAlarm(30);
    }

    /**
     * Builds a timer-tagged alarm event that uses the default alarm sound with the given fade,
     * where a negative fade becomes 0. It is stored through addEvent; scheduleEvent is not called
     * here.
     */
    public void playBackupAlarm(int fadeTime) {
        if (!isInitialized()) {
            return;
        }
        int fade = fadeTime < 0 ? 0 : fadeTime;
        Event event = new Event(1, mAppContext.getString(R.string.event_sound_alarm), EVENT_TAG_TIMER, 0, 3600);
        NSDictionary extras = event.getEventExtras();
        extras.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
        extras.put(EVENT_KEY_FADE, fade);
        extras.put(EVENT_KEY_ALARM_INDEX, mDefaultAlarm);
        extras.put(EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
        addEvent(event);
    }

    /**
     * Falls back to the first alarm when mDefaultAlarm is out of range, so mAlarmSounds must not
     * be empty.
     */
    public void playDefaultAlarm() {

        if (!isInitialized()) {
            return;
        }

        if (mDefaultAlarm < mAlarmSounds.size() && mDefaultAlarm >= 0) {
            playSoundInfo(mAlarmSounds.get(mDefaultAlarm), true);
        } else {
            playSoundInfo(mAlarmSounds.get(0), true);
        }
    }

    public void playEffectInfo(SoundInfo info, int index) {

        if (!isInitialized()) {
            return;
        }

        if (mAudioEngine != null) {
            mAudioEngine.playEffectInfo(info, index);
        }
    }

    public void playEffectScene(SoundScene scene, int index) {
        playEffectScene(scene, index, 1.0f, 0.0f);
    }

    /**
     * For a scene with several sounds, picks one at random with a generator seeded from the clock.
     * The given volume and pitch are set on the chosen SoundInfo before it is played at index.
     */
    public void playEffectScene(SoundScene scene, int index, float volume, float pitch) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null) {
            return;
        }
        List<SoundInfo> sounds = scene.getAllSounds();
        if (sounds.size() <= 0) {
            return;
        }
        if (sounds.size() > 1) {
            Random rng = new Random(System.currentTimeMillis());
            int next = rng.nextInt(sounds.size());
            SoundInfo info = sounds.get(next);
            info.setVolume(volume);
            info.setPitch(pitch);
            playEffectInfo(info, index);
        } else {
            SoundInfo info = sounds.get(0);
            info.setVolume(volume);
            info.setPitch(pitch);
            playEffectInfo(info, index);
        }
    }

    /**
     * Plays the scene at the active index. It stops current playback without a UI broadcast, lifts
     * a DND media block, stops silence, reapplies the stored volume and pitch, then plays. In the
     * playlist it also schedules the event that moves on to the next entry.
     */
    public void playSound() {

        if (!isInitialized()) {
            return;
        }

        // stopSound(false) also removes playlist events unless mPlaylistWorking is set, so the
        // event for the next item is scheduled again below.
        stopSound(false);

        fixDNDMediaSuppression();

        mAudioEngine.stopSilence();

        applyVolume();
        applyPitch();

        playSoundScene(getActiveScene(), false);

        if (mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            scheduleNextPlaylistEvent();
        }
    }

    public void playSoundEffect(String fileName) {

        if (!isInitialized()) {
            return;
        }

        if (mAudioEngine != null) {
            mAudioEngine.playSoundEffect(fileName);
        }
    }

    /**
     * Wraps one SoundInfo in a new scene, so for alarm sounds mPlayingScene becomes this temporary
     * scene.
     */
    public void playSoundInfo(SoundInfo info, boolean isAlarm) {

        if (!isInitialized()) {
            return;
        }

        SoundScene scene = new SoundScene(info);
        playSoundScene(scene, isAlarm);
    }

    /**
     * Starts a scene on the audio engine. It refuses a scene whose sounds are all missing, which
     * includes an empty scene (0 of 0 missing). It applies the buffer and threading settings and
     * tracks start failures in mAudioErrorCount. Only when the engine reports playing does it
     * start stats, fix the active index, silence the ringer if managed, set engine_playing,
     * notify, and take a partial wake lock; alarm mode skips stats and the index fix.
     */
    public void playSoundScene(SoundScene scene, boolean useAlarmMode) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null) {
            Log.e(TAG, "playSoundScene called with null scene");
            return;
        }
        int count = scene.getSoundCount();
        List<SoundInfo> missing = SoundInfoUtils.findMissingSoundsInScene(mAppContext, scene);
        if (missing.size() == count) {
            Log.e(TAG, "Failed to play scene: all sounds are missing.");
            return;
        }

        // Assigned before the start attempt, so it names the requested scene even if playback then
        // fails.
        mPlayingScene = scene;
        applyPitch();

        float fade = mAudioEngine.getFadeFactor();
        float maxFade = mAudioEngine.getMaxFadeFactor();
        float pitch = mAudioEngine.getPitch();
        float volume = mAudioEngine.getVolumeLeft();
        float volumeR = mAudioEngine.getVolumeRight();

        Log.d(TAG, "Playing sound scene: " + mPlayingScene.getLabel() + " Volume L:" + volume + " R:" + volumeR + " Pitch:" + pitch + " fade factor:" + fade + " max fade factor:" + maxFade);

        // Stored as a string preference and parsed here; the number is passed to the engine as its
        // buffer factor.
        int cacheSetting = Integer.parseInt(mAppSettings.getStringForKey("bufferSize_str3", "2"));
        mAudioEngine.setBufferFactor(cacheSetting);

        int threadedSetting = getThreadedPlayback();
        mAudioEngine.setThreadedPlayback(threadedSetting);

        int success = 0;
        mAlarmActive = useAlarmMode;

        boolean debugSuppress = mAppSettings.getBooleanForKey("service_simulate_audio_errors",false);
        if (debugSuppress) {
            // this is just for debugging and creates a scenario of complete audio failure on submit
            Log.w(TAG,"Simulating total playback failure from debug setting.");
        }
        else {
            SimpleAudioSession.sharedInstance(mAppContext).startSession();
            success = mAudioEngine.playSoundScene(mPlayingScene, mAlarmActive);
        }

        // No stream started counts as one failure; three total failures in a row broadcast
        // ERROR_AUDIO_FAIL. A partial start, such as 2 of 3, neither counts as a failure nor
        // resets the counter.
        if (success == 0) {
            System.gc();
            ++mAudioErrorCount;

            Log.e(TAG,"Failed to initialize playback on one or more sounds! Error count: " + mAudioErrorCount);

            if (mAudioErrorCount >= 3) {
                notifyApp(ERROR_AUDIO_FAIL,null);
            }

        } else if (success != count) {
            Log.e(TAG, String.format(Locale.US,"Failed to play all sounds. Started %d of %d sounds.",success, count));
        }
        else {
            mAudioErrorCount = 0;
        }

        // If no stream ended up playing, returns before stats, ringer changes, broadcasts or the
        // wake lock.
        if (!isPlaying()) {
            Log.e(TAG, "Failed to start playback of scene: " + mPlayingScene.getLabel() + " (" + mPlayingScene.getUUID() + ")");
            return;
        }

        if (!mAlarmActive) {
            if (mUseStats) {
                mStatsEngine.startTracking(mPlayingScene);
            }
            adjustActiveIndex();
        }

        if (mAutoManageRinger) {
            Log.d(TAG,"Silencing ringer because playback has started.");
            silenceRingerIfNeeded();
        }

        // engine_playing keeps the playback state in settings; stopSound sets it back to false.
        mAppSettings.setBooleanForKey("engine_playing", true);
        notifyApp(REFRESH_VIEWS, null);
        String action = mAppContext.getPackageName() + ".ACTION_PLAY";
        SimpleServiceUtils.sendAction(mAppContext, action, true);
        TMAnalytics.scheduleKeepAliveEvents();

        WakeLockHelper.acquirePartialLock(mAppContext);
    }

    public void previousSound() {

        if (!isInitialized()) {
            return;
        }

        int index = getActiveIndex();
        List<SoundScene> list = getScenesForList(mActiveList);
        if (--index >= list.size()) {
            index = 0;
        }
        if (index < 0) {
            index = list.size() - 1;
        }
        setActiveIndex(index);
    }

    public void recalculatePlaylistEvents() {
        // stopSound and playSound recalculate playlist events
        if (isPlaying() && mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            stopSound();
            playSound();
        }
    }

    /**
     * Adds back to the scheduler the stored clock-time events (countdown 0) that are flagged for
     * the scheduler and not running. The removal handler in processTimerEvent calls it after a
     * fired timer event leaves the scheduler.
     */
    public void refreshClockTimers() {
        if (mScheduler == null) {
            Log.e(TAG,"Attempted to refresh clock timers after scheduler has been destroyed");
            return;
        }

        int found = 0;
        for (int i=0; i<mTimerEvents.size(); i++) {
            Event event = mTimerEvents.get(i);
            boolean countdown = event.getCountdown() > 0;
            boolean repeats = event.shouldAddToScheduler();
            boolean active = event.isRunning();
            if (!countdown && repeats && !active) {
                mScheduler.addEvent(event);
                found++;
            }
        }
        Log.d(TAG, "Scheduled " + found + " repeating clock timers.");
    }

    /**
     * Same as refreshClockTimers, but for countdown events, whose countdown is above 0.
     */
    public void refreshDurationTimers() {
        if (mScheduler == null) {
            Log.e(TAG,"Attempted to refresh duration timers after scheduler has been destroyed");
            return;
        }

        int found = 0;
        for (int i=0; i<mTimerEvents.size(); i++) {
            Event event = mTimerEvents.get(i);
            boolean countdown = event.getCountdown() > 0;
            boolean repeats = event.shouldAddToScheduler();
            boolean active = event.isRunning();
            if (countdown && repeats && !active) {
                mScheduler.addEvent(event);
                found++;
            }
        }
        Log.d(TAG, "Scheduled " + found + " repeating duration timers.");
    }

    /**
     * Searches only mixes and playlist scenes. For each match, the cached images are dropped and
     * every sound equal to updated is replaced by it.
     */
    public void refreshScenesContainingSound(SoundInfo updated) {
        List<SoundScene> scenes = getScenesContainingSound(updated);
        for (SoundScene scene : scenes) {
            SoundInfoUtils.removeCachedImages(mAppContext, scene);
            List<SoundInfo> list = scene.getSoundsEqualToSound(updated);
            for (SoundInfo existing : list) {
                scene.replaceSound(existing, updated);
            }
        }
    }

    /**
     * Runs the full load again, replacing the contents of each list and building the favourites
     * list anew as a new object.
     */
    public void reloadSounds() {
        loadSounds();
    }

    public void removeActiveAlarmEvents() {
        removeActiveAlarmsExcluding(null);
    }

    /**
     * Clears the scheduler only; mTimerEvents keeps every stored event.
     */
    public void removeAllEvents() {
        if (mScheduler == null) {
            return;
        }
        Log.d(TAG, "Killing all timers.");
        mScheduler.removeAllEvents();
    }

    public void removeAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.removeAnimationListener(listener);
        }
    }

    /**
     * Removes from the stored list using Event.equals and saves only if something was removed. It
     * does not unschedule the event.
     */
    public boolean removeEvent(Event event) {
        boolean result = mTimerEvents.remove(event);
        if (result) {
            Collections.sort(mTimerEvents);
            save();
        }
        return result;
    }

    /**
     * The flag is cleared on the installed instance even when the scene was not in the favourites
     * list; false is returned in that case.
     */
    public boolean removeFavorite(SoundScene scene) {
        if (!isInitialized()) {
            return false;
        }
        if (scene == null) {
            return false;
        }
        String sceneId = scene.getUUID();
        SoundScene match = findSoundSceneWithId(sceneId);
        if (match != null) {
            scene = match;
        }
        scene.setFavorite(false);
        if (getScenesForList(SOUNDLIST_FAVORITES).contains(scene)) {
            removeSceneFromList(scene, SOUNDLIST_FAVORITES);
            return true;
        }
        return false;
    }

    /**
     * With the list cleared, the next save writes sounds.plist without these scenes.
     */
    public void removeMissingSounds() {
        mMissingScenes.clear();
        save();
    }

    /**
     * Deletes each entry in the data directory that is not a listed system name (ignoring case)
     * and whose name contains no filename of a sound in the singles, favourites, mixes or missing
     * lists. The test is a substring match, so a sound filename X keeps both X.wav and X.plist.
     * Does nothing until init has finished.
     */
    public void removeOrphanedFiles() {
        if (mSingleScenes == null || mFavoriteScenes == null || mMixScenes == null || !isInitialized()) {
            Log.d(TAG, "Skipping clean, all sounds not yet loaded.");
            return;
        }

        // Names in the data directory that are never treated as orphans, including cache, files,
        // shared and tmp.
        final int SYS_FILES = 10;
        String[] systemNames = new String[SYS_FILES];
        systemNames[0] = ".nomedia";
        systemNames[1] = "cache";
        systemNames[2] = "files";
        systemNames[3] = "log.txt";
        systemNames[4] = "log2.txt";
        systemNames[5] = "recording.jpg";
        systemNames[6] = "recording.wnd";
        systemNames[7] = "recording.wav";
        systemNames[8] = "shared";
        systemNames[9] = "tmp";

        String dir = Utils.getDataDir(mAppContext);
        File file = new File(dir);
        File[] orphan = file.listFiles();
        if (orphan == null) {
            return;
        }

        List<SoundInfo> installedFiles = new ArrayList<SoundInfo>();

        for (int i = 0; i < mSingleScenes.size(); i++) {
            SoundScene scene = mSingleScenes.get(i);
            List<SoundInfo> infos = scene.getAllSounds();
            for (int j = 0; j < infos.size(); j++) {
                installedFiles.add(infos.get(j));
            }
        }
        for (int i = 0; i < mFavoriteScenes.size(); i++) {
            SoundScene scene = mFavoriteScenes.get(i);
            List<SoundInfo> infos = scene.getAllSounds();
            for (int j = 0; j < infos.size(); j++) {
                installedFiles.add(infos.get(j));
            }
        }
        for (int i = 0; i < mMixScenes.size(); i++) {
            SoundScene scene = mMixScenes.get(i);
            List<SoundInfo> infos = scene.getAllSounds();
            for (int j = 0; j < infos.size(); j++) {
                installedFiles.add(infos.get(j));
            }
        }
        for (int i = 0; i < mMissingScenes.size(); i++) {
            SoundScene scene = mMissingScenes.get(i);
            List<SoundInfo> infos = scene.getAllSounds();
            for (int j = 0; j < infos.size(); j++) {
                installedFiles.add(infos.get(j));
            }
        }

        for (File testFile : orphan) {
            boolean match = false;
            for (String skip : systemNames) {
                if (testFile.getName().equalsIgnoreCase(skip)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                continue;
            }
            for (SoundInfo info : installedFiles) {

                if (testFile.getName().contains(info.getFilename())) {
                    match = true;
                    break;
                }
            }

            if (!match) {
                Log.d(TAG, testFile.getName() + " is orphaned, removing.");
                // File.delete fails on a non-empty directory or without permission; the failure is
                // logged and the scan continues.
                boolean deleted = testFile.delete();
                if (!deleted) {
                    Log.e(TAG, "Failed to remove file: " + testFile.getName());
                }
            }
        }
    }

    public void removeScene(SoundScene scene) {
        removeScene(scene, false);
    }

    /**
     * Deletes a sound or mix from every list, stopping playback first if it is the active scene.
     * With fileToo, a stock scene is put back from mStockScenes at its old position, and the
     * scene's plist files and any orphaned files are deleted. Cached images are cleared either
     * way, and the installed share file is removed unless the scene is a copy.
     */
    public void removeScene(SoundScene scene, boolean fileToo) {

        if (!isInitialized()) {
            Log.e(TAG, "Failed to remove scene: Engine is not finished initializing.");
            return;
        }

        if (scene == null) {
            Log.e(TAG, "Failed to remove scene: Invalid scene (null).");
            return;
        }

        SoundScene active = getActiveScene();
        // Stays 0 for a scene that is neither a sound nor a mix, so such a scene passes the check
        // below.
        int removeIndex = 0;

        if (active != null && scene.equals(active)) {
            stopSound();
            setActiveIndex(0);
        }
        if (scene.isSound()) {
            removeIndex = findIndexForScene(scene, SOUNDLIST_SINGLES);
        }
        else if (scene.isMix()) {
            removeIndex = findIndexForScene(scene, SOUNDLIST_MIXES);
        }
        if (removeIndex < 0) {
            Log.e(TAG, "Failed to remove scene: Could not find scene in installed sounds or mixes.");
            return;
        }

        // Removed from all four lists, whichever one it was found in.
        mSingleScenes.remove(scene);
        mMixScenes.remove(scene);
        mFavoriteScenes.remove(scene);
        mPlaylistScenes.remove(scene);

        if (fileToo) {
            SoundScene stockScene = null;
            // if this is a stock scene - attempt to restore it to the installed list
            boolean isStock = SoundInfoUtils.isStockSound(mAppContext, scene);
            if (isStock) {
                stockScene = findStockSceneWithId(scene.getUUID());
            }
            if (stockScene != null) {
                if (stockScene.isSound()) {
                    // restore to installed single scenes
                    Log.i(TAG, "Restoring stock scene " + stockScene.getLabel() + " to sound list.");
                    // insertScene puts the stock copy back at the index the deleted scene had; it
                    // also fixes the active index and saves.
                    insertScene(stockScene, removeIndex, SOUNDLIST_SINGLES);
                }
                else if (stockScene.isMix()) {
                    // restore to installed mixed scenes
                    Log.i(TAG, "Restoring stock scene " + stockScene.getLabel() + " to mix list.");
                    insertScene(stockScene, removeIndex, SOUNDLIST_MIXES);
                }
            }
        }
        mScenesChanged = true;
        adjustActiveIndex();

        SoundInfoUtils.removeCachedImages(mAppContext, scene);

        if (fileToo) {
            String plistFileName = scene.getFilename() + ".plist";
            String legacy = scene.getLegacyFilename() + ".plist";
            String plistDataFile = Utils.getDataDirWithFile(mAppContext, plistFileName);
            String legacyPlist = Utils.getDataDirWithFile(mAppContext, legacy);

            boolean clean = Utils.fileRemove(plistDataFile);

            if (clean) {
                Log.d(TAG, "Removed plist file for scene: " + scene.getLabel());
            }

            boolean legacyClean = Utils.fileRemove(legacyPlist);

                if (legacyClean) {
                    Log.d(TAG, "Removed legacy plist file for scene: " + scene.getLabel());
                }

            removeOrphanedFiles();
        }

        // clean up the installed wna file
        String copyId = scene.getStringForKey("copyUid","");
        // A scene without copyUid owns an installed share file, named by importFilename or, when
        // that is empty, by the share helper's createShareName with the .wna extension.
        if (copyId == null || copyId.length() == 0) {
            String filename = scene.getStringForKey("importFilename");
            if (filename == null || filename.length() == 0) {
                filename = WhiteNoiseShare.createShareName(scene,".wna");
            }
            WhiteNoiseShare.removeInstalledFile(mAppContext, filename);
        }

        save();
    }

    /**
     * If the index being removed is the active item of the active list, playback stops and the
     * index resets to 0 first. An out-of-range index does nothing. A playlist removal restarts
     * playback through recalculatePlaylistEvents, so the next-item event matches the new order.
     */
    public void removeSceneAtIndex(int index, String whichSounds) {

        if (!isInitialized()) {
            return;
        }

        if (whichSounds == null || whichSounds.length() == 0) {
            return;
        }

        boolean result = false;
        String currentList = getActiveList();

        if (currentList.equalsIgnoreCase(whichSounds)) {
            if (getActiveIndex() == index) {
                stopSound();
                setActiveIndex(0);
            }
        }
        ArrayList<SoundScene> thelist = getMutableScenesForList(whichSounds);
        if (index >= 0 && index < thelist.size()) {
            SoundScene removed = thelist.remove(index);
            if (removed != null) {
                result = true;
            }

            boolean isPlaylist = whichSounds.equalsIgnoreCase(SOUNDLIST_PLAYLIST);

            if (result) {
                mScenesChanged = true;
                adjustActiveIndex();
                if (isPlaylist) {
                    recalculatePlaylistEvents();
                }
                save();
            } else {
                Log.e(TAG, "Failed to remove scene at index:" + index + " from list " + whichSounds);
            }
        }
    }

    /**
     * Matches by SoundScene.equals. If the scene is the active one in the active list, playback
     * stops and the index resets to 0 before removal; playlist removals restart playback so the
     * next-item event is scheduled again.
     */
    public void removeSceneFromList(SoundScene scene, String whichSounds) {

        if (!isInitialized()) {
            return;
        }

        if (scene == null || whichSounds == null || whichSounds.length() == 0) {
            return;
        }

        boolean result = false;
        String currentList = getActiveList();
        if (currentList.equalsIgnoreCase(whichSounds)) {
            SoundScene active = getActiveScene();
            if (active != null && scene.equals(active)) {
                stopSound();
                setActiveIndex(0);
            }
        }
        ArrayList<SoundScene> thelist = getMutableScenesForList(whichSounds);
        result = thelist.remove(scene);
        boolean isPlaylist = whichSounds.equalsIgnoreCase(SOUNDLIST_PLAYLIST);

        if (result) {
            mScenesChanged = true;
            adjustActiveIndex();

            if (isPlaylist) {
                recalculatePlaylistEvents();
            }

            save();
        } else {
            Log.e(TAG, "Failed to remove scene " + scene.getLabel() + " to list " + whichSounds);
        }

    }

    /**
     * Sets both the current and the maximum fade factor back to 1.0. The animation timer keeps
     * running only while sound plays with animations on.
     */
    public void resetFadeFactor() {
        if (mAudioEngine == null) {
            return;
        }

        mAudioEngine.setMaxFadeFactor(1.0f);
        mAudioEngine.setFadeFactor(1.0f);

        if (!isPlaying() || !mAudioEngine.shouldUseAnimations()) {
            mAudioEngine.stopAnimationTimer();
        }
    }

    /**
     * Undoes silenceRingerIfNeeded from the values it stored. On API 23 and higher it restores the
     * saved interruption filter and deletes the key, so a second call does nothing. Below API 23,
     * phones get their saved ringer mode back unless the ringer was already silent; other devices
     * get notification volume, ring volume and ringer mode back, defaulting to each stream's
     * maximum and normal mode when nothing was saved.
     */
    public void restoreRingerIfNeeded() {

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager service = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (service == null) {
                return;
            }

            if (mAppSettings.containsKey("prev_note_filter")) {
                int filter = mAppSettings.getIntForKey("prev_note_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
                service.setInterruptionFilter(filter);
                mAppSettings.removeKey("prev_note_filter");
                Log.d(TAG, "Disabled do not disturb with previous filter: " + filter);
            }
        }
        else {
            AudioManager mgr = ((AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE));
            if (mgr == null) {
                return;
            }

            boolean phoneFeature = Utils.canMakePhoneCalls(mAppContext);
            if (phoneFeature) {
                // restore ringer mode
                if (!mAppSettings.getBooleanForKey("prev_ringer_silent", false)) {
                    Log.d(TAG, "Restoring ringer");
                    int ringer = mAppSettings.getIntForKey("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
                    mgr.setRingerMode(ringer);
                }
            }
            else {
                Log.d(TAG, "Restoring stream volumes");
                int nMax = mgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                int mMax = mgr.getStreamMaxVolume(AudioManager.STREAM_RING);

                int noteVolume = mAppSettings.getIntForKey("prev_note_volume", nMax);
                int ringVolume = mAppSettings.getIntForKey("prev_ring_volume", mMax);
                int ringerMode = mAppSettings.getIntForKey("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);

                // restore stream volumes
                mgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, noteVolume, 0);
                mgr.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                mgr.setRingerMode(ringerMode);
            }
        }
    }

    public synchronized void save() {
        save(null);
    }

    /**
     * Does nothing before init, so saves triggered while loading, such as addEvent in
     * performUpgrade, write nothing. The favourites list is not written, because it is rebuilt
     * from each scene's flag. The active list name and its index are also written to AppSettings
     * inside the task.
     */
    public synchronized void save(BackgroundTask.TaskListener listener) {

        if (!isInitialized()) {
            return;
        }

        // The lists are copied on the calling thread and written on a background task. Snooze
        // events are left out, so they never survive a restart.
        final ArrayList<SoundScene> installed = new ArrayList<>();
        installed.addAll(mSingleScenes);
        // Missing scenes are written with the singles so they are checked again on the next load.
        installed.addAll(mMissingScenes);
        final ArrayList<SoundScene> mixes = new ArrayList<SoundScene>(mMixScenes);
        final ArrayList<SoundScene> pl = new ArrayList<SoundScene>(mPlaylistScenes);
        final ArrayList<SoundScene> music = new ArrayList<SoundScene>(mMusicScenes);

        final ArrayList<Event> events = new ArrayList<>();
        for (Event event: mTimerEvents) {
            if (!event.isSnoozeEvent()) {
                events.add(event);
            }
        }
        final String activeList = getActiveList();
        final int activeIndex = getActiveIndex();

        Runnable run = () -> {
            Profiler profiler = new Profiler();
            profiler.start("WhiteNoiseEngine Save");

            SoundParser.writeSoundScenesPList(mAppContext, "sounds.plist", installed);
            SoundParser.writeSoundScenesPList(mAppContext, "mixes.plist", mixes);
            SoundParser.writeSoundScenesPList(mAppContext, "playlist.plist", pl);
            SoundParser.writeSoundScenesPList(mAppContext, "music.plist", music);

            TimerParser.savePropertyList(mAppContext, "timers.plist", events);

            mAppSettings.setStringForKey("soundlist", activeList);
            mAppSettings.setIntForKey(activeList + "_index", activeIndex);

            profiler.stop();
        };

        BackgroundTask.run(run, listener);
    }

    public void scheduleEvent(Event event) {
        if (mScheduler == null) {
            Log.e(TAG,"Attempted to schedule event when scheduler has been destroyed");
            return;
        }
        mScheduler.addEvent(event);
    }

    /**
     * Clamps rather than wraps: 9 on a 5-item list becomes 4, and -3 becomes 0. On an empty list
     * both steps apply and the index becomes -1. It saves the value for the active list and
     * refreshes mActiveScene.
     */
    public void setActiveIndex(int n) {
        List<SoundScene> list = getScenesForList(mActiveList);
        int index = n;
        if (index < 0) {
            index = 0;
        }
        if (index >= list.size()) {
            index = list.size() - 1;
        }
        mActiveIndex = index;
        mAppSettings.setIntForKey(mActiveList + "_index", mActiveIndex);
        mActiveScene = getActiveScene();
    }

    /**
     * Wraps rather than clamps: -1 becomes the last index, and an index equal to the size becomes
     * 0. mActiveIndex changes only when list is the active list; the setting is written in either
     * case.
     */
    public void setActiveIndexForList(int index, String list) {

        int target = index;
        if (target < 0) {
            target = getScenesForList(list).size() - 1;
        } else if (target >= getScenesForList(list).size()) {
            target = 0;
        }

        if (mActiveList.equalsIgnoreCase(list)) {
            setActiveIndex(target);
        }
        mAppSettings.setIntForKey(list + "_index", target);
    }

    /**
     * Saves the outgoing list's index, then restores the incoming list's saved index
     * (mDefaultSound for singles when none is saved), clamps it and applies it. CATEGORY_CHANGE is
     * broadcast only when the name actually differs, ignoring case. Because the outgoing index is
     * written first, calling this with the current list rewrites that list's setting from
     * mActiveIndex.
     */
    public void setActiveList(String list) {
        mAppSettings.setIntForKey(mActiveList + "_index", mActiveIndex);
        boolean changed = !list.equalsIgnoreCase(mActiveList);
        mActiveList = list;
        int defaultIndex = 0;
        if (mActiveList.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            defaultIndex = mDefaultSound;
        }
        int index = mAppSettings.getIntForKey(mActiveList + "_index", defaultIndex);
        List<SoundScene> scenes = getScenesForList(mActiveList);
        if (index < 0) {
            index = 0;
        }
            if (index >= scenes.size()) {
                index = scenes.size() - 1;
            }
        setActiveIndex(index);
        mAppSettings.setStringForKey("soundlist", mActiveList);

        if (changed) {
            notifyApp(CATEGORY_CHANGE, null);
        }
    }

    public void setAllowBGAudio(boolean flag) {
        mAllowBGAudio = flag;
    }

    public void setAllowMixExporting(boolean flag) {
        mAllowMixExport = flag;
    }

    public void setAllowMixImporting(boolean flag) {
        mAllowMixImport = flag;
    }

    public void setAllowSingleExporting(boolean flag) {
        mAllowSingleExport = flag;
    }

    public void setAllowSingleImporting(boolean flag) {
        mAllowSingleImport = flag;
    }

    public void setAutoManageRinger(boolean flag) {
        mAutoManageRinger = flag;
    }

    public void setBalance(float amt) {
        if (mAudioEngine != null) {
            mAudioEngine.setBalance(amt);
        }
    }

    /**
     * Applies only with the native engine. The 0-100 value, centred on 50, maps to -1.0..1.0; for
     * example, 75 gives 0.5.
     */
    public void setBalance(int b) {
        if (mAudioEngine != null && mAudioEngine.shouldUseNativeEngine()) {
            float amt = appAudioValueToNative(b);
            mAudioEngine.setBalance(amt);
        }
    }

    public void setDecodeCaching(boolean enabled) {
        if (mAudioEngine != null) {
            mAudioEngine.setDecodeCaching(enabled);
        }
    }

    /**
     * Not range-checked here; playDefaultAlarm falls back to the first alarm when this index is
     * out of range.
     */
    public void setDefaultAlarm(int index) {
        mDefaultAlarm = index;
    }

    public void setDefaultSound(int index) {
        mDefaultSound = index;
    }

    public void setEffectVolume(float v) {
        if (mAudioEngine != null) {
            mAudioEngine.setEffectVolume(v);
        }
    }

    public void setFadeFactor(float f) {
        if (mAudioEngine != null) {
            mAudioEngine.setFadeFactor(f);
        }
    }

    /**
     * Targets timeLeft / timeTotal, capped at the current max fade factor, and ramps there from
     * the current factor with a 0.5 interval. For example, 15 left of 30 targets 0.5, while 45 of
     * 30 targets the cap; a non-positive total targets 1.0 before capping. The animation timer is
     * started when idle so the ramp is applied.
     */
    public void setFadeFactorWithTimeLeft(int timeLeft, int timeTotal) {
        if (mAudioEngine == null) {
            return;
        }

        // time left to complete / total = factor
        float factor = 1.0f;
        if (timeTotal > 0) {
            factor = (float) timeLeft / (float) timeTotal;
        }

        if (factor > mAudioEngine.getMaxFadeFactor()) {
            factor = mAudioEngine.getMaxFadeFactor();
        }
        mAudioEngine.setTargetFadeFactor(factor, mAudioEngine.getFadeFactor(), 0.5f, false);

        if (!mAudioEngine.isAnimating()) {
            mAudioEngine.startAnimationTimer();
        }
    }

    public void setMaxImports(int max) {
        mMaxImports = max;
    }

    public void setMaxMixes(int max) {
        mMaxMixes = max;
    }

    public void setMaxPlaylistItems(int max) {
        mMaxPlaylistItems = max;
    }

    public void setMaxRecordings(int max) {
        mMaxRecordings = max;
    }

    public void setMaxSoundsPerMix(int max) {
        if (mMaxSoundsPerMix < 1) {
            mMaxSoundsPerMix = 1;
        }
        mMaxSoundsPerMix = max;
        if (mAudioEngine != null) {
            mAudioEngine.setMaxSounds(mMaxSoundsPerMix);
        }
    }

    public void setMediaArtBitmap(Bitmap bitmap){
        mMediaArtBitmap = bitmap;
    }

    public void setMediaArtSize(int size) {
        if (size > 0) {
            mMediaArtSize = size;
        }
    }

    public void setMonoPlayback(boolean flag) {
        if (mAudioEngine != null) {
            mAudioEngine.setMonoPlayback(flag);
        }
    }

    public void setPitch(float p) {
        if (mAudioEngine != null) {
            mAudioEngine.setPitch(p);
        }
    }

    public void setPitch(int p) {
        if (mAudioEngine != null) {
            float pitch = appAudioValueToNative(p);
            mAudioEngine.setPitch(pitch);
        }
    }

    /**
     * SOUND_FILTER is a static field in SoundInfoUtils, so the filter applies to every caller of
     * those utilities, not only to this engine.
     */
    public void setSoundFilter(String soundFilter) {
        mSoundFilter = soundFilter;
        SoundInfoUtils.SOUND_FILTER = mSoundFilter;
    }

    /**
     * Passes straight through to setTargetFadeFactor; crossFadeToScene and CrossFadeThread use it
     * to set the cross-fade target.
     */
    public void setTargetVolume(float target, float start, float timeInterval, boolean activeFade) {
        if (mAudioEngine != null) {
            mAudioEngine.setTargetFadeFactor(target, start, timeInterval, activeFade);
        }
    }

    public void setUseAnimations(boolean flag) {
        if (mAudioEngine != null) {
            mAudioEngine.setUseAnimations(flag);
        }
    }

    public void setUseStats(boolean flag) {
        mUseStats = flag;
    }

    /**
     * Applies only with the native engine; otherwise it just logs.
     */
    public void setVolume(float v) {
        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                mAudioEngine.setVolume(v);
            } else {
                Log.d(TAG, "Method setVolume(float) is only supported with native engine.");
            }
        }
    }

    public void setVolume(int v) {
        setVolume(v / 100.0f);
    }

    /**
     * With the native engine, volume 0-100 becomes 0.0-1.0 and balance 0-100 becomes -1.0..1.0;
     * for example, v 80 and b 25 give volume 0.8 and balance -0.5. Otherwise
     * AudioThread.calculateVolumeLevels derives separate left and right levels, which are applied
     * as stereo volume.
     */
    public void setVolume(int v, int b) {
        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                mAudioEngine.setVolume(v / 100.0f);
                mAudioEngine.setBalance((b - 50) / 100.0f * 2.0f);
            } else {
                float[] levels = AudioThread.calculateVolumeLevels(v, b);
                mAudioEngine.setStereoVolume(levels[0], levels[1]);
            }
        }
    }

    /**
     * Makes count random pair swaps, then, if the old last item is still last, swaps it with a
     * random earlier slot; for example, [A,B,C] still ending in C swaps C with A or B. If the
     * active list was shuffled, the active index follows mActiveScene by identity. The new order
     * is marked changed but not saved here.
     */
    public void shuffleList(String listName) {
        if (!isInitialized()) {
            return;
        }

        List<SoundScene> list = getScenesForList(listName);
        int count = list.size();
        if (count > 1) {
            Random r = new Random();
            SoundScene lastScene = list.get(count - 1);

            for (int i = 0; i < count; i++) {
                Collections.swap(list, r.nextInt(count), r.nextInt(count));
            }
            if (lastScene == list.get(count - 1)) {
                Collections.swap(list, count - 1, r.nextInt(count - 1));
            }

            if (mActiveList.equals(listName)) {
                if (mActiveScene != null) {
                    for (int i = 0; i < count; i++) {
                        if (list.get(i) == mActiveScene) {
                            setActiveIndex(i);
                            break;
                        }
                    }
                }
            }
            markScenesChanged();
        }
    }

    /**
     * On API 23 and higher, saves the current interruption filter under prev_note_filter and
     * switches Do Not Disturb to alarms only. Below API 23, phones save the ringer mode, or the
     * fact that it was already silent, and silence the ringer. Devices without telephony save and
     * zero the notification and ring volumes and silence the ringer. On that older path the music
     * stream volume is read before any change.
     */
    public void silenceRingerIfNeeded() {

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager service = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (service == null) { return; }

            int filter = service.getCurrentInterruptionFilter();
            mAppSettings.setIntForKey("prev_note_filter", filter);
            service.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
            Log.d(TAG, "Enabled do not disturb with alarm filter. Previous Filter: " + filter);
        }
        else {
            AudioManager mgr = ((AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE));
            if (mgr == null) {
                return;
            }

            int musicVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean phoneFeature = Utils.canMakePhoneCalls(mAppContext);
            if (phoneFeature) {
                // store and silence ringer mode
                int mode = mgr.getRingerMode();
                if (mode != AudioManager.RINGER_MODE_SILENT) {
                    mAppSettings.setIntForKey("prev_ringer_mode", mode);
                    mAppSettings.setBooleanForKey("prev_ringer_silent", false);
                } else {
                    mAppSettings.setBooleanForKey("prev_ringer_silent", true);
                }

                Log.d(TAG, "Silencing ringer");
                mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            else {
                // store and silence stream volumes
                Log.d(TAG, "Silencing stream volumes");
                int noteVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int ringVolume = mgr.getStreamVolume(AudioManager.STREAM_RING);
                int ringerMode = mgr.getRingerMode();
                mAppSettings.setIntForKey("prev_note_volume", noteVolume);
                mAppSettings.setIntForKey("prev_ring_volume", ringVolume);
                mAppSettings.setIntForKey("prev_ringer_mode", ringerMode);

                mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                mgr.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                mgr.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            }
            // restore music volume
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        }
    }

    /**
     * Stops playback and retires the current alarm event, deleting it if it was itself a snooze.
     * It then creates a clock event at now plus the snooze time, copying fade, pre- and
     * post-alert, alarm index, type and sound id from the original, or using defaults when event
     * is null. Example: minutes 0 at 23:58 uses 5, and Calendar.add rolls over to 00:03. The
     * snooze flag keeps the event out of timers.plist.
     */
    public void snoozeAlarm(Event event, int minutes, boolean play) {

        int snooze = minutes;
        if (snooze <= 0) {
            // default alarm snooze
            snooze = 5;
        }
        Log.d(TAG, "Snoozing alarm for " + snooze + " minute(s)");

        stopSound();

        int fade = 30;
        int preAlert = 0;
        int postAlert = 3600;
        int alarm = getDefaultAlarm();
        int type = 0;
        String sound = "";

        if (event != null) {
            unscheduleEvent(event);
            if (event.isSnoozeEvent()) {
                removeEvent(event);
            }

            preAlert = event.getPreAlert();
            postAlert = event.getPostAlert();
            NSDictionary extras = event.getEventExtras();
            fade = DictionaryObject.getIntForKey(extras, EVENT_KEY_FADE, fade);
            alarm = DictionaryObject.getIntForKey(extras, EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
            type = DictionaryObject.getIntForKey(extras, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
            sound = DictionaryObject.getStringForKey(extras, EVENT_KEY_SOUND_ID);
        }
        else{
            Log.e(TAG,"Alarm event couldn't be found! Resorting to default values and cancelling active alarms.");
            removeActiveAlarmEvents();
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, snooze);
        String description = mAppContext.getString(R.string.snooze);

        // The clock-time constructor gets only the hour and minute, taken from the rolled-over
        // calendar.
        Event snoozeEvent = new Event(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), description, EVENT_TAG_TIMER, preAlert, postAlert);
        NSDictionary snoozeExtras = snoozeEvent.getEventExtras();

        // set default entries for extras
        snoozeExtras.put(EVENT_KEY_FADE, fade);
        snoozeExtras.put(EVENT_KEY_ALARM_TYPE, type);
        snoozeExtras.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
        snoozeExtras.put(EVENT_KEY_ALARM_INDEX, alarm);
        snoozeExtras.put(EVENT_KEY_SOUND_ID, sound);
        snoozeEvent.setAddToScheduler(true);
        snoozeEvent.setSnoozeEvent(true);

        // override description with snooze
        String descOverride = String.format("%s %s", mAppContext.getString(R.string.snooze_until), snoozeEvent.getTimeDescription(Utils.is24HourTime(mAppContext)));
        snoozeEvent.setDescriptionOverride(descOverride);

        // Added to the stored list, whose save leaves it out as a snooze, and registered with the
        // scheduler at once.
        addEvent(snoozeEvent);
        scheduleEvent(snoozeEvent);

        if (play) {
            playSound();
        }

        Utils.notifyApp(mAppContext, REFRESH_VIEWS, null);
    }

    public void startEventUpdateTimer() {

        if (mScheduler == null) {
            return;
        }

        // The update timer starts only when the scheduler has events; with none, nothing starts.
        if (mScheduler.hasEvents()) {
            Log.d(TAG, "Starting event update timers.");
            mScheduler.startUpdateTimer();
        }
    }

    public void stopEffects() {
        if (mAudioEngine != null) {
            mAudioEngine.stopEffects();
        }
    }

    public void stopEventUpdateTimer() {
        if (mScheduler == null) {
            return;
        }

        Log.d(TAG, "Stopping event update timers.");
        mScheduler.stopUpdateTimer();
    }

    public void stopSound() {
        stopSound(true);
    }

    /**
     * Stops all streams and undoes the side effects of playback. Each sound of the playing scene
     * loses its stream index. In alarm mode, fired alarm events are removed from the scheduler;
     * otherwise stats tracking stops. Silence keeps playing while timer events are scheduled, and
     * playlist events are removed unless the playlist is moving on by itself. Ringer,
     * engine_playing, keep-alive events and wake locks are reset; notifyUi false skips only
     * REFRESH_VIEWS.
     */
    public void stopSound(boolean notifyUi) {

        if (!isInitialized()) {
            return;
        }

        if (mPlayingScene != null && isPlaying()) {
            List<SoundInfo> infos = mPlayingScene.getAllSounds();
            Log.d(TAG, "Stopping sound scene: " + mPlayingScene.getLabel());
            for (SoundInfo info : infos) {
                info.setStreamIndex(-1);
            }
        }

        mAudioEngine.stop();
        // Resets the cap that timer pre-fire fades lower, so the next play is not limited by it.
        mAudioEngine.setMaxFadeFactor(1.0f);

        if (mAlarmActive) {
            mAlarmActive = false;
            removeActiveAlarmsExcluding(null);
        } else {
            if (mUseStats) {
                mStatsEngine.stopTracking();
            }
        }

        if (hasScheduledTimerEvents()) {
            mAudioEngine.playSilence();
        }

        if (!mPlaylistWorking && mScheduler != null) {
            mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
        }

        if (mAutoManageRinger) {
            Log.d(TAG,"Restoring ringer because playback has stopped.");
            restoreRingerIfNeeded();
        }

        mAppSettings.setBooleanForKey("engine_playing", false);
        if (notifyUi) {
            notifyApp(REFRESH_VIEWS, null);
        }
        TMAnalytics.cancelKeepAliveEvents();

        WakeLockHelper.releaseLocks(mAppContext);
    }

    public void togglePlay() {

        if (!isInitialized()) {
            return;
        }

        if (isPlaying()) {
            stopSound();
        } else {
            playSound();
        }
    }

    public void unscheduleEvent(Event event) {
        if (mScheduler == null) {
            Log.e(TAG,"Attemped to unschedule event when scheduler has been destroyed");
            return;
        }
        mScheduler.removeEvent(event);
    }

    /**
     * Applies edits to the scene that is playing. For each sound in updated, the first equal sound
     * in the playing scene takes its volume, position, speed, pitch, radius and mode, and the
     * engine applies the settings again. Sounds found only in updated are ignored, and nothing
     * happens when a different scene is playing.
     */
    public void updateActiveScene(SoundScene updated) {
        if (mPlayingScene != null && mPlayingScene.equals(updated)) {
            List<SoundInfo> existingList = mPlayingScene.getAllSounds();
            List<SoundInfo> replacements = updated.getAllSounds();
            for (SoundInfo newSound : replacements) {
                for (SoundInfo oldSound : existingList) {
                    if (newSound.equals(oldSound)) {
                        oldSound.setVolume(newSound.getVolume());
                        oldSound.setXPos(newSound.getXPos());
                        oldSound.setYPos(newSound.getYPos());
                        oldSound.setZPos(newSound.getZPos());
                        oldSound.setSpeed(newSound.getSpeed());
                        oldSound.setPitch(newSound.getPitch());
                        oldSound.setRadius(newSound.getRadius());
                        oldSound.setMode(newSound.getMode());
                        break;
                    }
                }
            }
            if (mAudioEngine != null) {
                mAudioEngine.applySoundSettings(mPlayingScene);
            }
        }
    }

    /**
     * Repairs stored timers through validateTimers and sets event_reset in settings when anything
     * was reset. It then schedules each stored event that is flagged for the scheduler and not
     * already held by it. Returns true only if at least one event was newly scheduled.
     */
    public boolean validateAndScheduleTimers() {
        boolean result = false;
        if (hasTimerEvents()) {
            int scheduledCount = 0;
            Log.d(TAG, "Validating and scheduling timer events...");

            boolean reset = validateTimers();
            if (reset) {
                Log.d(TAG, "Engine has reset a timer event.");
                mAppSettings.setBooleanForKey("event_reset", true);
            }

            List<Event> timers = getTimerEvents();
            for (Event timer : timers) {
                if (timer.shouldAddToScheduler()) {
                    if (!isEventScheduled(timer)) {
                        scheduleEvent(timer);
                        scheduledCount++;
                    }
                }
            }
            Log.d(TAG, "Scheduled " + scheduledCount + " event(s).");
            result = scheduledCount > 0;
        }

        return result;
    }

    /**
     * Sound and mix events whose scene is gone become default alarms with the standard alarm name,
     * pre-alert 30 and post-alert 3600. Alarm events get their pre-alert set equal to their fade,
     * and an alarm index outside mAlarmSounds is replaced by mDefaultAlarm. The return value
     * reports conversions and index resets; aligning the pre-alert alone does not set it. Changes
     * are made in place and not saved here.
     */
    public boolean validateTimers() {
        boolean modified = false;
        for (Event event : mTimerEvents) {
            NSDictionary extras = event.getEventExtras();
            NSDictionary dict = event.getDictionary();

            if (!isEventValid(event)) {
                extras.put(WhiteNoiseEngine.EVENT_KEY_ACTION, WhiteNoiseEngine.EVENT_ACTION_ALARM);
                extras.put(WhiteNoiseEngine.EVENT_KEY_ALARM_TYPE, WhiteNoiseEngine.EVENT_ALARM_TYPE_ALARM);
                extras.put(WhiteNoiseEngine.EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                dict.put("name", mAppContext.getString(R.string.event_sound_alarm));
                dict.put("preAlert", 30);
                dict.put("postAlert", 3600);
                modified = true;
            } else {
                // validate event action
                int action = DictionaryObject.getIntForKey(extras, WhiteNoiseEngine.EVENT_KEY_ACTION, WhiteNoiseEngine.EVENT_ACTION_ALARM);
                if (action == WhiteNoiseEngine.EVENT_ACTION_ALARM) {

                    // validate special alarm timing issues
                    int fade = DictionaryObject.getIntForKey(extras, WhiteNoiseEngine.EVENT_KEY_FADE, 0);
                    int preAlert = DictionaryObject.getIntForKey(dict, "preAlert", 0);
                    if (fade != preAlert) {
                        Log.d(TAG, "Upgraded preAlert time to match fade time for EVENT_ALARM (" + fade + ").");
                        dict.put("preAlert", fade);
                    }

                    // validate active alarm index
                    int type = DictionaryObject.getIntForKey(extras, WhiteNoiseEngine.EVENT_KEY_ALARM_TYPE, WhiteNoiseEngine.EVENT_ALARM_TYPE_ALARM);
                    if (type == WhiteNoiseEngine.EVENT_ALARM_TYPE_ALARM) {
                        int index = DictionaryObject.getIntForKey(extras, WhiteNoiseEngine.EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                        boolean valid = index < getAlarms().size() && index >= 0;
                        if (!valid) {
                            Log.d(TAG, "Resetting event to use default alarm. Old alarm sound unavailable.");
                            extras.put(WhiteNoiseEngine.EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                            modified = true;
                        }
                    }
                }
            }
        }
        return modified;
    }

    /**
     * Keeps the active index on the same scene after list edits. If the scene now at the active
     * index differs from mActiveScene, the cached scene is searched for in the active list and its
     * new index applied; for example, an insert before it moves it from 2 to 3. If it was removed,
     * the index is left as it is.
     */
    private void adjustActiveIndex() {
        if (mActiveScene != null) {
            SoundScene active = getSoundSceneAtIndex(getActiveIndex());
            if (active == null || !mActiveScene.equals(active)) {
                int found = findIndexForScene(mActiveScene, getActiveList());
                if (found >= 0) {
                    Log.d(TAG, "Adjusting active index for " + mActiveScene.getLabel() + " to " + found);
                    setActiveIndex(found);
                }
            }
        }
    }

    /**
     * Replaces mFavoriteScenes with a new list built from the favourite flag, singles first and
     * then mixes, in list order and without duplicates. A favourites list obtained earlier through
     * getScenesForList no longer follows the engine's list.
     */
    private void buildFavoritesList() {
        mFavoriteScenes = new ArrayList<SoundScene>();
        int i;
        SoundScene scene;

        i = 0;
        for (i=0; i<mSingleScenes.size(); i++) {
            scene = mSingleScenes.get(i);
            if (scene.isFavorite()) {
                if (!mFavoriteScenes.contains(scene)) {
                    mFavoriteScenes.add(scene);
                }
            }
        }
        i=0;
        for (i=0; i<mMixScenes.size(); i++) {
            scene = mMixScenes.get(i);
            if (scene.isFavorite()) {
                if (!mFavoriteScenes.contains(scene)) {
                    mFavoriteScenes.add(scene);
                }
            }
        }
    }

    /**
     * Reads sounds/upgrades.plist from assets, an array of dictionaries with old and new id
     * strings, and fills both maps. Entries with a missing or empty id are skipped, and a later
     * entry for the same key overwrites an earlier one. The maps are created before reading, so on
     * a parse or I/O failure they stay empty, not null.
     */
    private void buildUpgradeMap() {
        String fileName = "upgrades.plist";
        mSoundUpgradeMap = new HashMap<>();
        mSoundDowngradeMap = new HashMap<>();
        try {
            AssetManager am = mAppContext.getAssets();
            InputStream is = am.open("sounds/" + fileName);
            if (is == null) {
                return;
            }
            // load all upgrade dictionary keys
            NSObject value = PropertyListParser.parse(is);
            is.close();
            if (value == null) {
                return;
            }

            if (value instanceof NSArray) {
                NSArray array = (NSArray) value;
                for (NSObject item: array.getArray()) {
                    if (item instanceof NSDictionary) {
                        NSDictionary upgrade = (NSDictionary) item;
                        String oldId = DictionaryObject.getStringForKey(upgrade, "old");
                        String newId = DictionaryObject.getStringForKey(upgrade, "new");

                        if (oldId == null || newId == null || oldId.length() == 0 || newId.length() == 0) {
                            continue;
                        }
                        mSoundDowngradeMap.put(newId, oldId);
                        mSoundUpgradeMap.put(oldId, newId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to read " + fileName + ": " + e.getMessage());
        }

        Log.d(TAG, String.format(Locale.US,"Loaded %d downgrade ids and %d upgrade ids",mSoundDowngradeMap.size(), mSoundUpgradeMap.size()));
    }

    /**
     * Compares the installed version code with the last one stored: 0 means first run, and a
     * higher code means an upgrade. The upgrade is major when the first character of the version
     * name changes or no old name was stored; for example, 3.4 to 3.9 is minor and 3.9 to 4.0 is
     * major. For a new install or an upgrade it stores the new version and runs performUpgrade; a
     * lower code does neither, and any exception is logged.
     */
    private void checkUpgrade(AppSettings settings) {

        try {
            // storing a version int so that we can upgrade the app if code changes occur
            String versionName = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
            int version = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;
            int oldVersion = settings.getIntForKey("lastversion", 0);
            String oldVersionName = settings.getStringForKey("lastversionname", "");

            if (oldVersion == 0) {
                Log.i(TAG,"New installation of version " + version + " ("+ versionName +")");
                mNewInstall = true;
            }
            else if (version > oldVersion) {
                mUpgraded = true;
                if (oldVersionName.length() != 0 && oldVersionName.charAt(0) == versionName.charAt(0)){
                    Log.i(TAG,"Performing minor upgrade from version " + oldVersion + " ("+ oldVersionName +") to version " + version + " (" + versionName + ")");
                }
                else {
                    Log.i(TAG,"Performing MAJOR upgrade from version " + oldVersion + " ("+ oldVersionName +") to version " + version + " (" + versionName + ")");
                    mUpgradedMajor = true;
                }
            }

            if (mNewInstall || mUpgraded) {
                mAppSettings.setIntForKey("lastversion", version);
                mAppSettings.setStringForKey("lastversionname", versionName);
                performUpgrade();
            }
        }
        catch (Exception e) {
            Log.e(TAG,"Failed to check version information: " + e.getMessage());
        }
    }

    /**
     * Replaces any running fade thread with a fade-in toward cross-fade factor 1 and starts the
     * engine's animation timer.
     */
    private synchronized void doFadeInWithTimeInterval(final float time, final CrossFadeListener listener) {
        stopCrossFade();
        mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_IN, time, listener);
        mActiveFadeThread.startRunning();

        if (mAudioEngine != null) {
            mAudioEngine.startAnimationTimer();
        }
    }

    /**
     * Replaces any running fade thread with a fade-out toward cross-fade factor 0 and starts the
     * engine's animation timer.
     */
    private synchronized void doFadeOutWithTimeInterval(final float time, final CrossFadeListener listener) {
        stopCrossFade();
        mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_OUT, time, listener);
        mActiveFadeThread.startRunning();

        if (mAudioEngine != null) {
            mAudioEngine.startAnimationTimer();
        }
    }

    private ArrayList<SoundScene> extractImports(ArrayList<SoundScene> list) {
        ArrayList<SoundScene> result = new ArrayList<SoundScene>();
        for (SoundScene scene : list) {
            boolean dood = SoundInfoUtils.canDeleteOrShare(mAppContext, scene);
            if (dood) {
                result.add(scene);
            }
        }
        return result;
    }

    /**
     * Removes from the list every scene that fails SoundInfoUtils.isValidScene and raises its
     * missing count. For the installed singles list, invalid scenes are kept in mMissingScenes,
     * which is saved with the singles, so they can come back. Once a scene's count reaches 10 it
     * is dropped without being kept. Scenes that validate leave mMissingScenes and have their
     * count reset.
     */
    private void filterInvalidScenes(ArrayList<SoundScene> list, boolean installedList) {
        if (list == null) {
            Log.e(TAG, "Failed to filter invalid scenes, list is null.");
            return;
        }

        // remove scenes referencing missing sounds
        Iterator<SoundScene> it = list.iterator();
        int missing;
        // Number of failed validations after which a scene is thrown away instead of being kept as
        // missing.
        int max = 10;
        while (it.hasNext()) {
            SoundScene scene = it.next();
            boolean valid = SoundInfoUtils.isValidScene(mAppContext, scene);
            if (!valid) {
                scene.incrementMissingCount();
                missing = scene.getMissingCount();
                if (missing >= max) {
                    Log.e(TAG, "Removing invalid scene " + scene.getLabel() + " ("+scene.getUUID()+") with missing count of " + missing);
                    it.remove();
                    continue;
                }
                if (installedList) {
                    if (!mMissingScenes.contains(scene)) {
                        Log.e(TAG, "Moving invalid scene to missing list: " + scene.getLabel() + " (uid="+scene.getUUID() + " filename="+scene.getFilename() + ")");
                        mMissingScenes.add(scene);
                    }
                }
                it.remove();
            }
            else {
                mMissingScenes.remove(scene);
                scene.resetMissingCount();
            }
        }
    }

    /**
     * Searches only the bundled single scenes and matches the id ignoring case; null or empty ids
     * return null.
     */
    private SoundScene findStockSceneWithId(String uuid) {
        if (uuid == null || uuid.length() == 0) {
            return null;
        }
        List<SoundScene> scenes = getStockScenes();
        for (int i=0; i<scenes.size(); i++) {
            SoundScene scene = scenes.get(i);
            if (scene.getUUID().equalsIgnoreCase(uuid)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * The intent names a component in this app's package explicitly, so only that receiver class
     * gets the broadcast. A null action becomes an empty action string.
     */
    private Intent getAlarmReceiverIntent(String action, Bundle extras) {
        String actionValue = action == null ? "" : action;
        Intent intent = new Intent(actionValue);

        // includes explicit package component
        ComponentName name = new ComponentName(mAppContext, "com.zenvira.whitenoise.app.AlarmReceiver");
        intent.setComponent(name);

        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    /**
     * Searches mixes and playlist scenes only, by SoundInfo membership; before init it returns an
     * empty list.
     */
    private List<SoundScene> getScenesContainingSound(SoundInfo query) {
        ArrayList<SoundScene> results = new ArrayList<>();
        if (!isInitialized()) {
            return results;
        }
        for (int i=0; i<mMixScenes.size(); i++) {
            SoundScene scene = mMixScenes.get(i);
            if (scene.getAllSounds().contains(query)) {
                results.add(scene);
            }
        }

        for (int i=0; i<mPlaylistScenes.size(); i++) {
            SoundScene scene = mPlaylistScenes.get(i);
            if (scene.getAllSounds().contains(query)) {
                results.add(scene);
            }
        }
        return results;
    }

    /**
     * threadedPlayback2 is stored as a string with default 0; a value that does not parse as an
     * integer gives 2.
     */
    private int getThreadedPlayback() {
        int result = 2;
        try {
            String stringSetting = mAppSettings.getStringForKey("threadedPlayback2", "0");
            result = Integer.parseInt(stringSetting);
        }
        catch (Exception e) {
            Log.e(TAG,"Failed to look up threaded playback setting: " + e.getMessage());
        }
        return result;
    }

    /**
     * Loads in a fixed order. Sounds and effects come first, then alarms and timers. Stats and
     * version upgrades run once the lists exist, since performUpgrade edits mixes and timers.
     * Last, the active list and index are restored, volume and pitch applied, and stored timers
     * validated and scheduled; validation needs the alarms already loaded.
     */
    private void handleInit() {
        Profiler timer = new Profiler();
        timer.start("Init WhiteNoiseEngine");

        loadSounds();
        loadSoundEffects();
        setInitMessage(R.string.init_loading_timers);
        loadAlarms();
        loadTimers();

        setInitMessage(R.string.init_upgrading);
        mStatsEngine.upgrade();
        checkUpgrade(mAppSettings);

        setInitMessage(R.string.init_starting);
        String list = mAppSettings.getStringForKey("soundlist", SOUNDLIST_SINGLES);
        int defaultIndex = 0;
        if (list.equalsIgnoreCase(SOUNDLIST_SINGLES)) {
            defaultIndex = mDefaultSound;
        }
        int index = mAppSettings.getIntForKey(list + "_index", defaultIndex);
        // The restored list is made current first, so its index is not applied to (and saved for)
        // the default list.
        mActiveList = list;
        setActiveIndex(index);
        // The list is already current, so setActiveList rereads and clamps the saved index without
        // broadcasting CATEGORY_CHANGE.
        setActiveList(list);
        Log.d(TAG, "Loaded: " + mSingleScenes.size() +
                " Sounds, " + mMixScenes.size() +
                " Mixes, " + mFavoriteScenes.size() +
                " Favorites, " + mPlaylistScenes.size() +
                " Playlist scenes, " + mMusicScenes.size() +
                " Music scenes, " + mAlarmSounds.size() +
                " alarm sounds, " + mTimerEvents.size() +
                " timer events.");
        applyVolume();
        applyPitch();
        validateAndScheduleTimers();

        timer.stop();
    }

    /**
     * Runs handleInit on a BackgroundTask. The init flags, the cleared message and the
     * INIT_COMPLETE broadcast are set in the completion callback, so gated methods and listeners
     * see the engine as ready only after every list has loaded.
     */
    private void handleInitBackground() {
        BackgroundTask.run(
        () -> {
            handleInit();
        },
        new BackgroundTask.TaskListener() {
            
            @Override
            public void onTaskStarting() {

            }

            @Override
            public void onTaskCompleted() {
                mInitializing = false;
                mInitialized = true;
                mInitMessage = "";
                Utils.notifyApp(mAppContext, INIT_COMPLETE, null);
            }
        }
        );
    }

    /**
     * Hands the application context, and the cache directory with its free space, to the native
     * utilities. It is skipped when the library did not load, and a failure is logged instead of
     * stopping init.
     */
    private void initNativeContext() {
        // attempt to init native context
        if (!isNativeLibLoaded()) {
            Log.e(TAG,"Failed to set native contexts: Native library is not loaded.");
            return;
        }

        // initialize native app context used by jni utils
        try {
            UtilsJNI.setNativeContext(mAppContext);
            String cacheDir = Utils.getCacheDir(mAppContext);
            if (cacheDir != null && cacheDir.length() > 0) {
                long space = Utils.getFreeSpaceAtPath(cacheDir);
                UtilsJNI.setGlobalCachePath(cacheDir, space);
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to set native context or cache path: " + e.getMessage());
        }
    }

    public static boolean isNativeLibLoaded() {
        return _nativeLibLoaded;
    }

    /**
     * Parses the bundled alarms/alarms.plist, or uses an empty list if that fails, and applies a
     * localized label where a non-empty one exists. The contents of mAlarmSounds are then replaced
     * in place.
     */
    private void loadAlarms() {
        ArrayList<SoundInfo> alarms = null;
        try {
            AssetManager am = mAppContext.getAssets();
            InputStream is = am.open("alarms/alarms.plist");
            alarms = SoundParser.parseScenePropertyList(is);
        }
        catch (Exception e) {
            Log.e(TAG,"Unable to open alarms.plist: " + e.getMessage());
            alarms = new ArrayList<SoundInfo>();
        }
        // update labels
        for (SoundInfo info : alarms) {
            String label = SoundInfoUtils.getDisplayLabelForAlarm(mAppContext, info);
            if (label.length() > 0) {
                info.setLocalizedLabel(label);
            }
        }
        mAlarmSounds.clear();
        mAlarmSounds.addAll(alarms);
    }

    /**
     * Reads optional resources by name from this package; each missing one is logged and leaves
     * the default set in the constructor. use_native_audio is forced off when the native library
     * failed to load, and when that resource is missing the native engine is selected. It
     * configures mAudioEngine, so it must run after the constructor.
     */
    private void loadConfig() {
        Resources r = mAppContext.getResources();
        String PACKAGE_NAME = mAppContext.getPackageName();

        int id = r.getIdentifier("sound_filter", "string", PACKAGE_NAME);
        if (id != 0) {
            setSoundFilter(r.getString(id));
        }
        else {
            Log.w(TAG,"Failed to load filter from config file.");
        }

        id = r.getIdentifier("max_imports", "integer", PACKAGE_NAME);
        if (id != 0) {
            setMaxImports(r.getInteger(id));
        }
        else {
            Log.w(TAG,"Failed to load max imports from config file.");
        }

        id = r.getIdentifier("max_recordings", "integer", PACKAGE_NAME);
        if (id != 0) {
            setMaxRecordings(r.getInteger(id));
        }
        else {
            Log.w(TAG,"Failed to load max recordings from config file.");
        }

        id = r.getIdentifier("default_sound", "integer", PACKAGE_NAME);
        if (id != 0) {
            setDefaultSound(r.getInteger(id));
        }
        else {
            Log.w(TAG,"Failed to load default sound from config file.");
        }

        id = r.getIdentifier("default_alarm", "integer", PACKAGE_NAME);
        if (id != 0) {
            setDefaultAlarm(r.getInteger(id));
        }
        else {
            Log.w(TAG,"Failed to load default alarm from config file.");
        }

        id = r.getIdentifier("allow_single_import", "bool", PACKAGE_NAME);
        if (id != 0) {
            mAllowSingleImport = r.getBoolean(id);
        }
        else {
            Log.w(TAG,"Failed to load single import from config file.");
        }

        id = r.getIdentifier("allow_single_export", "bool", PACKAGE_NAME);
        if (id != 0) {
            mAllowSingleExport = r.getBoolean(id);
        }
        else {
            Log.w(TAG,"Failed to load single export from config file.");
        }

        id = r.getIdentifier("allow_mix_import", "bool", PACKAGE_NAME);
        if (id != 0) {
            mAllowMixImport = r.getBoolean(id);
        }
        else {
            Log.w(TAG,"Failed to load mix import from config file.");
        }

        id = r.getIdentifier("allow_mix_export", "bool", PACKAGE_NAME);
        if (id != 0) {
            mAllowMixExport = r.getBoolean(id);
        }
        else {
            Log.w(TAG,"Failed to load mix export from config file.");
        }

        id = r.getIdentifier("allow_bg_audio", "bool", PACKAGE_NAME);
        if (id != 0) {
            mAllowBGAudio = r.getBoolean(id);
        }
        else {
            Log.w(TAG,"Failed to load bgaudio from config file.");
        }

        id = r.getIdentifier("use_native_audio", "bool", PACKAGE_NAME);
        if (id != 0) {
            boolean nativeEngine = r.getBoolean(id);
            // force disable when the native library is not loaded
            if (!nativeEngine || !WhiteNoiseEngine.isNativeLibLoaded()) {
                nativeEngine = false;
            }
            mAudioEngine.setUseNativeEngine(nativeEngine);
        }
        else {
            Log.w(TAG,"Failed to load use_native-audio from config file. Defaulting to true.");
            mAudioEngine.setUseNativeEngine(true);
        }

        id = r.getIdentifier("force_mono_playback", "bool", PACKAGE_NAME);
        if (id != 0) {
            setMonoPlayback(r.getBoolean(id));
        }
        else {
            Log.w(TAG,"Failed to load mono playback from config file.");
        }

        id = r.getIdentifier("media_art_size", "integer", PACKAGE_NAME);
        if (id != 0) {
            setMediaArtSize(r.getInteger(id));
        }
        else {
            Log.w(TAG,"Failed to load media art size from config file.");
        }

        id = r.getIdentifier("media_art_drawable", "drawable", PACKAGE_NAME);
        if (id != 0) {
            setMediaArtBitmap(BitmapFactory.decodeResource(r, id));
        }
    }

    /**
     * Recovers scenes that have a plist file in the data directory but are not in the list. Every
     * file whose name contains .plist is parsed. Scenes of version 2 or lower with the requested
     * content type, which validate both as scenes and as imports, are appended if not already
     * present.
     */
    private void loadMissingSounds(ArrayList<SoundScene> list, int contentType) {

        Log.d(TAG,"Scanning for missing scenes for content type: " + contentType);
        String dir = Utils.getDataDir(mAppContext);
        File file = new File(dir);
        File[] sceneFiles = file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.getName().contains(".plist")) {
                    return true;
                }
                return false;
            }
        });

        if (sceneFiles != null && sceneFiles.length > 0) {

            for (int i=0; i<sceneFiles.length; ++i) {
                SoundScene scene = SoundParser.parsePropertyList(sceneFiles[i]);
                if (scene != null) {
                    if (scene.getVersion() > 2) {
                        Log.d(TAG, "Skipping scene with unknown version: " + scene.getVersion());
                    }
                    else if (scene.getContentType() != SoundScene.TYPE_MIX && scene.getContentType() != SoundScene.TYPE_SINGLE) {
                        Log.d(TAG, "Skipping scene with unknown content type: " + scene.getContentType());
                    }
                    else {
                        boolean valid = SoundInfoUtils.isValidScene(mAppContext,scene);
                        if (valid) {
                            valid = WhiteNoiseShare.validateImport(mAppContext, scene);
                            if (valid) {
                                boolean exists = list.contains(scene);
                                if (!exists && scene.getContentType() == contentType) {
                                    Log.d(TAG, "Adding missing SoundScene: " + scene.getLabel() + " (" + scene.getUUID() + ")");
                                    list.add(scene);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the saved scenes for key and, when mergeTo is given, merges that bundled list into
     * them. It then replaces list's contents in place, keeping the same ArrayList object. A null
     * list, null key or empty key leaves list unchanged.
     */
    private void loadScenes(String key, ArrayList<SoundScene> list, ArrayList<SoundScene> mergeTo) {
        if (list == null || key == null) {
            return;
        }
        if (key.length() == 0) {
            return;
        }

        ArrayList<SoundScene> temp = loadScenesFromFile(key);

        if (mergeTo != null) {
            mergeSoundLists(mergeTo, temp);
        }

        list.clear();
        list.addAll(temp);
    }

    /**
     * Parses assets sounds/<key>.plist into SoundInfos, applies the localized title, label and
     * description where a non-empty one exists, and wraps each SoundInfo in its own scene. A read
     * or parse failure gives an empty list.
     */
    private ArrayList<SoundScene> loadScenesFromAssets(String key) {
        String file = key + ".plist";
        ArrayList<SoundInfo> infos;
        try {
            AssetManager am = mAppContext.getAssets();
            InputStream is = am.open("sounds/" + file);
            infos = SoundParser.parseScenePropertyList(is);
        }
        catch (Exception e) {
            Log.e(TAG,"Failed to open " + file + " from assets: " + e.getMessage());
            return new ArrayList<SoundScene>();
        }

        ArrayList<SoundScene> scenes = new ArrayList<SoundScene>();
        for (SoundInfo info : infos) {
            String title = SoundInfoUtils.getDisplayTitleForSound(mAppContext, info);
            if (title.length() > 0) {
                info.setLocalizedTitle(title);
            }
            String label = SoundInfoUtils.getDisplayLabelForSound(mAppContext, info);
            if (label.length() > 0) {
                info.setLocalizedLabel(label);
            }
            String desc = SoundInfoUtils.getDisplayDescriptionForSound(mAppContext, info);
            if (desc.length() > 0) {
                info.setLocalizedDescription(desc);
            }
            SoundScene scene = new SoundScene(info);
            scenes.add(scene);
        }
        return scenes;
    }

    /**
     * Tries the plist format first and falls back to the older XML format when the plist gives
     * nothing. The result passes the share helper's filterImports before being returned; a null
     * result from both gives an empty list.
     */
    private ArrayList<SoundScene> loadScenesFromFile(String key) {
        ArrayList<SoundScene> scenes = new ArrayList<SoundScene>();
        Log.d(TAG, "Attempting to load " + key);
        ArrayList<SoundScene> temp = SoundParser.parseSoundScenesPList(mAppContext, key);
        if (temp == null || temp.size() == 0) {
            Log.i(TAG, "Load plist " + key + " failed.  Fallback to xml format.");
            temp = SoundParser.parseSoundScenes(mAppContext, key);
        }
        if (temp != null) {
            WhiteNoiseShare.filterImports(mAppContext, temp);
            scenes.addAll(temp);
        }

        return scenes;
    }

    /**
     * Loads three bundled effects under their file names; each asset descriptor is closed once the
     * engine has loaded it, and a descriptor that cannot be opened is skipped.
     */
    private void loadSoundEffects() {
        if (mAudioEngine == null) {
            return;
        }
        AssetFileDescriptor fx1 = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/enable.wav");
        if (fx1 != null) {
            mAudioEngine.loadSoundEffect("enable.wav", fx1);
            SoundInfoUtils.closeAssetFd(fx1);
        }
        AssetFileDescriptor fx2 = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/disable.wav");
        if (fx2 != null) {
            mAudioEngine.loadSoundEffect("disable.wav", fx2);
            SoundInfoUtils.closeAssetFd(fx2);
        }
        AssetFileDescriptor fx3 = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/market.wav");
        if (fx3 != null) {
            mAudioEngine.loadSoundEffect("market.wav", fx3);
            SoundInfoUtils.closeAssetFd(fx3);
        }
    }

    /**
     * Rebuilds every scene list from disk and assets. Stock sounds load first and are merged into
     * the saved singles, and bundled music is merged into saved music, while mixes and playlist
     * load as saved. Plist files left in the data directory are then recovered, duplicates
     * removed, import and recording limits applied, invalid scenes filtered and favourites
     * rebuilt. ERROR_MISSING_SOUNDS is broadcast when any installed scene ended up in
     * mMissingScenes.
     */
    private void loadSounds() {
        setInitMessage(R.string.init_loading_sounds);

        ArrayList<SoundScene> stock = loadScenesFromAssets("sounds");
        ArrayList<SoundScene> musicStock = loadScenesFromAssets("music");

        mStockScenes.clear();
        mStockScenes.addAll(stock);

        // fill hashmap with asset sound upgrade mappings
        buildUpgradeMap();

        loadScenes("sounds", mSingleScenes, mStockScenes);
        loadScenes("music", mMusicScenes, musicStock);

        setInitMessage(R.string.init_loading_mixes);
        loadScenes("mixes", mMixScenes, null);

        setInitMessage(R.string.init_loading_playlist);
        loadScenes("playlist", mPlaylistScenes, null);

        setInitMessage(R.string.init_verifying);

        // content type 0 is a single sound, 1 is a mix
        loadMissingSounds(mSingleScenes, SoundScene.TYPE_SINGLE);
        loadMissingSounds(mMixScenes, SoundScene.TYPE_MIX);

        removeDuplicateScenes(mSingleScenes);
        removeDuplicateScenes(mMusicScenes);

        WhiteNoiseShare.filterImports(mAppContext, mSingleScenes);
        WhiteNoiseShare.filterMaxImports(mAppContext, mSingleScenes);
        WhiteNoiseShare.filterMaxRecordings(mAppContext, mSingleScenes);
        filterInvalidScenes(mSingleScenes, true);
        filterInvalidScenes(mMixScenes, false);
        filterInvalidScenes(mPlaylistScenes, false);
        filterInvalidScenes(mMusicScenes, false);

        setInitMessage(R.string.init_loading_favorites);
        buildFavoritesList();

        if (mMissingScenes.size() > 0) {
            notifyApp(ERROR_MISSING_SOUNDS, null);
        }
    }

    /**
     * Converts a legacy XML file first, then replaces mTimerEvents' contents in place with the
     * parsed plist events.
     */
    private void loadTimers() {
        migrateTimersIfNeeded();
        ArrayList<Event> timers = TimerParser.loadPropertyList(mAppContext, "timers.plist");
        mTimerEvents.clear();
        mTimerEvents.addAll(timers);
        Log.d(TAG, "Loaded " + mTimerEvents.size() + " from timers.plist");
    }

    /**
     * Brings result in line with the bundled master list. Scenes missing from result are appended
     * at its end. For scenes already present, the local scene's first sound is replaced by the
     * bundled first sound, keeping the local scene object and its position. Local scenes flagged
     * market are left untouched. result is changed in place and returned.
     */
    private ArrayList<SoundScene> mergeSoundLists(ArrayList<SoundScene> master, ArrayList<SoundScene> result) {

        for (SoundScene scene : master) {
            if (!result.contains(scene)) {
                Log.d(TAG, "Adding missing sound scene: " + scene.getLabel() + " ("+ scene.getUUID() + ")");
                result.add(scene);
            } else {
                int master_index = result.indexOf(scene);
                if (master_index < 0) {
                    continue;
                }

                SoundScene match = result.get(master_index);
                if (match.getBoolForKey("market", false)) {
                    Log.i(TAG, "Skipping stock sound merge for an extended version downloaded from market.");
                    continue;
                }

                // stock sound, merge labels
                List<SoundInfo> stockSounds = scene.getAllSounds();
                List<SoundInfo> localSounds = match.getAllSounds();
                if (stockSounds.size() > 0 && localSounds.size() > 0) {
                    SoundInfo stockInfo = stockSounds.get(0);
                    SoundInfo localInfo = localSounds.get(0);
                    match.removeSound(localInfo);
                    match.addSound(stockInfo);
                } else {
                    Log.e(TAG, "Failed to update stock scenes. Invalid SoundInfo. (stockSounds = " + stockSounds.size() + " localSounds = " + localSounds.size());
                    continue;
                }
            }
        }
        return result;
    }

    /**
     * If timers.xml exists in the app's files directory, its events are written to timers.plist,
     * overwriting that file, and the XML file is deleted; loadTimers then reads the plist.
     */
    private void migrateTimersIfNeeded() {
        // overwrite old xml with a plist version
        File oldTimerFile = mAppContext.getFileStreamPath("timers.xml");
        if(oldTimerFile.exists()) {
            Log.d(TAG, "Migrating timers from timers.xml to timers.plist...");
            ArrayList<Event> timers = TimerParser.parseTimerList(mAppContext, "timers.xml");
            TimerParser.savePropertyList(mAppContext, "timers.plist", timers);
            // remove the legacy file
            boolean deleted = Utils.fileRemove(oldTimerFile.getAbsolutePath());
            Log.d(TAG,"Removing legacy timer file result: " + deleted);
        }
    }

    /**
     * Runs during init after a new install or a version change. Bundled mixes are added when the
     * user has none, and on a major upgrade of the pro version, sounds inside mixes and playlist
     * scenes are swapped for their upgraded ids. Stored timer and playlist events lose their
     * description overrides, or three defaults are added when there are no timers; their addEvent
     * saves write nothing because init has not finished. Free versions get background audio
     * switched on once, and the cache directory is removed.
     */
    private void performUpgrade() {
        // insert stock mixes if needed
        if (mMixScenes.size() == 0) {
            try {
                AssetManager am = mAppContext.getAssets();
                InputStream is = am.open("sounds/mixes.plist");
                ArrayList<SoundScene> mixes = SoundParser.parseSceneArrayPropertyList(is);
                mMixScenes.addAll(mixes);
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to parse default mixes: " + e.getMessage());
            }
        }

        if (mUpgradedMajor && Utils.isProVersion(mAppContext)) {
            // update sounds within mixes and playlists
            List<SoundScene> scenes = getScenesForList(SOUNDLIST_MIXES);
            for (SoundScene scene : scenes) {
                upgradeSceneIfNeeded(scene);
            }

            scenes = getScenesForList(SOUNDLIST_PLAYLIST);
            for (SoundScene scene : scenes) {
                upgradeSceneIfNeeded(scene);
            }
        }

        List<Event> timers = getTimerEvents();
        if (timers.size() > 0) {
            for (Event event : timers) {
                // remove the description override from timer and playlist events
                int tag = event.getTag();
                if (tag == EVENT_TAG_TIMER || tag == EVENT_TAG_PLAYLIST) {
                    Log.d(TAG, "Removing description override from event.");
                    event.setDescriptionOverride(null);
                }
            }
        } else {
            // add default timers
            Event event = new Event(2700, mAppContext.getString(R.string.event_sound_alarm), EVENT_TAG_TIMER, 60, 3600);
            NSDictionary extras = event.getEventExtras();
            extras.put("eventAction", EVENT_ACTION_ALARM);
            extras.put("eventFade", 60);
            extras.put("eventAlarmIndex", 0);
            extras.put("eventAlarmType", EVENT_ALARM_TYPE_ALARM);
            addEvent(event);

            event = new Event(28800, mAppContext.getString(R.string.event_sound_stops), EVENT_TAG_TIMER, 60, 0);
            extras = event.getEventExtras();
            extras.put("eventAction", EVENT_ACTION_STOP);
            extras.put("eventFade", 60);
            addEvent(event);

           event = new Event(8, 0, mAppContext.getString(R.string.event_sound_alarm), EVENT_TAG_TIMER, 60, 3600);
            extras = event.getEventExtras();
            extras.put("eventAction", EVENT_ACTION_ALARM);
            extras.put("eventFade", 60);
            extras.put("eventAlarmIndex", 0);
            extras.put("eventAlarmType", EVENT_ALARM_TYPE_ALARM);
            addEvent(event);
        }

        // enable background audio once for free versions
        boolean upgraded = mAppSettings.getBooleanForKey("background_audio_upgraded", false);
        if (Utils.isFreeVersion(mAppContext) && !upgraded) {
            mAppSettings.setBooleanForKey("background_audio_upgraded",true);
            mAppSettings.setBooleanForKey("background_audio", true);
        }

        // clear the cache directory
        Utils.fileRemove(Utils.getCacheDir(mAppContext));
    }

    /**
     * Runs the change from one playlist item to the next. Before firing, volume ramps toward
     * (PLAYLIST_FADE_TIME + time left to pre-fire) / PLAYLIST_FADE_TIME. On trigger it moves to
     * the next item, looping if loop_playlist is on, or stops at the end. After firing it ramps
     * back up as the post-fire time runs down. On removal, the fade is restored when the playlist
     * is no longer active or the event had no post-alert.
     */
    private void processPlaylistEvent(Event event, int eventState) {

        if (eventState == EventScheduler.EVENT_STATE_PRE_FIRE) {
            // fade toward the next scene before the event fires
            int timeToFire = event.getTimeLeftToPreFire();
            // For example, a time to pre-fire of -4 gives (10 - 4) / 10 = 0.6, which is then
            // capped by the max fade factor.
            setFadeFactorWithTimeLeft(PLAYLIST_FADE_TIME + timeToFire, PLAYLIST_FADE_TIME);
        }
        else if (eventState == EventScheduler.EVENT_STATE_TRIGGERED) {
            // The playlist was left or playback stopped after this event was scheduled, so the
            // remaining playlist events are cleared.
            if (!mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) || !isPlaying()) {
                // playlist is no longer active, remove its events
                if (mScheduler != null) {
                    mScheduler.removeAllEventsWithTag(EVENT_TAG_PLAYLIST);
                }
                return;
            }
            // advance to the next scene
            boolean doLoop = mAppSettings.getBooleanForKey("loop_playlist", false);
            List<SoundScene> scenes = getScenesForList(SOUNDLIST_PLAYLIST);
            int next = getActiveIndex() + 1;
            // For example, on index 4 of a 5-item playlist next is 5, so without looping playback
            // stops, and with looping it wraps to 0.
            if (next >= scenes.size() && !doLoop) {
                mPlaylistWorking = false;
                stopSound();
            } else {
                // Set around playSound so the stopSound inside it keeps playlist-tagged events;
                // playSound then schedules the event for the next item.
                mPlaylistWorking = true;
                int index = 0;
                if (doLoop && next >= scenes.size()) {
                    index = 0;
                } else {
                    index = next;
                }
                setActiveIndex(index);
                playSound();
                mPlaylistWorking = false;
            }
            notifyApp(REFRESH_VIEWS, null);
        }
        else if (eventState == EventScheduler.EVENT_STATE_POST_FIRE) {
            // fade the new scene back in
            int fadeTime = PLAYLIST_FADE_TIME - event.getTimeLeftToComplete();
            setFadeFactorWithTimeLeft(fadeTime, PLAYLIST_FADE_TIME);
        }
        else if (eventState == EventScheduler.EVENT_STATE_REMOVED) {
            // reset the fade when outside the playlist or without a post alert
            if (!mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST) || event.getPostAlert() == 0) {
                if (mAudioEngine != null) {
                    mAudioEngine.setFadeFactor(mAudioEngine.getMaxFadeFactor());
                }
            }
        }
    }

    /**
     * Turns timer event states into playback actions. Scheduled starts silence if nothing plays.
     * Pre-fire lowers the fade cap and ramps volume by the time left against the event's fade
     * length. Triggered stops, exits, starts an alarm, plays a sound or mix, or starts the
     * playlist. Post-fire plays the default alarm when an alarm event has nothing sounding and
     * keeps fading playback. Removed ends an active alarm, adds back repeating clock timers, and
     * stops silence once no timer events remain.
     */
    private void processTimerEvent(Event event, int eventState) {
        int action;
        NSDictionary extras = event.getEventExtras();
        action = DictionaryObject.getIntForKey(extras, EVENT_KEY_ACTION, 0);

        if (eventState == EventScheduler.EVENT_STATE_SCHEDULED) {
            // play silence while waiting for the event
            if (!isPlaying()) {
                if (mAudioEngine != null) {
                    mAudioEngine.playSilence();
                }
            }
        }
        else if (eventState == EventScheduler.EVENT_STATE_PRE_FIRE) {
            if (action == EVENT_ACTION_EXIT ||
                    action == EVENT_ACTION_STOP ||
                    action == EVENT_ACTION_SOUND ||
                    action == EVENT_ACTION_MIX ||
                    action == EVENT_ACTION_PLAYLIST ||
                    action == EVENT_ACTION_ALARM
                    ) {

                // fade out sound
                int eventFade = DictionaryObject.getIntForKey(extras, EVENT_KEY_FADE, 30);
                // For example, 15 left to fire with a fade of 30 lowers the cap to 0.5. This block
                // only ever lowers the cap; stopSound or resetFadeFactor set it back to 1.
                if (eventFade != 0 && mAudioEngine != null) {
                    float fade = (float) event.getTimeLeftToFire() / (float) eventFade;
                    if (fade < mAudioEngine.getMaxFadeFactor()) {
                        mAudioEngine.setMaxFadeFactor(fade);
                    }
                }
                // fade out sound
                setFadeFactorWithTimeLeft(event.getTimeLeftToFire(), eventFade);
            }
        }
        else if (eventState == EventScheduler.EVENT_STATE_TRIGGERED) {
            if (action == EVENT_ACTION_STOP) {
                // stop sound
                stopSound();
                notifyApp(REFRESH_VIEWS, null);
            } else if (action == EVENT_ACTION_EXIT) {
                // exit app
                stopSound();
                notifyApp(EXIT_APP, null);
            } else if (action == EVENT_ACTION_ALARM) {
                // play specified alarm sound
                if (mAlarmActive) {
                    // remove other active alarms
                    removeActiveAlarmsExcluding(event);
                    mAlarmActive = false;
                }

                stopSound();
                resetFadeFactor();
                int eventFade = DictionaryObject.getIntForKey(extras, EVENT_KEY_FADE, 30);
                int alarmType = EVENT_ALARM_TYPE_ALARM;

                if (mAudioEngine != null) {
                    // With a non-zero fade the alarm starts at fade factor 0 and rises later; with
                    // no fade it starts at full level.
                    if (eventFade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    }
                    else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                alarmType = DictionaryObject.getIntForKey(extras, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);

                if (alarmType == EVENT_ALARM_TYPE_ALARM) {
                    int alarmIndex = DictionaryObject.getIntForKey(extras, EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                    // Assumes validateTimers has already replaced any index outside mAlarmSounds
                    // with the default at load time.
                    playSoundInfo(mAlarmSounds.get(alarmIndex), true);
                }
                else if (alarmType == EVENT_ALARM_TYPE_SOUND) {
                    String soundId = DictionaryObject.getStringForKey(extras, EVENT_KEY_SOUND_ID);
                    if (soundId == null) {
                        soundId = "";
                    }
                    SoundScene scene = findSoundSceneWithId(soundId);
                    if (scene != null) {
                        playSoundScene(scene, true);
                    } else {
                        // fall back to the default alarm
                        playDefaultAlarm();
                    }
                } else if (alarmType == EVENT_ALARM_TYPE_MUSIC) {
                    String mediaId = DictionaryObject.getStringForKey(extras, EVENT_KEY_SOUND_ID);
                    if (mediaId == null || mediaId.length() <= 0) {
                        playDefaultAlarm();
                    }
                    else {
                        Log.d(TAG,"Attempting to play music content: " + mediaId);
                        // Marked as an alarm before the music starts, so isAlarmPlaying and the
                        // removal handler treat the music as the alarm.
                        mAlarmActive = true;

                        boolean playing = false;
                        if (mAudioEngine != null) {
                            playing = mAudioEngine.playMusic(mediaId);
                        }

                        if (!playing) {
                            Log.e(TAG,"Failed to play music content: " + mediaId);
                        }

                        if (!playing) {
                            playDefaultAlarm();
                        }
                    }
                }
                else {
                    playDefaultAlarm();
                }

                // Reached for every alarm type, fallbacks included, so the receiver and the UI get
                // ALARM_START for each fired alarm.
                notifyAlarmReceiver(event);

            } else if (action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX) {
                // force stop
                stopSound();
                if (mAudioEngine != null) {
                    int eventFade = DictionaryObject.getIntForKey(extras, EVENT_KEY_FADE, 30);
                    if (eventFade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    }
                    else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                if (isEventValid(event)) {

                    String soundId = DictionaryObject.getStringForKey(extras, EVENT_KEY_SOUND_ID);
                    if (soundId == null) {
                        soundId = "";
                    }
                    SoundScene scene = findSoundSceneWithId(soundId);
                    if (scene != null) {
                        // The target list follows the action and can be overridden by
                        // EVENT_KEY_CATEGORY. The index is -1 when the scene is not in that list,
                        // and setActiveIndex clamps it to 0.
                        String list = (action == EVENT_ACTION_MIX
                                ? WhiteNoiseEngine.SOUNDLIST_MIXES
                                : WhiteNoiseEngine.SOUNDLIST_SINGLES);
                        String category = DictionaryObject.getStringForKey(extras, EVENT_KEY_CATEGORY);
                        if (category != null && category.length() > 0) {
                            list = category;
                        }

                        int index = findIndexForScene(scene, list);
                        mAppSettings.setStringForKey("soundlist", list);
                        mAppSettings.setIntForKey(list + "_index", index);
                        // setActiveList first writes the old list's index back, which overwrites
                        // the value just stored when the list is unchanged; setActiveIndex then
                        // applies the found index again.
                        setActiveList(list);
                        setActiveIndex(index);
                        playSoundScene(scene, false);
                    } else {
                        Log.e(TAG, "Valid event triggered, but no scene was found for play sound / mix event!");
                        resetFadeFactor();
                    }
                } else {
                    // event is no longer valid, turn it into an alarm
                    extras.put(EVENT_KEY_ACTION, EVENT_ACTION_ALARM);
                    extras.put(EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                    extras.put(EVENT_KEY_ALARM_INDEX, getDefaultAlarm());
                    event.getDictionary().put("postAlert",3600);
                    event.getDictionary().put("name",mAppContext.getString(R.string.event_sound_alarm));
                    playDefaultAlarm();
                    notifyAlarmReceiver(event);
                }
                notifyApp(REFRESH_VIEWS, null);
            } else if (action == EVENT_ACTION_PLAYLIST) {
                // force stop
                stopSound();
                if (mAudioEngine != null) {
                    int eventFade = DictionaryObject.getIntForKey(extras, EVENT_KEY_FADE, 30);
                    if (eventFade != 0) {
                        mAudioEngine.setFadeFactor(0.0f);
                    }
                    else {
                        mAudioEngine.setFadeFactor(1.0f);
                    }
                }

                // activate playlist
                mAppSettings.setStringForKey("soundlist", SOUNDLIST_PLAYLIST);
                // The playlist always starts from its first item, and the next-item event is
                // scheduled only when the playlist is not empty.
                mAppSettings.setIntForKey(SOUNDLIST_PLAYLIST + "_index", 0);
                setActiveList(SOUNDLIST_PLAYLIST);
                setActiveIndex(0);
                notifyApp(REFRESH_VIEWS, null);

                if (mPlaylistScenes.size() > 0) {
                    playSoundScene(mPlaylistScenes.get(0), false);
                    scheduleNextPlaylistEvent();
                }
            }
        }
        else if (eventState == EventScheduler.EVENT_STATE_POST_FIRE) {
            // if alarm didn't start, play a backup sound
            if (action == EVENT_ACTION_ALARM || action == EVENT_ACTION_SOUND || action == EVENT_ACTION_MIX || action == EVENT_ACTION_PLAYLIST) {

                if (action == EVENT_ACTION_ALARM) {
                    int type = DictionaryObject.getIntForKey(extras, EVENT_KEY_ALARM_TYPE, EVENT_ALARM_TYPE_ALARM);
                    if (type == EVENT_ALARM_TYPE_MUSIC) {
                        boolean isPlaying = false;

                        // verify if player is playing.
                        if (mAudioEngine != null) {
                            // A music player state of -1 is taken as not playing; any other state
                            // counts as playing.
                            int musicState = mAudioEngine.getMusicPlayerState();
                            if (musicState != -1) {
                                isPlaying = true;
                            }
                        }
                        // not playing, check the alarm state one more time
                        if (!isPlaying && !isAlarmPlaying()) {
                            Log.d(TAG, "Detected that music is not playing during music alarm post-fire. Playing default alarm.");
                            playDefaultAlarm();
                        }
                    } else {
                        // alarms must be playing
                        if (!isAlarmPlaying()) {
                            Log.d(TAG, "Detected that alarm is not playing during alarm post-fire. Playing default alarm.");
                            playDefaultAlarm();
                        }
                    }
                }

                // fade out remaining playback
                if (isPlaying() || isMusicPlaying()) {
                    int eventFade = DictionaryObject.getIntForKey(extras, EVENT_KEY_FADE, 30);
                    // Negates the time left to fire before dividing it by the event's fade length,
                    // so playback keeps fading after the event has fired.
                    setFadeFactorWithTimeLeft(-event.getTimeLeftToFire(), eventFade);
                }
            }
        }
        else if (eventState == EventScheduler.EVENT_STATE_REMOVED) {
            // end sound if alarm sound is active
            if (action == EVENT_ACTION_ALARM && mAlarmActive == true) {
                mAlarmActive = false;
                stopSound();
                notifyApp(ALARM_STOP, null);
            }

            // After a fired event is removed, repeating clock timers are added back for their next
            // run and the fade is reset to full.
            if (event.hasTriggered()) {
                refreshClockTimers();
                resetFadeFactor();
            }

            // stop silence when no more timer events are scheduled
            if (!hasScheduledTimerEvents() && mAudioEngine != null) {
                mAudioEngine.stopSilence();
            }
        }
    }

    /**
     * Removes from the scheduler every timer-tagged alarm event that has already fired, except
     * preserve, which is matched by reference. Events that have not fired stay scheduled.
     */
    private void removeActiveAlarmsExcluding(Event preserve) {
        if (!isInitialized()) {
            return;
        }

        List<Event> events = mScheduler.getEventsWithTag(EVENT_TAG_TIMER);
        for (int i=0; i<events.size(); i++) {
            Event event = events.get(i);
            NSDictionary extras = event.getEventExtras();
            int type = DictionaryObject.getIntForKey(extras, EVENT_KEY_ACTION, 0);
            if (type == EVENT_ACTION_ALARM) {
                if (event.hasTriggered()) {
                    // don't kill the alarm being processed right now
                    if (preserve == event) {
                        continue;
                    }
                    Log.d(TAG,"Removing active event: " + event);
                    mScheduler.removeEvent(event);
                }
            }
        }
    }

    /**
     * For each scene, counts the scenes in the list with the same id, ignoring case and including
     * itself. On reaching a second match the current scene is removed, so in [X, Y, X'] the first
     * X goes and X' stays, keeping the later copy.
     */
    private void removeDuplicateScenes(ArrayList<SoundScene> list) {
        // remove scenes that share an id with another scene in the list
        Iterator<SoundScene> it = list.iterator();
        while (it.hasNext())
        {
            SoundScene scene = it.next();
            String uuid = scene.getUUID();
            String filename = scene.getFilename();
            int match = 0;
            for (int i=0; i<list.size(); i++) {
                SoundScene tempScene = list.get(i);
                String uuid2 = tempScene.getUUID();
                if (uuid.equalsIgnoreCase(uuid2)) {
                    match++;
                }
                if (match > 1) {
                    Log.e(TAG,"Removing duplicate sound with id: " + uuid + " filename: " + filename);
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Schedules the event that ends the current playlist item after its play length. Lengths under
     * 60 or over 1440*60 fall back to 600; for example, 30 becomes 600. A non-final item gets an
     * event named after the next item, with pre-alert PLAYLIST_FADE_TIME + 1 and post-alert
     * PLAYLIST_FADE_TIME. The final item gets an end-of-playlist event whose post-alert is
     * PLAYLIST_FADE_TIME only with loop_playlist on, and 0 otherwise, so the removal branch of
     * processPlaylistEvent restores the fade.
     */
    private void scheduleNextPlaylistEvent() {
        if (mScheduler == null) {
            Log.e(TAG,"Attempted to schedule next playlist event after scheduler has been destroyed");
            return;
        }

        if (!mActiveList.equalsIgnoreCase(SOUNDLIST_PLAYLIST)) {
            Log.d(TAG, "Skipping scheduling nextPlayListEvent, not Playlist category.");
            return;
        }

        SoundScene scene = getActiveScene();
        if (scene == null) {
            Log.d(TAG, "Scheduling playlist event failed to retrieve the active scene.");
            return;
        }

        int active = getActiveIndex();
        int duration = scene.getPlayLength();
        // play length in seconds, limited to one minute up to one day

        if (duration < 60 || duration > 1440*60) {
            duration = 600;
        }

        String description;
        Event nextEvent = null;

        if (active >= 0 && active + 1 < mPlaylistScenes.size()) {
            int index = active + 1;
            SoundScene nextScene = mPlaylistScenes.get(index);
            description = nextScene.getLabel();
            nextEvent = new Event(duration, description, EVENT_TAG_PLAYLIST, PLAYLIST_FADE_TIME + 1, PLAYLIST_FADE_TIME);
        }
        else if (active == mPlaylistScenes.size() - 1) {
            int fade = 0;
            boolean loop = mAppSettings.getBooleanForKey("loop_playlist", false);
            if (loop) {
                fade = PLAYLIST_FADE_TIME;
            }
            description = mAppContext.getString(R.string.end_of_playlist);
            nextEvent = new Event(duration, description, EVENT_TAG_PLAYLIST, PLAYLIST_FADE_TIME + 1, fade);
        }

        if (nextEvent != null) {
            mScheduler.addEvent(nextEvent);
        }
        else {
            Log.d(TAG, "Unable to determine the next playlist event.");
        }
    }

    private void setInitMessage(int resource) {
        setInitMessage(mAppContext.getString(resource));
    }

    /**
     * A null message is stored as an empty string, and every update is broadcast as INIT_UPDATE
     * with the text under EXTRA_INIT_MESSAGE.
     */
    private void setInitMessage(String message) {
        mInitMessage = message;
        if (mInitMessage == null) {
            mInitMessage = "";
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_INIT_MESSAGE, mInitMessage);
        Utils.notifyApp(mAppContext, INIT_UPDATE, extras);
    }

    /**
     * Tells the running fade thread to end its loop and forgets it. The thread is not joined, so a
     * listener that has already started can still finish. The animation timer stops unless
     * playback with animations continues.
     */
    private synchronized void stopCrossFade() {

        if (mActiveFadeThread != null) {
            if (mActiveFadeThread.running()) {
                Log.d(TAG, "Stopping cross fade");
                mActiveFadeThread.stopRunning();
            }
            mActiveFadeThread = null;
        }

        if (mAudioEngine != null) {

            if (!isPlaying() || !mAudioEngine.shouldUseAnimations()) {
                mAudioEngine.stopAnimationTimer();
            }

        }
    }

    /**
     * Loads the library by name through System.loadLibrary; link or security errors are logged and
     * reported as false.
     */
    private static boolean tryLoadNativeLib() {
        try {
            Log.i(TAG, "Attempting to load White Noise library.");
            System.loadLibrary("whitenoise");
            Log.i(TAG, "White Noise library successfully loaded");
            return true;
        } catch (UnsatisfiedLinkError err) {
            Log.e(TAG, "White Noise library failed to load: " + err.getMessage());
        } catch (SecurityException err) {
            Log.e(TAG, "White Noise library failed to load: " + err.getMessage());
        }
        return false;
    }

    /**
     * Fallback that loads the native library file from the app's native library directory by
     * absolute path, adding a trailing slash when needed. A null or empty directory counts as
     * failure.
     */
    private static boolean tryLoadNativeLibByPath() {
        try {
            Log.i(TAG, "Attempting to load White Noise library via fallback.");
            String path = Utils.getNativeLibDir(CoreApp.getApp());
            if (path != null && path.length() != 0) {
                String norm = "libwhitenoise.so";
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                path = path + norm;
                Log.i(TAG, "Attempting to load White Noise library by path: " + path);
                System.load(path);
                Log.i(TAG, "White Noise library successfully loaded by path: " + path);
                return true;
            }
            Log.e(TAG, "White Noise library failed to load: invalid native lib path.");
        } catch (UnsatisfiedLinkError err) {
            Log.e(TAG, "White Noise library failed to load by path: " + err.getMessage());
        } catch (SecurityException err) {
            Log.e(TAG, "White Noise library failed to load by path: " + err.getMessage());
        }
        return false;
    }

    /**
     * Replaces each sound that has an entry in the upgrade map with its upgraded SoundInfo, going
     * through the scene's sounds by index.
     */
    private void upgradeSceneIfNeeded(SoundScene scene) {

        for (int i = 0; i < scene.getSoundCount(); i++) {
            SoundInfo sound = scene.getSound(i);
            SoundInfo updatedSound = getUpgradedSound(sound);

            if (updatedSound != null) {
                Log.d(TAG, "Upgrading sound from: " + sound.getUUID() + " to: " + updatedSound.getUUID());
                scene.replaceSound(sound, updatedSound);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // NATIVE VOLUME SCALING
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static float appAudioValueToNative(int value) {
        // Maps the 0-100 value to -1.0..1.0 with 50 as the centre: 0 gives -1.0, 75 gives 0.5, and
        // 100 gives 1.0.
        return (((float) value - 50.0f) / 100.0f) * 2.0f;
    }

    public static int nativeAudioValueToApp(float value) {
        // Inverse of appAudioValueToNative with rounding: -1.0 gives 0, and 0.5 gives 25 + 50 =
        // 75.
        return Math.round(value * 100.0f / 2.0f + 50.0f);
    }

    /**
     * Sets the cross-fade target once, then polls the engine's cross-fade factor in a loop until
     * it reaches the target: at or below it for a fade-out, at or above it for a fade-in. It then
     * calls the listener on this thread. stopRunning ends the loop without calling the listener,
     * and an exception is logged and also ends it.
     */
    private class CrossFadeThread extends Thread {

        public static final int FADE_IN = 0;
        public static final int FADE_OUT = 1;

        private boolean mRunning = true;
        private int mType;
        private float mTimeInterval;
        private CrossFadeListener mListener;

        public CrossFadeThread(int type, float timeInterval, CrossFadeListener listener) {
            mType = type;
            mTimeInterval = timeInterval;
            mListener = listener;
        }

        public boolean running() {
            return mRunning;
        }

        /**
         * Sets the flag before Thread.start; a Thread can be started only once, so each fade
         * builds a new CrossFadeThread.
         */
        public void startRunning() {
            mRunning = true;
            start();
        }

        public void stopRunning() {
            mRunning = false;
        }

        public void run() {

            try {
                // destroy() can set mAudioEngine to null before a queued fade starts, in which
                // case the thread returns without calling the listener.
                if (mAudioEngine == null) {
                    return;
                }

                if (mType == FADE_OUT) {
                    float start = mAudioEngine.getCrossFadeFactor();
                    setTargetVolume(0.0f, start, mTimeInterval, true);
                }
                else if (mType == FADE_IN) {
                    float start = mAudioEngine.getCrossFadeFactor();
                    setTargetVolume(1.0f, start, mTimeInterval, true);
                }

                while (mRunning) {
                    float currentXF = mAudioEngine.getCrossFadeFactor();
                    float targetXF = mAudioEngine.getTargetCrossFade();

                    if (mType == FADE_OUT) {
                        if (currentXF <= targetXF) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    }
                    else if (mType == FADE_IN) {
                        if (currentXF >= targetXF) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Cross fade error: " + e.getMessage());
            }
        }
    }

    /**
     * Private, so only sharedInstance creates the engine, and a null context is rejected. It
     * builds the empty lists, the scheduler (registering this engine as its listener), the stats
     * and audio engines, and defaults that loadConfig may override; nothing is loaded until init.
     */
    private WhiteNoiseEngine(Context app) {
        if (app == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        Log.init(app, true);
        Log.d(TAG, "Creating Engine...");

        mInitialized = false;
        mAppContext = app.getApplicationContext();
        mSoundFilter = "";

        // init array lists
        mStockScenes = new ArrayList<>();
        mSingleScenes = new ArrayList<>();
        mMixScenes = new ArrayList<>();
        mMusicScenes = new ArrayList<>();
        mPlaylistScenes = new ArrayList<>();
        mFavoriteScenes = new ArrayList<>();
        mTimerEvents = new ArrayList<>();
        mAlarmSounds = new ArrayList<>();
        mMissingScenes = new ArrayList<>();

        // The scheduler and the audio engine receive the context as passed, while the other
        // members use the application context.
        mScheduler = new EventScheduler(app);
        mScheduler.addEventSchedulerListener(this);
        mStatsEngine = new StatsEngine(mAppContext);

        mAudioEngine = new AudioEngine(app);

        mActiveIndex = 0;
        mActiveList = SOUNDLIST_SINGLES;
        mAlarmActive = false;

        mDefaultSound = 0;
        mDefaultAlarm = 0;
        mMaxSoundsPerMix = 5;

        mMaxImports = 0;
        mAllowSingleExport = false;
        mAllowSingleImport = false;
        mAllowMixExport = false;
        mAllowMixImport = false;
        mAllowBGAudio = true;
        mAudioErrorCount = 0;

        mAppSettings = AppSettings.sharedInstance(mAppContext);
        SoundInfoUtils.SOUND_FILTER = mSoundFilter;
    }

}
