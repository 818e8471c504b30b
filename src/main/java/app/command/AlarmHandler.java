/*
 * Shows an alarm raised by another device when an alarm command arrives. handle runs under the
 * singleton's lock and requires the closing alarm tag. It ignores the local device's own id and
 * banned ids, then looks up the sender among authorized devices. Unless that device rejects
 * alarms, the alarmId and the sender id go to AlarmController. Exceptions are logged and not
 * rethrown.
 */
package app.command;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.alarm.AlarmController;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;

/**
 * Class that handles an alarm command.
 */
public final class AlarmHandler {

    private static final AlarmHandler instance = new AlarmHandler();

    private final String className = AlarmHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private AlarmHandler() {
    }

    public static AlarmHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</alarm>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    if (!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId()) && !DeviceManager.getInstance().isBanned(deviceId)) {
                        Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                        // A null lookup result means the sender is not an authorized device, so
                        // the alarm is dropped.
                        if (device != null && !device.isRejectAlarm()) {
                            String alarmId = TextHelper.substringBetween(command, "<alarmId>", "</alarmId>");
                            AlarmController.getInstance().showReceivedAlarm(alarmId, deviceId);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }
}
