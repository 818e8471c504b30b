package net.telrovex.network;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import app.util.Logger;
import app.util.NetworkUtils;
import net.telrovex.activity.SettingsController;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;

/**
 * Turns this device's Wi-Fi hotspot on and off through WifiManager, as Android offers it: below
 * API 26 the access point is set up with the saved name, passphrase, open and hidden settings
 * (WRITE_SETTINGS); from API 26 a local-only hotspot is started (location permission), or the
 * system tethering settings are opened when the user chose so. When the hotspot stops or fails,
 * the settings switch is set back without acting again.
 */
public final class HotspotManager {

    private static final String TAG = HotspotManager.class.getName();
    private static final int PERMISSION_REQUEST = 2001;

    private static WifiManager.LocalOnlyHotspotReservation reservation;

    private HotspotManager() {
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True while this app's local-only hotspot runs, or while the access point is on.
     */
    public static boolean isEnabled(Activity activity) {
        if (reservation != null) {
            return true;
        }
        return NetworkUtils.isWifiApEnabled(activity.getApplicationContext());
    }

    public static boolean hasPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(activity);
        }
        return true;
    }

    public static void requestPermission(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
            } else if (Build.VERSION.SDK_INT >= 23) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "requestPermission", t);
        }
    }

    /**
     * Below API 26: Wi-Fi off, then the access point on with the saved configuration.
     */
    public static boolean enable(Activity activity) {
        try {
            Setting setting = SettingsManager2.getInstance().getSetting();
            WifiManager wifiManager = getWifiManager(activity);
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = setting.getHotspotName();
            configuration.hiddenSSID = setting.isHiddenHotspot();
            if (setting.isOpen()) {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                configuration.preSharedKey = setting.getHotspotPassphrase();
                configuration.allowedKeyManagement.set(4); // WPA2_PSK
            }
            wifiManager.setWifiEnabled(false);
            boolean enabled = setWifiApEnabled(wifiManager, configuration, true);
            if (!enabled) {
                SettingsController.getInstance().getHelper().disableHotspot(true);
            }
            return enabled;
        } catch (Throwable t) {
            Logger.error(TAG, "enable", t);
            SettingsController.getInstance().getHelper().disableHotspot(true);
            return false;
        }
    }

    public static boolean disable(Activity activity) {
        try {
            return setWifiApEnabled(getWifiManager(activity), null, false);
        } catch (Throwable t) {
            Logger.error(TAG, "disable", t);
            return false;
        }
    }

    private static boolean setWifiApEnabled(WifiManager wifiManager, WifiConfiguration configuration, boolean enabled)
            throws Exception {
        Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        return (Boolean) method.invoke(wifiManager, configuration, enabled);
    }

    /**
     * From API 26: opens the system hotspot settings when the user chose so, else starts a
     * local-only hotspot (Android picks its name and passphrase).
     */
    public static void enableApi26(final Activity activity) {
        try {
            if (SettingsManager2.getInstance().getSetting().isOpenAndroidHotspotSettings()) {
                openHotspotSettings(activity);
                return;
            }
            if (reservation != null || Build.VERSION.SDK_INT < 26) {
                return;
            }
            getWifiManager(activity).startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                    reservation = started;
                    SettingsController.getInstance().getHelper().enableHotspot(true);
                }

                @Override
                public void onStopped() {
                    reservation = null;
                    SettingsController.getInstance().getHelper().disableHotspot(true);
                }

                @Override
                public void onFailed(int reason) {
                    reservation = null;
                    Logger.error(TAG, "enableApi26", "failed", reason);
                    SettingsController.getInstance().getHelper().disableHotspot(true);
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Throwable t) {
            Logger.error(TAG, "enableApi26", t);
            SettingsController.getInstance().getHelper().disableHotspot(true);
        }
    }

    public static void disableApi26(Activity activity) {
        try {
            if (reservation != null) {
                reservation.close();
                reservation = null;
            } else if (SettingsManager2.getInstance().getSetting().isOpenAndroidHotspotSettings()) {
                openHotspotSettings(activity);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "disableApi26", t);
        }
    }

    private static void openHotspotSettings(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            wireless.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(wireless);
        }
    }
}
