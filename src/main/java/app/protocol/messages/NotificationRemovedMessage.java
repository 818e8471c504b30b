/*
 * Builds an encrypted notification-removed message from a notification's ids, app, title, ticker
 * and text, plus the current time and this device's id and name. The fields are rendered into a
 * template as UTF-8 and wrapped by MessageCrypto.buildContainer with the key.
 */
package app.protocol.messages;

import android.content.Context;

import app.util.TemplateParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.notification.MyNotification;

public final class NotificationRemovedMessage {

    private Context context;

    private String key;

    private MyNotification notification;

    public NotificationRemovedMessage(MyNotification notification, String key, Context context) {
        this.notification = notification;
        this.key = key;
        this.context = context;
    }

    public byte[] buildEncryptedMessage() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice currentDevice = DeviceManager2.getInstance().getMyDevice();
        HashMap<String, Object> map = new HashMap<>();
        // The numeric id is turned into a string by concatenation.
        map.put("NOTIFICATION_ID", "" + notification.getId());
        // A null my-id is replaced with an empty string on the notification object itself, so the
        // caller sees the change after this call.
        if (notification.getMyId() == null)
            notification.setMyId("");
        map.put("NOTIFICATION_MY_ID", URLEncoder.encode(notification.getMyId()));
        // Package and app name go into the map without URL encoding.
        map.put("APP_PACKAGE", notification.getPackageName());
        map.put("APP_NAME", notification.getAppName());
        // Title takes the notification's title first and falls back to the extra title; if both
        // are null, no TITLE entry is put in the map.
        if (notification.getTitle() != null)
            map.put("TITLE", URLEncoder.encode(notification.getTitle(), "UTF-8"));
        else if (notification.getExtraTitle() != null)
            map.put("TITLE", URLEncoder.encode(notification.getExtraTitle(), "UTF-8"));
        // Ticker and text are added only when present, each URL-encoded as UTF-8.
        if (notification.getTickerText() != null)
            map.put("TICKER", URLEncoder.encode(notification.getTickerText(), "UTF-8"));
        if (notification.getExtraText() != null)
            map.put("TEXT", URLEncoder.encode(notification.getExtraText(), "UTF-8"));
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", currentDevice.getId());
        map.put("DEVICE_NAME", URLEncoder.encode(currentDevice.getName(), "UTF-8"));

        byte[] message = new TemplateParser().render(
                "<notificationRemoved>" +
                        "<notificationId><?NOTIFICATION_ID?></notificationId>" +
                        "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
                        "<packageName><?APP_PACKAGE?></packageName>" +
                        "<appName><?APP_NAME?></appName>" +
                        "<title><?TITLE?></title>" +
                        "<ticker><?TICKER?></ticker>" +
                        "<text><?TEXT?></text>" +
                        "<deviceId><?DEVICE_ID?></deviceId>" +
                        "<deviceName><?DEVICE_NAME?></deviceName>" +
                        "<time><?TIME?></time>" +
                        "</notificationRemoved>",
                map).getBytes("UTF-8");
        // Sealed with the sender's id and the given key.
        return MessageCrypto.buildContainer(currentDevice.getId(), key, message, context);
    }
}
