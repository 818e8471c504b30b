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
 * Sends one contact's image to a peer, keyed by the contact id.
 */
public final class ContactIconMessage {

    private String contactId;
    private byte iconData[];
    private String address;
    private Context context;

    /**
     * Unlike most messages here, the first argument is the target address and the second is the
     * contact id.
     */
    public ContactIconMessage(String address, String contactId, byte[] iconData, Context context)
    {
        this.contactId = contactId;
        this.iconData = iconData;
        this.address = address;
        this.context = context;
    }


    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<contactIcon>" +
                "<id><?CONTACT_ID?></id>" +
                "<iconDataStart><?ICON_DATA?></iconDataEnd>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</contactIcon>";

        Map<String, Object> params = new HashMap<String, Object>();

        // The contact id is URL-encoded before insertion, so characters that would break the XML
        // arrive as percent escapes.
        params.put("CONTACT_ID", URLEncoder.encode(contactId));
        // The raw image bytes are converted by AppUtils.encodeBytes before going into the
        // template, rather than being inserted as binary.
        params.put("ICON_DATA", AppUtils.encodeBytes(this.iconData));

        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));

        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");

        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
