/*
 * Builds the encrypted phoneMicOn packet for one peer device. buildPacket takes the local id,
 * URL-encoded name and current time, renders them into a phoneMicOn XML message, and converts it
 * to UTF-8. MessageCrypto.buildContainer then encrypts it with the key stored for targetDeviceId
 * and prefixes a plain header.
 */
package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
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

public final class PhoneMicOn {

    /**
     * Selects the peer key used for encryption; the sender's own id comes from DeviceManager2
     * instead.
     */
    private String targetDeviceId;
    private Context context;

    public PhoneMicOn(String targetDeviceId, Context context){
        this.targetDeviceId=targetDeviceId;
        this.context=context;
    }

    public byte[] buildPacket() throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        MyDevice myDevice= DeviceManager2.getInstance().getMyDevice();
        TemplateParser tp=new TemplateParser();

        Map<String, Object> map=new HashMap<String, Object>();
        long dateAsLong = new Date().getTime();
        map.put("TIME", dateAsLong);
        map.put("DEVICE_ID", myDevice.getId());
        map.put("DEVICE_NAME", java.net.URLEncoder.encode(myDevice.getName(),"UTF-8"));
        String marshaledMessage = tp.render("<phoneMicOn><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></phoneMicOn>",map);
        byte[] marshedData = marshaledMessage.getBytes("UTF-8");

        // Any failure in key lookup or encryption propagates as one of the declared exceptions.
        return MessageCrypto.buildContainer(myDevice.getId(), this.targetDeviceId, marshedData, context);
    }
}
