package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.TemplateParser;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;

public final class PhoneAnswerMessage {

    private String key;
    private Context context;

    public PhoneAnswerMessage(String key, Context context) {
        this.key = key;
        this.context = context;
    }

    public byte[] buildPacket() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("TIME", (new Date()).getTime());
        attributes.put("DEVICE_ID", myDevice.getId());
        attributes.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        TemplateParser templateParserHandler = new TemplateParser();
        byte[] messageDataByteArray = 
                templateParserHandler.render("<phoneAnswer>" +
                                             "<deviceId><?DEVICE_ID?></deviceId>" +
                                             "<deviceName><?DEVICE_NAME?></deviceName>" +
                                             "<time><?TIME?></time>" +
                                             "</phoneAnswer>", attributes).getBytes("UTF-8");
        byte[] packetDataGIP224 = MessageCrypto.buildContainer(myDevice.getId(), key, messageDataByteArray, context);
        return packetDataGIP224;
    }
}
