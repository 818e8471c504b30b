package net.telrovex.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.util.Logger;
import app.util.Strings;

/**
 * Phone number helpers and look-ups in this device's contacts provider. Every look-up returns
 * null or an empty list when the provider is missing or the permission is not granted.
 */
public final class ContactResolver {

    private static final String TAG = ContactResolver.class.getName();

    private ContactResolver() {
    }

    /**
     * Keeps the digits and a leading "+": "+30 (210) 555-1234" gives "+302105551234". A blank
     * number is returned trimmed.
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isDigit(c) || (c == '+' && normalized.length() == 0)) {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }

    /**
     * Normalizes each comma-separated number of an address list. An entry with letters (a sender
     * name such as "Bank") is kept as it is, only trimmed.
     */
    public static String formatNumber(String address) {
        if (Strings.isBlank(address)) {
            return address;
        }
        String[] parts = address.split(",");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() == 0) {
                continue;
            }
            if (!isPhoneLike(part)) {
                // sender names stay readable
            } else {
                part = normalizePhoneNumber(part);
            }
            if (formatted.length() != 0) {
                formatted.append(",");
            }
            formatted.append(part);
        }
        return formatted.toString();
    }

    /**
     * The contact's display name for a number, or null when no contact has it.
     */
    public static String getContactName(Context context, String number) {
        if (context == null || Strings.isBlank(number)) {
            return null;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                if (index != -1) {
                    return cursor.getString(index);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "getContactName", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * For a text that is a phone number (a notification title such as "+30 210 5551234"), the
     * name of the contact with that number; null for any other text.
     */
    public static String lookupContactName(Context context, String text) {
        if (Strings.isBlank(text) || !isPhoneLike(text.trim())) {
            return null;
        }
        return getContactName(context, normalizePhoneNumber(text));
    }

    /**
     * Every contact with at least one phone number, in display name order, each with its numbers.
     */
    public static List<MyContact> getContacts(Context context) {
        LinkedHashMap<String, MyContact> contacts = new LinkedHashMap<String, MyContact>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String contactId = getString(cursor, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                String number = getString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (contactId == null || Strings.isBlank(number)) {
                    continue;
                }
                MyContact contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new MyContact();
                    contact.setId(contactId);
                    String displayName = getString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    contact.setDisplayName(displayName != null ? displayName : number);
                    contact.setHasContactName(displayName != null);
                    contact.setHasImage(getString(cursor, ContactsContract.CommonDataKinds.Phone.PHOTO_ID) != null
                            || getString(cursor, ContactsContract.CommonDataKinds.Phone.PHOTO_URI) != null);
                    contact.setPhoneNumber(number);
                    contact.setStreet("");
                    contact.setCity("");
                    contact.setCountry("");
                    contacts.put(contactId, contact);
                }
                ContactPhoneNumber phoneNumber = new ContactPhoneNumber();
                phoneNumber.setContactId(contactId);
                phoneNumber.setNumber(number);
                String type = getString(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);
                phoneNumber.setType(type != null ? type : "");
                contact.getPhoneNumbers().add(phoneNumber);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "getContacts", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<MyContact>(contacts.values());
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 ? cursor.getString(index) : null;
    }

    /**
     * Digits with the usual separators only, and at least three digits.
     */
    private static boolean isPhoneLike(String text) {
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if ("+-() ./".indexOf(c) == -1) {
                return false;
            }
        }
        return digits >= 3;
    }
}
