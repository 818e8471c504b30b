/*
 * Passes a request for the full contact list to ContactRequester, using the sender id taken from
 * the deviceId tag. XML without the closing contactRequestAll tag is ignored, and any failure is
 * logged.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.contact.ContactRequester;

public final class ContactRequestAllHandler {

    private final static ContactRequestAllHandler INSTANCE = new ContactRequestAllHandler();
    private final String TAG = ContactRequestAllHandler.class.getName();
    /**
     * Used only as the monitor for handleMessage.
     */
    protected final StringBuilder LOCK = new StringBuilder();

    private ContactRequestAllHandler(){
    }

    public static ContactRequestAllHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try{
                if (xml.contains("</contactRequestAll>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    ContactRequester.getInstance().requestContacts(senderDeviceId);
                }
            }
            catch (Throwable exc){
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
