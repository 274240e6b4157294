/*
 * A single static entry point that keeps no state of its own.
 */
package setup;

import android.content.Context;

import com.zenvira.whitenoise.library.helpers.PicassoHelper;

/**
 * One-time setup the application runs in onCreate.
 */
public class AppSetup {

    /**
     * Gives Picasso its singleton with the app's request handler, so scene images and thumbnails
     * ("whitenoise://image/..." and "whitenoise://thumb/...") load. Later calls do nothing.
     */
    public static void init(Context context) {
        if (context == null) return;
        // The application context is passed so that Picasso's singleton holds no Activity.
        PicassoHelper.setupPicasso(context.getApplicationContext());
    }
}
