/*
 * Answers an smsRequestAll message. When the requesting device is authorized, the SMS service is
 * asked to send all messages to that device id. One instance serves all callers one at a time, and
 * errors are logged instead of passed back.
 */
package app.command;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.sms.SmsService;

public final class SmsRequestAllCommand {
	private static final SmsRequestAllCommand instance;
	
	private final String tag=SmsRequestAllCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new SmsRequestAllCommand();
	}	
	
	private SmsRequestAllCommand() {
		super();
	}
	
	public static SmsRequestAllCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		synchronized(lock) {
	    	try {
				if (message.contains("</smsRequestAll>")) {
					String deviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					Device device=DeviceManager.getInstance().findAuthorizedDevice(deviceId);
					// Unauthorized or unknown device ids get no reply at all.
					if (device != null) {
						SmsService smsService=SmsService.getInstance();
						smsService.sendAll(deviceId);
					}
				}    		
			}
			catch (Throwable t) {Logger.error(tag, "digest", t);}		
		}
	}
}
