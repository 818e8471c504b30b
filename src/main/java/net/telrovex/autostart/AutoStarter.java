package net.telrovex.autostart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import app.files.FileTypes;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.command.ClipboardHandler;
import app.command.ContactIconHandler;
import app.command.PhoneAnswerHandler;
import app.command.PhoneAnswerHandsFreeHandler;
import app.command.StatusHandler;
import app.command.PhoneCallHandler;
import app.command.StatusRequestHandler;
import app.command.PhoneHangUpHandler;
import app.command.ToastHandler;
import app.command.PhoneMicOffHandler;
import app.command.AppIconRequestHandler;
import app.command.PhoneMicOnHandler;
import app.command.PhoneRingMuteHandler;
import app.command.PhoneVolumeDownHandler;
import app.command.PhoneVolumeUpHandler;
import app.command.PingHandler;
import app.command.PingReplyHandler;
import app.command.PingStealthHandler;
import app.command.PokeHandler;
import app.command.PublicKeyHandler;
import app.command.RemoteControlHandler;
import app.command.OpenInBrowserCommand;
import app.audiocall.AudioCallManager;
import app.audiocall.CallManager;

import net.telrovex.activity.LicenseManager;
import net.telrovex.alarm.AlarmController;
import net.telrovex.clipboard.AccessibilityListenerClips;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.contact.ContactManager;
import net.telrovex.contact.ContactManager2;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.file.FileReceiveManager;
import net.telrovex.file.FileTransferManager;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.message.MessageManager;
import net.telrovex.network.ConnectionManager;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.ConnectivityReceiver;
import net.telrovex.network.NetworkScanner;
import net.telrovex.notification.AccessibilityListener;
import net.telrovex.notification.NotificationDispatcher;
import net.telrovex.notification.NotificationDispatcher2;
import net.telrovex.notification.NotificationListener;
import net.telrovex.notification.NotificationSettingsManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.sms.SmsCache;
import net.telrovex.sms.SmsService;
import net.telrovex.status.StatusManager;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ServiceHolder;

public final class AutoStarter {
    private final String logTag = AutoStarter.class.getName();
    public static final AutoStarter INSTANCE = new AutoStarter();

    private NotificationListener notificationListener;
    private AccessibilityListener accessibilityListener;
    private AccessibilityListenerClips accessibilityListenerClips;
    private ConnectivityReceiver connectivityReceiver;

    private String pendingMessage;

    private boolean initialized = false;
    /**
     * Used only as a monitor object. Its contents are never read.
     */
    private final StringBuilder lock = new StringBuilder(0);
    private boolean initializing = false;

    private boolean keepAliveStarted = false;
    private boolean receiverRegistered = false;

    private AutoStarter() {
    }

    private void initCore(Context context) {
        if (!initialized) {
            AppUtils.initAppUtils(context);
            FileTypes.init(context);
        }
    }

    // returns true when already initialized
    private boolean canStart(Context context) {
        // When already initialized this is true at once. Otherwise every check must pass: not
        // blocked, no account, and, where accessibility clips are supported, accessibility not
        // enabled.
        boolean yes = true;
        if (!initialized) {
            yes = !DeviceUtils.isBlocked();
            if (yes) {
                yes = !DeviceUtils.hasAccount(context);
                if (yes) {
                    if (DeviceUtils.supportsAccessibilityClips()) {
                        yes = !DeviceUtils.hasAccessibilityEnabled(context);
                    }
                }
            }
        }
        return yes;
    }

