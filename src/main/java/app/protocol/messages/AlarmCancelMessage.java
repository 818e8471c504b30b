/*
 * Builds an encrypted alarm-cancel message. It fills an XML-like template with the alarm id, the
 * current time, and this device's id and name, encodes the result as UTF-8, and wraps it with
 * MessageCrypto.buildContainer under the given key.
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

public final class AlarmCancelMessage {

    private Context context;

    private String key;

    private String alarmId;

    /**
     * Only stores the values; the current device and time are read when buildEncryptedMessage
     * runs.
     */
    public AlarmCancelMessage(String alarmId, String key, Context context) {
        this.alarmId = alarmId;
        this.key = key;
        this.context = context;
    }

    public byte[] buildEncryptedMessage() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice currentDevice = DeviceManager2.getInstance().getMyDevice();
        HashMap<String, Object> map = new HashMap<>();
        map.put("ALARM_ID", alarmId);
        // Milliseconds since the epoch at the moment of building.
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", currentDevice.getId());
        // URL-encoded as UTF-8, so characters such as < or & in the name become percent escapes
        // and cannot break the markup; the alarm id goes in as given.
        map.put("DEVICE_NAME", URLEncoder.encode(currentDevice.getName(), "UTF-8"));

        byte[] message = new TemplateParser().render(
                "<alarmCancel>" +
                        "<alarmId><?ALARM_ID?></alarmId>" +
                        "<deviceId><?DEVICE_ID?></deviceId>" +
                        "<deviceName><?DEVICE_NAME?></deviceName>" +
                        "<time><?TIME?></time>" +
                        "</alarmCancel>",
                map).getBytes("UTF-8");
        return MessageCrypto.buildContainer(currentDevice.getId(), key, message, context);
    }
}
