package net.telrovex.sms;

import java.io.Serializable;
import java.util.Date;

import app.util.Strings;

/**
 * One SMS or MMS as read from the phone's store and sent between devices. type holds the
 * Constants.Ownership code (Other for received, My for sent), and dates are in milliseconds.
 * Stored in the SMS cache container, hence Serializable.
 */
public final class MySMS implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String address;
    private String address4Group;
    private String addressMMS;
    private String contactName;
    private String contactNameMMS;
    private String body;
    private String subject;
    private String read;
    private String seen;
    private String simId;
    private int type;
    private Date date;
    private boolean MMS;
    private String attachmentPartId;
    private String attachmentType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress4Group() {
        return address4Group;
    }

    public void setAddress4Group(String address4Group) {
        this.address4Group = address4Group;
    }

    public String getAddressMMS() {
        return addressMMS;
    }

    public void setAddressMMS(String addressMMS) {
        this.addressMMS = addressMMS;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNameMMS() {
        return contactNameMMS;
    }

    public void setContactNameMMS(String contactNameMMS) {
        this.contactNameMMS = contactNameMMS;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isMMS() {
        return MMS;
    }

    public void setMMS(boolean MMS) {
        this.MMS = MMS;
    }

    public String getAttachmentPartId() {
        return attachmentPartId;
    }

    public void setAttachmentPartId(String attachmentPartId) {
        this.attachmentPartId = attachmentPartId;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * The line under the message: the contact name when one was resolved, else the address. A
     * received group MMS also names its sender. Never empty while the address is set.
     */
    public String getFooterContactText() {
        String text = !Strings.isBlank(contactName) && !"-".equals(contactName) ? contactName : address;
        if (text == null) {
            text = "";
        }
        if (!Strings.isBlank(addressMMS) && text.contains(",")) {
            text = text + " (" + (!Strings.isBlank(contactNameMMS) ? contactNameMMS : addressMMS) + ")";
        }
        return text;
    }
}
