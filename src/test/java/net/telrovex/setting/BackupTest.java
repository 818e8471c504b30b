package net.telrovex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import app.files.ContainerStorage;

import net.telrovex.activity.SettingActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.maintenance.BackupManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MessageWaitContainer;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Backup and restore, in a JVM of its own: the backup reads the stores of the Application the app started with. */
public class BackupTest extends SettingScreen {

    @Test
    public void backupWritesAFileAndRestoreBringsEverythingBack() throws Exception {
        Peer peer = trustedPeer("Backup", "4");
        MessageManager.getInstance().sendMessage("kept in the backup", peer.id);
        waitUntil("the message is listed", () -> MessageManager.getInstance().getMessages().stream()
                .anyMatch(m -> "kept in the backup".equals(m.getText())));
        String queued = stored("kept in the backup").getId();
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
        // the restored queue is the one stored, so it outlives a restart
        assertTrue(((MessageWaitContainer) ContainerStorage.load("messages_wait_container", null, appContext()))
                .getMessageList().containsKey(queued));
    }
}
