/*
 * Builds an encrypted dismiss message that names a notification by its my-id, together with the
 * current time and this device's id and name. The fields are rendered into a template as UTF-8
 * bytes and wrapped by MessageCrypto.buildContainer with the key.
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

public final class NotificationDismissMessage {

    private Context context;

    private String key;

    private String myId;

    /**
     * Takes key before myId, unlike the field order; the values are only stored.
     */
    public NotificationDismissMessage(String key, String myId, Context context) {
        this.myId = myId;
        this.key = key;
        this.context = context;
    }

    public byte[] buildEncryptedMessage() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice currentDevice = DeviceManager2.getInstance().getMyDevice();
        HashMap<String, Object> map = new HashMap<>();
        // The single-argument URLEncoder.encode uses the platform's default charset, whereas the
        // device name below is encoded explicitly as UTF-8.
        map.put("NOTIFICATION_MY_ID", URLEncoder.encode(myId));
        // Epoch milliseconds when the message is built.
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", currentDevice.getId());
        map.put("DEVICE_NAME", URLEncoder.encode(currentDevice.getName(), "UTF-8"));

        byte[] message = new TemplateParser().render(
                "<notificationDismiss>" +
                        "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
                        "<deviceId><?DEVICE_ID?></deviceId>" +
                        "<deviceName><?DEVICE_NAME?></deviceName>" +
                        "<time><?TIME?></time>" +
                        "</notificationDismiss>",
                map).getBytes("UTF-8");
        // Wraps the payload with the sender's id and the given key.
        return MessageCrypto.buildContainer(currentDevice.getId(), key, message, context);
    }
}
