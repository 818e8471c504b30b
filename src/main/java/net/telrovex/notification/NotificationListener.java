package net.telrovex.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.util.Logger;

import net.telrovex.autostart.AutoStarter;

/**
 * The system's notification listener for this app (API 18 and later). Every notification posted
 * or removed on this device goes to NotificationParser, which hands it to NotificationDispatcher.
 * The dispatcher cancels notifications through the instance registered with AutoStarter.
 */
public final class NotificationListener extends NotificationListenerService {

    private final String logTag = NotificationListener.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AutoStarter.getInstance().setNotificationListener(this);
            // The system may start this service before any screen has started the app.
            if (!AutoStarter.getInstance().isInitialized()) {
                AutoStarter.getInstance().initialize(getApplicationContext());
            }
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        AutoStarter.getInstance().setNotificationListener(this);
    }

    @Override
    public void onDestroy() {
        // Only this instance is unregistered; a newer one may already have taken its place.
        if (AutoStarter.getInstance().getNotificationListener() == this) {
            AutoStarter.getInstance().setNotificationListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            NotificationParser.postNotification(sbn);
        } catch (Throwable e) {
            Logger.error(logTag, "onNotificationPosted", e);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            NotificationParser.removeNotification(sbn);
        } catch (Throwable e) {
            Logger.error(logTag, "onNotificationRemoved", e);
        }
    }
}
