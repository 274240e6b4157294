/*
 * Receives Firebase Cloud Messaging messages and turns those that carry a notification payload
 * into a local notification on the "push" channel. onMessageReceived copies the notification's
 * title, body and sound, plus every data pair, into a Bundle. It then passes the title, body and
 * Bundle to sendNotification. That method attaches the Bundle to the app's launcher intent, so
 * tapping the notification opens the app with those extras. New registration tokens are only
 * logged.
 */
package com.zenvira.library.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

import java.util.Map;
import java.util.Set;

public class FirebaseDefaultNotificationReceiver extends FirebaseMessagingService {

    public static final String TAG = "FirebaseDefaultNotificationReceiver";

    private void sendNotification(String title, String body, Bundle extras) {

        // Both title and body must be non-empty, so a message with only one of them shows nothing.
        if(title == null || title.length() == 0 || body == null || body.length() == 0) {
            // Exit nothing to send..
            return;
        }

        PendingIntent pendingIntent = null;
        Intent launcher = Utils.getLauncherIntent(this);
        if(launcher != null) {
            if (extras != null) {
                // Add extras from the notification to launcher intent
                launcher.putExtras(extras);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras with those of the newest message.
            pendingIntent = PendingIntentCompat.getActivity(this, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(manager != null) {
            // The fixed id 4 makes each new notification replace the one still showing instead of
            // stacking beside it.
            manager.notify(4, builder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "Received message from: "+ message.getFrom());

        // Received message alert
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // A data-only message has no notification part and is ignored here.
        if(data != null && notification != null) {

            Bundle extras = null;

            extras = new Bundle();

            // Add message alert to extras
            extras.putString("title", notification.getTitle());
            extras.putString("body", notification.getBody());
            extras.putString("sound", notification.getSound());

            // Data pairs are added after the alert fields, so a data key named title, body or
            // sound overwrites that entry in the extras but not the text shown.
            for(String key : data.keySet()) {
                extras.putString(key, data.get(key));
            }

            // Use message alert to send notification
            RemoteMessage.Notification fcmMessage = message.getNotification();
            sendNotification(fcmMessage.getTitle(), fcmMessage.getBody(), extras);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "Refreshed token: " + s);
    }
}
