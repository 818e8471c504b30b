/*
 * Builds an encrypted reply to a notification from the reply text and the notification's my-id,
 * with the current time and this device's id and name. The fields are rendered into a template as
 * UTF-8 and wrapped by MessageCrypto.buildContainer with the key.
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

public final class NotificationReplyMessage {

    private Context context;

    private String key;

    private String text;

    private String myId;

    /**
     * Parameter order is text, key, myId, context; the values are only stored.
     */
    public NotificationReplyMessage(String text, String key, String myId, Context context) {
        this.text = text;
        this.myId = myId;
        this.key = key;
        this.context = context;
    }

    public byte[] buildEncryptedMessage() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice currentDevice = DeviceManager2.getInstance().getMyDevice();
        HashMap<String, Object> map = new HashMap<>();
        // Both my-id and reply text use single-argument URLEncoder.encode, which takes the
        // platform default charset, while the device name is encoded explicitly as UTF-8.
        map.put("NOTIFICATION_MY_ID", URLEncoder.encode(myId));
        map.put("TEXT", URLEncoder.encode(text));
        // Epoch milliseconds at build time.
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", currentDevice.getId());
        map.put("DEVICE_NAME", URLEncoder.encode(currentDevice.getName(), "UTF-8"));

        byte[] message = new TemplateParser().render(
                "<notificationReply>" +
                        "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
                        "<text><?TEXT?></text>" +
                        "<deviceId><?DEVICE_ID?></deviceId>" +
                        "<deviceName><?DEVICE_NAME?></deviceName>" +
                        "<time><?TIME?></time>" +
                        "</notificationReply>",
                map).getBytes("UTF-8");
        // Wrapped with the sender's id and the given key.
        return MessageCrypto.buildContainer(currentDevice.getId(), key, message, context);
    }
}
