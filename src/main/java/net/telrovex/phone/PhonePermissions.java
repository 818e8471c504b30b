package net.telrovex.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions that sharing SMS, contacts and calls with a device needs.
 * hasSmsPermission is what this device reports in its ping reply.
 */
public final class PhonePermissions {

    /**
     * True once both reading and sending SMS are granted; updated by refresh.
     */
    public static boolean hasSmsPermission = false;

    private PhonePermissions() {
    }

    public static String[] getPermissions() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_SMS);
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.add(Manifest.permission.RECEIVE_SMS);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.CALL_PHONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * Sets hasSmsPermission from the granted permissions and returns it.
     */
    public static boolean refresh(Context context) {
        hasSmsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        return hasSmsPermission;
    }
}
