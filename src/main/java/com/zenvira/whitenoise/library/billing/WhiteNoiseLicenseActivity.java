/*
 * Adds licensing checks to activities. isNboUser returns true when a debug preference is set;
 * otherwise, on Google builds, it asks the purchase helper for the nbo_user item, and in all other
 * cases it returns false. onStart and isAppDisabled both compare the license policy state to 561.
 * When onStart finds a match, it disables the app, opens the licensing URL and finishes the
 * activity.
 */
package com.zenvira.whitenoise.library.billing;

import android.content.SharedPreferences;

import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.CoreActivity;

/**
 * Subclass of the CoreActivity which mixes in some common functionality for
 * handling licensing, purchase and other premium user functionality.
 */
public abstract class WhiteNoiseLicenseActivity extends CoreActivity {

    public static final String TAG = "WhiteNoiseLicenseActivity";

    protected boolean isNboUser() {
        final SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        if(prefs != null) {
            boolean nboDebug = prefs.getBoolean("service_nbo_debug", false);
            if(nboDebug) {
                return true;
            }
        }
        if(Utils.isGoogle()) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
            // A missing purchase helper counts as not purchased.
            if(helper == null) {
                return false;
            }
            return helper.haveAppStorePurchased("nbo_user", true);
        }

        return false;
    }

    protected boolean isAppDisabled() {
        final LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);
        return licenseHelper.getPolicyState() == 561;
    }

    public void onStart() {
        super.onStart();

        final LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);

        if(licenseHelper.getPolicyState() == 561) {
            // Requires the application object to be a WhiteNoiseLicenseApp; any other type throws
            // ClassCastException at this cast.
            final WhiteNoiseLicenseApp licApp = (WhiteNoiseLicenseApp) getApplication();
            licApp.disableApp();
            licenseHelper.openLicensingUrl(this);
            finish();
        }

    }
}
