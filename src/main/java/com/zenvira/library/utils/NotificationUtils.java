/*
 * Registers three notification channels (app, media, push) on API 26 and later, each with its own
 * importance, badge, light and lock-screen settings, and supports notifications that carry a
 * "link" extra. Each create method is independent and quietly does nothing on a null context, an
 * older OS or a missing NotificationManager. sendLinkTestNotification posts to the push channel a
 * notification whose tap starts the package's MainActivity with a "link" extra.
 * handleLinkNotification, given that activity's intent, takes the link out of the intent and opens
 * it. The channel ID constants are the link between channel creation and the builders that post to
 * them.
 */
package com.zenvira.library.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenvira.library.R;
import com.zenvira.library.helpers.PendingIntentCompat;

/**
 * The notification utility is designed to assist with creating the proper notification
 * channels. You can learn more about this from the official Google documentation. However,
 * in short, these channels need to be created prior to using them in code. Ideally you
 * should be calling this from the Application onCreate or Launch Activity to make sure
 * channels are created before any notifications are shown to the user.
 * <br/><br/>
 * This class is also designed to assist in creating notifications that can be easily delivered
 * to the proper channel.
 * <br/><br/>
 * See: <uses-permission android:name="android.permission.POST_NOTIFICATIONS" /> in the manifest
 * to make sure your application will be showing notifications on Android APIs 33+
 */
public class NotificationUtils {

    public static final String TAG = "NotificationUtils";

    // App Notification Phone + Tablets
    public static final String APP_CHANNEL = "app";

    // Notification Media Queue (optional for media players)
    public static final String MEDIA_CHANNEL = "media";

    // Generic Push Notifications
    public static final String PUSH_CHANNEL = "push";

    // General Notification ID's
    public static final int REFRESH_NOTIFICATION_ID        = 1;
    /**
     * Ids passed to NotificationManager.notify; posting again with the same id replaces the
     * notification already showing under it.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID       = 2;
    public static final int MEDIA_NOTIFICATION_ID          = 3;
    public static final int FIREBASE_NOTIFICATION_ID       = 4;

    public static void createAppChannel(Context context) {
        if(context == null) return;

        // Channels exist only from API 26, so on older versions this method creates nothing and
        // posting needs no channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(manager == null) return;

            String name = context.getString(R.string.app_channel_name);
            String description = context.getString(R.string.app_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(APP_CHANNEL, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            // Passing a null sound makes the channel silent.
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Creating a channel whose ID already exists does not reset settings the user changed;
            // only the name and description are updated.
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Same settings as the app channel, except that lights are also turned off.
     */
    public static void createMediaChannel(Context context) {
        if(context == null) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(manager == null) return;

            String name = context.getString(R.string.media_channel_name);
            String description = context.getString(R.string.media_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(MEDIA_CHANNEL, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            manager.createNotificationChannel(channel);
        }
    }

    public static void createPushChannel(Context context) {
        if(context == null) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(manager == null) return;

            String name = context.getString(R.string.push_channel_name);
            String description = context.getString(R.string.push_channel_description);
            // Default importance ranks above the other two channels, but with the null sound below
            // it still plays no sound; it shows a badge and a blue light.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(PUSH_CHANNEL, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setSound(null, null);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            manager.createNotificationChannel(channel);
        }
    }

    public static boolean handleLinkNotification(Context context, Intent intent) {
        if(context == null || intent == null) return false;

        Bundle data = intent.getExtras();
        if(data == null) return false;

        // The "" default means a missing link and an empty one both fall to the false return.
        String link = data.getString("link", "");
        intent.removeExtra("link");

        if(link != null && link.length() > 0) {
            Utils.openURL(context, link, true);
            return true;
        }

        return false;
    }

    public static void sendLinkTestNotification(Context context) {
        if(context == null) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PUSH_CHANNEL);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(Utils.getAppName(context));
        builder.setContentText("This is a local test notification with a link payload.");
        builder.setAutoCancel(true);

        // The same bundle goes into the notification extras and the launch intent;
        // handleLinkNotification reads the intent's copy.
        Bundle bundle = new Bundle();
        bundle.putString("link", "https://developer.android.com");
        bundle.putString("message", "Test Payload with a link.");
        builder.setExtras(bundle);

        String packageName = context.getPackageName();
        // The activity is named by package plus ".MainActivity", so the app must declare an
        // activity under exactly that name.
        String name = packageName + ".MainActivity";
        ComponentName componentName = new ComponentName(packageName, name);
        Intent launchIntent = new Intent();
        launchIntent.setComponent(componentName);
        // Starts the activity in a new task and clears any existing one, so the tap always opens a
        // fresh MainActivity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtras(bundle);
        // FLAG_UPDATE_CURRENT asks that a matching pending intent with request code 1 have its
        // extras replaced by this bundle.
        PendingIntent content = PendingIntentCompat.getActivity(context, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(content);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            // Fixed id 999, outside the constants above, so repeated test posts replace one
            // another.
            manager.notify(999, builder.build());
        }
    }
}
