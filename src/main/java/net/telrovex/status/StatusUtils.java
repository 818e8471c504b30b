package net.telrovex.status;

import java.util.List;

import net.telrovex.device.Device;

/**
 * Copies a received disk list onto a Device.
 */
public final class StatusUtils {

    private StatusUtils() {
    }

    public static void setDisksName(Device device, List<String> disksName) {
        device.setDisksName(disksName);
    }

    public static void setDisksFill(Device device, List<Integer> disksFill) {
        device.setDisksFill(disksFill);
    }

    public static void setDisksFreeSize(Device device, List<Long> disksFreeSize) {
        device.setDisksFreeSize(disksFreeSize);
    }

    public static void setDisksTotalSize(Device device, List<Long> disksTotalSize) {
        device.setDisksTotalSize(disksTotalSize);
    }
}
