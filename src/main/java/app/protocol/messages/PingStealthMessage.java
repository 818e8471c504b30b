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
 * Same fields as PingMessage under a pingStealth root; the result is packed only for a non-null
 * target that is not reachable.
 */
public final class PingStealthMessage {

     private String address;
     private Context context;
     private int port;

     public PingStealthMessage(String deviceId, Context context)
     {
        this.address = deviceId;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<pingStealth>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<deviceType><?DEVICE_TYPE?></deviceType>" +
                "<appVersion><?APP_VERSION?></appVersion>" +
                "<myPort><?MY_PORT?></myPort>" +
                "<time><?TIME?></time>" +
                "<deviceIdEnc><?DEVICE_ID_ENCRYPTED?></deviceIdEnc>" +
                "</pingStealth>";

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
        // With a target address, this device's id is encrypted with the Keys stored for that
        // address. NO_WRAP Base64 keeps the result on one line inside the element. A blank address
        // leaves DEVICE_ID_ENCRYPTED out.
        if (!Strings.isBlank(address))
        {
            Keys keys = myDevice.getKeys().get(address);
            byte[] encryptedDeviceId = CryptoUtils.encrypt(keys, myDevice.getId().getBytes("UTF-8"));
            String encryptedDeviceIdStr = Base64.encodeToString(encryptedDeviceId, Base64.NO_WRAP);
            params.put("DEVICE_ID_ENCRYPTED", encryptedDeviceIdStr);
        }

        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");

        // With a null address, or with a target that DeviceManager reports as reachable, the
        // rendered bytes are returned without MessageCrypto.buildContainer.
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
