package net.telrovex.device;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A remote device as this device knows it: identity and address, the last status it sent
 * (battery, temperature, disks), and the per-device switches set on the device screen.
 * Kept in DeviceManager's lists and saved with them (DeviceContainer).
 */
public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String editedName;
    private String ip;
    private int port;
    private boolean online;
    private Date lastOnlineTime;
    private boolean banned;
    private String deviceType;
    private String appVersionNumber;
    private float batteryLevel = -1;
    private boolean batteryCharging;
    private float temperature = -1;
    private List<String> disksName;
    private List<Integer> disksFill;
    private List<Long> disksFreeSize;
    private List<Long> disksTotalSize;
    private boolean batteryLevelAlert;
    private int batteryLevelAlertLess;
    private int batteryLevelAlertMore;
    private boolean sendNotifications;
    private boolean receiveNotifications;
    private boolean autoFileIn;
    private boolean sendPhoneAndSMS;
    private boolean receivePhoneAndSMS;
    private boolean enabledToReceivePhoneAndSMS;
    private boolean enabledToReceiveRemoteControl;
    private boolean sendClipboard;
    private boolean receiveClipboard;
    private boolean sendStatus;
    private boolean remoteControl;
    private boolean autoOpenLink;
    private boolean rejectAlarm;
    private boolean defaultDevice;
    private boolean showActions;
    private boolean hasSMSPermission;
    private String commonEncryptedKey;
    private String internalIP;
    private String directInternetIP;
    private int directInternetPort;
    private boolean directInternetPortsExtend;
    private String lastKnownDirectInternetIp;
    private int lastKnownDirectInternetPort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEditedName() {
        return editedName;
    }

    public void setEditedName(String editedName) {
        this.editedName = editedName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Date getLastOnlineTime() {
        return lastOnlineTime;
    }

    public void setLastOnlineTime(Date lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAppVersionNumber() {
        return appVersionNumber;
    }

    public void setAppVersionNumber(String appVersionNumber) {
        this.appVersionNumber = appVersionNumber;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    public void setBatteryCharging(boolean batteryCharging) {
        this.batteryCharging = batteryCharging;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public List<String> getDisksName() {
        return disksName;
    }

    public void setDisksName(List<String> disksName) {
        this.disksName = disksName;
    }

    public List<Integer> getDisksFill() {
        return disksFill;
    }

    public void setDisksFill(List<Integer> disksFill) {
        this.disksFill = disksFill;
    }

    public List<Long> getDisksFreeSize() {
        return disksFreeSize;
    }

    public void setDisksFreeSize(List<Long> disksFreeSize) {
        this.disksFreeSize = disksFreeSize;
    }

    public List<Long> getDisksTotalSize() {
        return disksTotalSize;
    }

    public void setDisksTotalSize(List<Long> disksTotalSize) {
        this.disksTotalSize = disksTotalSize;
    }

    public boolean isBatteryLevelAlert() {
        return batteryLevelAlert;
    }

    public void setBatteryLevelAlert(boolean batteryLevelAlert) {
        this.batteryLevelAlert = batteryLevelAlert;
    }

    public int getBatteryLevelAlertLess() {
        return batteryLevelAlertLess;
    }

    public void setBatteryLevelAlertLess(int batteryLevelAlertLess) {
        this.batteryLevelAlertLess = batteryLevelAlertLess;
    }

    public int getBatteryLevelAlertMore() {
        return batteryLevelAlertMore;
    }

    public void setBatteryLevelAlertMore(int batteryLevelAlertMore) {
        this.batteryLevelAlertMore = batteryLevelAlertMore;
    }

    public boolean isSendNotifications() {
        return sendNotifications;
    }

    public void setSendNotifications(boolean sendNotifications) {
        this.sendNotifications = sendNotifications;
    }

    public boolean isReceiveNotifications() {
        return receiveNotifications;
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        this.receiveNotifications = receiveNotifications;
    }

    public boolean isAutoFileIn() {
        return autoFileIn;
    }

    public void setAutoFileIn(boolean autoFileIn) {
        this.autoFileIn = autoFileIn;
    }

    public boolean isSendPhoneAndSMS() {
        return sendPhoneAndSMS;
    }

    public void setSendPhoneAndSMS(boolean sendPhoneAndSMS) {
        this.sendPhoneAndSMS = sendPhoneAndSMS;
    }

    public boolean isReceivePhoneAndSMS() {
        return receivePhoneAndSMS;
    }

    public void setReceivePhoneAndSMS(boolean receivePhoneAndSMS) {
        this.receivePhoneAndSMS = receivePhoneAndSMS;
    }

    public boolean isEnabledToReceivePhoneAndSMS() {
        return enabledToReceivePhoneAndSMS;
    }

    public void setEnabledToReceivePhoneAndSMS(boolean enabledToReceivePhoneAndSMS) {
        this.enabledToReceivePhoneAndSMS = enabledToReceivePhoneAndSMS;
    }

    public boolean isEnabledToReceiveRemoteControl() {
        return enabledToReceiveRemoteControl;
    }

    public void setEnabledToReceiveRemoteControl(boolean enabledToReceiveRemoteControl) {
        this.enabledToReceiveRemoteControl = enabledToReceiveRemoteControl;
    }

    public boolean isSendClipboard() {
        return sendClipboard;
    }

    public void setSendClipboard(boolean sendClipboard) {
        this.sendClipboard = sendClipboard;
    }

    public boolean isReceiveClipboard() {
        return receiveClipboard;
    }

    public void setReceiveClipboard(boolean receiveClipboard) {
        this.receiveClipboard = receiveClipboard;
    }

    public boolean isSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(boolean sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean isRemoteControl() {
        return remoteControl;
    }

    public void setRemoteControl(boolean remoteControl) {
        this.remoteControl = remoteControl;
    }

    public boolean isAutoOpenLink() {
        return autoOpenLink;
    }

    public void setAutoOpenLink(boolean autoOpenLink) {
        this.autoOpenLink = autoOpenLink;
    }

    public boolean isRejectAlarm() {
        return rejectAlarm;
    }

    public void setRejectAlarm(boolean rejectAlarm) {
        this.rejectAlarm = rejectAlarm;
    }

    public boolean isDefaultDevice() {
        return defaultDevice;
    }

    public void setDefaultDevice(boolean defaultDevice) {
        this.defaultDevice = defaultDevice;
    }

    public boolean isShowActions() {
        return showActions;
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    public boolean hasSMSPermission() {
        return hasSMSPermission;
    }

    public void setHasSMSPermission(boolean hasSMSPermission) {
        this.hasSMSPermission = hasSMSPermission;
    }

    public String getCommonEncryptedKey() {
        return commonEncryptedKey;
    }

    public void setCommonEncryptedKey(String commonEncryptedKey) {
        this.commonEncryptedKey = commonEncryptedKey;
    }

    public String getInternalIP() {
        return internalIP;
    }

    public void setInternalIP(String internalIP) {
        this.internalIP = internalIP;
    }

    public String getDirectInternetIP() {
        return directInternetIP;
    }

    public void setDirectInternetIP(String directInternetIP) {
        this.directInternetIP = directInternetIP;
    }

    public int getDirectInternetPort() {
        return directInternetPort;
    }

    public void setDirectInternetPort(int directInternetPort) {
        this.directInternetPort = directInternetPort;
    }

    public boolean isDirectInternetPortsExtend() {
        return directInternetPortsExtend;
    }

    public void setDirectInternetPortsExtend(boolean directInternetPortsExtend) {
        this.directInternetPortsExtend = directInternetPortsExtend;
    }

    public String getLastKnownDirectInternetIp() {
        return lastKnownDirectInternetIp;
    }

    public void setLastKnownDirectInternetIp(String lastKnownDirectInternetIp) {
        this.lastKnownDirectInternetIp = lastKnownDirectInternetIp;
    }

    public int getLastKnownDirectInternetPort() {
        return lastKnownDirectInternetPort;
    }

    public void setLastKnownDirectInternetPort(int lastKnownDirectInternetPort) {
        this.lastKnownDirectInternetPort = lastKnownDirectInternetPort;
    }
}

