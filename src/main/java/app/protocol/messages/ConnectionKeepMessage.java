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

import app.util.Strings;
import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;

/**
 * Builds a connectionKeep message for one peer and packs it for the device whose id was passed to
 * the constructor.
 */
public final class ConnectionKeepMessage {

     private String connectionType;
     private String connectionId;
     private String address;
     private Context context;

     /**
      * The deviceId argument is stored as address, which is the target handed to
      * MessageCrypto.buildContainer.
      */
     public ConnectionKeepMessage(String deviceId, String connectionType, String connectionId, Context context)
     {
         this.address = deviceId;
         this.connectionType = connectionType;
         this.connectionId = connectionId;
         this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        // Each <?NAME?> placeholder is filled by TemplateParser from the params map below, so map
        // keys must match these names exactly.
        String base = "<connectionKeep>" +
                "<connectionType><?CONNECTION_TYPE?></connectionType>" +
                "<connectionId><?CONNECTION_ID?></connectionId>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</connectionKeep>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        // The device name is URL-encoded as UTF-8, so characters such as '<' or '&' reach the XML
        // as percent escapes; the receiver has to decode it.
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        params.put("CONNECTION_TYPE", connectionType);
        // A blank connection id leaves CONNECTION_ID out of the map, so TemplateParser decides
        // what the connectionId element then holds.
        if (!Strings.isBlank(connectionId))
            params.put("CONNECTION_ID", connectionId);
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
