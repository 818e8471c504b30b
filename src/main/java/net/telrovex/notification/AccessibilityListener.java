package net.telrovex.notification;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import app.util.Logger;

import net.telrovex.autostart.AutoStarter;

/**
 * Notification source for systems older than API 18, which have no notification listener: such
 * systems report each posted notification as an accessibility event. AutoStarter binds it only
 * below API 18. The event's parcelable data goes to NotificationParser like a listener's post.
 */
public final class AccessibilityListener extends AccessibilityService {

    private final String logTag = AccessibilityListener.class.getName();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            AutoStarter.getInstance().setAccessibilityListener(this);
            // The system may start this service before any screen has started the app.
            if (!AutoStarter.getInstance().isInitialized()) {
                AutoStarter.getInstance().initialize(getApplicationContext());
            }
        } catch (Throwable e) {
            Logger.error(logTag, "onServiceConnected", e);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event != null && event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                    && event.getParcelableData() != null) {
                NotificationParser.postNotification(event.getParcelableData());
            }
        } catch (Throwable e) {
            Logger.error(logTag, "onAccessibilityEvent", e);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        AutoStarter.getInstance().setAccessibilityListener(null);
        super.onDestroy();
    }
}
