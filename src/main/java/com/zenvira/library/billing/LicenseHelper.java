package com.zenvira.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseHelper {
    public static final String TAG = "LicenseHelper";

    /**
     * Static, so set applies to the shared instance; a null or empty key, like a null or empty
     * salt, makes init refuse to build a checker.
     */
    private static String BASE64_PUBLIC_KEY = "";
    private static byte[] SALT;

    private LicenseChecker _licenseChecker;
    private Context _context;

    /**
     * Set by destroy; isInitialized treats a destroyed checker like a missing one, and a
     * successful init clears it.
     */
    private boolean _destroyed = false;

    public static final int POLICY_UNINITIALIZED = -1;
    /**
     * Moves to POLICY_PENDING on the first successful init, then holds whatever reason code the
     * checker last reported.
     */
    private int _policyState = POLICY_UNINITIALIZED;

    private boolean _debug = false;
    /**
     * Off by default: until setEnabled(true), checkAccess returns at once and never calls its
     * callback.
     */
    private boolean _enabled = false;

    private static LicenseHelper _licenseHelper;

    private LicenseHelper(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");
        // The application context is kept because the static singleton outlives any one Activity.
        _context = context.getApplicationContext();
    }

    /**
     * Values are read on each init, so a change takes effect at the next rebuild after a destroy.
     */
    public static void set(String base64PubKey, byte[] salt) {
        BASE64_PUBLIC_KEY = base64PubKey;
        SALT = salt;
    }

    private boolean init() {
        try {
            if (BASE64_PUBLIC_KEY == null || BASE64_PUBLIC_KEY.length() == 0
                    || SALT == null || SALT.length == 0) {
                Log.e(TAG, "LicenseHelper has not been setup correctly. Please verify setup!");
                return false;
            }

            String deviceId = Utils.getDeviceId(_context);
            ServerManagedPolicy policy = new ServerManagedPolicy(_context,
                    new AESObfuscator(SALT, _context.getPackageName(), deviceId));

            // Construct the LicenseChecker with a policy.
            _licenseChecker = new LicenseChecker(_context, policy, BASE64_PUBLIC_KEY);
            // Only the first init sets pending; a rebuild keeps the last reported result, so
            // getPolicyState does not fall back.
            if (_policyState == POLICY_UNINITIALIZED) {
                _policyState = POLICY_PENDING;
            }
            _destroyed = false;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize LicenseChecker: " + e.getMessage());
            _licenseChecker = null;
        }
        return false;
    }

    private boolean isInitialized() {
        return _licenseChecker != null && !_destroyed;
    }

    /**
     * Keeps the reference after onDestroy, so openLicensingUrl can still follow the last licensing
     * URL.
     */
    private void destroy() {
        if (_licenseChecker != null) {
            _licenseChecker.onDestroy();
            _destroyed = true;
        }
    }

    /**
     * The context passed on later calls is ignored.
     */
    public static synchronized LicenseHelper sharedInstance(Context context) {
        if (_licenseHelper == null) {
            _licenseHelper = new LicenseHelper(context);
        }
        return _licenseHelper;
    }

    public static final int POLICY_ALLOWED = 0x0100;
    public static final int POLICY_DENIED = 0x0231;
    public static final int POLICY_PENDING = 0x0123;

    public interface PolicyUpdatedCallback {
        void onPolicyUpdated(int policyState);
    }

    /**
     * If init fails, cb is never called.
     */
    public void checkAccess(final PolicyUpdatedCallback cb) {
        if(!_enabled) return;

        if (!isInitialized()) {
            if (_debug) {
                boolean permission = PermissionUtils.hasPermission(_context, "com.android.vending.CHECK_LICENSE");
                Log.d(TAG, "CheckAccess: Initializing with permission: " + permission);
            }

            if (!init()) {
                Log.e(TAG, "CheckAccess failed: Failed to initialize.");
                return;
            }
        }

        if (_debug) {
            Log.d(TAG, "CheckAccess: Requesting policy update.");
        }

        _licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                if (isDebug(LicenseHelper.this)) {
                    Log.d(TAG, "Policy updated with state: " + reason);
                }
                // The raw reason is stored first, so cb receives the same value getPolicyState
                // returns.
                LicenseHelper.setPolicyState(LicenseHelper.this, reason);
                if (cb != null) {
                    cb.onPolicyUpdated(getPolicyState2(LicenseHelper.this));
                }
                LicenseHelper.destroyHelper(LicenseHelper.this);
            }

            @Override
            public void dontAllow(int reason) {
                if (isDebug(LicenseHelper.this)) {
                    Log.d(TAG, "Policy updated with state: " + reason);
                }
                LicenseHelper.setPolicyState(LicenseHelper.this, reason);
                if (cb != null) {
                    cb.onPolicyUpdated(getPolicyState2(LicenseHelper.this));
                }
                LicenseHelper.destroyHelper(LicenseHelper.this);
            }

            @Override
            public void applicationError(int errorCode) {
                // Errors leave _policyState unchanged and skip cb, but still tear the checker
                // down.
                Log.e(TAG, "Licensing application error: " + errorCode);
                if (isDebug(LicenseHelper.this)) {
                    Utils.showLongToast(getContext(LicenseHelper.this), "Licensing application error: " + errorCode);
                }
                LicenseHelper.destroyHelper(LicenseHelper.this);
            }
        });
    }

    // Accessors for the anonymous callback class.

    static Context getContext(LicenseHelper my) {
        return my._context;
    }

    static boolean isDebug(LicenseHelper my) {
        return my._debug;
    }

    static void setPolicyState(LicenseHelper my, int policyState) {
        my._policyState = policyState;
    }

    static int getPolicyState2(LicenseHelper my) {
        return my._policyState;
    }

    static void destroyHelper(LicenseHelper my) {
        my.destroy();
    }

    public int getPolicyState() {
        return _policyState;
    }

    /**
     * NEW_TASK is needed because the application context is not an Activity; failures are only
     * logged.
     */
    private void openLicensingUrlCompat() {
        try {
            String licensePkgName = "com.android.vending";
            String licensePkgOpenVendorString = "https://play.google.com/store/apps/details?id=" + _context.getPackageName();
            Log.d(TAG, "Attempting to open resolution url with compat method: " + licensePkgOpenVendorString);

            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(licensePkgOpenVendorString));
            urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            urlIntent.setPackage(licensePkgName);
            _context.startActivity(urlIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open license url via compat method: " + e.getMessage());
        }
    }

    /**
     * The checker path needs both a checker and an Activity; otherwise, or if it throws, the
     * store-page intent is used.
     */
    public void openLicensingUrl(Activity activity) {
        if (_licenseChecker == null || activity == null) {
            openLicensingUrlCompat();
        } else {
            try {
                Log.d(TAG, "Attempting to open resolution url with checker method.");
                _licenseChecker.followLastLicensingUrl(activity);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open license url via checker method: " + e.getMessage());
                openLicensingUrlCompat();
            }
        }
    }

    public void setDebug(boolean debug) {
        _debug = debug;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }
}
