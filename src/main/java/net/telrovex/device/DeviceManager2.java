package net.telrovex.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.UUID;

import app.base.AppContext;
import app.files.ContainerStorage;
import app.util.Logger;
import net.telrovex.utils.AppUtils;

/**
 * Keeps this device (MyDevice): its id, name and per-peer keys are created on the first start,
 * saved under "my_device" and read back on every later start. Callers of LocalDeviceManager
 * and MyDeviceManager were pointed here; getMyDevice, getLocalDevice, getDevice and get are one method.
 */
public final class DeviceManager2 {

    private static final String TAG = DeviceManager2.class.getName();
    private static final String STORAGE_NAME = "my_device";

    private static final DeviceManager2 instance = new DeviceManager2();

    private Context context;
    private MyDevice myDevice;
    private boolean stored;

    private DeviceManager2() {
    }

    public static DeviceManager2 getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        load();
    }

    public synchronized MyDevice getMyDevice() {
        if (myDevice == null || !stored) {
            load();
        }
        return myDevice;
    }

    public MyDevice getLocalDevice() {
        return getMyDevice();
    }

    public MyDevice getDevice() {
        return getMyDevice();
    }

    public MyDevice get() {
        return getMyDevice();
    }

    public synchronized void save() {
        Context ctx = getContext();
        if (ctx != null && myDevice != null) {
            ContainerStorage.save(myDevice, STORAGE_NAME, null, ctx);
            stored = true;
        }
    }

    public void saveDevices() {
        save();
    }

    /**
     * Reads the saved device; the first time (nothing saved) a new id, name and DDNS key are made
     * and saved; a saved file that can't be read is first renamed to my_device.unreadable.
     * Without a context yet, a device made here is kept in memory and saved once a context is
     * known, unless one was saved before.
     */
    private void load() {
        Context ctx = getContext();
        if (ctx != null) {
            try {
                MyDevice saved = (MyDevice) ContainerStorage.load(STORAGE_NAME, null, ctx);
                if (saved != null) {
                    if (saved.getKeys() == null) {
                        saved.setKeys(new java.util.HashMap<String, Keys>());
                    }
                    myDevice = saved;
                    stored = true;
                    return;
                }
            } catch (Throwable t) {
                Logger.error(TAG, "load", t);
            }
            // a saved device that can't be read is kept aside, not written over by a new one
            File unreadable = new File(ctx.getFilesDir(), STORAGE_NAME);
            unreadable.renameTo(new File(unreadable.getPath() + ".unreadable"));
        }
        if (myDevice == null) {
            MyDevice device = new MyDevice();
            device.setId(UUID.randomUUID().toString());
            device.setName(Build.MODEL);
            device.setCommonEncryptionKey(AppUtils.randomString(16));
            myDevice = device;
        }
        save();
    }

    private Context getContext() {
        if (context == null) {
            Activity activity = AppContext.getInstance().getActivity();
            if (activity != null) {
                context = activity.getApplicationContext();
            }
        }
        return context;
    }
}
