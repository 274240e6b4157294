package com.zenvira.library.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.zenvira.library.R;
import com.zenvira.library.Log;

import compat.FragmentPermissions;

/**
 * Runtime permission helpers. The request methods return false both for bad input and when the
 * permission is already granted, so a false result does not mean denied.
 */
public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    public static final int GENERIC_REQUEST = 1;
    public static final int STORAGE_REQUEST = 5;

    /**
     * A null context or a null permission counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        if(context == null) return false;
        if(permission == null) return false;

        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    @Deprecated
    public static boolean hasReadPermissions(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Deprecated
    public static boolean hasWritePermissions(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Perform a check to see if the user has granted this application DND access from
     * the settings. This is a common OS requirement to be granted if you want your
     * application to be able to interact with the DND at an API level. It is not
     * something that is granted at runtime. And such, this method will work
     * regardless of the level of SDK. Note, for Android devices prior to 6.0
     * Marshmallow, DND access is a non-requirement. DND is always allowed. But,
     * for 6.0+ devices, this will return false if access has not been granted.
     * You can simply launch the DND access screen by using requestDNDPermission().
     * @return true if DND access can be accessed, false otherwise.
     */
    public static boolean hasDNDPermission(Context context) {
        // A null context reports no access, even on versions where access is implicit.
        if(context == null) return false;

        // All traditional implementations will return true in this scenario.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 there is no policy-access grant, so access is reported as always
            // allowed.
            return true;
        }

        // If the notification service is unavailable, this reports no access.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            return manager.isNotificationPolicyAccessGranted();
        }

        return false;
    }

    @Deprecated
    public static boolean requestWritePermissions(Fragment fragment, String title, String message) {
        return requestPermission(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    @Deprecated
    public static boolean requestWritePermissions(Fragment fragment, int titleId, int messageId) {
        if(fragment == null) return false;

        // A resource ID of 0 becomes an empty string. An empty message means no rationale dialog
        // is shown.
        String title = titleId != 0 ? fragment.getString(titleId) : "";
        String message = messageId != 0 ? fragment.getString(messageId) : "";

        return requestWritePermissions(fragment, title, message);
    }

    // Synonym of above
    @Deprecated
    public static boolean requestWritePermissions(Activity activity, String title, String message) {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    @Deprecated
    public static boolean requestWritePermissions(Activity activity, int titleId, int messageId) {
        if(activity == null) return false;

        String title = titleId != 0 ? activity.getString(titleId) : "";
        String message = messageId != 0 ? activity.getString(messageId) : "";

        return requestWritePermissions(activity, title, message);
    }

    /**
     * Attempts to request the specified permission from the OS. This operation is asynchronous
     * so you must hook these callbacks in your fragment / activity to know when the user
     * has granted / denied your request. You need to pass a specific request ID which you will
     * recognize in the grant result callback to know exactly which request triggered the permission
     * request. If no title / message is provided when the rationale situation occurs
     * then the permission dialog will have to be manually launched for the user to see it.
     * @param fragment Fragment that is requesting this permission
     * @param permission Runtime permission
     * @param requestId ID you recognize in your callback
     * @param title Title to show when rationale is needed from the OS
     * @param message Message to show when rationale is needed from the OS
     * @return Returns true if a dialog is being displayed / permission flow has began, or false if any error or already granted
     */
    public static boolean requestPermission(Fragment fragment, String permission, int requestId, String title, String message) {
        // The checks run in order. A null or empty permission, a detached fragment with no
        // activity, or a permission already granted each return false without any request being
        // made.
        if(fragment == null) return false;
        if(permission == null || permission.length() <= 0) return false;

        Activity activity = fragment.getActivity();
        if(activity == null) return false;
        if(hasPermission(activity, permission)) return false;

        Log.d(TAG, "Requesting permission: " + permission);

        boolean hasExplanation = (message != null && message.length() > 0);
        // The rationale dialog appears only when the OS asks for a rationale and a message was
        // supplied. Otherwise the system request is made directly. The title may be empty.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasExplanation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // Cancel only dismisses the dialog. No request is made, so the caller's result
            // callback for requestId never fires.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String[] permissions = new String[]{permission};
                    FragmentPermissions.requestPermissions(fragment, permissions, requestId);
                }
            });
            // Non-cancelable, so the user has to choose Cancel or OK instead of dismissing the
            // dialog by tapping outside it.
            builder.setCancelable(false);
            builder.create().show();
        }
        else {
            FragmentPermissions.requestPermissions(fragment, new String[]{permission}, requestId);
        }

        // Returns true even if only the dialog is showing. The actual request happens later, when
        // OK is tapped.
        return true;
    }

    /**
     * Attempts to request the specified permission from the OS. This operation is asynchronous
     * so you must hook these callbacks in your fragment / activity to know when the user
     * has granted / denied your request. You need to pass a specific request ID which you will
     * recognize in the grant result callback to know exactly which request triggered the permission
     * request. If no title / message is provided when the rationale situation occurs
     * then the permission dialog will have to be manually launched for the user to see it.
     * @param fragment Fragment that is requesting this permission
     * @param permission Runtime permission
     * @param requestId ID you recognize in your callback
     * @param titleId Resource ID to title to show when rationale is necessary (0 = none)
     * @param messageId Resource ID for the message the show when the rational is shown
     * @return Returns true if a dialog is being displayed / permission flow has began, or false if any error or already granted
     */
    public static boolean requestPermission(Fragment fragment, String permission, int requestId, int titleId, int messageId) {
        if(fragment == null) return false;

        String title = titleId != 0 ? fragment.getString(titleId) : "";
        String message = messageId != 0 ? fragment.getString(messageId) : "";

        return requestPermission(fragment, permission, requestId, title, message);
    }

    /**
     * Same flow as the fragment version. Results arrive through the activity's permission callback
     * with requestId.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestId, String title, String message) {
        if(activity == null) return false;
        if(permission == null || permission.length() <= 0) return false;
        if(hasPermission(activity, permission)) return false;

        Log.d(TAG, "Requesting permission: " + permission);

        boolean hasExplanation = (message != null && message.length() > 0);
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasExplanation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String[] permissions = new String[]{permission};
                    ActivityCompat.requestPermissions(activity, permissions, requestId);
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }

        return true;
    }

    /**
     * Support fragment variant. The request goes through the fragment, so results come back to
     * that fragment's callback.
     */
    public static boolean requestPermission(androidx.fragment.app.Fragment fragment, String permission, int requestId, String title, String message) {
        if(fragment == null) return false;
        if(permission == null || permission.length() <= 0) return false;

        FragmentActivity activity = fragment.getActivity();
        if(activity == null) return false;
        if(hasPermission(activity, permission)) return false;

        Log.d(TAG, "Requesting permission: " + permission);

        boolean hasExplanation = (message != null && message.length() > 0);
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && hasExplanation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String[] permissions = new String[]{permission};
                    fragment.requestPermissions(permissions, requestId);
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
        else {
            fragment.requestPermissions(new String[]{permission}, requestId);
        }

        return true;
    }

    /**
     * Resolves the resource IDs (0 means none) and delegates to the support fragment String
     * overload.
     */
    public static boolean requestPermissionCompat(androidx.fragment.app.Fragment fragment, String permission, int requestId, int titleId, int messageId) {
        if(fragment == null) return false;

        String title = titleId != 0 ? fragment.getString(titleId) : "";
        String message = messageId != 0 ? fragment.getString(messageId) : "";

        return requestPermission(fragment, permission, requestId, title, message);
    }

    public static boolean requestPermission(Activity activity, String permission, int requestId, int titleId, int messageId) {
        if(activity == null) return false;

        String title = titleId != 0 ? activity.getString(titleId) : "";
        String message = messageId != 0 ? activity.getString(messageId) : "";

        return requestPermission(activity, permission, requestId, title, message);
    }

    /**
     * This method does a permission pre-check to see if the permission is granted prior
     * to displaying an alert.
     * If no message is provided, then this will behave exactly like requestPermission().
     */
    public static boolean requestPermissionWithAlert(Fragment fragment, String permission, int requestId, String message) {
        if(fragment == null) return false;
        if(permission == null || permission.length() <= 0) return false;
        Activity activity = fragment.getActivity();
        if(activity == null) return false;
        if(hasPermission(activity, permission)) return false;

        // If there is no alert, just request the permission
        if(message == null || message.length() <= 0) {
            // Passing 0 for both IDs gives an empty message, so the delegate skips its rationale
            // dialog and requests directly.
            return requestPermission(fragment, permission, requestId, 0, 0);
        }

        // Show the alert before requesting the permission
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title is always the fixed "permission required" string; callers only supply the
        // message.
        builder.setTitle(activity.getString(R.string.permission_required));
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String[] permissions = new String[]{permission};
                FragmentPermissions.requestPermissions(fragment, permissions, requestId);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    public static boolean requestPermissionWithAlertCompat(androidx.fragment.app.Fragment fragment, String permission, int requestId, String message) {
        if(fragment == null) return false;
        if(permission == null || permission.length() <= 0) return false;
        Context context = fragment.getActivity();
        if(context == null) return false;
        if(hasPermission(context, permission)) return false;

        // If there is no alert, just request the permission
        if(message == null || message.length() <= 0) {
            // Passing 0 for both IDs gives an empty message, so the request is made directly.
            return requestPermissionCompat(fragment, permission, requestId, 0, 0);
        }

        // Show the alert before requesting the permission
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.permission_required));
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String[] permissions = new String[]{permission};
                fragment.requestPermissions(permissions, requestId);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    /**
     * Activity counterpart: the alert is always shown when a message is supplied, and the request
     * happens on OK.
     */
    public static boolean requestPermissionWithAlert(Activity activity, String permission, int requestId, String message) {
        if(activity == null) return false;
        if(permission == null || permission.length() <= 0) return false;
        if(hasPermission(activity, permission)) return false;

        // If there is no alert, just request the permission
        if(message == null || message.length() <= 0) {
            return requestPermission(activity, permission, requestId, 0, 0);
        }

        // Show the alert before requesting the permission
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.permission_required));
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String[] permissions = new String[]{permission};
                ActivityCompat.requestPermissions(activity, permissions, requestId);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    /**
     * Shows the settings for your App from the OS settings page. From here, the user
     * can go grant or rescind any permissions manually.
     */
    public static void openPermissionSettings(Activity activity) {
        if(activity == null) return;

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI selects this app's own details page, not the general app list.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // The page opens in a new task that keeps no history and stays out of recents, so leaving
        // it returns to the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    public static void showRationaleSnack(final Activity activity, View root, String message) {
        // Any null argument or an empty message skips the snackbar.
        if(activity == null || root == null || message == null || message.length() == 0) return;

        Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        // The action sends the user to the app settings page, where a permission can be granted by
        // hand.
        snackbar.setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionUtils.openPermissionSettings(activity);
            }
        });
        snackbar.show();
    }

    /**
     * For apps that are targeting Android 6.0+ the permission to suppress notifications must be
     * granted by the user. This method opens up the DND access settings where the user must
     * then grant it manually.
     * @param fragment Calling fragment
     * @return false if the current API does not support this feature or any other error occurred.
     */
    public static boolean requestDNDPermission(Fragment fragment, int requestId) {
        // The settings screen does not report whether access was granted. Call hasDNDPermission
        // again when requestId comes back.
        if(fragment == null) return false;

        // Below API 23 this returns false, even though hasDNDPermission reports true on those
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            fragment.startActivityForResult(intent, requestId);
            return true;
        }

        return false;
    }

    public static boolean requestDNDPermissionCompat(androidx.fragment.app.Fragment fragment, int requestId) {
        if(fragment == null) return false;

        // Same behavior as the framework fragment version, for support fragments.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            fragment.startActivityForResult(intent, requestId);
            return true;
        }

        return false;
    }
}
