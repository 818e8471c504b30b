/*
 * Rebuilds another device's contact list from a contactAll XML message and stores it under that
 * device's id. The sender must resolve to an authorized device. The XML is split on each contact
 * tag and then on each phone number item, so parsing relies on plain string search rather than an
 * XML parser. A message that yields no contacts leaves the stored list untouched.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.telrovex.contact.ContactManager;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.MyContact;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

public final class ContactListHandler {

    private final static ContactListHandler INSTANCE = new ContactListHandler();
    private final String TAG = ContactListHandler.class.getName();
    /**
     * Used only as the monitor for handleMessage, so contact lists are parsed one at a time.
     */
    protected final StringBuilder LOCK = new StringBuilder();

    private ContactListHandler(){
    }

    public static ContactListHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try{
                if (xml.contains("</contactAll>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    Device senderDevice = DeviceManager.getInstance().findAuthorizedDevice(senderDeviceId);
                    if (senderDevice==null){
                        return;
                    }
                    List<MyContact> contacts = new ArrayList<MyContact>();
                    String id;
                    String displayName;
                    MyContact contact;
                    String matchedNumber;
                    String matchedNumberId;
                    String phoneType;
                    // The first chunk holds whatever comes before the first contact tag, such as
                    // the deviceId. It has no displayName tag, so the test below skips it.
                    String[] temp1 = xml.split("<contact>");
                    for (int i=0; i<temp1.length; i++){
                        String temp2 = temp1[i];
                        if (temp2.indexOf("<displayName>")!=-1){
                            // The contact id is the first id tag in the chunk, so it must come
                            // before any phone number item. Otherwise the id of a phone number
                            // would be taken instead.
                            id = TextHelper.substringBetween(temp2, "<id>", "</id>");
                            displayName = TextHelper.substringBetween(temp2, "<displayName>", "</displayName>");
                            contact = new MyContact();
                            contacts.add(contact);
                            contact.setId(id);
                            contact.setDisplayName(displayName);
                            List<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
                            contact.setPhoneNumbers(phoneNumbers);
                            // Splitting again on the item tag gives one chunk per number, and the
                            // leading chunk fails the phoneNumber test. For example, a contact
                            // with two items yields three chunks and two ContactPhoneNumber
                            // entries.
                            String[] temp3 = temp2.split("<phoneNumberItem>");
                            for (int ii=0; ii<temp3.length; ii++) {
                                String temp4 = temp3[ii];
                                if (temp4.indexOf("<phoneNumber>") != -1) {
                                    matchedNumberId = TextHelper.substringBetween(temp4, "<id>", "</id>");
                                    matchedNumber = TextHelper.substringBetween(temp4, "<phoneNumber>", "</phoneNumber>");
                                    phoneType = TextHelper.substringBetween(temp4, "<phoneType>", "</phoneType>");
                                    ContactPhoneNumber contactPhoneNumber = new ContactPhoneNumber();
                                    phoneNumbers.add(contactPhoneNumber);
                                    // The id read from inside the phone number item is stored as
                                    // that number's contact id.
                                    contactPhoneNumber.setContactId(matchedNumberId);
                                    contactPhoneNumber.setNumber(matchedNumber);
                                    contactPhoneNumber.setType(phoneType);
                                }
                            }
                        }
                    }
                    // An empty result does not call setContacts, so any list already stored for
                    // this device is kept.
                    if (contacts.size()>0){
                        ContactManager.getInstance().setContacts(senderDeviceId, contacts);
                    }
                }
            }
            catch (Throwable exc){
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
