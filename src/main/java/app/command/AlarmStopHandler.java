/*
 * Stops an alarm this device sent when an alarmStop command arrives. The checks match the other
 * alarm handlers: the closing tag must be present, and the sender must not be the local device,
 * must not be banned, must be authorized and must not reject alarms. Calls are serialised by the
 * singleton's lock, and errors are logged without reaching the caller.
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
 * Class that handles an alarm stop command.
 */
public final class AlarmStopHandler {

    private static final AlarmStopHandler instance = new AlarmStopHandler();

    private final String className = AlarmStopHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private AlarmStopHandler() {
    }

    public static AlarmStopHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</alarmStop>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    if (!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId()) && !DeviceManager.getInstance().isBanned(deviceId)) {
                        Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                        if (device != null && !device.isRejectAlarm()) {
                            String alarmId = TextHelper.substringBetween(command, "<alarmId>", "</alarmId>");
                            // The sender id comes first and the alarm id second, the reverse of
                            // the order AlarmHandler passes to showReceivedAlarm; keep this order
                            // when editing.
                            AlarmController.getInstance().stopSentAlarm(deviceId, alarmId);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }
}
