package net.telrovex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import app.files.ContainerStorage;
import app.ui.ResourceUtils;
import net.telrovex.activity.MyClipboardHistoryActivity;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.maintenance.BackupManager;
import net.telrovex.message.MessageManager;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen: controls that save and act, backup and restore, folders, theme and language, buttons. */
public class SettingTest extends AppTest {

    private ActivityController<SettingActivity> screen;
    private SettingActivity settings;

    @Before
    public void openSettings() {
        // the drawer's "Settings" item
        activity.getMainScreen().handleAction(null, "action_settings");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(SettingActivity.class, opened).setup();
        settings = screen.get();
    }

    private <T extends View> T view(String name) {
        return settings.findViewById(ResourceUtils.getViewId(name, settings));
    }

    /** The settings as stored by the manager, read back from its storage. */
    private static Setting saved() {
        Context context = ReflectionHelpers.getField(SettingsManager2.getInstance(), "context");
        return (Setting) ContainerStorage.load("settings", null, context);
    }

    private void touchAndPick(String spinnerName, int position) {
        Spinner spinner = view(spinnerName);
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle(200);
    }

    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ListView listIn(View root) {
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

    /** Waits for the folder picker and picks the entry named name (a folder: then OK; a file: itself). */
    private static void pick(String name, boolean folder) {
        waitUntil("the picker opens", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && listIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listIn(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                if (folder) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return;
            }
        }
        throw new AssertionError("the picker lists no " + name);
    }

    @Test
    public void switchesSaveAndActAtOnce() throws Exception {
        Peer peer = trustedPeer("Desk", "4");
        View visible = view("visibleFromAuthorized");
        visible.performClick();
        assertEquals(!saved().isVisibleFromAuthorized(), !((android.widget.Checkable) visible).isChecked());

        View fromAll = view("messagesFromAllSwitch");
        if (((android.widget.Checkable) fromAll).isChecked()) {
            fromAll.performClick();
        }
        fromAll.performClick();
        assertTrue(saved().isMessagesFromAll());
        awaitPacket(peer, "<sendMeMessages>");

        RadioGroup unit = view("temperatureUnit");
        unit.check(ResourceUtils.getViewId("temperatureFahrenheit", settings));
        assertEquals(1, saved().getTemperatureUnit());
        unit.check(ResourceUtils.getViewId("temperatureCelsius", settings));
        assertEquals(0, saved().getTemperatureUnit());
    }

    @Test
    public void switchesThatTurnComponentsAndTheKeepAliveNotificationOnAndOff() {
        PackageManager pm = settings.getPackageManager();
        ComponentName alias = new ComponentName(settings, "net.telrovex.activity.FileBrowserActivityAlias");
        View hideIcon = view("hideFileBrowserIcon");
        hideIcon.performClick();
        boolean hidden = saved().isHideFileBrowserIcon();
        assertEquals(hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(alias));

        View internal = view("clipboardEnableInternal");
        internal.performClick();
        boolean on = saved().isClipboardEnableInternal();
        ComponentName copy = new ComponentName(settings, "net.telrovex.activity.MyClipboardCopyActivity");
        assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(copy));

        View keepAlive = view("keepAliveNotification");
        while (shadowOf(settings).getNextStartedService() != null) {
            // earlier starts
        }
        keepAlive.performClick();
        boolean shown = saved().isKeepAliveNotification();
        Intent service = shadowOf(settings).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        assertEquals(shown ? "keep_alive_show" : saved().isKeepAliveForeground() ? "keep_alive_foreground_close" : "keep_alive_close",
                service.getAction());
    }

    @Test
    public void deviceNameShowsInTheDrawerAndAShortPassphraseIsRefused() {
        EditText name = view("deviceNameText");
        name.setText("Kitchen tablet");
        assertEquals("Kitchen tablet", DeviceManager2.getInstance().getMyDevice().getName());
        TextView drawerName = activity.findViewById(ResourceUtils.getViewId("drawerDeviceName", activity));
        assertEquals("Kitchen tablet", drawerName.getText().toString());

        EditText passphrase = view("wifiHotspotPassphrase");
        passphrase.setText("longenough1");
        assertEquals("longenough1", saved().getHotspotPassphrase());
        passphrase.setText("short");
        assertEquals("The passphrase must be 8 to 63 characters long.", ShadowToast.getTextOfLatestToast());
        assertEquals("longenough1", saved().getHotspotPassphrase());
    }

