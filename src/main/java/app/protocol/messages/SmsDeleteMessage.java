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
import net.telrovex.utils.AppUtils;
import java.util.List;

/**
 * Asks the device whose id was passed in to delete SMS/MMS, given as a comma-separated id list.
 */
public final class SmsDeleteMessage {

     private List<String> ids;

     private String address;
     private Context context;

     public SmsDeleteMessage(List<String> ids, String deviceId, Context context)
     {
        this.ids = ids;
        this.address = deviceId;
        this.context = context;
     }

    public byte[] build() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<smsDelete>" +
                "<idList><?ID_LIST?></idList>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</smsDelete>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ID_LIST", AppUtils.joinToString(ids));
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
