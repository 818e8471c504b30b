package net.telrovex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

import app.ui.ResourceUtils;
import net.telrovex.activity.MyClipboardHistoryActivity;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.device.DeviceManager2;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Controls that save and act, default folders, theme and language, the notification and history buttons. */
public class SettingTest extends SettingScreen {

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
