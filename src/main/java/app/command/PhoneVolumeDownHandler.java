/*
 * Lowers this phone's volume at another device's request. The request is acted on only when the
 * sender resolves to an authorized device with phone and SMS sharing enabled. The volume change
 * goes through PhoneController using the context stored by setContext.
 */
package app.command;

import android.content.Context;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.phone.PhoneController;

public final class PhoneVolumeDownHandler {

    private final static PhoneVolumeDownHandler INSTANCE = new PhoneVolumeDownHandler();
    private final String TAG = PhoneVolumeDownHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();
    protected Context context;

    private PhoneVolumeDownHandler() {
    }

    public static PhoneVolumeDownHandler getInstance() {
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket) {
        synchronized (LOCK) {
            try {
                if (xml.contains("</phoneVolumeDown>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // An unknown sender, or one for which findAuthorizedDevice gives null, ends
                    // handling with no effect.
                    Device senderDevice = DeviceManager.getInstance().findAuthorizedDevice(senderDeviceId);
                    if (senderDevice == null) {
                        return;
                    }
                    // Authorization alone is not enough; the device's phone-and-SMS flag must also
                    // be set.
                    if (!senderDevice.isSendPhoneAndSMS()) {
                        return;
                    }
                    PhoneController.decreaseVolume(context);
                }
            } catch (Throwable exc) {
                Logger.error(TAG, "digest", exc);
            }
        }
    }

    /**
     * Only the first non-null context is kept, and decreaseVolume receives that context.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

}
