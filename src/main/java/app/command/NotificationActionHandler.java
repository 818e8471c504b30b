package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.net.URLDecoder;

import net.telrovex.device.Device;
import net.telrovex.notification.NotificationDispatcher;

public final class NotificationActionHandler {
    private static final NotificationActionHandler instance = new NotificationActionHandler();

    private NotificationActionHandler() {
    }

    public static NotificationActionHandler getInstance() {
        return instance;
    }

    private final String tag = NotificationActionHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</notificationAction>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    Device device = net.telrovex.device.DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                    boolean response = device != null;
                    if (response) {
                        response = device.isSendNotifications();
                    }
                    if (response) {
                        String myId = TextHelper.substringBetween(message,
                                "<notificationMyId>", "</notificationMyId>");
                        if (myId != null) {
                            myId = URLDecoder.decode(myId, "UTF-8");
                            String text = URLDecoder.decode(TextHelper.substringBetween(message,
                                    "<text>", "</text>"), "UTF-8");
                            NotificationDispatcher.getInstance().performAction(myId, text);
                        }
                    }
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
