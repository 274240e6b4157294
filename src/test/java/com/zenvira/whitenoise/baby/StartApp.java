/*
 * Launches the app from its launcher activity, prints the visible texts of the main screen, writes
 * a screenshot to target/main-screen.png and prints the licence policy state. Native graphics mode
 * makes the screenshot render real pixels.
 */
package com.zenvira.whitenoise.baby;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import com.zenvira.library.billing.LicenseHelper;

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. Not a test: starts the app from its
 * launcher activity, prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        Activity main = controller.get();
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        // Texts are printed in the order AppLauncher.visibleTexts returns them for the decor view.
        for (String text : AppLauncher.visibleTexts(main.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = AppLauncher.screenshot(main, new File("target/main-screen.png"));
        System.out.println("== screenshot: " + png.getAbsolutePath());
        // The policy state is printed in hex and not interpreted; if the activity is finishing,
        // the output notes that as well.
        int state = LicenseHelper.sharedInstance(main).getPolicyState();
        System.out.println("== licence policy state: 0x" + Integer.toHexString(state)
                + (main.isFinishing() ? " (refused: the app disabled itself and MainActivity finished)" : ""));
    }
}
