package net.telrovex.utils;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.clipboard.AccessibilityListenerClips;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

/**
 * What this build and this device can do, and what a peer can do.
 *
 * Build: the one edition this project builds, package net.telrovex, the standard edition: not
 * lite, essential, Go, minimal, stealth or monitoring, not limited, not a store-only build, on
 * the standard port. Purchase and licence checks (isPro, isFullVersion, isPremium, isUnlocked,
 * isDeviceUnlocked) answer unpaid: false, always.
 *
 * Gates with no rule in the code answer what their name asks of this build; where the build has
 * no such state (no block list, no account of its own, no required upgrade, no setup step) the
 * answer is false. Each method says how it decides.
 */
public final class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getName();

    private static Context context;

    private DeviceUtils() {
    }

    /** Keeps the application context for the checks that read the device. */
    public static void initSettings(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    // ---- purchase / licence: unpaid ----

    public static boolean isFullVersion() {
        return false;
    }

    public static boolean isPro() {
        return false;
    }

    public static boolean isPremium() {
        return false;
    }

    public static boolean isUnlocked() {
        return false;
    }

    public static boolean isDeviceUnlocked(String deviceId) {
        return false;
    }

    // ---- build edition: the standard edition ----

    public static boolean isLite() {
        return false;
    }

    public static boolean isGooglePlayBuild() {
        return false;
    }

    public static boolean isEssentialBuild() {
        return false;
    }

    public static boolean isGoBuild() {
        return false;
    }

    public static boolean usesAlternatePort() {
        return false;
    }

    public static boolean isMinimalMode() {
        return false;
    }

    public static boolean isStealthMode() {
        return false;
    }

    public static boolean isMonitoringMode() {
        return false;
    }

    public static boolean isMonitoring() {
        return isMonitoringMode();
    }

    public static boolean isLimitedMode() {
        return false;
    }

    /** Whether the SMS list sent to this peer is the limited one: not in the standard edition. */
    public static boolean isLimited(String deviceId) {
        return false;
    }

    /** Sharing text is missing only from the Go edition. */
    public static boolean isTextShareUnsupported() {
        return isGoBuild();
    }

    /** Messages are part of the standard edition. */
    public static boolean isMessagesEnabled() {
        return !isLite();
    }

    /** Files from any sender are taken without asking only in monitoring mode. */
    public static boolean isAutoAccept() {
        return isMonitoringMode();
    }

    /** The file browser closes after a send in the standard edition. */
    public static boolean keepOpenAfterSend() {
        return false;
    }

    /**
     * Whether the app binds its clipboard accessibility service itself and refuses to start while
     * that service is on (AutoStarter.canStart). The service calls AutoStarter.initialize when the
     * system starts it, so a true answer would stop the app whenever the user switches it on; the
     * standard edition answers false and the system alone runs the service.
     */
    public static boolean supportsAccessibilityClips() {
        return false;
    }

    /** The standard edition has the clipboard overlay (itself licence-checked by its caller). */
    public static boolean isClipOverlaySupported() {
        return !isLite();
    }

    /** The DDNS service is part of the standard edition. */
    public static boolean isAvailable() {
        return true;
    }

    // ---- start gates ----

    /** No block list exists in this build: never blocked. */
    public static boolean isBlocked() {
        return false;
    }

    /** Whether an account of this app's own type is on the device; the app registers none. */
    public static boolean hasAccount(Context ctx) {
        try {
            return AccountManager.get(ctx).getAccountsByType(ctx.getPackageName()).length > 0;
        } catch (Throwable t) {
            Logger.error(TAG, "hasAccount", t);
            return false;
        }
    }

    /** Whether the user has switched on this app's clipboard accessibility service. */
    public static boolean hasAccessibilityEnabled(Context ctx) {
        try {
            String enabled = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            return enabled != null && enabled.contains(ctx.getPackageName() + "/" + AccessibilityListenerClips.class.getName());
        } catch (Throwable t) {
            Logger.error(TAG, "hasAccessibilityEnabled", t);
            return false;
        }
    }

    /** No version of this build is withdrawn: no upgrade is required. */
    public static boolean isUpgradeRequired() {
        return false;
    }

    /** Opens the app's store page. */
    public static void startUpgrade(Activity activity) {
        AppUtils.openUrl("market://details?id=" + activity.getPackageName(), activity);
    }

    /** The code names no permission for this gate: none is asked, so false. */
    public static boolean isPermissionGranted(Activity activity) {
        return false;
    }

    /** A system older than the app's minimum (API 21). */
    public static boolean isLegacyVersion() {
        return Build.VERSION.SDK_INT < 21;
    }

    /** The device has Wi-Fi, the link this app works over. */
    public static boolean hasRequiredFeatures(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    public static void showUnsupportedMessage(Activity activity) {
        ToastUtils.showLongToast(ResourceUtils.getString("device_unsupported", activity), activity);
        activity.finish();
    }

    /** No first-run setup step exists in this build. */
    public static boolean needsSetup() {
        return false;
    }

    public static void showSetup(Activity activity) {
        Intent intent = new Intent(activity, net.telrovex.activity.MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Nothing blocks the share screen in this build. */
    public static boolean isLaunchBlocked(Activity activity) {
        return false;
    }

    /** The code names no storage permission for the share gate: none is asked, so false. */
    public static boolean hasStoragePermission() {
        return false;
    }

    /** The code names no permission for the share gate: none is asked, so false. */
    public static boolean hasActivityPermission(Activity activity) {
        return false;
    }

    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    /** The standard edition's file browser is not restricted. */
    public static boolean isRestricted() {
        return false;
    }

    public static void showLockedScreen(Activity activity) {
        ToastUtils.showLongToast(ResourceUtils.getString("device_locked", activity), activity);
        activity.finish();
    }

    /** The code names no access for the file-browser gate: none is asked, so false. */
    public static boolean hasAppAccess(Activity activity) {
        return false;
    }

    /** Storage before scoped storage (below Android 10). */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < 29;
    }

    /** The code names no access for the file-browser gate: none is asked, so false. */
    public static boolean hasLegacyAccess(Activity activity) {
        return false;
    }

    public static void requestAccess(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    // ---- this device ----

    /** A device with telephony. */
    public static boolean isPhone() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            Logger.error(TAG, "getVersionName", t);
            return "";
        }
    }

    public static void showLocalizedToast(String name, Context ctx) {
        ToastUtils.showLongToastOnMainThread(ResourceUtils.getString(name, ctx), ctx);
    }

    // ---- versions ----

    /**
     * Compares dotted versions part by part as numbers: 0 when equal, 1 when the first is higher,
     * 2 when the second is higher. A blank version counts as the lowest.
     */
    public static int compareVersions(String first, String second) {
        String[] a = Strings.isBlank(first) ? new String[0] : first.trim().split("\\.");
        String[] b = Strings.isBlank(second) ? new String[0] : second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parsePart(a[i]) : 0;
            long y = i < b.length ? parsePart(b[i]) : 0;
            if (x > y) {
                return 1;
            }
            if (x < y) {
                return 2;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
    }

    /** Whether version is minimum or later. */
    public static boolean isVersionAtLeast(String minimum, String version) {
        return !Strings.isBlank(version) && compareVersions(minimum, version) != 1;
    }

    // ---- peers ----

    private static String getDeviceType(String deviceId) {
        Device device = DeviceManager.getInstance().findAnyDevice(deviceId);
        return device != null ? device.getDeviceType() : null;
    }

    /** Android peers send the device types A_E, A_P or A_G. */
    public static boolean isAndroidDevice(String deviceId) {
        String type = getDeviceType(deviceId);
        return Constants.FilterType.A_E.getCode().equals(type) || Constants.FilterType.A_P.getCode().equals(type)
                || Constants.FilterType.A_G.getCode().equals(type);
    }

    private static boolean isWindowsDevice(String deviceId) {
        String type = getDeviceType(deviceId);
        return Constants.FilterType.W_P.getCode().equals(type) || Constants.FilterType.W_G.getCode().equals(type);
    }

    /** Calls run between Android devices, the side of the call this code holds. */
    public static boolean supportsVoiceCall(String deviceId, String appVersionNumber) {
        return !Strings.isBlank(appVersionNumber) && isAndroidDevice(deviceId);
    }

    public static boolean supportsVideoCall(String deviceId, String appVersionNumber) {
        return supportsVoiceCall(deviceId, appVersionNumber);
    }

    /** A peer that announced it takes remote control. */
    public static boolean supportsRemoteControl(Device device) {
        return device != null && device.isEnabledToReceiveRemoteControl();
    }

    /** Computers get the full remote-control screen; Android peers the inline actions panel. */
    public static boolean usesRemoteControlScreen(Device device) {
        return device != null && !isAndroidDevice(device.getId());
    }

    /** Computers can be shut down and restarted. */
    public static boolean supportsPowerActions(String deviceId) {
        return getDeviceType(deviceId) != null && !isAndroidDevice(deviceId);
    }

    /** Windows computers can also sleep and hibernate. */
    public static boolean supportsSleepAndHibernate(String deviceId) {
        return isWindowsDevice(deviceId);
    }

    /** This build carries files over TCP only: no peer is reached over Bluetooth. */
    public static boolean isBluetoothDevice(String deviceId) {
        return false;
    }

    public static boolean isReliableTransport(String deviceId) {
        return !isBluetoothDevice(deviceId);
    }

    public static boolean isDeviceTrusted(String deviceId) {
        return DeviceManager.getInstance().isAuthorized(deviceId);
    }
}
