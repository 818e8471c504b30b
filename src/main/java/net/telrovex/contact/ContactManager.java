package net.telrovex.contact;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import app.base.AppContext;
import app.util.Logger;
import net.telrovex.activity.ContactSelectActivity;

/**
 * Viewer side: keeps the contact lists that other devices send (contactAll) and refreshes an open
 * contact picker when one arrives.
 */
public final class ContactManager {

    private static final ContactManager INSTANCE = new ContactManager();

    private final String tag = ContactManager.class.getName();

    private ContactManager() {
    }

    public static ContactManager getInstance() {
        return INSTANCE;
    }

    /** Nothing to keep: the contacts live in ContactsCache. */
    public void init(Context context) {
    }

    public void setContacts(String deviceId, List<MyContact> contacts) {
        ContactsCache.getInstance().setContacts(deviceId, contacts);
        try {
            // The picker registers itself as the root activity while it is open.
            Activity activity = AppContext.getInstance().getRootActivity();
            if (activity instanceof ContactSelectActivity) {
                ContactSelectActivity picker = (ContactSelectActivity) activity;
                if (picker.getController() != null) {
                    picker.getController().onContactsChanged();
                }
            }
        } catch (Throwable t) {
            Logger.error(tag, "setContacts", t);
        }
    }
}
