package net.telrovex.contact;

import java.io.Serializable;

/**
 * One phone number of a contact. contactId is the owning contact's id and type the provider's
 * phone type code as text.
 */
public final class ContactPhoneNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contactId;
    private String number;
    private String type;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return number;
    }
}
