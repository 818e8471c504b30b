package net.telrovex.sms;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.util.Strings;
import app.util.Logger;

import app.files.StreamUtils;
import app.ui.ShareUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import net.telrovex.contact.ContactResolver;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

/**
 * Static helpers that read SMS and MMS rows from the telephony content provider, and send messages
 * through SmsManager or through the messaging app.
 */
public final class SmsMessages {
    private static final String TAG = "net.telrovex.sms.d";

    static Hashtable<String, String> cache = new Hashtable<String, String>();

    /**
     * The id is appended to the data URI as is, so data must already end with a separator such as
     * "/". Returns the number of rows deleted.
     */
    public static int deleteMessage(String data, String id, Context context) {
        return context.getContentResolver().delete(Uri.parse(data + id), null, null);
    }

    /**
     * The data URI decides two things: rows are read as MMS when it contains "/mms/", and a
     * missing type column counts as received when it contains "/inbox/". When selection is true,
     * only the last day is returned. A row that throws is logged and skipped, and the other rows
     * are still returned.
     */
    public static List<MySMS> queryMessages(String data, boolean selection, Context context) {
        boolean mms = data.contains("/mms/");
        boolean inbox = data.contains("/inbox/");

        List<MySMS> messages = new ArrayList<MySMS>();

        Cursor c = null;
        try {
            String where = null;
            if (selection) {
                // MMS dates are stored in seconds and SMS dates in milliseconds. That is why only
                // the SMS filter divides by 1000 before comparing with now minus one day.
                if (mms) {
                    where = "datetime(date, 'unixepoch') >= datetime('now','-1 day')";
                } else {
                    where = "datetime(date/1000, 'unixepoch') >= datetime('now','-1 day')";
                }
            }

            Uri smsURI = Uri.parse(data);
            // A null projection returns every column, so each column below is looked up by name
            // and may be absent (-1).
            c = context.getContentResolver().query(smsURI, null, where, null, null);

            while (c != null && c.moveToNext()) {
                try {
                    int colIndex = c.getColumnIndex("_id");
                    // Rows without an _id column are dropped silently.
                    if (colIndex != -1) {
                        MySMS sms = new MySMS();
                        sms.setMMS(mms);
                        sms.setId(c.getString(colIndex));

                        int smsType;

                        colIndex = c.getColumnIndex("type");
                        if (colIndex != -1) {
                            smsType = c.getInt(colIndex);
                            sms.setType(smsType);
                        } else {
                            // An SMS without a type gets -100. An MMS without a type takes its
                            // ownership from the folder: inbox means Other, anything else means
                            // My.
                            if (!mms) {
                                sms.setType(-100);
                            } else {
                                smsType = inbox ? Constants.Ownership.Other.getCode() : Constants.Ownership.My.getCode();
                                sms.setType(smsType);
                            }
                        }
                        // Rows with no usable address are skipped before any contact lookup.
                        // fillAddress has already stored "N/A" on them.
                        if (!fillAddress(sms, mms, c, context)) {
                            continue;
                        }

                        // This must follow fillAddress. For MMS, fillAddress is also where
                        // addressMMS is set, and that value is resolved here.
                        resolveContactNames(sms, context);
                        setGroupAddress(sms);

                        Date date;

                        colIndex = c.getColumnIndex("date");
                        if (colIndex != -1) {
                            long dateValue = c.getLong(colIndex);
                            // MMS dates are in seconds, so 1700000000 becomes 1700000000000 ms.
                            if (mms) {
                                dateValue = dateValue * 1000;
                            }
                            date = new Date(dateValue);
                        } else {
                            // A missing date column falls back to the current time.
                            date = new Date();
                        }
                        sms.setDate(date);

                        colIndex = c.getColumnIndex("read");
                        if (colIndex != -1) {
                            sms.setRead(c.getString(colIndex));
                        } else {
                            // "N/A" marks a missing read, seen or sim_id column. A missing subject
                            // becomes "", and a missing body is left unset.
                            sms.setRead("N/A");
                        }

                        colIndex = c.getColumnIndex("seen");
                        if (colIndex != -1) {
                            sms.setSeen(c.getString(colIndex));
                        } else {
                            sms.setSeen("N/A");
                        }

                        colIndex = c.getColumnIndex("body");
                        if (colIndex != -1) {
                            sms.setBody(c.getString(colIndex));
                        }

                        colIndex = c.getColumnIndex("subject");
                        sms.setSubject(colIndex != -1 ? c.getString(colIndex) : "");

                        colIndex = c.getColumnIndex("sim_id");
                        if (colIndex != -1) {
                            sms.setSimId(c.getString(colIndex));
                        } else {
                            sms.setSimId("N/A");
                        }

                        // For MMS, a text/plain part replaces any body read from the row above.
                        if (mms) {
                            loadMmsData(sms, context);
                        }

                        messages.add(sms);
                    }
                } catch (Throwable ee) {
                    Logger.error(TAG, "get", ee);
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "get", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Builds a comma-separated list of valid phone numbers from the addr table, excluding type
     * 137. For messages not sent by us, addressMMS gets the single type-151 address, or null if
     * more than one appears. addressMMS is only touched when the query returned rows. Returns ""
     * on failure or when there are no rows.
     */
    private static String getMmsAddress(MySMS sms, Context context) {
        Cursor cursor = null;
        StringBuilder recipientIds = new StringBuilder(0);
        try {
            boolean my = sms.getType() == Constants.Ownership.My.getCode();
            boolean identifiedOnce = false;
            String itemSelected = null;
            String selectionAdd = "type<>137 AND msg_id=" + sms.getId();
            Uri uriAddress = Uri.parse("content://mms/" + sms.getId() + "/addr");
            String[] columns = new String[]{"address", "charset", "type"};
            cursor = context.getContentResolver().query(uriAddress, columns, selectionAdd, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("address"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    cursor.getString(cursor.getColumnIndex("charset"));
                    // Blank or non-phone addresses are neither listed nor eligible for addressMMS.
                    if (Strings.isBlank(id) || !AppUtils.isValidPhoneNumber(id)) {
                        continue;
                    }
                    if (recipientIds.length() != 0) {
                        recipientIds.append(",");
                    }
                    recipientIds.append(id);
                    if (!my && "151".equals(type)) {
                        if (!identifiedOnce) {
                            identifiedOnce = true;
                            itemSelected = id;
                        } else {
                            // A second type-151 address clears the selection instead of picking
                            // one.
                            itemSelected = null;
                        }
                    }
                } while (cursor.moveToNext());

                sms.setAddressMMS(itemSelected);
            }
        } catch (Throwable ee) {
            Logger.error(TAG, "getMMSAddress", ee);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recipientIds.toString();
    }

    /**
     * Scans every part of the MMS. The last text/plain part becomes the body. The last other part
     * whose type has a "/" and is not application/smil becomes the attachment, and only the
     * subtype is kept: "image/jpeg" gives "jpeg".
     */
    private static void loadMmsData(MySMS sms, Context context) {
        Cursor cur = null;
        try {
            String selectionPart = "mid=" + sms.getId();
            Uri uri = Uri.parse("content://mms/part");
            cur = context.getContentResolver().query(uri, null, selectionPart, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    String partId = cur.getString(cur.getColumnIndex("_id"));
                    String type = cur.getString(cur.getColumnIndex("ct"));
                    if (Strings.isBlank(type)) {
                        continue;
                    }
                    if ("text/plain".equals(type)) {
                        String data = cur.getString(cur.getColumnIndex("_data"));
                        // When _data is set, the text lives in a file and is read through the part
                        // URI. Otherwise it is inline in the text column.
                        String body = data != null ? getMmsText(partId, context) : cur.getString(cur.getColumnIndex("text"));
                        sms.setBody(body);
                    } else if ((type.indexOf("/") != -1 && !type.equals("application/smil"))) {
                        sms.setAttachmentPartId(partId);
                        sms.setAttachmentType(type.substring(type.indexOf("/") + 1));
                    }
                } while (cur.moveToNext());
            }
        } catch (Throwable e) {
            Logger.error(TAG, "getMMSData", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns the raw bytes of the part, or null on any error.
     */
    public static byte[] getMmsImage(String partId, Context context) {
        byte[] image = null;
        try {
            Uri partURI = Uri.parse("content://mms/part/" + partId);
            image = StreamUtils.readAll(context.getContentResolver().openInputStream(partURI));
        } catch (Throwable ee) {
            Logger.error(TAG, "getMMSImage", ee);
            image = null;
        }

        return image;
    }

    /**
     * Decoded as UTF-8 and joined line by line without separators, so line breaks are lost.
     * Returns "" when nothing can be read.
     */
    private static String getMmsText(String partId, Context context) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            Uri partURI = Uri.parse("content://mms/part/" + partId);
            is = context.getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "getMMSText", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }

        return sb.toString();
    }

    /**
     * divideMessage splits a long body into segments sent as one multipart message. No sent or
     * delivery intents are passed, so the outcome is not reported back.
     */
    public static void sendSms(String recipient, String body, Context context) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(body);
        smsManager.sendMultipartTextMessage(recipient, null, parts, null, null);
    }

    public static void sendMmsImage(String imageFileName, String recipient, Context context) {
        sendMmsImageByIntent(imageFileName, recipient, context);
    }

    private static void sendMmsImageByIntent(String imageFileName, String recipient, Context context) {
        try {
            if (!Strings.isBlank(recipient)) {
                String uri = AppUtils.getBasePath(null, true, context) + imageFileName;
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setData(Uri.parse("mms:" + recipient));
                intent.putExtra("address", recipient);
                Uri stream = ShareUtils.getFileUriFromPath(uri, context);
                intent.putExtra(Intent.EXTRA_STREAM, stream);
                intent.setClipData(ClipData.newRawUri("", stream));
                // Starting only when an activity resolves avoids ActivityNotFoundException when no
                // app handles the mms: scheme.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        } catch (Throwable ee) {
            Logger.error(TAG, "sendMMSImageByIntent", ee);
        }
    }

    public static void sendMms(String recipient, String body, Context context) {
        sendMmsByIntent(recipient, body, context);
    }

    private static void sendMmsByIntent(String recipient, String body, Context context) {
        try {
            if (!Strings.isBlank(recipient)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // NEW_TASK is required when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("mms:" + recipient));
                intent.putExtra("address", recipient);
                intent.putExtra("sms_body", body);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        } catch (Throwable ee) {
            Logger.error(TAG, "sendMMSByIntent", ee);
        }
    }

    /**
     * An SMS takes its address column, an MMS the joined addr list. A non-blank value is passed
     * through formatNumber. Returns false, with "N/A" stored, when there is no address.
     */
    private static boolean fillAddress(MySMS sms, boolean mms, Cursor c, Context context) {
        boolean identified = false;
        String id = null;
        if (!mms) {
            int colIndex = c.getColumnIndex("address");
            if (colIndex != -1) {
                id = c.getString(colIndex);
            }
        } else {
            id = getMmsAddress(sms, context);
        }

        if (!Strings.isBlank(id)) {
            identified = true;
            id = ContactResolver.formatNumber(id);
            sms.setAddress(id);
        } else {
            sms.setAddress("N/A");
        }

        return identified;
    }

    /**
     * address4Group does not depend on recipient order. Each comma-separated address is
     * normalized, then the list is sorted and rejoined, so "b,a" becomes "a,b". A single address,
     * or any failure while processing the list, falls back to normalizing the whole address.
     */
    private static void setGroupAddress(MySMS sms) {
        boolean workOnId = false;
        if (sms.getAddress().contains(",")) {
            try {
                String[] ids = sms.getAddress().split(",");
                // The Arrays.asList view is backed by the array and supports set, so in-place
                // replacement works; add or remove would throw.
                List<String> idsList = Arrays.asList(ids);
                for (int i = 0; i < idsList.size(); i++) {
                    String id = idsList.get(i);
                    id = normalizeAddress(id);
                    idsList.set(i, id);
                }
                Collections.sort(idsList);
                StringBuilder address4Group = new StringBuilder();
                for (int i = 0; i < idsList.size(); i++) {
                    if (address4Group.length() != 0) {
                        address4Group.append(",");
                    }
                    address4Group.append(idsList.get(i));
                }

                sms.setAddress4Group(address4Group.toString());
            } catch (Throwable e) {
                workOnId = true;
            }
        } else {
            workOnId = true;
        }

        if (workOnId) {
            String address4Group = sms.getAddress();
            address4Group = normalizeAddress(address4Group);
            sms.setAddress4Group(address4Group);
        }
    }

    /**
     * For a group address, names follow the same order as the numbers, with "-" where no name is
     * found, so positions line up with the address list.
     */
    private static void resolveContactNames(MySMS sms, Context context) {
        if (!Strings.isBlank(sms.getAddress())) {
            String contactName;
            if (!sms.getAddress().contains(",")) {
                contactName = ContactResolver.getContactName(context, sms.getAddress());
            } else {
                String[] ids = sms.getAddress().split(",");
                StringBuilder names = new StringBuilder();
                for (int j = 0; j < ids.length; j++) {
                    String ctName = ContactResolver.getContactName(context, ids[j]);
                    if (names.length() != 0) {
                        names.append(",");
                    }
                    if (Strings.isBlank(ctName)) {
                        ctName = "-";
                    }
                    names.append(ctName);
                }
                contactName = names.toString();
            }
            sms.setContactName(contactName);
        } else {
            sms.setContactName("");
        }

        // addressMMS is formatted before the lookup, so the name is resolved from the stored form.
        if (!Strings.isBlank(sms.getAddressMMS())) {
            sms.setAddressMMS(ContactResolver.formatNumber(sms.getAddressMMS()));
            sms.setContactNameMMS(ContactResolver.getContactName(context, sms.getAddressMMS()));
        } else {
            sms.setContactNameMMS("");
        }
    }

    /**
     * Blank and "N/A" are returned unchanged. Any exception also leaves the input as it was.
     */
    private static String normalizeAddress(String address) {
        try {
            if (!Strings.isBlank(address) && !"N/A".equals(address)) {
                if (!address.contains(",")) {
                    address = "" + PhoneNumberUtil.getInstance().parse(address, "GR").getNationalNumber();
                } else {
                    address = ContactResolver.formatNumber(address);
                }
            }
        } catch (Throwable ee) {
        }
        return address;
    }
}
