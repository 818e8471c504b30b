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

/**
 * One MMS attachment for the device whose id was passed in, answering an smsAttachmentRequest. The
 * data is encoded as text and URL-encoded. It comes first, between smsAttachment tags, because
 * SmsAttachmentHandler reads everything between the first pair of them as the data; the message
 * id, part id and sender follow.
 */
public final class SmsAttachment {

     private String messageId;
     private String partId;
     private byte[] data;

     private String address;
     private Context context;

     public SmsAttachment(String messageId, String partId, byte[] data, String deviceId, Context context)
     {
        this.messageId = messageId;
        this.partId = partId;
        this.data = data;
        this.address = deviceId;
        this.context = context;
     }

    public byte[] build() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<smsAttachment><?DATA?></smsAttachment>" +
                "<id><?ID?></id>" +
                "<attachmentPartId><?PART_ID?></attachmentPartId>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DATA", URLEncoder.encode(AppUtils.encodeBytes(data), "UTF-8"));
        params.put("ID", messageId);
        params.put("PART_ID", partId);
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
