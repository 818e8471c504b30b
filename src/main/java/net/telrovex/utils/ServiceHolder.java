package net.telrovex.utils;

import android.content.Context;
import android.os.PowerManager;

import app.util.Logger;

/**
 * Keeps the CPU running while a call is on: acquire takes a partial wake lock, and
 * setKeepRunning(false) lets it go (true keeps it).
 */
public final class ServiceHolder {

    private static final String TAG = ServiceHolder.class.getName();

    private static final ServiceHolder instance = new ServiceHolder();

    private Context context;
    private PowerManager.WakeLock wakeLock;

    private ServiceHolder() {
    }

    public static ServiceHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void acquire() {
        try {
            if (wakeLock == null && context != null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telrovex:serviceHolder");
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Throwable t) {
            Logger.error(TAG, "acquire", t);
        }
    }

    public synchronized void setKeepRunning(boolean keepRunning) {
        if (!keepRunning && wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
