/*
 * Handles an open-in-browser message from an authorized device. The URL-decoded link is opened at
 * once when the device allows auto-open. In every case it is also saved as a received message
 * tagged with the sender, its display name and the sent time. setContext supplies the Android
 * Context that the auto-open passes on.
 */
package app.command;

import android.content.Context;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

public final class OpenInBrowserCommand {
	private static final OpenInBrowserCommand instance;
	
	/**
	 * Set through setContext and read under the lock in handle.
	 */
	protected Context context;
	
	private final String tag=OpenInBrowserCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new OpenInBrowserCommand();
	}	
	
	private OpenInBrowserCommand() {
		super();
	}
	
	public static OpenInBrowserCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		synchronized(lock) {
	    	try {
				if (message.contains("</openInBrowser>")) {
					String deviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					DeviceManager deviceManager=DeviceManager.getInstance();
					Device device=deviceManager.findAuthorizedDevice(deviceId);
					if (device != null) {
						String url=TextHelper.substringBetween(message, "<text>","</text>");
						url=URLDecoder.decode(url,"UTF-8");
						if (device.isAutoOpenLink()) {
							AppUtils.openUrl(url, context);
						}
						MyMessage mm=new MyMessage();
						mm.setText(url);
						String id=AppUtils.generateId();
						mm.setId(id);
						mm.setDeviceId(deviceId);
						mm.setDeviceName(deviceManager.getDisplayName(deviceId));
						// Received time is when this side got the link; the time set below is the
						// sender's, parsed from the message.
						mm.setReceivedTime(new Date());
						mm.setType(Constants.PokeKind.Other.getCode());
						String timeS=TextHelper.substringBetween(message,"<time>","</time>");
						// An unparsable time, such as abc, falls back to now.
						try {
							long timeL=Long.parseLong(timeS);
							Date time=new Date(timeL);
							mm.setTime(time);
						}
						catch (Throwable t) {mm.setTime(new Date());}			
						
						MessageManager messageManager=MessageManager.getInstance();
						// Not opened automatically, so the message is flagged for the user
						messageManager.addReceivedMessage(mm, socket.getInetAddress(), device.getPort(), !device.isAutoOpenLink());
					}
				}    		
			}
			catch (Throwable t) {Logger.error(tag, "digest",t);}
		}
	}

	public void setContext(Context context) {
		// Only the first non-null context sticks; once one is set, later calls change nothing.
		if (this.context==null) {
			synchronized(lock) {
				this.context=context;
			}
		}
	}
}
