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
 * Builds a poke message for one peer, carrying a generated id along with the sender's identity and
 * time.
 */
public final class PokeMessage {

     private String address;
     private Context context;

     public PokeMessage(String deviceId, Context context)
     {
         this.address = deviceId;
         this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<poke>" +
                "<id><?ID?></id>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</poke>";

        Map<String, Object> params = new HashMap<String, Object>();
        // A new id is generated on every toBytes call, not once per instance, so rebuilding the
        // same PokeMessage yields a different id.
        params.put("ID", AppUtils.generateId());
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        // Packing takes this device's id as sender and address as recipient.
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
