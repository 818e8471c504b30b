/*
 * Places an outgoing phone call to a number supplied by a paired device. Under the lock, handle
 * requires the closing phoneCall tag, an authorized sender with phone-and-SMS sharing on, and the
 * CALL_PHONE permission held by the app. It then starts an ACTION_CALL activity for a tel: URI
 * built from the phoneNumber tag. Failures are both logged and reported through Logger with the
 * context.
 */
package app.command;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.AppUtils;

/**
 * Class that handles an phone call request.
 */
public final class PhoneCallHandler {

    private static final PhoneCallHandler instance = new PhoneCallHandler();
    protected Context context;
    private final String className = PhoneCallHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneCallHandler() {
    }

    public static PhoneCallHandler getInstance() {
        return instance;
    }

    /**
     * Silences Android lint's missing-permission warning for ACTION_CALL; the permission is
     * checked at run time by the AppUtils.hasPermission condition.
     */
    @SuppressLint("MissingPermission")
    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneCall>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    if (device != null && device.isSendPhoneAndSMS() && AppUtils.hasPermission(Manifest.permission.CALL_PHONE, context)) {

                        String phoneNumber = TextHelper.substringBetween(command, "<phoneNumber>", "</phoneNumber>");
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // An activity started from a context that is not an Activity needs
                        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        context.startActivity(intent);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
                Logger.reportError(className, "digest",context, e);
            }
        }
    }

    /**
     * Only the first non-null context is kept; it is used both for the permission check and to
     * start the call.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
