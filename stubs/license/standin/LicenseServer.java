/*
 * STAND-IN (stubs/): the app store's licence server, which is not here. LicenseManager asks it
 * whether this install is licensed; this stand-in answers every request with "not licensed", so
 * the app's licence check stays in force and every licensed-only part stays locked. It sends no
 * traffic anywhere.
 */
package standin;

import android.content.Context;

public final class LicenseServer {

    /** The reply codes of the store's licence service. */
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    /** Receives the server's answer, on a background thread. */
    public interface Callback {
        void allow(int reason);

        void dontAllow(int reason);

        void applicationError(int errorCode);
    }

    private LicenseServer() {
    }

    /**
     * Asks whether the app with this package name is licensed for this device's user. The
     * stand-in always answers not licensed.
     */
    public static void checkAccess(Context context, final String packageName, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        }).start();
    }
}
