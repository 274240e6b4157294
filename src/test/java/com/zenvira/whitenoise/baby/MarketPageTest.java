package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the market page, opening the market app when installed, else the market's web page. */
@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {

    private static Button button(View view, String text) {
        for (View v : view.getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static Intent clickAndTakeStarted(MainActivity main, Button button) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // started activities are recorded for the whole application: skip the earlier ones
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    @Test
    public void marketPageOpensMarketAppWhenInstalledElseWebPage() {
        MainActivity main = AppLauncher.launch().get();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        footer.selectTag("market", false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment market = main.getFragmentManager().findFragmentById(R.id.contentFragment);
        assertEquals("app.fragments.MarketFragment", market.getClass().getName());
        assertTrue(AppLauncher.visibleTexts(market.getView()).contains("Download more sounds from the market."));

        Intent web = clickAndTakeStarted(main, button(market.getView(), "Open Market"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://soundstore.example/", web.getDataString());

        PackageInfo marketApp = new PackageInfo();
        marketApp.packageName = "com.zenvira.whitenoise.market";
        shadowOf(main.getPackageManager()).installPackage(marketApp);
        Intent app = clickAndTakeStarted(main, button(market.getView(), "Open Market"));
        assertEquals("com.zenvira.whitenoisemarket:///", app.getDataString());
        assertEquals(main.getPackageName(), app.getStringExtra("calling_package"));
    }
}
