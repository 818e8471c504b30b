package net.telrovex.activity;

import android.content.Context;

import app.util.Logger;
import standin.LicenseServer;

/**
 * The app's licence check against the store's licence server. The answer is kept in memory only:
 * the app counts as licensed only after the server has said so during this run.
 */
public final class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    private final String logTag = LicenseManager.class.getName();
    private final Object lock = new Object();
    private boolean checking = false;
    private volatile boolean licensed = false;

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Starts a check unless one is running or the app is already licensed. The answer comes
     * later, on another thread.
     */
    public void init(Context context) {
        synchronized (lock) {
            if (checking || licensed) {
                return;
            }
            checking = true;
        }
        try {
            LicenseServer.checkAccess(context.getApplicationContext(), context.getPackageName(), new LicenseServer.Callback() {
                @Override
                public void allow(int reason) {
                    licensed = true;
                    done();
                }

                @Override
                public void dontAllow(int reason) {
                    licensed = false;
                    done();
                }

                @Override
                public void applicationError(int errorCode) {
                    Logger.error(logTag, "applicationError", errorCode);
                    done();
                }
            });
        } catch (Throwable e) {
            Logger.error(logTag, "init", e);
            done();
        }
    }

    private void done() {
        synchronized (lock) {
            checking = false;
        }
    }

    public static boolean isLicensed(Context context) {
        return instance.licensed;
    }
}
