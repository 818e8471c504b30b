/*
 * Builds an encrypted request to send an SMS or MMS from the message's address, body, SIM id and
 * MMS flag, with the current time and this device's id and name. The fields are rendered into a
 * template, encoded as UTF-8, and wrapped by MessageCrypto.buildContainer with the given key.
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
import net.telrovex.sms.MySMS;

public final class SmsSendMessage {

    private Context context;

    private String key;

    private MySMS sms;

    public SmsSendMessage(MySMS sms, String key, Context context) {
        this.sms = sms;
        this.key = key;
        this.context = context;
    }

    public byte[] buildEncryptedMessage() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice currentDevice = DeviceManager2.getInstance().getMyDevice();
        HashMap<String, Object> map = new HashMap<>();
        // Address and body are inserted as given, without URL encoding, unlike the device name.
        map.put("ADDRESS", sms.getAddress());
        map.put("BODY", sms.getBody());
        // The SIM id goes into the map as whatever getSimId returns.
        map.put("SIM_ID", sms.getSimId());
        // The MMS flag is written as "1" or "0" rather than as a boolean.
        map.put("IS_MMS", sms.isMMS() ? "1" : "0");
        // Epoch milliseconds at build time.
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", currentDevice.getId());
        map.put("DEVICE_NAME", URLEncoder.encode(currentDevice.getName(), "UTF-8"));

        byte[] message = new TemplateParser().render(
                "<smsSend>" +
                        "<address><?ADDRESS?></address>" +
                        "<body><?BODY?></body>" +
                        "<simId><?SIM_ID?></simId>" +
                        "<isMMS><?IS_MMS?></isMMS>" +
                        "<deviceId><?DEVICE_ID?></deviceId>" +
                        "<deviceName><?DEVICE_NAME?></deviceName>" +
                        "<time><?TIME?></time>" +
                        "</smsSend>",
                map).getBytes("UTF-8");
        // Sealed with the sender's id and the given key.
        return MessageCrypto.buildContainer(currentDevice.getId(), key, message, context);
    }
}
