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

/**
 * One remote input event for the device whose id was passed in: the text or code (t, URL-encoded),
 * whether it is a code rather than typed text (s), whether Enter commits it with Shift (c), and the
 * cursor position and length, or the pointer's x and y for a mouse code (x, y). Flags are "1" or
 * "0".
 */
public final class RemoteInputEventMessage {

     private String text;
     private boolean htmlText;
     private boolean shiftEnter;
     private int cursor;
     private int length;

     private String address;
     private Context context;

     public RemoteInputEventMessage(String text, boolean htmlText, boolean shiftEnter, int cursor, int length, String deviceId, Context context)
     {
        this.text = text;
        this.htmlText = htmlText;
        this.shiftEnter = shiftEnter;
        this.cursor = cursor;
        this.length = length;
        this.address = deviceId;
        this.context = context;
     }

    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        String base = "<rIE>" +
                "<t><?TEXT?></t>" +
                "<s><?IS_SPECIAL?></s>" +
                "<c><?IS_COMMIT?></c>" +
                "<x><?X?></x>" +
                "<y><?Y?></y>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</rIE>";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("TEXT", URLEncoder.encode(text, "UTF-8"));
        params.put("IS_SPECIAL", htmlText ? "1" : "0");
        params.put("IS_COMMIT", shiftEnter ? "1" : "0");
        params.put("X", cursor+"");
        params.put("Y", length+"");
        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);
    }
}