    @Test
    public void backupWritesAFileAndRestoreBringsEverythingBack() throws Exception {
        Peer peer = trustedPeer("Backup", "4");
        MessageManager.getInstance().sendMessage("kept in the backup", peer.id);
        waitUntil("the message is listed", () -> MessageManager.getInstance().getMessages().stream()
                .anyMatch(m -> "kept in the backup".equals(m.getText())));
        SettingsManager2.getInstance().getSetting().setTemperatureUnit(1);
        SettingsManager2.getInstance().save();

        File folder = new File(BackupManager.getInstance().getBackupPath(settings));
        int before = folder.list().length;
        view("backup").performClick();
        waitUntil("the backup says where it is", () -> shows(settings.getWindow().getDecorView(), "Backup saved in " + folder.getAbsolutePath()));
        assertEquals(before + 1, folder.list().length);
        String file = folder.list()[0];

        DeviceManager.getInstance().removeAuthorized(DeviceManager.getInstance().findDevice(peer.id));
        waitUntil("the device is gone", () -> !DeviceManager.getInstance().isAuthorized(peer.id));
        MessageManager.getInstance().removeByDevice(peer.id);
        SettingsManager2.getInstance().getSetting().setTemperatureUnit(0);
        SettingsManager2.getInstance().save();

        view("restore").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(file, false);
        waitUntil("the screen reopens", () -> settings.isFinishing());
        Intent reopened = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(DeviceManager.getInstance().isAuthorized(peer.id));
        assertEquals(1, SettingsManager2.getInstance().getSetting().getTemperatureUnit());
        assertTrue(MessageManager.getInstance().getMessages().stream().anyMatch(m -> "kept in the backup".equals(m.getText())));
    }

    @Test
    public void eachDefaultFolderButtonPicksAndSavesAFolder() {
        String[] buttons = {"defaultFolder", "defaultFolderPhoto", "defaultFolderVideo", "defaultFolderAudio", "defaultFolderDocument"};
        File root = new File(settings.getFilesDir(), "pick");
        for (String button : buttons) {
            assertTrue(new File(root, button + "Target").mkdirs() || new File(root, button + "Target").isDirectory());
        }
        Setting setting = SettingsManager2.getInstance().getSetting();
        setting.setDefaultFolderPath(root.getAbsolutePath());
        setting.setDefaultFolderPhotoPath(root.getAbsolutePath());
        setting.setDefaultFolderVideoPath(root.getAbsolutePath());
        setting.setDefaultFolderAudioPath(root.getAbsolutePath());
        setting.setDefaultFolderDocumentPath(root.getAbsolutePath());
        for (String button : buttons) {
            String target = new File(root, button + "Target").getAbsolutePath();
            view(button).performClick();
            pick(button + "Target", true);
            TextView label = view(button + "Path");
            waitUntil(button + " shows its folder", () -> target.equals(label.getText().toString()));
        }
        Setting stored = saved();
        assertEquals(new File(root, "defaultFolderTarget").getAbsolutePath(), stored.getDefaultFolderPath());
        assertEquals(new File(root, "defaultFolderPhotoTarget").getAbsolutePath(), stored.getDefaultFolderPhotoPath());
        assertEquals(new File(root, "defaultFolderVideoTarget").getAbsolutePath(), stored.getDefaultFolderVideoPath());
        assertEquals(new File(root, "defaultFolderAudioTarget").getAbsolutePath(), stored.getDefaultFolderAudioPath());
        assertEquals(new File(root, "defaultFolderDocumentTarget").getAbsolutePath(), stored.getDefaultFolderDocumentPath());
    }

    @Test
    public void themeAndLanguageChangeReopenTheScreenAndAPaidThemeAsksToBuy() {
        touchAndPick("themeSpinner", 1);
        assertEquals("dark", saved().getTheme());
        assertNotSame(settings, screen.get());

        settings = screen.get();
        touchAndPick("themeSpinner", 2);
        assertEquals("dark", saved().getTheme());
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(buy);
        assertEquals("Black theme", shadowOf(buy).getTitle().toString());

        touchAndPick("language", 0);
        assertEquals("en", saved().getLanguage());
        assertTrue(saved().isLanguageSetByUser());
        assertNotSame(settings, screen.get());
    }

    @Test
    public void notificationButtonsOpenTheirSettingsAndClipboardHistoryOpens() {
        view("action_notifications").performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        view("notifications_more_settings").performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        view("privateClipboardHistory").performClick();
        Intent history = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(MyClipboardHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertFalse((history.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
    }
}
