/*
 * Handles an alarmStopped notice, which reports that an alarm was resolved, and forwards it to
 * AlarmController for display. The sender must first pass the usual checks: closing tag present,
 * not the local id, not banned, authorized and not rejecting alarms. Three more ids are then read
 * from the command and passed on. The lock serialises calls to the singleton, and every exception
 * is logged and swallowed.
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
 * Class that handles an alarm stopped command.
 */
public final class AlarmStoppedHandler {

    private static final AlarmStoppedHandler instance = new AlarmStoppedHandler();

    private final String className = AlarmStoppedHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private AlarmStoppedHandler() {
    }

    public static AlarmStoppedHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</alarmStopped>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    if (!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId()) && !DeviceManager.getInstance().isBanned(deviceId)) {
                        Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                        if (device != null && !device.isRejectAlarm()) {
                            String alarmId = TextHelper.substringBetween(command, "<alarmId>", "</alarmId>");
                            // These ids are separate from the sender's deviceId. The sender is
                            // used only for the permission checks above, while alarmDeviceId and
                            // alarmDeviceIdStopped are read from their own tags and passed through
                            // unchanged.
                            String alarmDeviceId = TextHelper.substringBetween(command, "<alarmDeviceId>", "</alarmDeviceId>");
                            String alarmDeviceIdStopped = TextHelper.substringBetween(command, "<alarmDeviceIdStopped>", "</alarmDeviceIdStopped>");
                            AlarmController.getInstance().showAlarmResolved(alarmId, alarmDeviceId, alarmDeviceIdStopped);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }
}
