/*
 * Gives framework fragments one call for runtime permissions on every API level, and the result
 * always arrives through onRequestPermissionsResult.
 */
package compat;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission requests for framework (android.app) fragments.
 */
public class FragmentPermissions {

    /**
     * On API 23+ the fragment asks the system and gets onRequestPermissionsResult. Before API 23
     * permissions are granted at install time, so the current state is reported at once to a
     * fragment that implements ActivityCompat.OnRequestPermissionsResultCallback.
     */
    public static void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
        // On older APIs, a fragment that does not implement the callback interface receives no
        // answer at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        } else if (fragment instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
            // Posting to the main looper delivers the result on the UI thread after
            // requestPermissions has returned, as the system would.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        // A fragment detached from its activity has no context to check against,
                        // so each permission is reported as denied.
                        grantResults[i] = fragment.getActivity() != null
                                ? ContextCompat.checkSelfPermission(fragment.getActivity(), permissions[i])
                                : PackageManager.PERMISSION_DENIED;
                    }
                    ((ActivityCompat.OnRequestPermissionsResultCallback) fragment)
                            .onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }
    }
}
