/*
 * Rebuilds a paired device's SMS list from an sms message. The message is cut into item pieces,
 * each piece with an id becomes a MySMS filled from its tags, and the whole list is handed to the
 * SMS cache under that device id. Only authorized devices are served and calls are serialized on
 * the single instance. A failure while parsing is logged, and the cache is not written.
 */
package app.command;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SmsCache;
import net.telrovex.utils.AppUtils;

public final class SmsListCommand {
	private static final SmsListCommand instance;
	
	private final String tag=SmsListCommand.class.getName();
    protected final StringBuilder lock=new StringBuilder();
	
	static {
		instance=new SmsListCommand();
	}	
	
	private SmsListCommand() {
		super();
	}
	
	public static SmsListCommand getInstance() {
		return instance;
	}

	public void handle(String message, byte[] cachedContent, Socket socket) {
		synchronized(lock) {
	    	try {
				if (message.contains("</sms>")) {
					String deviceId=TextHelper.substringBetween(message, "<deviceId>","</deviceId>");
					DeviceManager deviceManager=DeviceManager.getInstance();
				    // The same device id is the key for the cache write below.
				    Device device=deviceManager.findAuthorizedDevice(deviceId);
				    if (device != null) {
				    	List<MySMS> smss=new ArrayList<MySMS>();
				        if (message.indexOf("<item>")!=-1) {
			        		// Splitting on <item> gives the text before the first item, then one
			        		// piece per item running up to the next <item>; e.g.
			        		// a<item><id>5</id><item><id>6</id> yields a, <id>5</id> and
			        		// <id>6</id>.
			        		String[] msgArr=message.split("<item>");
			        		for (int i=0;i<msgArr.length;i++) {
			        			String msg=msgArr[i];
						        // Pieces with no id tag, such as the header before the first item,
						        // are skipped.
						        if (msg.indexOf("<id>")==-1) continue;
						        String id=TextHelper.substringBetween(msg,"<id>","</id>");
						        String address=TextHelper.substringBetween(msg,"<address>","</address>");
						        String address4Group=TextHelper.substringBetween(msg,"<address4Group>","</address4Group>");
						        String contactName=TextHelper.substringBetween(msg,"<contactName>","</contactName>");
						        String subject=TextHelper.substringBetween(msg,"<subject>","</subject>");
						        String body=TextHelper.substringBetween(msg,"<body>","</body>");
						        String read=TextHelper.substringBetween(msg,"<read>","</read>");
						        String type=TextHelper.substringBetween(msg,"<type>","</type>");
						        // A non-numeric type throws out of the loop to the outer catch, so
						        // one bad item drops the whole list and setAllSms is never
						        // reached.
						        int typeI=Integer.parseInt(type);
						        // Read and seen stay as raw strings, unlike type, which is
						        // converted to an int.
						        String seen=TextHelper.substringBetween(msg,"<seen>","</seen>");
						        String simId=TextHelper.substringBetween(msg,"<simId>","</simId>");
						        String date=TextHelper.substringBetween(msg,"<date>","</date>");
						        Date dateD=AppUtils.parseDate(date);
						        String attachmentPartId=TextHelper.substringBetween(msg,"<attachmentPartId>","</attachmentPartId>");
						        String attachmentType=TextHelper.substringBetween(msg,"<attachmentType>","</attachmentType>");
						        String isMMS=TextHelper.substringBetween(msg,"<isMMS>","</isMMS>");
						        // Only the exact text 1 marks an MMS; 0, null or anything else
						        // counts as a plain SMS.
						        int isMMSI="1".equals(isMMS) ? 1 : 0;
						        String addressMMS=TextHelper.substringBetween(msg,"<addressMMS>","</addressMMS>");
						        String contactNameMMS=TextHelper.substringBetween(msg,"<contactNameMMS>","</contactNameMMS>");
						        MySMS sms=new MySMS();
						        sms.setId(id);
						        sms.setAddress(address);
						        sms.setContactName(contactName);
						        sms.setSubject(subject);
						        sms.setBody(body);
						        sms.setRead(read);
						        sms.setType(typeI);
						        sms.setSeen(seen);
						        sms.setSimId(simId);
						        sms.setDate(dateD);
						        sms.setAddress4Group(address4Group);
						        sms.setAttachmentPartId(attachmentPartId);
						        sms.setAttachmentType(attachmentType);
						        sms.setMMS(isMMSI==1);
						        sms.setAddressMMS(addressMMS);
						        sms.setContactNameMMS(contactNameMMS);
						        
						        // Items keep the order they had in the message.
						        smss.add(sms);
			        		}
				        }
				        // The list is stored even when the message holds no items
				        SmsCache sc=SmsCache.getInstance();
				        sc.setAllSms(deviceId,smss);
				    }
				}    		
			}
			catch (Throwable t) {Logger.error(tag, "digest",t);}
		}
	}
}
