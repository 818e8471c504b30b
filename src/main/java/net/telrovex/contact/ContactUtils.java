package net.telrovex.contact;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Contact photos for the contactIcon answer.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * The photo of the contact with the given id. Throws NameNotFoundException when the contact
     * has no photo or cannot be read; callers then send nothing.
     */
    public static Bitmap getContactPhoto(Context context, String id) throws PackageManager.NameNotFoundException {
        InputStream stream = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id.trim()));
            stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            Bitmap photo = stream != null ? BitmapFactory.decodeStream(stream) : null;
            if (photo == null) {
                throw new PackageManager.NameNotFoundException("no photo for contact " + id);
            }
            return photo;
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        } catch (Throwable t) {
            throw new PackageManager.NameNotFoundException("contact " + id + ": " + t);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
