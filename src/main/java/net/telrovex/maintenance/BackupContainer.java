package net.telrovex.maintenance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.telrovex.clipboard.Clips;
import net.telrovex.device.DeviceContainer;
import net.telrovex.device.MyDevice;
import net.telrovex.message.MessageContainer;
import net.telrovex.message.MessageWaitContainer;
import net.telrovex.setting.Preference;
import net.telrovex.setting.Setting;

/**
 * What one backup file holds: this device (id, name and the keys of each paired device), the
 * stored device lists, messages and send queue, clips, both notification settings and the app
 * settings. A part that was never stored stays null and is not restored.
 */
public class BackupContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date created;
    private MyDevice myDevice;
    private DeviceContainer authorizedDevicesContainer;
    private DeviceContainer bannedDevicesContainer;
    private MessageContainer messages;
    private MessageWaitContainer messagesWait;
    private Clips clips;
    private ArrayList<HashMap<String, Object>> notificationSettings;
    private HashMap<String, Boolean> notificationSettingsOut;
    private Setting setting;
    private Preference preference;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public MyDevice getMyDevice() {
        return myDevice;
    }

    public void setMyDevice(MyDevice myDevice) {
        this.myDevice = myDevice;
    }

    public DeviceContainer getAuthorizedDevicesContainer() {
        return authorizedDevicesContainer;
    }

    public void setAuthorizedDevicesContainer(DeviceContainer authorizedDevicesContainer) {
        this.authorizedDevicesContainer = authorizedDevicesContainer;
    }

    public DeviceContainer getBannedDevicesContainer() {
        return bannedDevicesContainer;
    }

    public void setBannedDevicesContainer(DeviceContainer bannedDevicesContainer) {
        this.bannedDevicesContainer = bannedDevicesContainer;
    }

    public MessageContainer getMessages() {
        return messages;
    }

    public void setMessages(MessageContainer messages) {
        this.messages = messages;
    }

    public MessageWaitContainer getMessagesWait() {
        return messagesWait;
    }

    public void setMessagesWait(MessageWaitContainer messagesWait) {
        this.messagesWait = messagesWait;
    }

    public Clips getClips() {
        return clips;
    }

    public void setClips(Clips clips) {
        this.clips = clips;
    }

    public ArrayList<HashMap<String, Object>> getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(ArrayList<HashMap<String, Object>> notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    public HashMap<String, Boolean> getNotificationSettingsOut() {
        return notificationSettingsOut;
    }

    public void setNotificationSettingsOut(HashMap<String, Boolean> notificationSettingsOut) {
        this.notificationSettingsOut = notificationSettingsOut;
    }

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    public Preference getPreference() {
        return preference;
    }

    public void setPreference(Preference preference) {
        this.preference = preference;
    }
}
