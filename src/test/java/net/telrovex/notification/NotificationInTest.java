package net.telrovex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.files.ContainerStorage;
import app.protocol.messages.NotificationMessage;
import app.protocol.messages.NotificationRemovedMessage;
import app.ui.ResourceUtils;
import net.telrovex.activity.NotificationActionsActivity;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Peers' notifications shown here and acted on, from the popup and the in tab. */
public class NotificationInTest extends AppTest {

    private static Setting settings() {
        return SettingsManager2.getInstance().getSettings();
    }

    @After
    public void resetSettings() {
        settings().setReceivedNotificationsType(1);
        settings().setNotificationsFromNone(false);
        settings().setNotificationsShowInMessages(false);
    }

    private static Peer sender(String name) throws Exception {
        Peer peer = trustedPeer(name, "2");
        DeviceManager.getInstance().setReceiveNotifications(peer.id, true);
        return peer;
    }

    private static MyNotification note(String pkg, String app, String title, String text) {
        MyNotification n = new MyNotification();
        n.setPackageName(pkg);
        n.setAppName(app);
        n.setTitle(title);
        n.setExtraText(text);
        n.setId(7);
        n.setMyId(pkg + UUID.randomUUID());
        n.setActions(new ArrayList<>());
        return n;
    }

    private static void send(Peer peer, MyNotification n) throws Exception {
        peer.relay(new NotificationMessage(n, peer.id, RuntimeEnvironment.getApplication()).buildPacket());
    }

    private static void remove(Peer peer, MyNotification n) throws Exception {
        peer.relay(new NotificationRemovedMessage(n, peer.id, RuntimeEnvironment.getApplication()).buildEncryptedMessage());
    }

