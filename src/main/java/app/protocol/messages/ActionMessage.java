package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;

/**
 * Asks the device whose id was passed in to run an action of one of its notifications. The
 * notification id and the action text are URL-encoded.
 */
public final class ActionMessage {

     private String notificationId;
     private String action;

     private String address;
     private Context context;

     public ActionMessage(String notificationId, String deviceId, String action, Context context)
     {
        this.notificationId = notificationId;
        this.action = action;
        this.address = deviceId;
        this.context = context;
     }

    public byte[] buildPacket() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<notificationAction>" +
                "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
                "<text><?TEXT?></text>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</notificationAction>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("NOTIFICATION_MY_ID", URLEncoder.encode(notificationId, "UTF-8"));
        params.put("TEXT", URLEncoder.encode(action, "UTF-8"));
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
