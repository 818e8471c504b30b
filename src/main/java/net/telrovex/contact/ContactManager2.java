package net.telrovex.contact;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone side: reads this device's own contacts, which ContactRequester sends to the devices that
 * ask for them.
 */
public final class ContactManager2 {

    private static final ContactManager2 INSTANCE = new ContactManager2();

    private Context context;

    private ContactManager2() {
    }

    public static ContactManager2 getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * An empty list until init has run.
     */
    public List<MyContact> getContacts() {
        if (context == null) {
            return new ArrayList<MyContact>();
        }
        return ContactResolver.getContacts(context);
    }
}
