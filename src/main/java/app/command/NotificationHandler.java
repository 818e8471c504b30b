package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrovex.device.Device;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationSettingsManager;

public final class NotificationHandler {
    private static final NotificationHandler instance = new NotificationHandler();

    private NotificationHandler() {
    }

    public static NotificationHandler getInstance() {
        return instance;
    }

    private final String tag = NotificationHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</notification>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    Device device = net.telrovex.device.DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                    boolean response = device != null;
                    if (response) {
                        response = device.isReceiveNotifications();
                    }
                    if (response) {
                        MyNotification notification = new MyNotification();
                        notification.setDeviceId(deviceId);
                        notification.setDeviceName(URLDecoder.decode(TextHelper.substringBetween(message,
                                "<deviceName>", "</deviceName>"), "UTF-8"));
                        notification.setPackageName(TextHelper.substringBetween(message,
                                "<packageName>", "</packageName>"));
                        notification.setAppName(TextHelper.substringBetween(message,
                                "<appName>", "</appName>"));
                        notification.setTickerText(URLDecoder.decode(TextHelper.substringBetween(message,
                                "<ticker>", "</ticker>"), "UTF-8"));
                        notification.setTitle(URLDecoder.decode(TextHelper.substringBetween(message,
                                "<title>", "</title>"), "UTF-8"));
                        notification.setExtraText(URLDecoder.decode(TextHelper.substringBetween(message,
                                "<text>", "</text>"), "UTF-8"));
                        String dialerStatus = TextHelper.substringBetween(message, "<isDialer>", "</isDialer>");
                        notification.setDialer(!"0".equals(dialerStatus));
                        notification.setSMS(!"0".equals(TextHelper.substringBetween(message, "<isSMS>", "</isSMS>")));
                        notification.setHaveReply("1".equals(TextHelper.substringBetween(message,
                                "<notificationHaveReply>", "</notificationHaveReply>")));
                        String text = TextHelper.substringBetween(message,
                                "<notificationActions>", "</notificationActions>");
                        if (text != null) {
                            String[] parts = text.split("<notificationAction>");
                            List<NotificationAction> actions = new ArrayList<>();
                            notification.setActions(actions);
                            for (int i = 0; i < parts.length; i++) {
                                String part = parts[i];
                                int idx = part.indexOf("<actionText>");
                                if (idx != -1) {
                                    String actionText = TextHelper.substringBetween(part,
                                            "<actionText>", "</actionText>");
                                    NotificationAction action = new NotificationAction();
                                    action.setText(actionText);
                                    actions.add(action);
                                }
                            }
                        }
                        String myId = TextHelper.substringBetween(message,
                                "<notificationMyId>", "</notificationMyId>");
                        if (myId != null) {
                            notification.setMyId(URLDecoder.decode(myId, "UTF-8"));
                        }
                        if (notification.isDialer()) {
                            notification.setDialerStatus(dialerStatus);
                        }
                        String sI = TextHelper.substringBetween(message, "<time>", "</time>");
                        try {
                            long i = Long.parseLong(sI);
                            notification.setTime(new Date(i));
                        }
                        catch (Throwable e) {
                            notification.setTime(new Date());
                        }
                        try {
                            notification.setId(Integer.parseInt(TextHelper.substringBetween(message,
                                    "<notificationId>", "</notificationId>")));
                        }
                        catch (Throwable e) {
                            notification.setId(-1);
                        }
                        NotificationSettingsManager.getInstance().handleNotification(notification);
                    }
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
