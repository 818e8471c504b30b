package net.telrovex.status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

/**
 * Reads this device's status for StatusMessage: battery level and charging and the battery
 * temperature from the sticky ACTION_BATTERY_CHANGED broadcast, and the fill of the internal
 * storage ("INT") and of each removable storage ("SDC").
 */
public final class StatusManager {

    private static final String TAG = StatusManager.class.getName();

    private static final StatusManager instance = new StatusManager();

    private Context context;

    private StatusManager() {
    }

    public static StatusManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Status getStatus() {
        Status status = new Status();
        List<String> disksName = new ArrayList<>();
        List<Integer> disksFill = new ArrayList<>();
        List<Long> disksFreeSize = new ArrayList<>();
        List<Long> disksTotalSize = new ArrayList<>();
        status.setDisksName(disksName);
        status.setDisksFill(disksFill);
        status.setDisksFreeSize(disksFreeSize);
        status.setDisksTotalSize(disksTotalSize);
        if (context == null) {
            return status;
        }
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    status.setBatteryLevel(level * 100f / scale);
                }
                int plugged = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                status.setBatteryCharging(plugged == BatteryManager.BATTERY_STATUS_CHARGING || plugged == BatteryManager.BATTERY_STATUS_FULL);
                int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                if (temperature != Integer.MIN_VALUE) {
                    status.setTemperature(temperature / 10f);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "getStatus", t);
        }
        addDisk(status, "INT", Environment.getDataDirectory());
        try {
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                    addDisk(status, "SDC", dir);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "getStatus", t);
        }
        return status;
    }

    private void addDisk(Status status, String name, File dir) {
        try {
            StatFs statFs = new StatFs(dir.getPath());
            long total = statFs.getTotalBytes();
            long free = statFs.getAvailableBytes();
            if (total <= 0) {
                return;
            }
            status.getDisksName().add(name);
            status.getDisksFill().add((int) Math.round((total - free) * 100.0 / total));
            status.getDisksFreeSize().add(free);
            status.getDisksTotalSize().add(total);
        } catch (Throwable t) {
            Logger.error(TAG, "addDisk", t);
        }
    }
}
