/*
 * Walks the Plus upgrade through the app's PurchaseHelper from Settings, then records a store
 * purchase and tries to restore it. Each step is followed by half a second of looper time, because
 * billing answers through posted callbacks. The asserts check that the purchase state, the ad
 * container and the upgrade preference all stay on the unpaid path.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.billingclient.api.BillingClient;
import com.zenvira.library.billing.PurchaseHelper;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;

import app.fragments.SettingsFragment;
import baby.AppSessionHelper;

/**
 * Settings → Upgrade buys Plus through GooglePurchaseHelper / BillingManager. The stand-in store
 * answers unpaid, so the ads stay; a purchase the test records carries no store signature, so the
 * purchase check refuses it and the app stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePlusTest {

    @Before
    public void setUp() {
        // Recorded test purchases are static, so one left by an earlier test would otherwise count
        // as already bought.
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        // Runs half a second of looper time so the billing callbacks and the dialogs they open
        // have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Fails at once when no dialog was shown, rather than letting a later call throw a
     * NullPointerException.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void upgradeEndsUnpaidAndUnsignedPurchaseIsRefused() {
        MainActivity main = AppLauncher.launch().get();
        idle();
        String sku = main.getString(R.string.app_sku);
        PurchaseHelper helper = AppSessionHelper.getPurchaseHelper();
        assertTrue(helper.isAppStoreAvailable());
        View ads = main.findViewById(R.id.adContainer);

        // Settings → Upgrade: the store's flow ends unpaid; ads stay.
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        // Switches the content page to Settings through the footer, as a user tap would.
        footer.selectTag("settings", true);
        idle();
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.contentFragment);
        Preference upgrade = settings.findPreference("upgrade_app");
        // Calls the preference's click listener directly; the dialog it opens is answered on the
        // next line.
        upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The product info arrived from the store, but no purchase is recorded for the SKU.
        assertTrue(helper.haveAppStoreInfo(sku));
        assertFalse(helper.haveAppStorePurchased(sku));
        assertEquals(View.VISIBLE, ads.getVisibility());

        // A purchase in the store without the store's signature is refused by the check: still
        // unpaid, ads stay, and Restore finds nothing.
        BillingClient.recordTestPurchase(sku, BillingClient.ProductType.INAPP);
        idle();
        // Even with a recorded purchase, the helper reports none, because the purchase check
        // rejects it.
        assertFalse(helper.haveAppStorePurchased(sku));
        assertFalse(main.hasPurchased());
        assertEquals(View.VISIBLE, ads.getVisibility());
        main.showUpgradeDialog();
        // In the upgrade dialog, the negative button is the restore path tested here. Finding no
        // valid purchase, it ends in a dialog whose message is upgrade_failed.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.upgrade_failed), message.getText().toString());
        // The upgrade entry stays in Settings, which is where an unpaid app keeps it.
        assertNotNull(settings.findPreference("upgrade_app"));
    }
}
