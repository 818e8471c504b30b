package net.telrovex.devicescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.ui.ResourceUtils;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.message.MessageManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device screen (info, settings, tabs) and the rows of the trusted and other-devices lists. */
public class DeviceScreenTest extends AppTest {

    private static <T extends View> T find(View root, String name) {
        return root.findViewById(ResourceUtils.getViewId(name, root.getContext()));
    }

    /** Selects a tab of the main screen and returns the row of the named device in its list. */
    private View row(int tab, String recycler, String nameView, String name) {
        TabLayout tabs = find(activity.getWindow().getDecorView(), "tabs");
        tabs.getTabAt(tab).select();
        View[] found = new View[1];
        int[] next = {0};
        waitUntil("the row of " + name + " shows", () -> {
            RecyclerView list = find(activity.getWindow().getDecorView(), recycler);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView text = find(list.getChildAt(i), nameView);
                if (text != null && name.contentEquals(text.getText())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the item of the popup menu shown last. */
    private static void clickMenu(String item) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = listIn(popup.getContentView());
        int id = ResourceUtils.getViewId(item, RuntimeEnvironment.getApplication());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(item + " is not in the menu");
    }

    private static void answerLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle(100);
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    private DeviceActivity open(String deviceId, String tabKey) {
        Intent intent = new Intent(activity, DeviceActivity.class).putExtra("deviceId", deviceId);
        if (tabKey != null) {
            intent.putExtra("show_tab_key", tabKey);
        }
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        waitUntil("the settings tab is ready", () -> screen.getTabsController().getSettingsTab() != null
                && ((TextView) find(screen.getWindow().getDecorView(), "deviceNameText")).length() > 0);
        return screen;
    }

    private static void status(Device device, float battery, float temperature, String disk, int fill) {
        device.setBatteryLevel(battery);
        device.setTemperature(temperature);
        device.setDisksName(new ArrayList<>(List.of(disk)));
        device.setDisksFill(new ArrayList<>(List.of(fill)));
        device.setDisksFreeSize(new ArrayList<>(List.of(2000000000L)));
    }

    @Test
    public void trustedRowShowsTheStatusAndItsButtonsAndMenusAct() throws Exception {
        Peer peer = trustedPeer("Office PC", "4");
        Device device = DeviceManager.getInstance().findAuthorizedDevice(peer.id);
        status(device, 55f, 40f, "C", 70);
        DeviceManager.getInstance().setShowActions(peer.id, true);
        DeviceManager.getInstance().setEnabledToReceiveRemoteControl(peer.id, true);
        DeviceManager.getInstance().notifyTrustedChanged();
        View row = row(1, "devicesAuthorizedRecycler", "deviceAuthorizedName", "Office PC");
        waitUntil("the battery shows", () -> "55%".contentEquals(((TextView) find(row, "deviceAuthorizedBatteryText")).getText()));
        assertEquals("C 70%", ((TextView) find(row, "deviceAuthorizedDisk1Text")).getText().toString());
        assertEquals("40°C", ((TextView) find(row, "deviceAuthorizedTemperatureText")).getText().toString());
        assertTrue(((TextView) find(row, "deviceAuthorizedStatusString")).getText().toString().startsWith("127.0.0.1"));

        find(row, "deviceAuthorizedName").performClick();
        Intent details = nextStarted();
        assertEquals(DeviceActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(peer.id, details.getStringExtra("deviceId"));
        find(row, "deviceAuthorizedSendFile").performClick();
        assertEquals(FileBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        find(row, "deviceAuthorizedSendFile").performLongClick();
        clickMenu("menuActionSendPhoto");
        Intent files = nextStarted();
        assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("photo", files.getStringExtra("type"));

        find(row, "deviceAuthorizedDots").performClick();
        clickMenu("menuActionPoke");
        awaitPacket(peer, "<poke>");
        find(row, "deviceAuthorizedDots").performClick();
        clickMenu("menuActionAlarm");
        awaitPacket(peer, "<alarm>");
        find(row, "deviceAuthorizedDots").performClick();
        clickMenu("menuActionDevice");
        assertEquals("show_tab_settings", nextStarted().getStringExtra("show_tab_key"));
        find(row, "deviceAuthorizedName").performLongClick();
        clickMenu("menuActionRemoteControl");
        assertEquals(RemoteControlActivity.class.getName(), nextStarted().getComponent().getClassName());

        find(row, "deviceAuthorizedSendMessage").performClick();
        idle(200);
        assertEquals(0, ((TabLayout) find(activity.getWindow().getDecorView(), "tabs")).getSelectedTabPosition());

        View again = row(1, "devicesAuthorizedRecycler", "deviceAuthorizedName", "Office PC");
        find(again, "deviceAuthorizedName").performLongClick();
        clickMenu("menuActionRemoveFromAuthorized");
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(DeviceManager.getInstance().isAuthorized(peer.id));
        find(again, "deviceAuthorizedName").performLongClick();
        clickMenu("menuActionRemoveFromAuthorized");
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the device is removed", () -> !DeviceManager.getInstance().isAuthorized(peer.id));
    }

    @Test
    public void otherDevicesRowPokesBlocksUnblocksAndAuthorizes() throws Exception {
        Peer peer = onlinePeer("Guest Laptop", "4");
        View row = row(2, "devicesUnauthorizedRecycler", "deviceUnauthorizedName", "Guest Laptop");
        find(row, "deviceUnauthorizedPoke").performClick();
        awaitPacket(peer, "<poke>");
        find(row, "deviceUnauthorizedSendFile").performClick();
        assertEquals(FileBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());

        find(row, "deviceUnauthorizedDots").performClick();
        clickMenu("menuActionBlock");
        waitUntil("the device is blocked", () -> DeviceManager.getInstance().isBanned(peer.id));
        View blocked = row(2, "devicesUnauthorizedRecycler", "deviceUnauthorizedName", "Guest Laptop");
        find(blocked, "deviceUnauthorizedDots").performClick();
        clickMenu("menuActionUnblock");
        waitUntil("the device is unblocked", () -> !DeviceManager.getInstance().isBanned(peer.id));

        View unblocked = row(2, "devicesUnauthorizedRecycler", "deviceUnauthorizedName", "Guest Laptop");
        find(unblocked, "deviceUnauthorizedDots").performClick();
        clickMenu("menuActionAddToAuthorized");
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the device is trusted", () -> DeviceManager.getInstance().isAuthorized(peer.id));
        waitUntil("its screen opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent screen = nextStarted();
        assertEquals(peer.id, screen.getStringExtra("deviceId"));
        assertEquals("show_tab_settings_on_add", screen.getStringExtra("show_tab_key"));
        assertEquals(1, ((TabLayout) find(activity.getWindow().getDecorView(), "tabs")).getSelectedTabPosition());
    }

    @Test
    public void infoTabShowsStatusInTheChosenUnitAndGatedCommandsGiveTheMessage() throws Exception {
        Peer peer = trustedPeer("Media PC", "4");
        Device device = DeviceManager.getInstance().findAuthorizedDevice(peer.id);
        status(device, 80f, 30f, "INT", 25);
        DeviceManager.getInstance().setEnabledToReceiveRemoteControl(peer.id, true);
        SettingsManager2.getInstance().getSettings().setTemperatureUnit(0);
        DeviceActivity screen = open(peer.id, null);
        View root = screen.getWindow().getDecorView();
        waitUntil("the info tab fills", () -> "80%".contentEquals(((TextView) find(root, "batteryLevel")).getText()));
        assertEquals("30°C", ((TextView) find(root, "temperature")).getText().toString());
        assertEquals("75%", ((TextView) find(root, "disk1FreeSpaceLevel")).getText().toString());

        find(root, "actionVolumeUp").performClick();
        idle(300);
        assertEquals(ResourceUtils.getString("action_not_allowed", screen), ShadowToast.getTextOfLatestToast());
        assertNull(peer.find("<remoteControl>"));

        SettingsManager2.getInstance().getSettings().setTemperatureUnit(1);
        DeviceActivity again = open(peer.id, null);
        waitUntil("the temperature shows in °F", () -> "86°F".contentEquals(((TextView) find(again.getWindow().getDecorView(), "temperature")).getText()));
        SettingsManager2.getInstance().getSettings().setTemperatureUnit(0);
    }

    @Test
    public void settingsSwitchesAskThenSaveAndSend() throws Exception {
        Peer peer = trustedPeer("Work PC", "4");
        DeviceManager.getInstance().setRemoteControl(peer.id, true);
        Device device = DeviceManager.getInstance().findAuthorizedDevice(peer.id);
        DeviceActivity screen = open(peer.id, "show_tab_settings");
        View root = screen.getWindow().getDecorView();

        SwitchCompat rc = find(root, "deviceAuthorizedRemoteControl");
        assertTrue(rc.isChecked());
        rc.performClick();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("No undoes the switch", rc.isChecked() && device.isRemoteControl());
        rc.performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(device.isRemoteControl());
        awaitPacket(peer, "<remoteControlDisabled>");

        SwitchCompat status = find(root, "deviceAuthorizedSendStatus");
        status.performClick();
        assertFalse("turning status on is behind the purchase gate", status.isChecked() || device.isSendStatus());
        assertEquals(ResourceUtils.getString("full_version_required", screen), ShadowToast.getTextOfLatestToast());

        SwitchCompat receiveClipboard = find(root, "deviceAuthorizedReceiveClipboard");
        receiveClipboard.performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(receiveClipboard.isChecked(), device.isReceiveClipboard());
        assertTrue(device.isReceiveClipboard());

        SwitchCompat sendPhone = find(root, "deviceAuthorizedSendPhoneAndSMS");
        sendPhone.performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("sending phone and SMS is saved", device::isSendPhoneAndSMS);
    }

    @Test
    public void batteryLimitsNameAndAddressesAreSavedAndBackSavesThem() throws Exception {
        Peer peer = trustedPeer("Lab PC", "4");
        Device device = DeviceManager.getInstance().findAuthorizedDevice(peer.id);
        DeviceActivity screen = open(peer.id, "show_tab_settings");
        View root = screen.getWindow().getDecorView();

        SwitchCompat alert = find(root, "deviceAuthorizedBatteryLevelAlert");
        alert.performClick();
        assertTrue(device.isBatteryLevelAlert());
        assertEquals(View.VISIBLE, find(root, "deviceAuthorizedBatteryLevelAlertPanel").getVisibility());
        Spinner more = find(root, "deviceAuthorizedBatteryLevelAlertMore");
        Spinner less = find(root, "deviceAuthorizedBatteryLevelAlertLess");
        int thirty = indexOf(more, "30");
        more.setSelection(thirty);
        waitUntil("the upper limit is saved", () -> device.getBatteryLevelAlertMore() == 30);
        less.setSelection(indexOf(less, "40"));
        waitUntil("the lower limit is saved and the upper kept above it",
                () -> device.getBatteryLevelAlertLess() == 40 && device.getBatteryLevelAlertMore() == 45);

        ((TextView) find(root, "deviceNameText")).setText("Lab computer");
        ((TextView) find(root, "internalIP")).setText("127.0.0.1");
        ((TextView) find(root, "directInternetIP")).setText("127.0.0.2");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals("Lab computer", device.getEditedName());
        assertEquals("127.0.0.1", device.getInternalIP());
        assertEquals("127.0.0.2", device.getDirectInternetIP());
    }

    private static int indexOf(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (String.valueOf(spinner.getAdapter().getItem(i)).trim().startsWith(label)) {
                return i;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    @Test
    public void renewKeysDropsThePeersKey() throws Exception {
        Device old = new Device();
        old.setId("!old" + System.nanoTime());
        old.setName("Old PC");
        old.setDeviceType("4");
        DeviceManager2.getInstance().getMyDevice().getKeys().put(old.getId(), new Keys());
        DeviceManager.getInstance().authorize(old);
        DeviceActivity screen = open(old.getId(), "show_tab_settings");
        View root = screen.getWindow().getDecorView();
        assertEquals(View.VISIBLE, find(root, "renewKeysContainer").getVisibility());

        find(root, "renewKeys").performClick();
        assertFalse(DeviceManager2.getInstance().getMyDevice().getKeys().containsKey(old.getId()));
        assertEquals(View.VISIBLE, find(root, "renewKeysHelp").getVisibility());
        assertTrue(((TextView) find(root, "renewKeysHelp")).getText().toString().contains("Old PC"));
    }

    @Test
    public void tabsFollowTheDeviceAndTheMenuDeletesItsMessages() throws Exception {
        Peer plain = trustedPeer("Plain PC", "4");
        DeviceActivity screen = open(plain.id, null);
        assertEquals("messages and settings", 2, ((TabLayout) find(screen.getWindow().getDecorView(), "tabs")).getTabCount());

        Peer phone = trustedPeer("Phone", "2");
        DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(phone.id, true);
        DeviceManager.getInstance().setReceivePhoneAndSMS(phone.id, true);
        DeviceManager.getInstance().findAuthorizedDevice(phone.id).setBatteryLevel(50f);
        DeviceActivity full = open(phone.id, null);
        assertEquals("messages, SMS, info and settings", 4, ((TabLayout) find(full.getWindow().getDecorView(), "tabs")).getTabCount());
        assertNotNull(full.getTabsController().getSmsTab());

        peerSendsText(plain, "hello one");
        waitUntil("the message is kept", () -> MessageManager.getInstance().getMessages().stream().anyMatch(m -> plain.id.equals(m.getDeviceId())));
        DeviceActivity again = open(plain.id, null);
        waitUntil("the messages tab is ready", () -> again.getTabsController().getMessagesTab().getMessageHelper() != null);
        again.getTabsController().onMenuItemClick(new RoboMenuItem(ResourceUtils.getViewId("menuActionDeleteAllMessages", again)));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the device's messages are deleted", () -> MessageManager.getInstance().getMessages().stream().noneMatch(m -> plain.id.equals(m.getDeviceId())));
    }

    private static void peerSendsText(Peer peer, String text) throws Exception {
        peer.send("<message><id>m" + System.nanoTime() + "</id><text>" + java.net.URLEncoder.encode(text, "UTF-8") + "</text><deviceId>" + peer.id
                + "</deviceId><deviceName>" + peer.name + "</deviceName><time>" + System.currentTimeMillis() + "</time></message>");
    }
}