    private void startClipboardService(Context context) {
        // api level 23 = android 6
        if ((DeviceUtils.supportsAccessibilityClips())
                && (android.os.Build.VERSION.SDK_INT >= 23)
                && (AppUtils.canBindClips(context))
                && (accessibilityListenerClips == null)) {
            Intent serviceIntent = new Intent(context, AccessibilityListenerClips.class);
            serviceIntent.putExtra("action", "started_manually");
            context.bindService(serviceIntent, new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                }
                public void onServiceDisconnected(ComponentName arg0) {
                }
            },Context.BIND_AUTO_CREATE);
        }
    }

    private void setLanguage(Context context) {
        MyLanguage.set(context);
    }

    private void startClipboardOverlay(Context context) {
        // Build.VERSION_CODES.P is API 28, so the overlay is only considered on API 29 and later.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                && (!DeviceUtils.isLite())) {
            if (SettingsManager2.getInstance().getSettings().isClipboardSystemAlertWindow()) {
                ClipboardController.getInstance().showKeepInForegroundWindow(context);
            }
        }
    }

    private void initModules(Context context) {
        PingHandler.getInstance().setContext(context);
        PhoneAnswerHandler.getInstance().setContext(context);
        PhoneAnswerHandsFreeHandler.getInstance().setContext(context);

        StatusHandler.getInstance().setContext(context);
        PhoneCallHandler.getInstance().setContext(context);
        PhoneHangUpHandler.getInstance().setContext(context);

        ToastHandler.getInstance().setContext(context);

        PhoneMicOffHandler.getInstance().setContext(context);
        PhoneMicOnHandler.getInstance().setContext(context);

        PhoneRingMuteHandler.getInstance().setContext(context);

        PhoneVolumeDownHandler.getInstance().setContext(context);
        PhoneVolumeUpHandler.getInstance().setContext(context);

        PokeHandler.getInstance().setContext(context);

        ClipboardHandler.getInstance().setContext(context);

        PublicKeyHandler.getInstance().setContext(context);

        RemoteControlHandler.getInstance().setContext(context);
        OpenInBrowserCommand.getInstance().setContext(context);

        AppIconRequestHandler.getInstance().setContext(context);
        StatusRequestHandler.getInstance().setContext(context);
        ContactIconHandler.getInstance().setContext(context);

        PingReplyHandler.getInstance().setContext(context);
        PingStealthHandler.getInstance().setContext(context);
    }

    private void showAppNotification(Context context) {
        if (!initialized) {
            // Logs the app name only before the first completed initialization.
            Logger.info(ResourceUtils.getString("app_name", context));
        }
    }

    public static AutoStarter getInstance() {
        return INSTANCE;
    }

    public NotificationListener getNotificationListener() {
        return notificationListener;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public void initialize(Context ctx) {
        // The application context is kept by the singletons and bindings below, so they do not
        // hold on to the caller's activity.
        final Context context = ctx.getApplicationContext();

        try {
            // the process must be launched only once
            synchronized (this.lock) {
                int waitCounter = 0;
                while (this.initializing) { // while another initialization is running
                    waitCounter += 1;
                    // Each wait step sleeps 10 ms while holding lock, so 600 steps come to about
                    // six seconds. During that time registerActivityReceiver and
                    // unregisterActivityReceiver block on the same monitor.
                    if (waitCounter > 600) { // give up after about six seconds
                        return;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (Throwable e) {
                        }
                    }
                }
                // the process is not already launched so launch it
                this.initializing = true;
            }

            showAppNotification(context);
            if (canStart(context)) {
                // Settings are loaded first because startClipboardOverlay and
                // toggleClipboardActivities read SettingsManager2 settings.
                initSettings(context);

                this.setLanguage(context);

                this.initModules(context);

                startBackgroundServices(context);

                // initCore checks initialized itself, so calling it on every pass only runs its
                // setup before the first completed pass.
                this.initCore(context);

                // Runs only before the first completed pass. Later calls repeat the settings load,
                // the module init and the background services, but not these registrations and
                // bindings.
                if (!initialized) {
                    startClipboardOverlay(context);
                    this.toggleClipboardActivities(context);
                    this.bindNotificationListeners(context);
                    this.registerConnectivityReceiver(context);
                    this.startClipboardService(context.getApplicationContext());
                }

                // the clipboard monitor is started later on the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startClipboardMonitor(context);
                        } catch (Throwable e) {
                            Logger.error(logTag, "init", e);
                            Logger.logDetails(logTag, "init", context, e);
                        } finally {
                            // Set in finally, so a failing clipboard monitor still counts as
                            // initialized and the one-time block below is not repeated.
                            initialized = true;

                            // This is the only place that clears initializing. It runs on the main
                            // thread after the posted task, not when initialize itself returns.
                            initializing = false;
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Logger.error(logTag, "init", e);
            Logger.logDetails(logTag, "init", context, e);
        }
    }

    public void onClick(View view) {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void registerActivityReceiver(Activity activity) {
        synchronized (this.lock) {
            // The flag is checked and changed under lock, so repeated calls register one receiver.
            // It is set only after registerReceiver returns, so a failed attempt leaves it false
            // and the next call tries again.
            if (!this.receiverRegistered) {
                try {
                    this.connectivityReceiver = new ConnectivityReceiver();
                    activity.registerReceiver(this.connectivityReceiver,
                            new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                    this.receiverRegistered = true;
                } catch (Throwable e) {
                }
            }
        }
    }

    private void registerConnectivityReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // This receiver lives on the application context and is kept in no field, so nothing
            // here unregisters it. It is separate from the one managed by
            // registerActivityReceiver.
            ConnectivityReceiver receiver = new ConnectivityReceiver();
            context.registerReceiver(receiver,filter);
        } catch (Throwable e) {
            Logger.error(this.logTag, "", e);
        }
    }

    public void setAccessibilityListener(AccessibilityListener accessibilityListener) {
        this.accessibilityListener = accessibilityListener;
    }

    public void setAccessibilityListenerClips(AccessibilityListenerClips accessibilityListenerClips) {
        this.accessibilityListenerClips = accessibilityListenerClips;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setPendingMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    // enables or disables the clipboard copy and paste activities
    public void toggleClipboardActivities(Context context) {
        // Build.VERSION_CODES.M is API 23. Below it, and on lite builds, the component states are
        // left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (DeviceUtils.isLite()) {
            return;
        }

        try {
            String copyClass = "net.telrovex.activity.MyClipboardCopyActivity";
            String pasteClass = "net.telrovex.activity.MyClipboardPasteActivity";
            if (SettingsManager2.getInstance().getSettings().isClipboardEnableInternal()) {
                AppUtils.enableComponent(copyClass, context);
                AppUtils.enableComponent(pasteClass, context);
            } else {
                AppUtils.disableComponent(copyClass, context);
                AppUtils.disableComponent(pasteClass, context);
            }
        } catch (Throwable e) {
        }
    }

    private void startBackgroundServices (Context context) {
        LicenseManager.getInstance().init(context);

        DeviceManager2.getInstance().init(context);
        FileTransferManager.getInstance().init(context);
        FileReceiveManager.getInstance().setContext(context);

        // DeviceManager gets its context on a separate thread that is not joined. The later steps
        // here do not wait for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().setContext(context);
            }
        });
        thread.start();

        // Lite builds skip messaging, contacts, notifications, SMS, status, calls and alarms, but
        // still start the connection server.
        if (!DeviceUtils.isLite()) {
            MessageManager.getInstance().setContext(context);
            ContactManager.getInstance().init(context);
            ContactManager2.getInstance().init(context);
            NotificationDispatcher.getInstance().setContext(context);
            NotificationSettingsManager.getInstance().init(context);
            NotificationDispatcher2.getInstance().init(context);
            SmsService.getInstance().init(context);
            SmsCache.getInstance().init(context);
            StatusManager.getInstance().init(context);
            ConnectionManager.getInstance().init(context);
            AlarmController.getInstance().init(context);
            AudioCallManager.getInstance().init(context);
            ServiceHolder.getInstance().init(context);
            CallManager.getInstance().init(context);
        }

        NetworkScanner.getInstance().setContext(context.getApplicationContext());
        ConnectionServer.getInstance().init(context.getApplicationContext());
        // The server is started after init and after the other managers have their context.
        ConnectionServer.getInstance().start();
    }

    private void bindNotificationListeners(Context context) {
        if (!DeviceUtils.isLite()) {
            // notifications are allowed starting from api 18
            if ((Build.VERSION.SDK_INT >= 18)
                    && (AppUtils.canBindNotifications(context))
                    && (notificationListener == null)) {
                Intent serviceIntent = new Intent(context, NotificationListener.class);
                serviceIntent.putExtra("action", "");
                context.bindService(serviceIntent, new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder service) {
                    }
                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                },Context.BIND_AUTO_CREATE);
            }

            // accessibility is used to retrieve notifications up to api 17
            if ((Build.VERSION.SDK_INT < 18)
                    && (AppUtils.canBindAccessibility(context))
                    && (accessibilityListener == null)) {
                Intent serviceIntent = new Intent(context, AccessibilityListener.class);
                serviceIntent.putExtra("action", "");
                context.bindService(serviceIntent, new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder service) {
                    }
                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                },Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void startKeepAlive(final Activity activity) {
        if (!keepAliveStarted) {
            // The flag is set before the thread starts, so later calls return at once. It is never
            // reset.
            this.keepAliveStarted = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The keep-alive starts 20 seconds (20000 ms) after the call, and the
                        // thread holds the activity reference until then.
                        Thread.sleep(20000);
                    } catch (Throwable e) {
                    }

                    KeepAliveManager.getInstance().start(activity);
                }
            });
            thread.start();
        }
    }

    public void unregisterActivityReceiver(Activity activity) {
        synchronized (this.lock) {
            if (this.receiverRegistered) {
                try {
                    // The flag is cleared before unregistering, so a throwing unregisterReceiver
                    // still leaves the next registerActivityReceiver free to register a new
                    // receiver.
                    this.receiverRegistered = false;
                    activity.unregisterReceiver(this.connectivityReceiver);
                } catch (Throwable e) {
                }
            }
        }
    }

    private void startClipboardMonitor(final Context context) {
        if (!DeviceUtils.isLite()) {
            ClipboardController.getInstance().init(context);
        }
    }

    public void initSettings(Context context) {
        DeviceUtils.initSettings(context);

        SettingsManager2.getInstance().load(context);
    }
}
