/*
 * Responds to a statusRequest from another device. Under the lock, an authorized sender is passed
 * to DeviceManager as an online authorized device. An unauthorized sender is looked up among
 * unauthorized devices and passed to sendStatusToMonitoringDevice, but only when this device is in
 * monitoring mode. Any other sender is ignored, and errors are logged.
 */
package app.command;

import android.content.Context;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.DeviceUtils;

/**
 * Class that handles a status request.
 */
public final class StatusRequestHandler {

    private static final StatusRequestHandler instance = new StatusRequestHandler();
    protected Context context;
    private final String className = StatusRequestHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private StatusRequestHandler() {
    }

    public static StatusRequestHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</statusRequest>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    // The authorized branch is checked first, so in monitoring mode an authorized
                    // sender still takes it and never reaches sendStatusToMonitoringDevice.
                    if (DeviceManager.getInstance().isAuthorized(deviceId)) {
                        DeviceManager.getInstance().onAuthorizedDeviceOnline(DeviceManager.getInstance().findAuthorizedDevice(deviceId), false);
                    } else if (DeviceUtils.isMonitoringMode()){
                        DeviceManager.getInstance().sendStatusToMonitoringDevice(DeviceManager.getInstance().findUnauthorizedDevice(deviceId));
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * Only the first non-null context is kept; later calls leave it unchanged.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
