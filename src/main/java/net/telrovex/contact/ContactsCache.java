package net.telrovex.contact;

import java.util.HashMap;
import java.util.List;

/**
 * Process-wide store of the contact lists received from each device, by device id. Kept in memory
 * only: the list is asked for again when the device comes online.
 */
public final class ContactsCache {

    private static final ContactsCache INSTANCE = new ContactsCache();

    private final HashMap<String, List<MyContact>> contactsByDevice = new HashMap<String, List<MyContact>>();

    private ContactsCache() {
    }

    public static ContactsCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when nothing was received from the device yet.
     */
    public synchronized List<MyContact> getContacts(String deviceId) {
        return contactsByDevice.get(deviceId);
    }

    public synchronized void setContacts(String deviceId, List<MyContact> contacts) {
        contactsByDevice.put(deviceId, contacts);
    }
}
