package net.telrovex.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.base.AppContext;
import app.protocol.messages.ToastMessage;
import app.text.TextHelper;
import app.ui.NotificationUtils;
import app.ui.ResourceUtils;
import app.ui.ShareUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.NotificationActionsActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.network.DeviceConnection;
import net.telrovex.notification.AccessibilityListener;
import net.telrovex.notification.NotificationAction;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;

/**
 * Shared helpers: sending packets to a peer, notifications and sounds, ids and names, opening
 * urls, files and folders, keyboard and component switches. Several callers know a helper under
 * another name; those names are kept as one-line aliases.
 */
public final class AppUtils {

    private static final String TAG = AppUtils.class.getName();

    /** The tag every notification of showNotification and the file notifications is posted under. */
    public static final String NOTIFICATION_TAG = "net.telrovex";
    private static final String CHANNEL_ID = "telrovex_channel_id_1";
    private static final String FILE_CHANNEL_ID = "telrovex_file_channel_id_1";
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static boolean debugMode = false;

    private static Context context;
    private static final AtomicInteger notificationIds = new AtomicInteger(1000);
    private static final SecureRandom random = new SecureRandom();
    private static final Map<Integer, MediaPlayer> alarmPlayers = new HashMap<>();
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private static final Set<Integer> fileNotificationIds = new HashSet<>();
    private static final Map<String, Drawable> apkIcons = new HashMap<>();
    private static final Map<String, String> apkNames = new HashMap<>();

    private AppUtils() {
    }

