package net.telrovex.maintenance;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.files.ContainerStorage;
import app.util.Logger;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.clipboard.Clips;
import net.telrovex.device.DeviceContainer;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.message.MessageContainer;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MessageWaitContainer;
import net.telrovex.notification.NotificationDispatcher;
import net.telrovex.notification.NotificationSettingsManager;
import net.telrovex.setting.SettingsManager2;

/**
 * Backs up the stored containers and settings into one file in the backup folder, and restores a
 * backup file: each part goes back through the manager that owns it, which saves it and tells its
 * screens. Containers are read under the names their managers store them with.
 */
public final class BackupManager {

    private static final String TAG = BackupManager.class.getName();
    private static final String BACKUP_FOLDER = "backup";
    private static final String BACKUP_PREFIX = "telrovex_backup_";
    private static final String BACKUP_EXTENSION = ".bak";

    private static final BackupManager instance = new BackupManager();

    private BackupManager() {
    }

    public static BackupManager getInstance() {
        return instance;
    }

    /**
     * The folder backups are written to: the app's external files folder, or its private one
     * when there is no external storage.
     */
    public String getBackupPath(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, BACKUP_FOLDER);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Writes a new backup file named after the current time. True when it was written.
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean backup(Activity activity) {
        Context context = activity.getApplicationContext();
        File target = null;
        try {
            BackupContainer container = new BackupContainer();
            container.setCreated(new Date());
            DeviceManager2.getInstance().save();
            container.setMyDevice(DeviceManager2.getInstance().getMyDevice());
            container.setAuthorizedDevicesContainer((DeviceContainer) ContainerStorage.load("authorized_device_container", null, context));
            container.setBannedDevicesContainer((DeviceContainer) ContainerStorage.load("banned_device_container", null, context));
            container.setMessages((MessageContainer) ContainerStorage.load("messages_container", null, context));
            container.setMessagesWait((MessageWaitContainer) ContainerStorage.load("messages_wait_container", null, context));
            container.setClips((Clips) ContainerStorage.load("clips_container", null, context));
            container.setNotificationSettings((ArrayList<HashMap<String, Object>>) ContainerStorage.load("notifications_settings", null, context));
            container.setNotificationSettingsOut((HashMap<String, Boolean>) ContainerStorage.load("notifications_settings_out", null, context));
            container.setSetting(SettingsManager2.getInstance().getSetting());
            container.setPreference(SettingsManager2.getInstance().getPreference());

            String name = BACKUP_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(container.getCreated()) + BACKUP_EXTENSION;
            target = new File(getBackupPath(context), name);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
                out.writeObject(container);
            }
            return true;
        } catch (Throwable t) {
            Logger.error(TAG, "backup", t);
            if (target != null) {
                target.delete();
            }
            return false;
        }
    }

    /**
     * Reads the backup file at path and puts each part it holds back. True when the file was a
     * backup and every part went back.
     */
    public synchronized boolean restore(String path, Context context) {
        BackupContainer container;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path))) {
            // A backup holds only the app's own classes and the Java types in them: no other class is made.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!desc.getName().matches("(\\[+L)?(net\\.telrovex|app|java\\.lang|java\\.util)\\..*|\\[+[ZBCSIJFD]")) {
                    throw new InvalidClassException(desc.getName(), "not in a backup");
                }
                return super.resolveClass(desc);
            }
        }) {
            Object read = in.readObject();
            if (!(read instanceof BackupContainer)) {
                return false;
            }
            container = (BackupContainer) read;
        } catch (Throwable t) {
            Logger.error(TAG, "restore", t);
            return false;
        }
        try {
            // Settings first: the managers below read them while they restore.
            if (container.getSetting() != null) {
                ContainerStorage.save(container.getSetting(), "settings", null, context);
                if (container.getPreference() != null) {
                    ContainerStorage.save(container.getPreference(), "preferences", null, context);
                }
                SettingsManager2.getInstance().load(context);
            }
            if (container.getMyDevice() != null) {
                ContainerStorage.save(container.getMyDevice(), "my_device", null, context);
                DeviceManager2.getInstance().init(context);
            }
            if (container.getAuthorizedDevicesContainer() != null && container.getAuthorizedDevicesContainer().get() != null) {
                if (container.getBannedDevicesContainer() == null || container.getBannedDevicesContainer().get() == null) {
                    DeviceContainer banned = new DeviceContainer();
                    banned.set(new ArrayList<>());
                    container.setBannedDevicesContainer(banned);
                }
                DeviceManager.getInstance().restoreFromBackup(container);
            }
            if (container.getMessages() != null && container.getMessages().getMessageList() != null) {
                if (container.getMessagesWait() == null || container.getMessagesWait().getMessageList() == null) {
                    MessageWaitContainer wait = new MessageWaitContainer();
                    wait.setMessageList(new LinkedHashMap<>());
                    container.setMessagesWait(wait);
                }
                MessageManager.getInstance().restoreFromBackup(container);
            }
            if (container.getClips() != null && container.getClips().getClips() != null) {
                ClipboardController.getInstance().loadFromBackup(container);
            }
            if (container.getNotificationSettings() != null) {
                NotificationSettingsManager.getInstance().restoreSettings(container);
            }
            if (container.getNotificationSettingsOut() != null) {
                NotificationDispatcher.getInstance().restoreSettings(container);
            }
            return true;
        } catch (Throwable t) {
            Logger.error(TAG, "restore", t);
            return false;
        }
    }
}
