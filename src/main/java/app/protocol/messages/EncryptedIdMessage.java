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

/**
 * Sends this device's common encryption key to the peer whose id was passed in, with no device
 * name.
 */
public final class EncryptedIdMessage {

     private String address;
     private Context context;
     private boolean isReply;

     public EncryptedIdMessage(String deviceId, boolean isReply, Context context)
     {
        this.address = deviceId;
        this.isReply = isReply;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<encryptedId>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<encryptedDeviceKey><?ENCRYPTED_DEVICE_KEY?></encryptedDeviceKey>" +
                "<isReply><?IS_REPLY?></isReply>" +
                "<time><?TIME?></time>" +
                "</encryptedId>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        // The value from getCommonEncryptionKey is inserted as it is, with no URL-encoding or
        // Base64 step in this method.
        params.put("ENCRYPTED_DEVICE_KEY", myDevice.getCommonEncryptionKey());
        // isReply is sent as "1" or "0", following the flag convention of the other messages.
        params.put("IS_REPLY", this.isReply ? "1" : "0");

        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        // Packing takes this device's id as sender and address as recipient.
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
