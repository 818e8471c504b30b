package net.telrovex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import app.ui.ResourceUtils;
import net.telrovex.activity.AddRemoteDeviceActivity;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.notification.MyNotification;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void mainScreenOpensWithItsTabsAndTheAppListens() throws Exception {
        TabLayout tabs = activity.findViewById(ResourceUtils.getViewId("tabs", activity));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Messages", String.valueOf(tabs.getTabAt(0).getText()));

        Peer peer = onlinePeer("Laptop", "4");
        assertNotNull(DeviceManager.getInstance().findDevice(peer.id));
    }

    private MainScreen screen() {
        MainScreen screen = activity.getMainScreen();
        waitUntil("the pages are set up", () -> screen.getTabLayout() != null && screen.getMessagesContent() != null
                && screen.getAuthorizedDevicesContent() != null && screen.getOtherDevicesContent() != null);
        return screen;
    }

    private View view(String name) {
        return activity.findViewById(ResourceUtils.getViewId(name, activity));
    }

    @Test
    public void theSavedTabIsSelectedOnTheNextStart() throws Exception {
        onlinePeer("Known", "4");
        screen().selectDevicesTab();
        assertEquals(1, SettingsManager2.getInstance().getSettings().getSelectedTab());
        controller.pause().stop().destroy();
        SettingsManager2.getInstance().load(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(net.telrovex.activity.MainActivity.class).setup();
        activity = controller.get();
        assertEquals(1, screen().getTabLayout().getSelectedTabPosition());
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        screen();
        view("action_main_drawer").performClick();
        assertTrue(screen().getDrawerModel().isDrawerOpen());
        View drawer = view("mainDrawer");
        String[][] items = {
                {"action_settings", SettingActivity.class.getName(), null},
                {"action_remote_control", RemoteControlActivity.class.getName(), null},
                {"action_in_notifications_settings", NotificationActivity.class.getName(), null},
                {"action_browse_photos", FilesActivity.class.getName(), "photo"},
                {"action_browse_music", FilesActivity.class.getName(), "music"},
                {"action_browse_videos", FilesActivity.class.getName(), "video"},
                {"action_browse_documents", FilesActivity.class.getName(), "document"},
                {"action_browse_downloads", FilesActivity.class.getName(), "downloads"},
                {"action_browse_apk", FilesActivity.class.getName(), "apps"},
                {"fileBrowser", FileBrowserActivity.class.getName(), null}};
        for (String[] item : items) {
            drawer.findViewById(ResourceUtils.getViewId(item[0], activity)).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(item[0], started);
            assertEquals(item[0], item[1], started.getComponent().getClassName());
            assertEquals(item[0], item[2], started.getStringExtra("type"));
        }
    }

    private void menu(String item) throws Exception {
        view("actionContextualMenu").performClick();
        Field f = MainScreen.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        PopupMenu popup = (PopupMenu) f.get(screen());
        assertTrue(item, popup.getMenu().findItem(ResourceUtils.getViewId(item, activity)).isVisible());
        popup.getMenu().performIdentifierAction(ResourceUtils.getViewId(item, activity), 0);
        idle(200);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void overflowMenuOnTheDeviceTabs() throws Exception {
        Peer peer = trustedPeer("Alarmed", "2");
        screen().selectDevicesTab();

        menu("menuActionRefreshDevices");
        assertEquals(ResourceUtils.getString("network_not_connected", activity), ShadowToast.getTextOfLatestToast());

        menu("menuActionPingIP");
        Dialog ping = ShadowDialog.getLatestDialog();
        ((EditText) ping.findViewById(ResourceUtils.getViewId("editText", activity))).setText("127.0.0.1");
        confirm();
        assertEquals("127.0.0.1", AutoStarter.getInstance().getPendingMessage());

        menu("menuAddRemoteDevice");
        assertEquals(AddRemoteDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu("menuAlarm");
        assertNotNull(awaitPacket(peer, "<alarm>"));
    }

    private static MyMessage message(String deviceId, int type, MyNotification notification) {
        MyMessage m = new MyMessage();
        m.setMyNotification(notification);
        m.setId("m" + System.nanoTime());
        m.setText("text");
        m.setDeviceId(deviceId);
        m.setDeviceName("name");
        m.setType(type);
        m.setReceivedTime(new java.util.Date());
        m.setTime(new java.util.Date());
        MessageManager.getInstance().addReceivedMessage(m, null, 0, false);
        assertNotNull(MessageManager.getInstance().getMessage(m.getId()));
        return m;
    }

    @Test
    public void overflowMenuDeletesMessages() throws Exception {
        String me = DeviceManager2.getInstance().getMyDevice().getId();
        Peer poker = trustedPeer("Poker", "4");
        screen().selectMessagesTab();
        MyMessage text = message(me, Constants.PokeKind.My.getCode(), null);
        MyMessage poke = message(poker.id, Constants.PokeKind.Poke.getCode(), null);
        MyMessage notification = message(me, Constants.PokeKind.My.getCode(), new MyNotification());

        menu("menuActionDeleteNotificationsMessages");
        confirm();
        assertNull(MessageManager.getInstance().getMessage(notification.getId()));
        assertNotNull(MessageManager.getInstance().getMessage(text.getId()));

        menu("menuActionDeleteAllNonTextMessages");
        confirm();
        assertNull(MessageManager.getInstance().getMessage(poke.getId()));
        assertNotNull(MessageManager.getInstance().getMessage(text.getId()));

        menu("menuActionDeleteAllMessages");
        confirm();
        assertNull(MessageManager.getInstance().getMessage(text.getId()));
    }

    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void keepAliveSettingShowsAndClosesItsNotification() throws Exception {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        View keepAlive = settings.get().findViewById(ResourceUtils.getViewId("keepAliveNotification", settings.get()));
        while (nextService() != null) {
            // earlier starts
        }
        NotificationManager nm = (NotificationManager) appContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (SettingsManager2.getInstance().getSettings().isKeepAliveNotification()) {
            keepAlive.performClick();
            nextService();
        }

        keepAlive.performClick();
        Intent show = nextService();
        assertEquals(Constants.KEEP_ALIVE_SHOW_ACTION, show.getAction());
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, show).create().startCommand(0, 1).get();
        Notification shown = shadowOf(nm).getNotification("net.telrovex.keepAlive", 100);
        assertNotNull(shown);
        assertEquals(1, shown.actions.length);
        assertEquals(Constants.KEEP_ALIVE_CLOSE_ACTION, shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());

        keepAlive.performClick();
        Intent close = nextService();
        assertEquals(Constants.KEEP_ALIVE_CLOSE_ACTION, close.getAction());
        service.onStartCommand(close, 0, 2);
        assertNull(shadowOf(nm).getNotification("net.telrovex.keepAlive", 100));
        settings.pause().stop();
    }

    @Test
    public void keepAliveForegroundSettingKeepsTheServiceInTheForeground() throws Exception {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        View foreground = settings.get().findViewById(ResourceUtils.getViewId("keepAliveForeground", settings.get()));
        if (SettingsManager2.getInstance().getSettings().isKeepAliveForeground()) {
            foreground.performClick();
        }
        while (nextService() != null) {
            // earlier starts
        }

        foreground.performClick();
        Intent show = null;
        for (Intent i = nextService(); i != null; i = nextService()) {
            show = i;
        }
        assertEquals("show comes last", Constants.KEEP_ALIVE_SHOW_ACTION, show.getAction());
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, show).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(Constants.KEEP_ALIVE_FOREGROUND_CLOSE_ACTION, shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());

        foreground.performClick();
        Intent close = nextService();
        assertEquals(Constants.KEEP_ALIVE_FOREGROUND_CLOSE_ACTION, close.getAction());
        service.onStartCommand(close, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        settings.pause().stop();
    }

    @Test
    public void backClosesTheDrawerThenClearsASelectionThenAsksTwice() {
        screen().selectMessagesTab();
        view("action_main_drawer").performClick();
        back();
        assertFalse(screen().getDrawerModel().isDrawerOpen());

        screen().getMessagesContent().getSelectedMessages().put("some-id", "");
        back();
        assertTrue(screen().getMessagesContent().getSelectedMessages().isEmpty());
        assertFalse(activity.isFinishing());

        back();
        assertEquals(ResourceUtils.getString("notification_exit", activity), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }
}
