package net.telrovex.keepalive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.util.Logger;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.Constants;

/**
 * Keeps the app's process alive: it starts KeepAliveService (which restarts the app when the
 * system brings it back) and shows its notification when the keep-alive notification setting is
 * on. While files are being received it also holds a partial wake lock.
 */
public final class KeepAliveManager {

    private static final KeepAliveManager instance = new KeepAliveManager();

    private final String logTag = KeepAliveManager.class.getName();
    private final Object lock = new Object();
    private PowerManager.WakeLock wakeLock;
    private int holders = 0;

    private KeepAliveManager() {
    }

    public static KeepAliveManager getInstance() {
        return instance;
    }

    /**
     * Called once from the main screen (AutoStarter.startKeepAlive, 20 s after the start).
     */
    public void start(Activity activity) {
        ensureRunning(activity);
        Setting setting = SettingsManager2.getInstance().getSettings();
        if (setting != null && setting.isKeepAliveNotification()) {
            try {
                KeepAliveService.doIt(Constants.KEEP_ALIVE_SHOW_ACTION, activity.getApplicationContext());
            } catch (Throwable e) {
                Logger.error(logTag, "start", e);
            }
        }
    }

    /**
     * Starts KeepAliveService without an action; a running service is left as it is.
     */
    public void ensureRunning(Context context) {
        try {
            context.startService(new Intent(context.getApplicationContext(), KeepAliveService.class));
        } catch (Throwable e) {
            // the system refuses to start a service while the app is in the background
            Logger.error(logTag, "ensureRunning", e);
        }
    }

    /**
     * Each acquire must be matched by a release; the wake lock is held while any is open.
     */
    public void acquire(Context context) {
        synchronized (lock) {
            try {
                holders++;
                if (wakeLock == null) {
                    PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telrovex:keepAlive");
                    wakeLock.setReferenceCounted(false);
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } catch (Throwable e) {
                Logger.error(logTag, "acquire", e);
            }
        }
        ensureRunning(context);
    }

    public void release(Context context) {
        synchronized (lock) {
            try {
                if (holders > 0) {
                    holders--;
                }
                if (holders == 0 && wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable e) {
                Logger.error(logTag, "release", e);
            }
        }
    }
}