    public static void initAppUtils(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    // ---------------------------------------------------------------- sending

    /** Sends the bytes to the peer at ip:port on a new thread (DeviceConnection.sendAsync). */
    public static void sendPacket(byte[] bytes, String deviceId, String ip, int port) {
        if (bytes == null || ip == null) {
            return;
        }
        new DeviceConnection(deviceId, ip, port).sendAsync(bytes);
    }

    public static void sendMessage(byte[] bytes, String deviceId, String ip, int port) {
        sendPacket(bytes, deviceId, ip, port);
    }

    public static void sendBytes(byte[] bytes, String deviceId, String ip, int port) {
        sendPacket(bytes, deviceId, ip, port);
    }

    public static void sendData(byte[] bytes, String deviceId, String ip, int port) {
        sendPacket(bytes, deviceId, ip, port);
    }

    public static void sendToDevice(byte[] bytes, String deviceId, String ip, int port) {
        sendPacket(bytes, deviceId, ip, port);
    }

    public static void sendRequest(byte[] bytes, String deviceId, String ip, int port) {
        sendPacket(bytes, deviceId, ip, port);
    }

    /** Shows the text as a toast on the peer (ToastMessage). */
    public static void sendErrorToDevice(String text, String deviceId, Context ctx) {
        try {
            Device device = DeviceManager.getInstance().findAnyDevice(deviceId);
            if (device != null) {
                sendPacket(new ToastMessage(text, deviceId, ctx).buildPacket(), deviceId, device.getIp(), device.getPort());
            }
        } catch (Throwable t) {
            Logger.error(TAG, "sendErrorToDevice", t);
        }
    }

    public static int parsePort(String text, int defaultPort) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Throwable t) {
            return defaultPort;
        }
    }

    /** The device type this app announces: A_P, an Android device of the standard edition. */
    public static String getDeviceType() {
        return Constants.FilterType.A_P.getCode();
    }

    public static String getAppVersion() {
        Context ctx = context != null ? context : AppContext.getInstance().getActivity();
        return ctx == null ? "" : DeviceUtils.getVersionName(ctx);
    }

    public static String getOwnDeviceId() {
        return DeviceManager2.getInstance().getMyDevice().getId();
    }

    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decodeAudioData(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------- ids and text

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String newId() {
        return generateId();
    }

    public static int getNextNotificationId() {
        return notificationIds.incrementAndGet();
    }

    public static int generateNotificationId() {
        return getNextNotificationId();
    }

    /** Letters only: DdnsClient strips the letters back out of its padding. */
    public static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return text.toString();
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static String getUniqueFolderName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_" + randomString(4);
    }

    /** Comma-separated, as StatusHandler splits it; null gives "". */
    public static String joinToString(List<?> list) {
        StringBuilder text = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    text.append(',');
                }
                text.append(list.get(i));
            }
        }
        return text.toString();
    }

    /** At most max characters, "..." added when cut; line breaks become spaces if asked. */
    public static String abbreviate(String text, int max, boolean removeLineBreaks) {
        if (text == null) {
            return "";
        }
        return TextHelper.truncate(removeLineBreaks ? text.replace("\r", " ").replace("\n", " ") : text, max);
    }

    /** The first web url in the text, or null. */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        java.util.regex.Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            String url = matcher.group();
            return url.contains("://") ? url : "http://" + url;
        }
        return null;
    }

    /** Reads "dd/MM/yyyy HH:mm:ss", the form SmsList sends; null when it does not parse. */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(text);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isValidPhoneNumber(String number) {
        return !Strings.isBlank(number) && PhoneNumberUtils.isGlobalPhoneNumber(number.replaceAll("[\\s\\-()./]", ""));
    }

    public static boolean isPhoneNumber(String number) {
        return isValidPhoneNumber(number);
    }

    public static float toFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }

    public static float celsiusToFahrenheit(float celsius) {
        return toFahrenheit(celsius);
    }

    // ---------------------------------------------------------------- device names

    /** The name the user gave the device, else its own name. */
    public static String getDeviceName(Device device) {
        if (device == null) {
            return "";
        }
        return !Strings.isBlank(device.getEditedName()) ? device.getEditedName() : device.getName();
    }

    public static String getDisplayName(Device device) {
        return getDeviceName(device);
    }

    public static String getDeviceDisplayName(Device device) {
        return getDeviceName(device);
    }

    public static MainActivity getMainActivity() {
        Activity activity = AppContext.getInstance().getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    // ---------------------------------------------------------------- network

    public static boolean isNetworkConnected(Context ctx) {
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            Logger.error(TAG, "isNetworkConnected", t);
            return false;
        }
    }

    /** Connected, or serving its own hotspot (peers then reach it on the hotspot's network). */
    public static boolean isNetworkReady(Context ctx) {
        return isNetworkConnected(ctx) || NetworkUtils.isWifiApEnabled(ctx);
    }

    /** A file receive broke off: the user is told. */
    public static void handleReceiveError(Context ctx) {
        ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("file_receive_error", ctx), ctx);
    }

    // ---------------------------------------------------------------- permissions and components

    public static boolean hasPermission(String permission, Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context ctx) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx);
    }

    /** The popup for a received notification draws over other apps. */
    public static boolean canShowPopup(Context ctx) {
        return canDrawOverlays(ctx);
    }

    /** Notification access (the NotificationListener) is not granted to this app. */
    public static boolean isNotificationAccessMissing(Context ctx) {
        return !NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
    }

    public static boolean canBindNotifications(Context ctx) {
        return !isNotificationAccessMissing(ctx);
    }

    public static boolean canBindClips(Context ctx) {
        return DeviceUtils.hasAccessibilityEnabled(ctx);
    }

    public static boolean canBindAccessibility(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabled != null && enabled.contains(ctx.getPackageName() + "/" + AccessibilityListener.class.getName());
    }

    public static void enableComponent(String className, Context ctx) {
        setComponentState(className, ctx, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableComponent(String className, Context ctx) {
        setComponentState(className, ctx, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setComponentState(String className, Context ctx, int state) {
        try {
            ctx.getPackageManager().setComponentEnabledSetting(new ComponentName(ctx.getPackageName(), className), state,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            Logger.error(TAG, "setComponentState", t);
        }
    }

    // ---------------------------------------------------------------- sounds and signals

    public static void vibrate(int milliseconds, Context ctx) {
        try {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(milliseconds);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "vibrate", t);
        }
    }

    public static void playNotificationSound(Context ctx) {
        NotificationUtils.playDefaultRingtone(ctx);
    }

    public static void playSoundNotification(Context ctx) {
        playNotificationSound(ctx);
    }

    /**
     * Plays the default alarm sound on the alarm stream; loop -1 repeats it until stopAlarmSound.
     * Returns the id to stop it with, or -1 when nothing plays.
     */
    public static int playAlarmSound(Context ctx, int loop) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(ctx, uri);
            player.setLooping(loop == -1);
            player.prepare();
            player.start();
            int id = getNextNotificationId();
            synchronized (alarmPlayers) {
                alarmPlayers.put(id, player);
            }
            return id;
        } catch (Throwable t) {
            Logger.error(TAG, "playAlarmSound", t);
            return -1;
        }
    }

    public static void stopAlarmSound(int streamId) {
        MediaPlayer player;
        synchronized (alarmPlayers) {
            player = alarmPlayers.remove(streamId);
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {
                Logger.error(TAG, "stopAlarmSound", t);
            }
            player.release();
        }
    }

    /** A poke came in: sound and a short vibration when poke sounds are on. */
    public static void signalPoke(Context ctx) {
        if (SettingsManager2.getInstance().getSetting().isSoundPokes()) {
            playNotificationSound(ctx);
            vibrate(300, ctx);
        }
    }

    /** A message came in while the app is open: sound when message sounds are on. */
    public static void notifyActivity(Context ctx) {
        if (SettingsManager2.getInstance().getSetting().isSoundMessages()) {
            playNotificationSound(ctx);
        }
    }

    /** A file arrives and is taken at once: sound when file sounds are on. */
    public static void onIncomingFileAuto(Context ctx) {
        if (SettingsManager2.getInstance().getSetting().isSoundFiles()) {
            playNotificationSound(ctx);
        }
    }

    /** A file arrives and waits for the user: sound and vibration when file sounds are on. */
    public static void onIncomingFileManual(Context ctx) {
        if (SettingsManager2.getInstance().getSetting().isSoundFiles()) {
            playNotificationSound(ctx);
            vibrate(300, ctx);
        }
    }

    /** The alarm went out: a short vibration confirms it. */
    public static void onAlarmSent(Context ctx) {
        vibrate(200, ctx);
    }

    /** A shake on the remote-control screen: a short vibration acknowledges it. */
    public static void onShakeDetected(Context ctx) {
        vibrate(100, ctx);
    }

    /** Shakes are ignored while the remote-control screen is not in front. */
    public static boolean isShakeBlocked(Activity activity) {
        return activity == null || activity.isFinishing() || !activity.hasWindowFocus();
    }

    public static int acquireWakeLock(Context ctx) {
        try {
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telrovex:wakeLock");
            wakeLock.acquire();
            int id = getNextNotificationId();
            synchronized (wakeLocks) {
                wakeLocks.put(id, wakeLock);
            }
            return id;
        } catch (Throwable t) {
            Logger.error(TAG, "acquireWakeLock", t);
            return -1;
        }
    }

    public static void releaseWakeLock(int id) {
        PowerManager.WakeLock wakeLock;
        synchronized (wakeLocks) {
            wakeLock = wakeLocks.remove(id);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // ---------------------------------------------------------------- notifications

    /** The app's defaults for its own notifications: high priority, shown on the lock screen. */
    public static void prepareNotification(NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    public static void applyNotificationDefaults(NotificationCompat.Builder builder) {
        prepareNotification(builder);
    }

    /** Notifications the system or an app keeps up (ongoing, foreground service, group summary). */
    public static boolean isSpecialNotification(Notification notification) {
        if (notification == null) {
            return false;
        }
        int special = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_GROUP_SUMMARY;
        return (notification.flags & special) != 0;
    }

    public static boolean isSpecialNotification(StatusBarNotification notification) {
        return notification != null && isSpecialNotification(notification.getNotification());
    }

    /** Nothing has to happen before a notification's action is fired on this system. */
    public static void prepareForAction(Context ctx) {
    }

    private static NotificationCompat.Builder createBuilder(Context ctx, String channelId, String title, String ticker, String text) {
        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(MainActivity.class, ctx, "notification",
                "notification_bw", text, title, ticker);
        NotificationUtils.createChannel(channelId, "net.telrovex", 3, true, false, ctx, builder);
        prepareNotification(builder);
        return builder;
    }

    /** Posts under tag "net.telrovex" and returns the id to cancel it with. */
    public static int showNotification(Context ctx, String title, String ticker, String text, boolean sound) {
        int id = getNextNotificationId();
        try {
            NotificationCompat.Builder builder = createBuilder(ctx, CHANNEL_ID, title, ticker, text);
            NotificationUtils.showNotification(builder.build(), ctx, NOTIFICATION_TAG, id, sound);
        } catch (Throwable t) {
            Logger.error(TAG, "showNotification", t);
        }
        return id;
    }

    public static int showNotification(Context ctx, String title, String ticker, String text, boolean sound, String deviceId) {
        return showNotification(ctx, title, ticker, text, sound);
    }

    /** A file notification without progress (a file offered by fileId). */
    public static int showNotification(Context ctx, String title, String ticker, String text, String fileId) {
        int id = getNextNotificationId();
        try {
            NotificationCompat.Builder builder = createBuilder(ctx, CHANNEL_ID, title, ticker, text);
            // accept / reject buttons (MyBroadcastReceiver)
            net.telrovex.autostart.MyBroadcastReceiver.addIncomingFileActions(builder, id, fileId, ctx);
            NotificationUtils.showNotification(builder.build(), ctx, NOTIFICATION_TAG, id, false);
        } catch (Throwable t) {
            Logger.error(TAG, "showNotification", t);
        }
        return id;
    }

    /** A clipboard text offered by another device, with accept and reject buttons. */
    public static int showClipboardNotification(Context ctx, String title, String ticker, String text, String clipText) {
        int id = getNextNotificationId();
        try {
            NotificationCompat.Builder builder = createBuilder(ctx, CHANNEL_ID, title, ticker, text);
            net.telrovex.autostart.MyBroadcastReceiver.addClipboardActions(builder, id, clipText, ctx);
            NotificationUtils.showNotification(builder.build(), ctx, NOTIFICATION_TAG, id, false);
        } catch (Throwable t) {
            Logger.error(TAG, "showClipboardNotification", t);
        }
        return id;
    }

    /**
     * A notification mirrored from a peer: a tap opens the actions screen when it has actions, the
     * reply screen when it can be answered, the app otherwise.
     */
    public static int showSystemNotification(Context ctx, String title, String ticker, String text, String notificationMyId,
                                             String deviceId, boolean sound, boolean vibrate, boolean haveReply,
                                             List<NotificationAction> actions) {
        int id = getNextNotificationId();
        try {
            NotificationCompat.Builder builder = createBuilder(ctx, CHANNEL_ID, title, ticker, text);
            Class target = (actions != null && !actions.isEmpty()) ? NotificationActionsActivity.class
                    : (haveReply ? NotificationReplyActivity.class : null);
            if (target != null) {
                Intent intent = new Intent(ctx, target);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("notificationMyId", notificationMyId);
                intent.putExtra("notificationText", text);
                if (actions != null) {
                    intent.putExtra("notificationActions", new java.util.ArrayList<NotificationAction>(actions));
                }
                builder.setContentIntent(PendingIntent.getActivity(ctx, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            if (vibrate) {
                builder.setVibrate(new long[]{0, 300});
            }
            NotificationUtils.showNotification(builder.build(), ctx, NOTIFICATION_TAG, id, sound);
        } catch (Throwable t) {
            Logger.error(TAG, "showSystemNotification", t);
        }
        return id;
    }

    /**
     * A file transfer notification under tag "net.telrovex". notificationId &lt;= 0 takes a new id;
     * max &gt; 0 shows progress/max; done makes it dismissable; a path makes a tap open it (the file
     * when fileName is given, else the folder). Returns the id used.
     */
    public static int showProgressNotification(Context ctx, String title, String text, String bigText, String fileId,
                                               int notificationId, boolean sending, boolean done, double progress, double max,
                                               String path, String fileName, boolean error, String deviceId, Date time) {
        int id = notificationId > 0 ? notificationId : getNextNotificationId();
        try {
            NotificationCompat.Builder builder = createBuilder(ctx, FILE_CHANNEL_ID, title, text, text);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(bigText != null ? bigText : text);
            builder.setStyle(style);
            builder.setOnlyAlertOnce(true);
            if (time != null) {
                builder.setWhen(time.getTime());
                builder.setShowWhen(true);
            }
            if (!done && max > 0) {
                builder.setProgress(100, (int) (progress * 100 / max), false);
            }
            builder.setOngoing(!done);
            builder.setAutoCancel(done);
            // cancel / open / folder / retry / close buttons (MyBroadcastReceiver)
            net.telrovex.autostart.MyBroadcastReceiver.addFileActions(builder, id, fileId, sending, done, error, path, fileName, deviceId, ctx);
            if (done && !error && path != null) {
                String target = fileName != null ? path + "/" + fileName : path;
                Intent intent = fileName != null ? createOpenIntent(target, null, Intent.ACTION_VIEW, ctx) : createFolderIntent(target);
                if (intent != null) {
                    builder.setContentIntent(PendingIntent.getActivity(ctx, id, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
            synchronized (fileNotificationIds) {
                fileNotificationIds.add(id);
            }
            NotificationUtils.showNotification(builder.build(), ctx, NOTIFICATION_TAG, id, false);
        } catch (Throwable t) {
            Logger.error(TAG, "showProgressNotification", t);
        }
        return id;
    }

    public static int showFileNotification(Context ctx, String title, String text, String bigText, String fileId,
                                           int notificationId, boolean sending, boolean done, double progress, double max,
                                           String path, String fileName, boolean error, String deviceId, Date time) {
        return showProgressNotification(ctx, title, text, bigText, fileId, notificationId, sending, done, progress, max,
                path, fileName, error, deviceId, time);
    }

    /** Removes the file notifications shown so far (before a transfer starts over). */
    public static void resetNotifications(Context ctx) {
        synchronized (fileNotificationIds) {
            for (Integer id : fileNotificationIds) {
                NotificationUtils.cancelNotification(ctx, NOTIFICATION_TAG, id);
            }
            fileNotificationIds.clear();
        }
    }

    // ---------------------------------------------------------------- folders

    /**
     * Where received files go. Temp (SMS/MMS attachments, which came with a phone number) is the
     * app's own "temp" folder, emptied at start. Otherwise the default folder from the settings,
     * or, with "save files by type", the folder for the file's kind when one is set; without a
     * setting, Downloads.
     */
    public static String getReceiveFolder(String fileName, boolean temp, Context ctx) {
        if (temp) {
            File base = ctx.getExternalFilesDir(null);
            if (base == null) {
                base = ctx.getFilesDir();
            }
            File dir = new File(base, "temp");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }
        Setting setting = SettingsManager2.getInstance().getSetting();
        String folder = null;
        if (setting.isSaveFilesByType() && fileName != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName)).toLowerCase(Locale.US);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                if (mime.startsWith("image/")) {
                    folder = setting.getDefaultFolderPhotoPath();
                } else if (mime.startsWith("video/")) {
                    folder = setting.getDefaultFolderVideoPath();
                } else if (mime.startsWith("audio/")) {
                    folder = setting.getDefaultFolderAudioPath();
                } else if (mime.startsWith("text/") || mime.startsWith("application/pdf") || mime.contains("document")
                        || mime.contains("msword") || mime.contains("excel") || mime.contains("powerpoint")) {
                    folder = setting.getDefaultFolderDocumentPath();
                }
            }
        }
        if (Strings.isBlank(folder)) {
            folder = setting.getDefaultFolderPath();
        }
        if (Strings.isBlank(folder)) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        new File(folder).mkdirs();
        return folder;
    }

    public static String getReceiveDirPath(String fileName, boolean temp, Context ctx) {
        return getReceiveFolder(fileName, temp, ctx);
    }

    /** The receive folder with a trailing separator. */
    public static String getBasePath(String fileName, boolean temp, Context ctx) {
        return getReceiveFolder(fileName, temp, ctx) + "/";
    }

    public static boolean isValidDirectory(File file) {
        return file != null && file.isDirectory() && file.canWrite();
    }

    // ---------------------------------------------------------------- apps and apk files

    /** The icon of an installed package, or of an .apk file when given a path. */
    public static Drawable getApkIcon(String packageOrPath, Context ctx) {
        if (packageOrPath != null && packageOrPath.contains("/")) {
            return getApkIconFromPath(packageOrPath, ctx);
        }
        try {
            return ctx.getPackageManager().getApplicationIcon(packageOrPath);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Drawable getApkIconFromPath(String path, Context ctx) {
        synchronized (apkIcons) {
            if (apkIcons.containsKey(path)) {
                return apkIcons.get(path);
            }
        }
        preloadApkInfo(path, ctx);
        synchronized (apkIcons) {
            return apkIcons.get(path);
        }
    }

    /** Reads an .apk file's icon and label once and keeps them. */
    public static void preloadApkInfo(String path, Context ctx) {
        Drawable icon = null;
        String name = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                icon = appInfo.loadIcon(pm);
                name = String.valueOf(appInfo.loadLabel(pm));
            }
        } catch (Throwable t) {
            Logger.error(TAG, "preloadApkInfo", t);
        }
        synchronized (apkIcons) {
            apkIcons.put(path, icon);
            apkNames.put(path, name);
        }
    }

    /** The label of an installed package, or of an .apk file when given a path. */
    public static String getAppName(String packageOrPath, Context ctx) {
        if (packageOrPath != null && packageOrPath.contains("/")) {
            synchronized (apkNames) {
                if (!apkNames.containsKey(packageOrPath)) {
                    preloadApkInfo(packageOrPath, ctx);
                }
                return apkNames.get(packageOrPath);
            }
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageOrPath, 0)));
        } catch (Throwable t) {
            return packageOrPath;
        }
    }

    // ---------------------------------------------------------------- opening things

    public static void openUrl(String url, Context ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Throwable t) {
            Logger.error(TAG, "openUrl", t);
        }
    }

    private static Intent createOpenIntent(String path, String mimeType, String action, Context ctx) {
        try {
            File file = new File(path);
            String type = mimeType;
            if (type == null) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getName())).toLowerCase(Locale.US);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            Intent intent = new Intent(action);
            intent.setDataAndType(ShareUtils.getFileUri(file, ctx), type != null ? type : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Throwable t) {
            Logger.error(TAG, "createOpenIntent", t);
            return null;
        }
    }

    private static Intent createFolderIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + path), "resource/folder");
        intent.setClassName("net.telrovex", "net.telrovex.activity.FileBrowserActivity");
        intent.putExtra("path", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Opens the file with the app the system picks for its type (chooser when several). */
    public static void openFileWith(String path, String mimeType, String action, Context ctx) {
        Intent intent = createOpenIntent(path, mimeType, action, ctx);
        if (intent != null) {
            try {
                ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, "openFileWith", e);
            }
        }
    }

    public static void openWithIntent(String path, String mimeType, String action, Context ctx) {
        Intent intent = createOpenIntent(path, mimeType, action, ctx);
        if (intent != null) {
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openFileWith(path, mimeType, action, ctx);
            }
        }
    }

    /** Opens the folder (of a file path: its parent) in the app's file browser. */
    public static void openFolder(String path, Context ctx) {
        File file = new File(path);
        String folder = file.isDirectory() ? path : file.getParent();
        try {
            ctx.startActivity(createFolderIntent(folder));
        } catch (Throwable t) {
            Logger.error(TAG, "openFolder", t);
        }
    }

    public static void openActivityByName(String className, Context ctx) {
        Intent intent = new Intent();
        intent.setClassName(ctx.getPackageName(), className);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public static void startActivity(Class activityClass, Context ctx) {
        Intent intent = new Intent(ctx, activityClass);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /** Shares one file; alwaysAsk shows the chooser every time (else the system may reuse a default). */
    public static void shareFile(String path, String title, String action, Context ctx, boolean alwaysAsk) {
        try {
            if (alwaysAsk) {
                ShareUtils.shareFile(path, title, action, ctx);
            } else {
                Intent intent = new Intent(action);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, ShareUtils.getFileUriFromPath(path, ctx));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ShareUtils.shareFile(path, title, action, ctx);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "shareFile", t);
        }
    }

    public static void shareWithAction(String path, String title, String action, Context ctx) {
        shareFile(path, title, action, ctx, true);
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void closeKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(Activity activity, View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            showKeyboard(activity, view);
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    // ---------------------------------------------------------------- messages to the user

    /** The feature needs the full version, which this install does not have. */
    public static void showFullVersionRequired(Activity activity) {
        ToastUtils.showLongToast(ResourceUtils.getString("full_version_required", activity), activity);
    }

    public static void showFullVersionMessage(Activity activity) {
        showFullVersionRequired(activity);
    }

    public static void showProDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString("full_version_required", activity))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showNotAllowedMessage(Activity activity) {
        ToastUtils.showLongToast(ResourceUtils.getString("action_not_allowed", activity), activity);
    }

    /** A message with a button that opens the link. */
    public static void showInfoWithLink(String title, String message, final String url, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(ResourceUtils.getString("read_more", activity), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(url, activity);
                    }
                })
                .show();
    }
}
