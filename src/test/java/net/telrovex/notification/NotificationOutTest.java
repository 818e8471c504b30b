package net.telrovex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.files.ContainerStorage;
import app.protocol.messages.ActionMessage;
import app.protocol.messages.NotificationDismissMessage;
import app.protocol.messages.NotificationReplyMessage;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** This device's notifications go out, are acted on at the source and listed in the out tab. */
public class NotificationOutTest extends AppTest {

    private static final String PKG = "com.example.chat";
    private final List<Intent> fired = new ArrayList<>();

    /** An installed, launchable chat app whose notifications the listener sees. */
    private NotificationListener listener() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        installApp(PKG, "Chat", File.createTempFile("chat", ".apk"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                fired.add(intent);
            }
        };
        IntentFilter actions = new IntentFilter("test.REPLY");
        actions.addAction("test.READ");
        ctx.registerReceiver(receiver, actions, Context.RECEIVER_EXPORTED);
        return Robolectric.buildService(NotificationListener.class).create().get();
    }

    /** Posts a chat message notification (a reply action and a "Mark read" button) as the system does. */
    private StatusBarNotification post(NotificationListener listener, int id, String text) {
        Context ctx = RuntimeEnvironment.getApplication();
        PendingIntent reply = PendingIntent.getBroadcast(ctx, 1, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE);
        PendingIntent read = PendingIntent.getBroadcast(ctx, 2, new Intent("test.READ"), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Ann").setContentText(text)
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("answer").build()).build())
                .addAction(new Notification.Action.Builder(null, "Mark read", read).build()).build();
        return deliver(listener, PKG, id, n);
    }

    private static StatusBarNotification deliver(NotificationListener listener, String pkg, int id, Notification n) {
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private static Peer receiver(String name) throws Exception {
        Peer peer = trustedPeer(name, "4");
        DeviceManager.getInstance().setSendNotifications(peer.id, true);
        return peer;
    }

    private static String myId(String packet) throws Exception {
        return URLDecoder.decode(TextHelper.substringBetween(packet, "<notificationMyId>", "</notificationMyId>"), "UTF-8");
    }

    @Test
    public void postedNotificationAndItsRemovalGoToReceivingDevicesAndToAllWhenSet() throws Exception {
        NotificationListener listener = listener();
        Peer pc = receiver("Desk PC");
        Peer other = trustedPeer("Other PC", "4");

        StatusBarNotification sbn = post(listener, 11, "Lunch at noon?");
        String packet = awaitPacket(pc, "<notification>");
        assertTrue(packet, packet.contains("<packageName>" + PKG + "</packageName>") && packet.contains("<appName>Chat</appName>"));
        assertTrue(packet, packet.contains("<title>Ann</title>") && packet.contains("Lunch+at+noon"));
        assertTrue(packet, packet.contains("<notificationHaveReply>1</notificationHaveReply>") && packet.contains("<actionText>Mark read</actionText>"));

        listener.onNotificationRemoved(sbn);
        assertEquals(myId(packet), myId(awaitPacket(pc, "<notificationRemoved>")));
        idle(500);
        assertNull("a device not set to receive notifications gets none", other.find("<notification"));

        SettingsManager2.getInstance().getSettings().setNotificationsToAll(true);
        try {
            post(listener, 12, "Cinema tonight?");
            assertTrue(awaitPacket(other, "<notification>").contains("Cinema+tonight"));
        } finally {
            SettingsManager2.getInstance().getSettings().setNotificationsToAll(false);
        }
    }

    @Test
    public void sourceFiresActionRepliesAndDismissesTheLocalNotification() throws Exception {
        NotificationListener listener = listener();
        Peer pc = receiver("Laptop");
        post(listener, 21, "Are you coming?");
        String id = myId(awaitPacket(pc, "<notification>"));
        Context ctx = RuntimeEnvironment.getApplication();

        pc.relay(new ActionMessage(id, pc.id, "mark read", ctx).buildPacket());
        waitUntil("the Mark read action fires", () -> fired.stream().anyMatch(i -> "test.READ".equals(i.getAction())));

        pc.relay(new NotificationReplyMessage("On my way", pc.id, id, ctx).buildEncryptedMessage());
        waitUntil("the reply action fires", () -> fired.stream().anyMatch(i -> "test.REPLY".equals(i.getAction())));
        Intent reply = fired.stream().filter(i -> "test.REPLY".equals(i.getAction())).findFirst().get();
        Bundle results = RemoteInput.getResultsFromIntent(reply);
        assertEquals("On my way", String.valueOf(results.getCharSequence("answer")));
        awaitPacket(pc, "<notificationRemoved>");

        StatusBarNotification second = post(listener, 22, "Call me back");
        waitUntil("the second notification is sent", () -> pc.count(p -> p.contains("<notification>")) == 2);
        String secondId = myId(pc.received().stream().filter(p -> p.contains("Call+me+back")).findFirst().get());
        pc.relay(new NotificationDismissMessage(pc.id, secondId, ctx).buildEncryptedMessage());
        waitUntil("the local notification is cancelled", () -> {
            for (StatusBarNotification active : listener.getActiveNotifications()) {
                if (active.getKey().equals(second.getKey())) {
                    return false;
                }
            }
            return true;
        });
        waitUntil("the removal is sent", () -> pc.count(p -> p.contains("<notificationRemoved>")) == 2);
    }

    @Test
    public void progressLocalOnlyAndOwnNotificationsStayAndAnUpdateReplacesTheSentOne() throws Exception {
        NotificationListener listener = listener();
        Peer pc = receiver("Rules PC");
        Context ctx = RuntimeEnvironment.getApplication();
        post(listener, 41, "Uploading 45%");
        deliver(listener, PKG, 42, new Notification.Builder(ctx, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Here").setContentText("Local only").setLocalOnly(true).build());
        deliver(listener, "net.telrovex", 43, new Notification.Builder(ctx, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Own").setContentText("Own app text").build());
        post(listener, 44, "First text");
        String first = awaitPacket(pc, "First+text");
        post(listener, 44, "Second text");
        awaitPacket(pc, "Second+text");
        List<String> got = pc.received();
        int removal = -1;
        for (int i = 0; i < got.size(); i++) {
            if (got.get(i).contains("<notificationRemoved>") && myId(got.get(i)).equals(myId(first))) {
                removal = i;
            }
        }
        assertTrue("the first version is withdrawn before the update", removal >= 0 && removal < got.indexOf(pc.find("Second+text")));
        assertNull(pc.find("45%25"));
        assertNull(pc.find("Local+only"));
        assertNull(pc.find("Own+app+text"));
    }

    @Test
    public void outTabSwitchSavesThePerAppChoiceAndADisabledAppIsNotSent() throws Exception {
        NotificationListener listener = listener();
        Peer pc = receiver("Office PC");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView apps = screen.findViewById(ResourceUtils.getViewId("notificationAppsRecyclerView", screen));
        waitUntil("the out tab lists the chat app", () -> rowSwitch(apps) != null);
        SwitchCompat toggle = rowSwitch(apps);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(NotificationDispatcher.getInstance().isNotificationEnabled(PKG));
        @SuppressWarnings("unchecked")
        HashMap<String, Boolean> saved = (HashMap<String, Boolean>) ContainerStorage.load("notifications_settings_out", null, appContext());
        assertEquals(Boolean.FALSE, saved.get(PKG));

        post(listener, 31, "Disabled app speaks");
        idle(1500);
        assertNull(pc.find("<notification>"));

        toggle.performClick();
        post(listener, 32, "Enabled again");
        assertTrue(awaitPacket(pc, "<notification>").contains("Enabled+again"));
    }

    private static SwitchCompat rowSwitch(RecyclerView apps) {
        apps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 1080, 1920);
        for (int i = 0; i < apps.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) apps.getChildAt(i);
            View name = row.findViewById(ResourceUtils.getViewId("notificationAppName", apps.getContext()));
            if (name instanceof android.widget.TextView && "Chat".contentEquals(((android.widget.TextView) name).getText())) {
                return row.findViewById(ResourceUtils.getViewId("notificationAppSwitch", apps.getContext()));
            }
        }
        return null;
    }
}
