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
import net.telrovex.utils.AppUtils;

public final class AppIconMessage {

    private byte[] iconData;
    private String packageName;
    private String key;
    private Context context;

    public AppIconMessage(String key, String packageName, byte[] iconData, Context context) {
        this.packageName = packageName;
        this.iconData = iconData;
        this.key = key;
        this.context = context;
    }

    public byte[] buildPacket() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("APP_PACKAGE", URLEncoder.encode(packageName));	
    	attributes.put("ICON_DATA", AppUtils.encodeBytes(iconData));
        attributes.put("TIME", (new Date()).getTime());
        attributes.put("DEVICE_ID", myDevice.getId());
        attributes.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        TemplateParser templateParserHandler = new TemplateParser();
        // the icon data is framed by start/end markers rather than a matching tag pair
        byte[] messageDataByteArray = 
                templateParserHandler.render("<appIcon>" +
                                             "<packageName><?APP_PACKAGE?></packageName>" +
                                             "<iconDataStart><?ICON_DATA?></iconDataEnd>" +
                                             "<deviceId><?DEVICE_ID?></deviceId>" +
                                             "<deviceName><?DEVICE_NAME?></deviceName>" +
                                             "<time><?TIME?></time>" +
                                             "</appIcon>", attributes).getBytes("UTF-8");
        byte[] packetDataGIP224 = MessageCrypto.buildContainer(myDevice.getId(), key, messageDataByteArray, context);
        return packetDataGIP224;
    }
}
