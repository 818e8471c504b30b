/*
 * Turns a notification-removed message into a MyNotification and passes it to the settings manager
 * to dismiss. The sender must be an authorized device. Fields are pulled out tag by tag and the
 * text fields are URL-decoded. The time and the numeric id fall back to defaults when they cannot
 * be parsed. One instance serves all callers and errors are logged.
 */
package app.command;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationSettingsManager;

public final class NotificationRemovedCommand {
	private static final NotificationRemovedCommand instance;
	
	private final String tag=NotificationRemovedCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new NotificationRemovedCommand();
	}	
	
	private NotificationRemovedCommand() {
		super();
	}
	
	public static NotificationRemovedCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		synchronized(lock) {
	    	try {
				if (message.contains("</notificationRemoved>")) {
					MyNotification myNotification=new MyNotification();
					String deviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					// Unlike the dismiss and reply commands, only authorization is checked here,
					// not whether the device sends notifications.
					if (DeviceManager.getInstance().findAuthorizedDevice(deviceId) == null)
						return;
					myNotification.setDeviceId(deviceId);
					String deviceName=TextHelper.substringBetween(message, "<deviceName>","</deviceName>");
					// URLDecoder.decode throws on a null value, so a null deviceName, ticker,
					// title or text ends in the outer catch and nothing is dismissed.
					deviceName=URLDecoder.decode(deviceName, "UTF-8");
					myNotification.setDeviceName(deviceName);
					String packageName=TextHelper.substringBetween(message, "<packageName>","</packageName>");
					myNotification.setPackageName(packageName);
					String appName=TextHelper.substringBetween(message, "<appName>","</appName>");
					myNotification.setAppName(appName);
					String tickerText=TextHelper.substringBetween(message, "<ticker>","</ticker>");
					tickerText=URLDecoder.decode(tickerText, "UTF-8");
					myNotification.setTickerText(tickerText);
					String title=TextHelper.substringBetween(message, "<title>","</title>");
					title=URLDecoder.decode(title, "UTF-8");
					myNotification.setTitle(title);
					String text=TextHelper.substringBetween(message, "<text>","</text>");
					text=URLDecoder.decode(text, "UTF-8");
					myNotification.setExtraText(text);
					String myId=TextHelper.substringBetween(message, "<notificationMyId>", "</notificationMyId>");
					// The id alone is optional; when it is null, setMyId is simply skipped.
					if (myId != null) {
						myId=URLDecoder.decode(myId,"UTF-8");
						myNotification.setMyId(myId);
					}
					try {
						String timeS=TextHelper.substringBetween(message,"<time>","</time>");
						// A non-numeric value such as abc throws here, and the catch stamps the
						// current time instead.
						long timeL=Long.parseLong(timeS);
						Date time=new Date(timeL);
						myNotification.setTime(time);
					}
					catch (Throwable t) {myNotification.setTime(new Date());}
					try {
						String notificationId=TextHelper.substringBetween(message,"<notificationId>","</notificationId>");
						// Non-numbers, or values outside int range such as 3000000000, throw here
						// and the id becomes -1.
						int notificationIdInt=Integer.parseInt(notificationId);
						myNotification.setId(notificationIdInt);
					}
					catch (Throwable t) {myNotification.setId(-1);}

		        	NotificationSettingsManager notificationSettingsManager=NotificationSettingsManager.getInstance();
		        	notificationSettingsManager.dismissNotification(myNotification);
				}    		
			}
			catch (Throwable t) {Logger.error(tag, "digest", t);}
		}
	}
}
