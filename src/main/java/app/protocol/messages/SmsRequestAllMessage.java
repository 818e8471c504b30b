/*
 * Builds an encrypted request that carries only the sender's identity and the current time. This
 * device's id and URL-encoded name, plus epoch milliseconds, are rendered into a template, encoded
 * as UTF-8, and wrapped by MessageCrypto.buildContainer with the given key.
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

public final class SmsRequestAllMessage {

    private Context context;

    private String key;

    /**
     * Takes no payload beyond the key and the context.
     */
    public SmsRequestAllMessage(String key, Context context) {
        this.key = key;
        this.context = context;
    }

    public byte[] buildEncryptedMessage() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice currentDevice = DeviceManager2.getInstance().getMyDevice();
        HashMap<String, Object> map = new HashMap<>();
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", currentDevice.getId());
        // The name is percent-encoded as UTF-8, so markup characters in it cannot break the
        // template.
        map.put("DEVICE_NAME", URLEncoder.encode(currentDevice.getName(), "UTF-8"));

        byte[] message = new TemplateParser().render(
                "<smsRequestAll>" +
                        "<deviceId><?DEVICE_ID?></deviceId>" +
                        "<deviceName><?DEVICE_NAME?></deviceName>" +
                        "<time><?TIME?></time>" +
                        "</smsRequestAll>",
                map).getBytes("UTF-8");
        // The sender's id travels with the container as well as inside the payload.
        return MessageCrypto.buildContainer(currentDevice.getId(), key, message, context);
    }
}