    private static Notification systemNotification(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** The popup windows on screen whose title shows text. */
    private static ViewGroup popup(String title) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView t = v.findViewById(ResourceUtils.getViewId("notificationPopupTitle", v.getContext()));
            if (t != null && title.contentEquals(t.getText())) {
                return (ViewGroup) v;
            }
        }
        return null;
    }

    private static void click(ViewGroup popup, String id) {
        View v = popup.findViewById(ResourceUtils.getViewId(id, popup.getContext()));
        assertEquals(id + " shown", View.VISIBLE, v.getVisibility());
        v.performClick();
    }

    private static boolean inMessages(String title) {
        for (MyMessage m : MessageManager.getInstance().getMessages()) {
            if (m.getMyNotification() != null && title.equals(m.getMyNotification().getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shownAsToastSystemNotificationOrPopupBySettingAndRemovedAgain() throws Exception {
        Peer phone = sender("Pixel");
        settings().setReceivedNotificationsType(0);
        send(phone, note("com.example.mail", "Mail", "Bob", "Invoice attached"));
        waitUntil("a toast shows the notification", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Pixel") && ShadowToast.getTextOfLatestToast().contains("Invoice attached"));

        settings().setReceivedNotificationsType(1);
        MyNotification second = note("com.example.mail", "Mail", "Carol", "Meeting moved");
        send(phone, second);
        waitUntil("a system notification", () -> systemNotification("Carol (Pixel)") != null);
        remove(onlinePeer("Unpaired", "2"), second);
        idle(1000);
        assertNotNull("an unpaired device's removal is ignored", systemNotification("Carol (Pixel)"));
        remove(phone, second);
        waitUntil("notificationRemoved takes it away", () -> systemNotification("Carol (Pixel)") == null);

        settings().setReceivedNotificationsType(2);
        ShadowSettings.setCanDrawOverlays(false);
        send(phone, note("com.example.mail", "Mail", "Dave", "No overlay"));
        waitUntil("without overlay permission a system notification", () -> systemNotification("Dave (Pixel)") != null);

        ShadowSettings.setCanDrawOverlays(true);
        MyNotification third = note("com.example.mail", "Mail", "Erin", "Popup please");
        send(phone, third);
        waitUntil("a popup", () -> popup("Erin") != null);
        TextView content = popup("Erin").findViewById(ResourceUtils.getViewId("notificationPopupContent", appContext()));
        assertEquals("Popup please", content.getText().toString());
        remove(phone, third);
        waitUntil("notificationRemoved closes the popup", () -> popup("Erin") == null);
    }

    @Test
    public void messagesListWhenSetAndNothingFromNoneOrABlockedApp() throws Exception {
        Peer phone = sender("Galaxy");
        settings().setReceivedNotificationsType(1);
        settings().setNotificationsShowInMessages(true);
        send(phone, note("com.example.news", "News", "Headline", "Big story"));
        waitUntil("the messages list holds it", () -> inMessages("Headline"));
        assertNotNull(systemNotification("Headline (Galaxy)"));

        settings().setNotificationsFromNone(true);
        send(phone, note("com.example.news", "News", "Muted", "From none"));
        idle(1500);
        assertNull(systemNotification("Muted (Galaxy)"));
        assertFalse(inMessages("Muted"));
        settings().setNotificationsFromNone(false);

        NotificationSettingsManager.getInstance().setAppSetting("com.example.news", "app_status", false);
        send(phone, note("com.example.news", "News", "Blocked", "Blocked app"));
        idle(1500);
        assertNull(systemNotification("Blocked (Galaxy)"));
        assertFalse(inMessages("Blocked"));
        NotificationSettingsManager.getInstance().setAppSetting("com.example.news", "app_status", true);
    }

    @Test
    public void popupDismissReplyAndActionReachTheSource() throws Exception {
        Peer phone = sender("Moto");
        settings().setReceivedNotificationsType(2);
        ShadowSettings.setCanDrawOverlays(true);
        MyNotification n = note("com.example.chat", "Chat", "Ann", "Lunch?");
        n.setHaveReply(true);
        NotificationAction read = new NotificationAction();
        read.setText("Mark read");
        n.getActions().add(read);
        send(phone, n);
        waitUntil("a popup", () -> popup("Ann") != null);

        click(popup("Ann"), "notificationPopupDismiss");
        assertTrue(awaitPacket(phone, "<notificationDismiss>").contains(java.net.URLEncoder.encode(n.getMyId(), "UTF-8")));
        assertNull(popup("Ann"));

        send(phone, n);
        waitUntil("the popup again", () -> popup("Ann") != null);
        click(popup("Ann"), "notificationPopupReply");
        Intent replyIntent = startedActivity();
        assertEquals(NotificationReplyActivity.class.getName(), replyIntent.getComponent().getClassName());
        NotificationReplyActivity reply = Robolectric.buildActivity(NotificationReplyActivity.class, replyIntent).setup().get();
        ((EditText) reply.findViewById(ResourceUtils.getViewId("notificationReplyText", reply))).setText("Yes, 1pm");
        reply.findViewById(ResourceUtils.getViewId("notificationReplySend", reply)).performClick();
        String packet = awaitPacket(phone, "<notificationReply>");
        assertTrue(packet, packet.contains("Yes%2C+1pm") && packet.contains(java.net.URLEncoder.encode(n.getMyId(), "UTF-8")));

        send(phone, n);
        waitUntil("the popup again", () -> popup("Ann") != null);
        click(popup("Ann"), "notificationPopupActions");
        Intent actionsIntent = startedActivity();
        NotificationActionsActivity actions = Robolectric.buildActivity(NotificationActionsActivity.class, actionsIntent).setup().get();
        ViewGroup buttons = actions.findViewById(ResourceUtils.getViewId("notificationActionsContainer", actions));
        Button first = (Button) buttons.getChildAt(0);
        assertEquals("Mark read", first.getText().toString());
        first.performClick();
        assertTrue(awaitPacket(phone, "<notificationAction>").contains("<text>Mark+read</text>"));
    }

    @Test
    public void phoneControlsOnACallNotificationSendPhonePackets() throws Exception {
        Peer phone = sender("Call phone");
        DeviceManager.getInstance().setReceivePhoneAndSMS(phone.id, true);
        settings().setReceivedNotificationsType(2);
        ShadowSettings.setCanDrawOverlays(true);
        MyNotification call = note("phone.dialer", "Phone", "Mum", "Incoming call");
        call.setDialer(true);
        call.setDialerStatus("incoming");
        send(phone, call);
        waitUntil("the call popup", () -> popup("Mum") != null);
        String[][] ringing = {{"notificationPopupMuteRing", "<phoneRingMute>"}, {"notificationPopupAnswerPhone", "<phoneAnswer>"},
                {"notificationPopupAnswerPhoneHandsFree", "<phoneAnswerHandsFree>"}};
        for (String[] control : ringing) {
            popup("Mum").findViewById(ResourceUtils.getViewId(control[0], appContext())).performClick();
            awaitPacket(phone, control[1]);
        }

        call.setDialerStatus("answered");
        send(phone, call);
        waitUntil("the answered call popup", () -> popup("Mum") != null
                && popup("Mum").findViewById(ResourceUtils.getViewId("notificationPopupMicOff", appContext())).getVisibility() == View.VISIBLE);
        String[][] answered = {{"notificationPopupMicOff", "<phoneMicOff>"}, {"notificationPopupMicOn", "<phoneMicOn>"},
                {"notificationPopupVolumeUp", "<phoneVolumeUp>"}, {"notificationPopupVolumeDown", "<phoneVolumeDown>"},
                {"notificationPopupHangupPhone", "<phoneHangUp>"}};
        for (String[] control : answered) {
            click(popup("Mum"), control[0]);
            awaitPacket(phone, control[1]);
        }
        assertNull("hang up closes the popup", popup("Mum"));
    }

    @Test
    public void inTabChoicesAreSavedAndChangeHowNotificationsShow() throws Exception {
        Peer phone = sender("Tablet");
        Peer other = sender("Work phone");
        send(phone, note("com.example.shop", "Shop", "Sale", "Half price"));
        waitUntil("the shop app is known", () -> NotificationSettingsManager.getInstance().getAppSettings("com.example.shop") != null);

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitUntil("the in tab shows the shop app", () -> row(screen, "Shop") != null);
        ViewGroup row = row(screen, "Shop");
        ((Spinner) row.findViewById(ResourceUtils.getViewId("notificationSettingType", screen))).setSelection(3);
        ((Spinner) row.findViewById(ResourceUtils.getViewId("notificationSettingViewInMessagesType", screen))).setSelection(1);
        CheckBox otherBox = null;
        ViewGroup devices = row.findViewById(ResourceUtils.getViewId("notificationSettingDevices", screen));
        for (int i = 0; i < devices.getChildCount(); i++) {
            if (((CheckBox) devices.getChildAt(i)).getText().toString().contains("Work phone")) {
                otherBox = (CheckBox) devices.getChildAt(i);
            }
        }
        otherBox.performClick();
        layout(screen);
        waitUntil("the view type is saved", () -> "3".equals(NotificationSettingsManager.getInstance().getAppSettings("com.example.shop").get("view_type")));

        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> saved = (ArrayList<HashMap<String, Object>>) ContainerStorage.load("notifications_settings", null, appContext());
        HashMap<String, Object> shop = saved.stream().filter(m -> "com.example.shop".equals(m.get("app_package"))).findFirst().get();
        assertEquals("3", shop.get("view_type"));
        assertEquals("1", shop.get("view_in_messages_type"));
        assertEquals(Boolean.FALSE, shop.get(other.id));

        ShadowSettings.setCanDrawOverlays(true);
        send(phone, note("com.example.shop", "Shop", "Flash sale", "Popup and message"));
        waitUntil("a popup by the app's choice", () -> popup("Flash sale") != null);
        waitUntil("in messages by the app's choice", () -> inMessages("Flash sale"));
        send(other, note("com.example.shop", "Shop", "Other sale", "Not from this device"));
        idle(1500);
        assertNull(popup("Other sale"));

        ((SwitchCompat) row.findViewById(ResourceUtils.getViewId("notificationSettingAppSwitch", screen))).performClick();
        assertEquals(Boolean.FALSE, NotificationSettingsManager.getInstance().getAppSettings("com.example.shop").get("app_status"));
        send(phone, note("com.example.shop", "Shop", "Off sale", "App switched off"));
        idle(1500);
        assertNull(popup("Off sale"));
    }

    /** The screen the popup opened (from the application context the app's managers hold). */
    private static Intent startedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            Object thread = ReflectionHelpers.getField(((android.app.Application) appContext()).getBaseContext(), "mMainThread");
            Object instrumentation = ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation");
            intent = ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getNextStartedActivity");
        }
        return intent;
    }

    private static void layout(NotificationActivity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle(200);
    }

    private static ViewGroup row(NotificationActivity screen, String app) {
        ViewGroup container = screen.findViewById(ResourceUtils.getViewId("notificationsSettingsContainer", screen));
        if (container == null) {
            return null;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) container.getChildAt(i);
            SwitchCompat s = row.findViewById(ResourceUtils.getViewId("notificationSettingAppSwitch", screen));
            if (s != null && app.contentEquals(s.getText())) {
                return row;
            }
        }
        return null;
    }
}
