/*
 * Deletes chosen SMS for a paired device. The idList text from an smsDelete message is passed
 * unparsed, together with the device id, to the SMS service, but only when that device is
 * authorized. Calls are serialized on the single instance and errors are logged.
 */
package app.command;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.sms.SmsService;

public final class SmsDeleteCommand {
	private static final SmsDeleteCommand instance;
	
	private final String tag=SmsDeleteCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new SmsDeleteCommand();
	}	
	
	private SmsDeleteCommand() {
		super();
	}
	
	public static SmsDeleteCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		synchronized(lock) {
	    	try {
				if (message.contains("</smsDelete>")) {
					String deviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					Device device=DeviceManager.getInstance().findAuthorizedDevice(deviceId);
					if (device != null) {
						// No parsing happens here; the raw text between the idList tags goes
						// straight to deleteSms.
						String idList=TextHelper.substringBetween(message, "<idList>","</idList>");
						SmsService smsService=SmsService.getInstance();
						smsService.deleteSms(idList, deviceId);
					}
				}	    		
			}
			catch (Throwable t) {Logger.error(tag, "digest", t);}		
		}
	}
}
