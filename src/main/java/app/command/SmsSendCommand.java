/*
 * Sends an SMS or MMS on behalf of a paired device. From an smsSend message it takes the address,
 * body, SIM id and MMS flag, builds a MySMS and passes it with the sender's id to the SMS service.
 * Only authorized devices are served, calls are serialized, and errors are logged.
 */
package app.command;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SmsService;

public final class SmsSendCommand {
	private static final SmsSendCommand instance;
	
	private final String tag=SmsSendCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new SmsSendCommand();
	}	
	
	private SmsSendCommand() {
		super();
	}
	
	public static SmsSendCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		synchronized(lock) {
	    	try {
				if (message.contains("</smsSend>")) {
					String fromDeviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					Device device=DeviceManager.getInstance().findAuthorizedDevice(fromDeviceId);
					if (device != null) {
						// Fields are copied as raw text with no URL decoding, unlike the
						// notification commands.
						String address=TextHelper.substringBetween(message, "<address>", "</address>");
						String body=TextHelper.substringBetween(message, "<body>","</body>");
						String simId=TextHelper.substringBetween(message, "<simId>","</simId>");
						String isMMS=TextHelper.substringBetween(message, "<isMMS>","</isMMS>");
						MySMS sms=new MySMS();
						sms.setAddress(address);
						sms.setBody(body);
						sms.setSimId(simId);
						// Only the exact text 1 sets the MMS flag; any other value, or null, sets
						// it to false.
						sms.setMMS("1".equals(isMMS));
						SmsService smsService=SmsService.getInstance();
						smsService.sendAndClose(sms, fromDeviceId);
					}
				}    		
			}
			catch (Throwable t) {Logger.error(tag, "digest", t);}		
		}
	}
}
