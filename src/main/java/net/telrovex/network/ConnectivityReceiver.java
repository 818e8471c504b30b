package net.telrovex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger;

import net.telrovex.device.DeviceManager;

/**
 * Registered by AutoStarter for android.net.conn.CONNECTIVITY_CHANGE. A new network means new
 * addresses: every device goes offline, the kept connections are reset (both by
 * DeviceManager.reloadDevices) and a new discovery pass starts. The work runs on its own thread,
 * since both calls may wait for their managers to be ready.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private String logTag = ConnectivityReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceManager.getInstance().reloadDevices();
                    NetworkScanner.getInstance().start();
                } catch (Throwable t) {
                    Logger.error(logTag, "onReceive", t);
                }
            }
        }).start();
    }

}
