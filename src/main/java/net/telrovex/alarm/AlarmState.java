/*
 * Mutable record of one alarm used by AlarmController: sent alarms fill the target device list,
 * received ones the single sender id, and both keep the id of their notification.
 */
package net.telrovex.alarm;

import java.util.List;

public final class AlarmState {

    private String deviceId;
    private int notificationId;
    private List<String> deviceIds;

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
