// Stand-in for Google Cast SDK com.google.android.gms.cast.CastRemoteDisplayLocalService. There is no
// cast receiver to open a remote display on: startService reports onRemoteDisplaySessionError (on the
// main looper) and no service instance or presentation display is ever created.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);

        void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service);

        void onRemoteDisplayMuteStateChanged(boolean muted);
    }

    public static class NotificationSettings {
        private final PendingIntent notificationPendingIntent;

        private NotificationSettings(PendingIntent pendingIntent) {
            this.notificationPendingIntent = pendingIntent;
        }

        public PendingIntent getNotificationPendingIntent() { return notificationPendingIntent; }

        public static final class Builder {
            private PendingIntent pendingIntent;

            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                this.pendingIntent = pendingIntent;
                return this;
            }

            public NotificationSettings build() { return new NotificationSettings(pendingIntent); }
        }
    }

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device, NotificationSettings settings,
                                    Callbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callbacks != null) {
                callbacks.onRemoteDisplaySessionError(new Status(CommonStatusCodes.TIMEOUT,
                        "No cast receiver answered for " + device));
            }
        });
    }

    public static void stopService() {}

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
