// Stand-in for Google Cast SDK com.google.android.gms.cast.CastRemoteDisplayLocalService. Only a device
// added by the test hook CastDevice.addTestDevice has a receiver that answers: startService then makes
// the service (its class, on the application context), reports onServiceCreated, hands it the remote
// display (stood in for by a secondary display already present, e.g. one a test adds with Robolectric's
// ShadowDisplayManager.addDisplay) through onCreatePresentation, and reports onRemoteDisplaySessionStarted.
// Any other device, or no secondary display, gets onRemoteDisplaySessionError. Callbacks arrive on the
// main looper. stopService dismisses the presentation and destroys the service.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {

    private static CastRemoteDisplayLocalService running;

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);

        void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service);

        void onRemoteDisplayMuteStateChanged(boolean muted);
    }

    public static class NotificationSettings {
        private NotificationSettings() {}

        public static final class Builder {
            /**
             * The intent is dropped and no notification is ever shown, whereas the SDK's service
             * posts one with it.
             */
            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                return this;
            }

            public NotificationSettings build() { return new NotificationSettings(); }
        }
    }

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device, NotificationSettings settings,
                                    Callbacks callbacks) {
        // applicationId and settings are ignored. The service is built through its no-argument
        // constructor rather than started by the system, so a class without an accessible one ends
        // in onRemoteDisplaySessionError.
        new Handler(Looper.getMainLooper()).post(() -> {
            Display display = CastDevice.isTestDevice(device) ? remoteDisplay(context) : null;
            CastRemoteDisplayLocalService service = null;
            if (display != null) {
                try {
                    service = serviceClass.newInstance();
                } catch (ReflectiveOperationException e) {
                    service = null;
                }
            }
            if (service == null) {
                if (callbacks != null) {
                    callbacks.onRemoteDisplaySessionError(new Status(CommonStatusCodes.TIMEOUT,
                            "No cast receiver answered for " + device));
                }
                return;
            }
            stopService();
            service.attachBaseContext(context.getApplicationContext());
            service.onCreate();
            running = service;
            if (callbacks != null) callbacks.onServiceCreated(service);
            service.onCreatePresentation(display);
            if (callbacks != null) callbacks.onRemoteDisplaySessionStarted(service);
        });
    }

    /** The first display other than the default one. */
    private static Display remoteDisplay(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : manager == null ? new Display[0] : manager.getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) return display;
        }
        return null;
    }

    public static void stopService() {
        CastRemoteDisplayLocalService service = running;
        running = null;
        if (service != null) {
            service.onDismissPresentation();
            // No callback ever hears onRemoteDisplaySessionEnded or
            // onRemoteDisplayMuteStateChanged from this class; stopping only dismisses and
            // destroys.
            service.onDestroy();
        }
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
