package net.telrovex.status;

import java.io.Serializable;
import java.util.List;

/**
 * A device's status as StatusMessage carries it: battery level (percent, -1 unknown) and
 * charging, temperature (Celsius, -1 unknown) and per disk its name ("INT" internal, "SDC" SD
 * card), fill in percent, free and total bytes, the lists in the same order.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private float batteryLevel = -1;
    private boolean batteryCharging;
    private float temperature = -1;
    private List<String> disksName;
    private List<Integer> disksFill;
    private List<Long> disksFreeSize;
    private List<Long> disksTotalSize;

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
}
