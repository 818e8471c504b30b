package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.TemplateParser;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.MyContact;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;

/**
 * Sends the whole contact list, with each contact's phone numbers, to one peer in a single
 * contactAll message.
 */
public final class ContactListMessage {

    private List<MyContact> contacts;
    private String address;
    private Context context;

    public ContactListMessage(List<MyContact> contacts, String address, Context context)
    {
        this.contacts = contacts;
        this.address = address;
        this.context = context;
    }


    public byte[] toBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{

        MyDevice myDevice = DeviceManager2.getInstance().getDevice();

        // The two repeat blocks are nested. The outer block runs once per map in CONTACTS, and the
        // inner block runs once per map in that contact's PHONE_NUMBERS. Each level has its own
        // maps, so the contact's ID and the number's ID are separate keys.
        String base = "<contactAll>" +
                "<?repeat CONTACTS?><contact>" +
                "<id><?ID?></id>" +
                "<displayName><?DISPLAY_NAME?></displayName>" +
                "<hasIcon><?HAS_ICON?></hasIcon>" +
                "<street><?STREET?></street>" +
                "<city><?CITY?></city>" +
                "<country><?COUNTRY?></country>" +
                "<?repeat PHONE_NUMBERS?>" +
                    "<phoneNumberItem>" +
                        "<id><?ID?></id>" +
                        "<phoneNumber><?PHONE_NUMBER?></phoneNumber>" +
                        "<phoneType><?PHONE_TYPE?></phoneType>" +
                    "</phoneNumberItem>" +
            "</repeat></contact></repeat>" +
                "<deviceId><?DEVICE_ID?></deviceId>" +
                "<deviceName><?DEVICE_NAME?></deviceName>" +
                "<time><?TIME?></time>" +
                "</contactAll>";

        Map<String, Object> params = new HashMap<String, Object>();
        // The list goes into params before it is filled; the map holds the same list object that
        // the loop adds to.
        List<Map<String, Object>> listContactsTemplateParams = new ArrayList<Map<String, Object>>();
        params.put("CONTACTS", listContactsTemplateParams);
        // An empty contacts list renders no contact elements, and a null list throws
        // NullPointerException here.
        for (int i=0; i < contacts.size(); ++i)
        {
            MyContact contact = contacts.get(i);
            Map<String, Object> contactParams = new HashMap<String, Object>();
            listContactsTemplateParams.add(contactParams);
            contactParams.put("ID", contact.getId());
            contactParams.put("DISPLAY_NAME", contact.getDisplayName());
            // Flags are sent as "1" or "0", the same convention the other messages in this package
            // use.
            contactParams.put("HAS_ICON", contact.isHasImage() ? "1" : "0");
            contactParams.put("STREET", contact.getStreet());
            contactParams.put("CITY", contact.getCity());
            contactParams.put("COUNTRY", contact.getCountry());

            // A contact with no numbers gets an empty list, so its inner repeat block renders no
            // phoneNumberItem elements.
            List<ContactPhoneNumber> contactNumbers = contact.getPhoneNumbers();
            List<Map<String, Object>> listPhoneNumbersTemplateParams = new ArrayList<Map<String, Object>>();
            contactParams.put("PHONE_NUMBERS", listPhoneNumbersTemplateParams);
            for (int j=0; j<contactNumbers.size(); ++j)
            {
                Map<String, Object> phoneNumber = new HashMap<String, Object>();
                listPhoneNumbersTemplateParams.add(phoneNumber);
                // The number's ID holds getContactId, the owning contact's id, not an id of the
                // number itself.
                phoneNumber.put("ID", contactNumbers.get(j).getContactId());
                phoneNumber.put("PHONE_NUMBER", contactNumbers.get(j).getNumber());
                phoneNumber.put("PHONE_TYPE", contactNumbers.get(j).getType());
            }
        }

        params.put("TIME", new Date().getTime());
        params.put("DEVICE_ID", myDevice.getId());
        params.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        byte[] bytes = new TemplateParser().render(base, params).getBytes("UTF-8");
        return MessageCrypto.buildContainer(myDevice.getId(), address, bytes, context);

    }
}
