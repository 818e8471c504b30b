package net.telrovex.sms;

import android.content.Context;

import app.base.AppContext;
import app.files.ContainerStorage;
import app.protocol.messages.SmsSendMessage;
import app.protocol.messages.SmsDeleteMessage;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.DeviceSmsController;
import net.telrovex.activity.SmsFragment;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.AppUtils;

/**
 * Process-wide singleton that keeps SMS lists per device id and persists them as one container
 * under containerKey. Every public method except init blocks until init has run.
 */
public final class SmsCache {
    private final String TAG = SmsCache.class.getName();

    private static final SmsCache INSTANCE = new SmsCache();

    private SMSContainer container;

    private HashMap<String, List<MySMS>> smsByDevice;

    protected Context context;

    private volatile boolean ready = false;
    /**
     * lock guards the map and every save. setAllSms also synchronizes on the instance.
     */
    private final StringBuilder lock = new StringBuilder(0);

    private String containerKey = "sms_container";

    private SmsCache() {
    }

    public static SmsCache getInstance() {
        return INSTANCE;
    }

    private SMSContainer loadContainer() {
        return (SMSContainer) ContainerStorage.load(containerKey, null, context);
    }

    private void saveContainer() {
        synchronized (lock) {
            ContainerStorage.save(container, containerKey, null, context);
        }
    }

    private void refreshSmsView() {
        DeviceActivity activity = (DeviceActivity) AppContext.getInstance().getTempActivity();
        if (activity != null) {
            SmsFragment smsFragment = activity.getTabsController().getSmsTab();
            if (smsFragment != null) {
                DeviceSmsController smsManager = smsFragment.getSmsManager();
                if (smsManager != null) {
                    smsManager.onRefreshComplete();
                }
            }
        }
    }

    /**
     * Spins in 10 ms steps with no timeout, so a call made before init never returns unless
     * another thread runs init.
     */
    private void waitUntilReady() {
        while (!ready) {
            try {
                Thread.sleep(10);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Removes the given ids from the device's cached list, or drops the whole list when all is
     * true. It then saves, refreshes the view, and asks the device to delete the same ids. Nothing
     * happens unless the device is authorized, has an IP and has a cached list.
     */
    public void deleteSms(String deviceId, List<String> ids, boolean all) {
        waitUntilReady();

        try {
            synchronized (lock) {
                Device d = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                if (d != null && d.getIp() != null) {
                    List<MySMS> sms = getSms(deviceId);
                    if (sms != null) {
                        if (!all) {
                            for (int i = 0; i < sms.size(); i++) {
                                for (int j = 0; j < ids.size(); j++) {
                                    if (sms.get(i).getId().equals(ids.get(j))) {
                                        sms.remove(i);
                                        // Steps back so the element shifted into slot i is checked
                                        // too.
                                        --i;
                                        break;
                                    }
                                }
                            }
                        }

                        // An empty list is removed rather than kept, so getSms then returns null
                        // for that device.
                        if (sms.isEmpty() || all) {
                            smsByDevice.remove(deviceId);
                        }

                        saveContainer();

                        refreshSmsView();

                        byte[] request = new SmsDeleteMessage(ids, d.getId(), context).build();
                        AppUtils.sendRequest(request, d.getId(), d.getIp(), d.getPort());
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "delete", e);
        }
    }

    /**
     * Returns the stored list itself, so changes made by callers change the cache.
     */
    public List<MySMS> getSms(String deviceId) {
        waitUntilReady();
        return smsByDevice.get(deviceId);
    }

    /**
     * Sends first, then appends the message to the local list under the device's own id, creating
     * the list if needed.
     */
    public void sendSmsToDevice(MySMS sms, String deviceId) {
        waitUntilReady();

        synchronized (lock) {
            try {
                Device d = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                if (d != null && d.getIp() != null) {
                    byte[] request = new SmsSendMessage(sms, d.getId(), context).buildEncryptedMessage();
                    AppUtils.sendRequest(request, d.getId(), d.getIp(), d.getPort());
                    List<MySMS> smsList = smsByDevice.get(d.getId());
                    if (smsList == null) {
                        smsList = new ArrayList<>();
                        smsByDevice.put(d.getId(), smsList);
                    }
                    smsList.add(sms);
                    saveContainer();
                    refreshSmsView();
                }
            } catch (Throwable ee) {
                Logger.error(TAG, "sendAndClose", ee);
            }
        }
    }

    /**
     * Replaces the device's list with smsList in its order. Where an id is already cached, the
     * cached object is reused so its local state survives. Cached messages absent from smsList are
     * dropped.
     */
    public synchronized void setAllSms(String deviceId, List<MySMS> smsList) {
        waitUntilReady();

        synchronized (lock) {
            try {
                Device d = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                if (d != null && d.isEnabledToReceivePhoneAndSMS()) {
                    List<MySMS> current = smsByDevice.get(deviceId);
                    if (current != null) {
                        boolean found;
                        List<MySMS> updated = new ArrayList<>();
                        for (int i = 0; i < smsList.size(); i++) {
                            MySMS newSms = smsList.get(i);
                            found = false;
                            int index = -1;
                            for (int j = 0; j < current.size(); j++) {
                                MySMS oldSms = current.get(j);
                                // Cached entries with a null id never match.
                                if (oldSms.getId() != null && oldSms.getId().equals(newSms.getId())) {
                                    found = true;
                                    index = j;
                                    break;
                                }
                            }
                            updated.add(found ? current.get(index) : smsList.get(i));
                        }
                        smsList = updated;
                    }
                    smsByDevice.put(deviceId, smsList);

                    saveContainer();

                    refreshSmsView();
                }
            } catch (Throwable e) {
                Logger.error(TAG, "setAll", e);
            }
        }
    }

    public void setAttachment(String partId, String partName, byte[] fileData, String deviceId) {
        waitUntilReady();

        try {
            Device d = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (d != null) {
                d.isEnabledToReceivePhoneAndSMS();
            }
        } catch (Throwable e) {
            Logger.error(TAG, "setAttachment", e);
        }
    }

    /**
     * ready is checked twice so that only the first call loads; the context of later calls is
     * ignored. If loading fails or nothing was saved, an empty container is created and saved
     * right away.
     */
    public void init(Context context) {
        if (!ready) {
            synchronized (lock) {
                if (!ready) {
                    this.context = context;
                    try {
                        container = loadContainer();
                    } catch (Throwable e) {
                        Logger.error(TAG, "setContext", e);
                    }

                    if (container == null) {
                        container = new SMSContainer();
                        HashMap<String, List<MySMS>> sms = new HashMap<>();
                        container.setSms(sms);
                        saveContainer();
                    }
                    smsByDevice = container.getSms();
                    ready = true;
                }
            }
        }
    }
}
