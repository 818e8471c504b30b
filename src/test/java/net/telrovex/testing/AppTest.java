package net.telrovex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.text.TextHelper;
import app.util.ScratchBuffers;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The running app, launched as Android would: no active network (so the scanner never sweeps a
 * real subnet), the maker's pages answered by the stand-in server on 127.0.0.1, MainActivity
 * started and the app listening on its port. Each test class runs in a JVM of its own (surefire
 * reuseForks=false), since the app's managers are process-wide singletons, as on Android.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StandInServer server;
    private static Context firstApplication;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (firstApplication == null) {
            firstApplication = context;
        }
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        if (server == null) {
            server = StandInServer.start(0);
        }
        System.setProperty("telrovex.server", server.getBaseUrl());
        System.setProperty("telrovex.debug.peer", "127.0.0.1");
        // granted up front, so the start's delayed prompt opens no screen amid a test's own
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil("the app listens", () -> ConnectionServer.getInstance().isAccepting());
        waitUntil("the start sequence ends", () -> AutoStarter.getInstance().isInitialized());
    }

    @After
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop();
        }
    }

    /** The application the app's managers were started with: the one of the first test in this JVM. */
    protected static Context appContext() {
        return firstApplication;
    }

    /** Runs what the main thread has queued, then lets background threads work a little. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /**
     * With no active network, the app's 30-second presence pass takes every device offline
     * (DeviceManager.checkOnlineStatus). A peer is made when the next pass is at least 10 s away,
     * so no pass falls within the test's use of it.
     */
    private static void awayFromPresencePass() {
        long next = ReflectionHelpers.getField(DeviceManager.getInstance(), "nextRunTime");
        if (next - System.currentTimeMillis() < 10000) {
            waitUntil("the presence pass is over",
                    () -> (long) ReflectionHelpers.getField(DeviceManager.getInstance(), "nextRunTime") > next);
        }
    }

    /** A peer that has keys with the app and has pinged it, so the app lists it as online. */
    protected static Peer onlinePeer(String name, String type) throws Exception {
        awayFromPresencePass();
        Peer peer = new Peer(name, type);
        peer.shareKeys();
        peer.ping();
        waitUntil(name + " is online", () -> {
            Device d = DeviceManager.getInstance().findDevice(peer.id);
            return d != null && d.isOnline();
        });
        return peer;
    }

    /** As onlinePeer, and trusted: the app authorizes it, as the device row's button does. */
    protected static Peer trustedPeer(String name, String type) throws Exception {
        Peer peer = onlinePeer(name, type);
        DeviceManager.getInstance().authorize(DeviceManager.getInstance().findDevice(peer.id));
        waitUntil(name + " is trusted", () -> DeviceManager.getInstance().isAuthorized(peer.id));
        return peer;
    }

    /** Waits for the first packet to the peer that contains text. */
    protected static String awaitPacket(Peer peer, String text) {
        waitUntil("the peer gets " + text, () -> peer.find(text) != null);
        return peer.find(text);
    }

    /** The app's active notification whose text contains text, or null. */
    protected static StatusBarNotification activeNotification(String text) {
        NotificationManager nm = (NotificationManager) appContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            CharSequence shown = n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && shown.toString().contains(text)) {
                return n;
            }
        }
        return null;
    }

    /** Taps the notification's button, delivered to the receiver it names. */
    protected static void tap(StatusBarNotification n, String title) {
        for (Notification.Action action : n.getNotification().actions) {
            if (title.contentEquals(action.title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                assertEquals(MyBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
                new MyBroadcastReceiver().onReceive(appContext(), intent);
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    /** The first list in the view tree under root, or null. */
    protected static ListView listIn(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the first element tag in xml; fails when there is none. */
    protected static String between(String xml, String tag) {
        String value = TextHelper.substringBetween(xml, "<" + tag + ">", "</" + tag + ">");
        assertNotNull(tag, value);
        return value;
    }

    /** The next screen the screen started with this action (a permission request may come first). */
    protected static Intent started(Activity screen, String action) {
        for (Intent intent = shadowOf(screen).getNextStartedActivity(); intent != null; intent = shadowOf(screen).getNextStartedActivity()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action + " started");
    }

    /** An installed app with a launcher activity, its apk at apk. */
    protected static void installApp(String packageName, String label, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(appContext().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The stored message whose text is text, or null. */
    protected static MyMessage stored(String text) {
        synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
            for (MyMessage m : new ArrayList<>(MessageManager.getInstance().getMessages())) {
                if (text.equals(m.getText())) {
                    return m;
                }
            }
        }
        return null;
    }
}
