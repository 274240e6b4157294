/*
 * Keeps a single shared Toast so that a new message replaces the one on screen instead of queuing
 * behind it. Failures are logged rather than thrown.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.zenvira.library.Log;

public class SingleToast {

    public static final String TAG = "SingleToast";

    /**
     * Created from the first caller's context and reused by later calls.
     */
    private static Toast _singleToast = null;

    public static void cancel() {
        if (_singleToast != null) {
            _singleToast.cancel();
        }
    }

    public static void show(Context context, int stringResourceId, int duration) {

        // An unknown resource id throws, and it is caught and logged here.
        try {
            Resources resources = context.getResources();
            String message = resources.getString(stringResourceId);
            show(context, message, duration);
        }
        catch(Exception ex) {
            Log.e(TAG, "Failed to show Toast: " + ex.getMessage());
        }
    }

    public static void show(Context context, CharSequence message, int duration) {

        try {

            if (_singleToast == null) {
                _singleToast = Toast.makeText(context, message, duration);
                _singleToast.show();
            } else {
                // Reuses the existing toast, swapping its text and duration before showing it
                // again.
                _singleToast.setText(message);
                _singleToast.setDuration(duration);
                _singleToast.show();
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to show Toast: " + ex.getMessage());
        }
    }
}
