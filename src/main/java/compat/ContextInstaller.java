package compat;

import android.content.Context;

/**
 * Called from Application.attachBaseContext. The app ships as a single dex and its minSdkVersion
 * is 21, where the runtime itself loads every classes*.dex of the APK, so there is nothing to
 * install into the context at run time.
 */
public class ContextInstaller {

    public static void install(Context context) {
    }
}
