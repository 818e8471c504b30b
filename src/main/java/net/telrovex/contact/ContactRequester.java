package net.telrovex.contact;

import android.content.Context;

import java.util.List;

import app.protocol.messages.ContactListMessage;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.AppUtils;

/**
 * Answers a contactRequestAll: a trusted device allowed phone and SMS access gets this phone's
 * contacts in one contactAll message.
 */
public final class ContactRequester {

    private static final ContactRequester INSTANCE = new ContactRequester();

    private final String tag = ContactRequester.class.getName();

    private ContactRequester() {
    }

    public static ContactRequester getInstance() {
        return INSTANCE;
    }

    public void requestContacts(String deviceId) {
        try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (device != null && device.isSendPhoneAndSMS() && device.getIp() != null) {
                Context context = ContactManager2.getInstance().getContext();
                List<MyContact> contacts = ContactManager2.getInstance().getContacts();
                byte[] message = new ContactListMessage(contacts, device.getId(), context).toBytes();
                AppUtils.sendToDevice(message, device.getId(), device.getIp(), device.getPort());
            }
        } catch (Throwable t) {
            Logger.error(tag, "requestContacts", t);
        }
    }
}
