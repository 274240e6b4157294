/*
 * Builds the settings screen from an XML preference resource stored in a named private preferences
 * file, and reacts both to taps on entries and to changes in stored values. onCreate registers the
 * fragment as a change listener, loads the entries, and then prunes the purchase-related ones;
 * onStart and onStop add and remove a local broadcast receiver that reruns that pruning whenever
 * purchases update. Value changes refresh summaries and push new settings to the shared sound
 * engine, restarting playback when the engine is playing. A static flag, unlocked by tapping the
 * build version ten times, keeps a hidden service category visible for later instances too.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import baby.AppSessionHelper;
import baby.ThemeHelper;

import com.zenvira.library.AppRater;
import com.zenvira.library.Log;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.helpers.AppContextHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.SeekBarPreference;
import com.zenvira.library.views.SingleToast;
import com.zenvira.whitenoise.baby.MainActivity;
import com.zenvira.whitenoise.baby.R;
import com.zenvira.whitenoise.common.MarketDataHelper;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Static, so once unlocked the service menu stays on for every later instance of this fragment
     * in the same process; nothing here sets it back to false.
     */
    private static boolean serviceMenuEnabled = false;
    private PurchaseReceiver purchaseReceiver;
    /**
     * Kept even after the category is removed from the screen, so the unlock path can add the same
     * object back.
     */
    private PreferenceCategory serviceCategory;
    /**
     * Counts taps on the build version entry and is reset to zero when it reaches ten.
     */
    private int versionTapCount = 0;

    public SettingsFragment() {
        super();
    }

    /**
     * Ad-free when either the "no_ads" store purchase is held or the session reports a license;
     * this one test drives both removing the upgrade entry and hiding the privacy category.
     */
    private boolean hasNoAds() {
        return AppSessionHelper.getPurchaseHelper().haveAppStorePurchased("no_ads") || AppSessionHelper.isLicensed();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The theme helper is re-initialised with the stored index before the restart, and
     * "starting_view" is put on the current intent so the relaunched activity can land back on
     * this screen; markRestarting is only called when the host is MainActivity.
     */
    private void restartForTheme(SharedPreferences prefs) {
        // List preferences store their values as strings, so the index is parsed, with "1" as the
        // default.
        int theme = Integer.parseInt(prefs.getString("app_theme", "1"));
        ThemeHelper.init(getActivity(), theme);

        Intent intent = getActivity().getIntent();
        intent.putExtra("starting_view", "settings");

        Activity activity = getActivity();
        if(activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.markRestarting();
        }

        Utils.restartActivity(activity, intent);
    }

    /**
     * The privacy category stays only when the ad controller requires privacy options and the user
     * is not ad-free; otherwise it is removed and stays gone until rebuildIfMissing reinflates the
     * screen.
     */
    private void updatePrivacyCategory() {
        Preference categoryPref = findPreference("privacy_category");
        if(categoryPref != null) {
            boolean privacyRequired = AppContextHelper.getAdController().isPrivacyOptionsRequired();
            boolean hasNoAds = hasNoAds();
            if(privacyRequired && !hasNoAds) {
                bindClickListener("privacy_ads_privacy");
                return;
            } else {
                getPreferenceScreen().removePreference(categoryPref);
            }
        }
    }

    /**
     * Runs on create, after any activity result other than the permission request, and on every
     * purchase broadcast, so it must cope with entries already removed: removeAdItems null-checks
     * each entry and rebuildIfMissing reloads only when one is gone.
     */
    private void updatePurchaseOptions() {
        if (hasNoAds()) {
            removeAdItems();
        } else {
            rebuildIfMissing();
        }
        updatePrivacyCategory();
    }

    private void registerPurchaseReceiver() {
        // The guard makes registration idempotent, so a second onStart without an onStop cannot
        // register a second receiver.
        if (purchaseReceiver != null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.library.PURCHASES_UPDATED");

        purchaseReceiver = new PurchaseReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseReceiver, filter);
    }

    /**
     * The upgrade entry goes for any ad-free state, but "more_apps" is removed only when licensed,
     * so a no_ads buyer without a license still sees it.
     */
    private void removeAdItems() {
        PreferenceCategory appCategory = (PreferenceCategory) findPreference("app_category");
        Preference upgradePref = appCategory != null ? appCategory.findPreference("upgrade_app") : null;
        if (upgradePref != null) {
            appCategory.removePreference(upgradePref);
        }

        if (AppSessionHelper.isLicensed()) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("about_category");
            Preference morePref = cat != null ? cat.findPreference("more_apps") : null;
            if (morePref != null) {
                cat.removePreference(morePref);
            }
        }
    }

    /**
     * If either entry is missing, for example because an earlier purchase removed it and the
     * purchase was later reset, the whole screen is cleared and reinflated, which also redoes the
     * summaries and click bindings.
     */
    private void rebuildIfMissing() {
        PreferenceScreen screen = getPreferenceScreen();
        boolean hasMoreApps = screen.findPreference("more_apps") != null;
        boolean hasUpgrade = screen.findPreference("upgrade_app") != null;
        if(!hasMoreApps || !hasUpgrade) {
            // addPreferencesFromResource appends to the existing screen, so clearing first
            // prevents duplicate entries.
            screen.removeAll();
            loadPreferences();
        }
    }

    /**
     * Brings the stored value and the visible switch to the same state. Both are written only when
     * they differ, and this is what ends the loop: the write fires onSharedPreferenceChanged,
     * which calls back here with the same value, finds nothing to change, and stops.
     */
    private void applyIgnoreEvents(boolean flag) {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        if(prefs != null) {
            boolean ignoreEvents = prefs.getBoolean("ignore_events", false);
            if(ignoreEvents != flag) {
                prefs.edit().putBoolean("ignore_events", flag).apply();
            }
        }

        Preference pref = findPreference("ignore_events");
        if(pref != null && pref instanceof TwoStatePreference) {
            TwoStatePreference check = (TwoStatePreference)pref;
            if(check.isChecked() != flag) {
                check.setChecked(flag);
            }
        }

        if(flag) {
            AppSessionHelper.syncRinger(getActivity());
        } else {
            AppSessionHelper.restoreRingerIdle(getActivity());
        }

        // Views that depend on the ignore-events state are asked to redraw through the engine.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        engine.notifyApp("REFRESH_VIEWS", null);
    }

    /**
     * Shared by onCreate and rebuildIfMissing. It fills summaries from the current values, sets
     * the build summary, binds click handlers, and then either removes or sets up the service menu
     * according to the static flag.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        addPreferencesFromResource(R.xml.preferences);

        updateThreadedPlaybackSummary(prefs);
        updateThemeSummary(prefs);
        updateVolumeControlSummary(prefs);
        updateBackControlsSummary(prefs);
        updateBufferSizeSummary(prefs);

        try {
            Context context = getActivity();
            String packageName = context.getPackageName();

            String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            String marketName = Utils.capitalizeString("google");
            // The summary reads as the version name, then " - ", then the capitalised store name.
            // Any failure, such as a failed package lookup or a missing entry, is logged and
            // leaves the summary unset.
            String buildString = version + " - " + marketName;

            Preference buildPref = (Preference)findPreference("build_version");
            buildPref.setSummary(buildString);
        } catch(Exception e) {
            Log.e("SettingsFragment", "Unable to retrieve package information.");
        }

        bindClickListener("report_problem");
        bindClickListener("send_feedback");
        bindClickListener("restore_defaults");
        bindClickListener("rate_app");
        bindClickListener("upgrade_app");
        bindClickListener("more_apps");
        bindClickListener("build_version");

        updatePrivacyCategory();

        // Kept in the field before any removal so the unlock path can re-add it later.
        serviceCategory = (PreferenceCategory)findPreference("service_menu");
        if(serviceCategory != null) {
            if(!serviceMenuEnabled) {
                getPreferenceScreen().removePreference(serviceCategory);
            } else {
                setupServiceMenu();
            }
        }

        // The cast assumes the XML declares this key as a SeekBarPreference; its title is
        // recoloured to the theme's font colour.
        SeekBarPreference pref = (SeekBarPreference)findPreference("sound_volume");
        if(pref != null) {
            pref.setTitleTextColor(ThemeHelper.getFontColor());
        }
    }

    /**
     * Called during loading while the menu is enabled, and right after unlocking. The
     * reset-purchases entry gets a handler only for admin login data; for anyone else it is
     * removed from the category.
     */
    private void setupServiceMenu() {
        bindClickListener("service_firebase_debug");
        bindClickListener("service_banner_debug");
        bindClickListener("service_banner_amazon");
        bindClickListener("service_banner_mediation");
        bindClickListener("service_banner_mediation_debugger");
        bindClickListener("service_consent_debug");
        bindClickListener("service_apprater");
        bindClickListener("service_license_debug");
        bindClickListener("service_background_restriction");
        bindClickListener("service_simulate_audio_errors");
        bindClickListener("service_force_crash");

        MarketDataHelper mdh = MarketDataReader.getLoginData();
        if(mdh.isAdmin()) {
            bindClickListener("service_reset_purchases");
        } else {
            Preference purchasePref = findPreference("service_reset_purchases");
            if(purchasePref != null && serviceCategory != null) {
                serviceCategory.removePreference(purchasePref);
            }
        }
    }

    /**
     * Clearing the field lets the next registerPurchaseReceiver create and register a fresh
     * receiver.
     */
    private void unregisterPurchaseReceiver() {
        if (purchaseReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseReceiver);
            purchaseReceiver = null;
        }
    }

    /**
     * The stored string index picks a display name, which replaces "[n]" in the summary format;
     * for example, a stored "1" uses gossip_settings[1].
     */
    private void updateThemeSummary(SharedPreferences prefs) {
        Preference pref = findPreference("app_theme");
        if(pref != null) {
            String[] gossipNames = getResources().getStringArray(R.array.gossip_settings);
            int selIndex = Integer.parseInt(prefs.getString("app_theme", "1"));
            String setting = gossipNames[selIndex];
            String format = getString(R.string.pref_theme_summary);
            String summary = format.replace("[n]", setting);
            pref.setSummary(summary);
        }
    }

    /**
     * Same lookup as the theme summary, with a default of "0"; an index outside the array leaves
     * the summary as it was.
     */
    private void updateBackControlsSummary(SharedPreferences prefs) {
        Preference pref = findPreference("back_controls");
        if(pref == null) return;

        String[] names = getResources().getStringArray(R.array.back_controls);
        int index = Integer.parseInt(prefs.getString("back_controls", "0"));
        if(index < 0 || index >= names.length) return;

        String setting = names[index];
        String format = getString(R.string.pref_back_controls_summary);
        String summary = format.replace("[n]", setting);
        pref.setSummary(summary);
    }

    /**
     * Reads the 1-based int "bufferSize3" (default 2), not the list's own string value;
     * onSharedPreferenceChanged mirrors one into the other. A stored 2 gives index 1, and with
     * four names a stored 9 is clamped to index 3.
     */
    private void updateBufferSizeSummary(SharedPreferences prefs) {
        Preference bufSize = findPreference("bufferSize_str3");
        if(bufSize != null) {
            String[] bufNames = getResources().getStringArray(R.array.buffer_size);
            int bufIndex = prefs.getInt("bufferSize3", 2) - 1;
            if(bufIndex >= bufNames.length)
                bufIndex = bufNames.length - 1;
            String bufStr = bufNames[bufIndex];
            String summary = getResources().getString(R.string.pref_thread_playback_buffer_summary).replace("[n]", bufStr);
            bufSize.setSummary(summary);
        }
    }

    /**
     * Same pattern as the theme summary, with a stored default of "0".
     */
    private void updateThreadedPlaybackSummary(SharedPreferences prefs) {
        Preference pref = findPreference("threadedPlayback2");
        if(pref != null) {
            String[] gossipNames = getResources().getStringArray(R.array.gossip_playback);
            int selIndex = Integer.parseInt(prefs.getString("threadedPlayback2", "0"));
            String setting = gossipNames[selIndex];
            String format = getString(R.string.pref_thread_playback_summary);
            String summary = format.replace("[n]", setting);
            pref.setSummary(summary);
        }
    }

    private void updateVolumeControlSummary(SharedPreferences prefs) {
        Preference pref = findPreference("volume_control");
        if(pref == null) return;

        String[] names = getResources().getStringArray(R.array.volume_controls);
        int index = Integer.parseInt(prefs.getString("volume_control", "1"));
        if(index < 0 || index >= names.length) return;

        String setting = names[index];
        String format = getString(R.string.pref_volume_controls_summary);
        String summary = format.replace("[n]", setting);
        pref.setSummary(summary);
    }

    /**
     * Keys that are missing are skipped, so this can safely be called for entries that are absent
     * or already removed.
     */
    public void bindClickListener(String prefname) {
        Preference pref = findPreference(prefname);
        if(pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Request code 100 is the one the ignore-events dialog passes to the permission request. On
     * return, whether permission is held decides the switch state, with a toast when it was
     * denied; any other request code re-checks the purchase-dependent entries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            boolean hasPermission = PermissionUtils.hasDNDPermission(getActivity());
            applyIgnoreEvents(hasPermission);
            if (!hasPermission) {
                Utils.showShortToast(getActivity(), getString(R.string.dnd_permission_denied));
            }
        } else {
            updatePurchaseOptions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name and mode must be set before getSharedPreferences and before inflating, so every
        // entry reads and writes the app's named file.
        PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName(Utils.getPrefsName(getActivity()));
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        SharedPreferences prefs = manager.getSharedPreferences();
        // Registered here and unregistered in onDestroy, so callbacks can arrive while the
        // fragment is stopped; onSharedPreferenceChanged returns early when there is no activity.
        prefs.registerOnSharedPreferenceChangeListener(this);

        loadPreferences();
        // Runs after loading because it prunes entries that the load has just added.
        updatePurchaseOptions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        SharedPreferences.OnSharedPreferenceChangeListener listener = this;
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Dispatches on the key, ignoring case, and returns true when the tap was handled. The privacy
     * and mediation-debugger branches act and then fall through to the final return of false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Activity activity = getActivity();
        if(preference.getKey().equalsIgnoreCase("send_feedback")) {
            Utils.sendFeedback(activity);
            return true;
        } else if(key.equalsIgnoreCase("report_problem")) {
            Utils.sendProblemReport(getActivity());
            return true;
        } else if(key.equalsIgnoreCase("restore_defaults")) {
            // Clears every stored value and rewrites the XML defaults. With readAgain set to true,
            // the defaults are applied even though they were applied once before; the activity
            // then restarts so every screen reads the restored values.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.edit().clear().apply();

            PreferenceManager.setDefaultValues(activity, Utils.getPrefsName(activity), Context.MODE_PRIVATE, R.xml.preferences, true);
            Utils.restartActivity(getActivity(), null);
            return true;
        } else if(key.equalsIgnoreCase("rate_app")) {
            AppRater rater = AppRater.sharedInstance(getActivity());
            rater.rateApp(getActivity());
            return true;
        } else if(key.equalsIgnoreCase("more_apps")) {
            String baseURL = "http://app.vendor.example/more/?";
            // The query carries the store name and the Android release version.
            String storeName = "store=google";
            storeName = storeName + "&osv=" + Build.VERSION.RELEASE;
            String url = baseURL + storeName;
            Utils.openURL(activity, url);
            return true;
        } else if(key.equalsIgnoreCase("upgrade_app")) {
            // The cast assumes the host is MainActivity; the null check covers a fragment that is
            // no longer attached.
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity != null) {
                mainActivity.showUpgradeDialog();
            }
            return true;
        } else if(key.equalsIgnoreCase("privacy_ads_privacy")) {
            AppContextHelper.getAdController().showPrivacyOptions(getActivity());
        } else if(key.equalsIgnoreCase("service_reset_purchases")) {
            // Admin status and the menu flag are checked again at tap time, not only when the
            // handler was bound.
            MarketDataHelper mdh = MarketDataReader.getLoginData();
            if(serviceMenuEnabled && mdh.isAdmin()) {
                PurchaseHelper ph = AppSessionHelper.getPurchaseHelper();
                // Counts as handled even when no purchase helper exists.
                if(ph == null) return true;

                ph.resetAppStorePurchase(getString(R.string.no_ads));
                Toast.makeText(getActivity(), "In-app purchases have been reset", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if(key.equalsIgnoreCase("service_apprater")) {
            if(serviceMenuEnabled) {
                AppRater rater = AppRater.sharedInstance(getActivity());
                // Marks the rater as ready and shows its description in a toast, so its state can
                // be inspected.
                rater.setReadyToRate();

                String results = rater.description();
                SingleToast.show(getActivity(), results, Toast.LENGTH_SHORT);
            }
            return  true;
        } else if("service_force_crash".equalsIgnoreCase(key)) {
            if(serviceMenuEnabled) {
                FirebaseUtils.forceCrash();
            }
            return true;
        } else if("service_banner_mediation_debugger".equalsIgnoreCase(key)) {
            AppContextHelper.getAdController().showProviderPrivacyOptions();
        } else if(key.equalsIgnoreCase("build_version")) {
            // Ten taps on the build version unlock the hidden service menu.
            versionTapCount++;
            // On the tenth tap the flag is set and the count resets. The category is added back
            // only if it is absent from the screen and the field holds it, so extra unlocks do
            // nothing more.
            if(versionTapCount >= 10) {
                versionTapCount = 0;
                serviceMenuEnabled = true;

                PreferenceScreen screen = getPreferenceScreen();
                if(screen.findPreference("service_menu") == null && serviceCategory != null) {
                    SingleToast.show(getActivity(), "Service Menu Enabled", Toast.LENGTH_SHORT);
                    screen.addPreference(serviceCategory);

                    setupServiceMenu();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each changed key is routed to a summary refresh or an engine update. Threading, decode
     * caching and buffer size stop and then replay the sound, but only while it is playing, so the
     * new setting takes effect at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Activity activity = getActivity();
        if(activity == null) return;
        // Every branch below needs both an attached activity and a key.
        if(key == null || prefs == null) return;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);

        if(key.equalsIgnoreCase("app_theme")) {
            updateThemeSummary(prefs);
            // The activity restarts here, so the method returns before any further handling.
            restartForTheme(prefs);
            return;
        } else if(key.equalsIgnoreCase("threadedPlayback2")) {
            updateThreadedPlaybackSummary(prefs);
            if(engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }
        } else if(key.equalsIgnoreCase("decodeCaching")) {
            boolean caching = prefs.getBoolean(key, false);
            engine.setDecodeCaching(caching);
            if(engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }
        } else if(key.equalsIgnoreCase("bufferSize_str3")) {
            // Mirrors the list's string value into the int "bufferSize3" that the summary reads;
            // for example, "3" becomes 3, which shows names[2]. That write fires another callback
            // with key "bufferSize3", which matches no branch.
            String bufString = prefs.getString(key, "2");
            int bufMultiplier = Integer.parseInt(bufString);
            prefs.edit().putInt("bufferSize3", bufMultiplier).apply();

            updateBufferSizeSummary(prefs);
            if(engine.isPlaying()) {
                engine.stopSound();
                engine.playSound();
            }
        } else if(key.equalsIgnoreCase("ignore_events")) {
            boolean newIgnoreEvents = prefs.getBoolean(key, false);
            boolean hasDndPermission = PermissionUtils.hasDNDPermission(activity);
            // Turning the setting on without Do Not Disturb access opens a dialog that cannot be
            // cancelled, while the stored value stays true. "Grant" starts the permission request,
            // whose result arrives in onActivityResult; "Dismiss" turns the setting back off.
            if(newIgnoreEvents && !hasDndPermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.ignore_events)
                        .setMessage(R.string.dnd_permission_message)
                        .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This request code must match the 100 checked in
                                // onActivityResult.
                                PermissionUtils.requestDNDPermission(SettingsFragment.this, 100);
                            }
                        })
                        .setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyIgnoreEvents(false);
                            }
                        })
                        .setCancelable(false);

                builder.create().show();
                // Returns so that applyIgnoreEvents waits for the user's choice in the dialog.
                return;
            } else {
                applyIgnoreEvents(newIgnoreEvents);
            }
        } else if(key.equalsIgnoreCase("time24Hour")) {
            engine.notifyApp("REFRESH_VIEWS", null);
        } else if(key.equalsIgnoreCase("sound_volume")) {
            engine.applyVolume();
        } else if(key.equalsIgnoreCase("back_controls")) {
            updateBackControlsSummary(prefs);
        } else if(key.equalsIgnoreCase("volume_control")) {
            updateVolumeControlSummary(prefs);
        } else if(key.equalsIgnoreCase("service_banner_debug")) {
            // Toggles the ad controller's debug mode and redraws views so the change shows at
            // once.
            boolean isTestMode = prefs.getBoolean(key, false);
            AppContextHelper.getAdController().setDebugEnabled(isTestMode);
            engine.notifyApp("REFRESH_VIEWS", null);
        } else if(key.equalsIgnoreCase("service_consent_debug")) {
            AppContextHelper.getAdController().refreshConsent();
        } else if(key.equalsIgnoreCase("service_banner_amazon")) {
            AppContextHelper.getAdController().refresh();
        } else if(key.equalsIgnoreCase("service_banner_mediation")) {
            AppContextHelper.getAdController().refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Purchase broadcasts are handled only between onStart and onStop; while the fragment is
        // stopped, this receiver sees none.
        TMAnalytics.setCurrentScreen("Settings");
        registerPurchaseReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterPurchaseReceiver();
    }

    /**
     * An inner class, so onReceive can call the fragment's updatePurchaseOptions directly; the
     * action is matched, ignoring case, against the one registered.
     */
    private class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;

            if(action.equalsIgnoreCase("com.zenvira.library.PURCHASES_UPDATED")) {
                updatePurchaseOptions();
            }
        }
    }

}
