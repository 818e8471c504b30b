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
import net.telrovex.phone.PhonePermissions;
import net.telrovex.utils.AppUtils;

/**
 * Answers a ping with this device's id, name, type, app version and SMS permission state, plus a
 * port if one was set.
 */
public final class PingReplyMessage {

     private String address;
     private Context context;
     private int port;

     public PingReplyMessage(String deviceId, Context context)
     {
        this.address = deviceId;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<pingReply>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<deviceType><?DEVICE_TYPE?></deviceType>" +
                "<appVersion><?APP_VERSION?></appVersion>" +
                "<deviceHasSmsPerm><?DEVICE_HAS_SMS_PERM?></deviceHasSmsPerm>" +
                "<appVersion><?APP_VERSION?></appVersion>" +
                "<myPort><?MY_PORT?></myPort>" +
                "<time><?TIME?></time>" +
                "</pingReply>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        params.put("DEVICE_TYPE", AppUtils.getDeviceType());
        params.put("APP_VERSION", AppUtils.getAppVersion());
        // MY_PORT is supplied only after setPort has been called with a positive value. With the
        // default of 0 it stays out of the map.
        if (this.port > 0)
            params.put("MY_PORT", ""+port);
        // Reads the static PhonePermissions.hasSmsPermission flag when toBytes runs and sends it
        // as "1" or "0".
        params.put("DEVICE_HAS_SMS_PERM", PhonePermissions.hasSmsPermission ? "1" : "0");

        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");

        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }

    /**
     * Must be called before toBytes for the port to be included.
     */
    public void setPort(int port) {
        this.port = port;
    }
}
