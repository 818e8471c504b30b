package app.protocol.messages;

import android.content.Context;
import android.util.Base64;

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
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.CryptoUtils;

/**
 * Announces this device's id, name, type, app version and optional port, plus its id encrypted for
 * the target when one is given.
 */
public final class PingMessage {

     private String address;
     private Context context;
     private int port;

     public PingMessage(String deviceId, Context context)
     {
        this.address = deviceId;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<ping>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<deviceType><?DEVICE_TYPE?></deviceType>" +
                "<appVersion><?APP_VERSION?></appVersion>" +
                "<myPort><?MY_PORT?></myPort>" +
                "<time><?TIME?></time>" +
                "<deviceIdEnc><?DEVICE_ID_ENCRYPTED?></deviceIdEnc>" +
                "</ping>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        params.put("DEVICE_TYPE", AppUtils.getDeviceType());
        params.put("APP_VERSION", AppUtils.getAppVersion());
        // MY_PORT is sent only after setPort has been given a positive value; the default of 0
        // omits it.
        if (this.port > 0)
            params.put("MY_PORT", ""+port);
        // The id is encrypted with the Keys stored for this address and Base64-encoded without
        // line breaks, so it fits on one line in the XML. A blank address skips this, and
        // deviceIdEnc then gets no value from the map.
        if (!Strings.isBlank(address))
        {
            Keys keys = myDevice.getKeys().get(address);
            byte[] encryptedDeviceId = CryptoUtils.encrypt(keys, myDevice.getId().getBytes("UTF-8"));
            String encryptedDeviceIdStr = Base64.encodeToString(encryptedDeviceId, Base64.NO_WRAP);
            params.put("DEVICE_ID_ENCRYPTED", encryptedDeviceIdStr);
        }

        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");

        // A null address or a reachable target gets the rendered bytes unpacked. Any other address
        // goes through MessageCrypto.buildContainer.
        if (address == null || DeviceManager.getInstance().isReachable(address))
            return bytes;
        else
            return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }

    /**
     * Must be called before toBytes for MY_PORT to be included.
     */
    public void setPort(int port) {
        this.port = port;
    }
}
