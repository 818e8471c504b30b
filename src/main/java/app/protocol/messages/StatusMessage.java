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
import net.telrovex.status.Status;
import net.telrovex.utils.AppUtils;

public final class StatusMessage {

    private String key;
    private Status status;
    private Context context;

    public StatusMessage(String key, Status status, Context context) {
        this.key = key;
        this.status = status;
        this.context = context;
    }

	// digits after the decimal point of the float's text form, or "" if there is none
	private String decimalPart(float f) {
		String s = "" + f;
		String decimalPart = "";
		if(s.indexOf(".") != -1) {
			decimalPart = s.substring(s.indexOf(".") + 1);
		}
		return decimalPart;
	}

    public byte[] buildPacket() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("BATTERY_CHARGING", "" + status.isBatteryCharging());
        attributes.put("BATTERY_LEVEL", "" + (int) status.getBatteryLevel());
        attributes.put("BATTERY_LEVEL_DECIMAL", decimalPart(status.getBatteryLevel()));
        attributes.put("TEMPERATURE", "" + (int) status.getTemperature());
        attributes.put("TEMPERATURE_DECIMAL", decimalPart(status.getTemperature()));
        attributes.put("DISKS_NAME", URLEncoder.encode(AppUtils.joinToString(status.getDisksName()), "UTF-8"));	
		attributes.put("DISKS_FILL", AppUtils.joinToString(status.getDisksFill()));	
    	attributes.put("DISKS_FREE_SIZE", AppUtils.joinToString(status.getDisksFreeSize()));	
    	attributes.put("DISKS_TOTAL_SIZE", AppUtils.joinToString(status.getDisksTotalSize()));	
        attributes.put("TIME", (new Date()).getTime());
        attributes.put("DEVICE_ID", myDevice.getId());
        attributes.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        TemplateParser templateParserHandler = new TemplateParser();
        byte[] messageDataByteArray = 
                templateParserHandler.render("<status>" +
                                             "<batteryCharging><?BATTERY_CHARGING?></batteryCharging>" +
                                             "<batteryLevel><?BATTERY_LEVEL?></batteryLevel>" +
                                             "<batteryLevelDecimal><?BATTERY_LEVEL_DECIMAL?></batteryLevelDecimal>" +
                                             "<temperature><?TEMPERATURE?></temperature>" +
                                             "<temperatureDecimal><?TEMPERATURE_DECIMAL?></temperatureDecimal>" +
                                             "<disksName><?DISKS_NAME?></disksName>" +
                                             "<disksFill><?DISKS_FILL?></disksFill>" +
                                             "<disksFreeSize><?DISKS_FREE_SIZE?></disksFreeSize>" +
                                             "<disksTotalSize><?DISKS_TOTAL_SIZE?></disksTotalSize>" +
                                             "<deviceId><?DEVICE_ID?></deviceId>" +
                                             "<deviceName><?DEVICE_NAME?></deviceName>" +
                                             "<time><?TIME?></time>" +
                                             "</status>", attributes).getBytes("UTF-8");
        byte[] packetDataGIP224 = MessageCrypto.buildContainer(myDevice.getId(), key, messageDataByteArray, context);
        return packetDataGIP224;
    }
}
