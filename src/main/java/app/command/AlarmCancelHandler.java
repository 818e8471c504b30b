/*
 * Cancels an alarm this device received earlier, when another device sends an alarmCancel command.
 * The single instance runs every call under its lock. handle checks for the closing tag and reads
 * the sender's deviceId. It drops commands that carry the local device's own id or a banned id,
 * then requires an authorized device that does not reject alarms before passing the alarmId to
 * AlarmController. Any failure is logged and swallowed, so the caller never sees an exception.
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
 * Class that handles an alarm cancel command.
 */
public final class AlarmCancelHandler {

    private static final AlarmCancelHandler instance = new AlarmCancelHandler();

    private final String className = AlarmCancelHandler.class.getName();
    /**
     * Plain object used only as a monitor; because the handler is a singleton, concurrent handle
     * calls run one at a time.
     */
    protected final StringBuilder lock = new StringBuilder();

    private AlarmCancelHandler() {
    }

    public static AlarmCancelHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</alarmCancel>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    if (!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId()) && !DeviceManager.getInstance().isBanned(deviceId)) {
                        Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                        if (device != null && !device.isRejectAlarm()) {
                            String alarmId = TextHelper.substringBetween(command, "<alarmId>", "</alarmId>");
                            AlarmController.getInstance().cancelReceivedAlarm(alarmId);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }
}
