/*
 * Builds an encrypted packet carrying clipboard text to one peer device. buildPacket URL-encodes
 * the text and the local device name, adds the local id and current time, and renders a clipboard
 * XML message. It then encrypts the message through MessageCrypto.buildContainer with the key kept
 * for targetDeviceId.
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

public final class ClipboardMessage {

    private String text;
    private String targetDeviceId;
    private Context context;

    public ClipboardMessage(String text, String targetDeviceId, Context context){
        this.text=text;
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
        // The text is URL-encoded like the name, so content such as '</text>' cannot end the
        // element early.
        map.put("TEXT", java.net.URLEncoder.encode(text,"UTF-8"));
        long dateAsLong = new Date().getTime();
        map.put("TIME", dateAsLong);
        map.put("DEVICE_ID", myDevice.getId());
        map.put("DEVICE_NAME", java.net.URLEncoder.encode(myDevice.getName(),"UTF-8"));
        String marshaledMessage = tp.render("<clipboard><text><?TEXT?></text><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></clipboard>",map);
        byte[] marshedData = marshaledMessage.getBytes("UTF-8");

        // The container header carries the local id as well, so that id appears both in clear in
        // the header and inside the encrypted message.
        return MessageCrypto.buildContainer(myDevice.getId(), this.targetDeviceId, marshedData, context);
    }
}
