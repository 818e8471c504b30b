package net.telrovex.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact as read from the phone's contacts, sent in contactAll and shown in the contact picker.
 * The SMS filter also uses it for one conversation: id is then the grouping address and
 * phoneNumber the address to reply to.
 */
public final class MyContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private boolean hasContactName;
    private boolean hasImage;
    private String phoneNumber;
    private List<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
    private String street;
    private String city;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isHasContactName() {
        return hasContactName;
    }

    public void setHasContactName(boolean hasContactName) {
        this.hasContactName = hasContactName;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<ContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<ContactPhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String toString() {
        return displayName + " " + phoneNumbers;
    }
}
