/*
 * Handles a notification-dismiss message from a paired device. It reads the device id, and only
 * for an authorized device with notification sending turned on does it URL-decode the notification
 * id and ask the dispatcher to dismiss that notification. One shared instance serves every caller,
 * and any failure is logged instead of thrown.
 */
package app.command;

import java.net.Socket;
import java.net.URLDecoder;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.NotificationDispatcher;

public final class NotificationDismissCommand {
	private static final NotificationDismissCommand instance;
	
	private final String tag=NotificationDismissCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new NotificationDismissCommand();
	}	
	
	private NotificationDismissCommand() {
		super();
	}
	
	public static NotificationDismissCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		// Calls on this single instance run one at a time, while the other command classes each
		// hold their own lock.
		synchronized(lock) {
	    	try {
				if (message.contains("</notificationDismiss>")) {
					String deviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					Device device=DeviceManager.getInstance().findAuthorizedDevice(deviceId);
					if (device !=null && device.isSendNotifications()) {
						String myId=TextHelper.substringBetween(message, "<notificationMyId>", "</notificationMyId>");
						if (myId != null) {
							myId=URLDecoder.decode(myId, "UTF-8");
							NotificationDispatcher.getInstance().dismiss(myId);
						}
					}
				}    		
			}
			catch (Throwable t) {Logger.error(tag, "digest", t);}		
		}
	}
}
