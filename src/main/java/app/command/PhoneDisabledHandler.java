/*
 * Marks the sending device as no longer enabled to receive phone and SMS data by passing false to
 * DeviceManager.setEnabledToReceivePhoneAndSMS. Failures are logged and swallowed.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;

public final class PhoneDisabledHandler {

    private final static PhoneDisabledHandler INSTANCE = new PhoneDisabledHandler();
    private final String TAG = PhoneDisabledHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();

    private PhoneDisabledHandler(){
    }

    public static PhoneDisabledHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</phoneDisabled>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // The sender id comes straight from the deviceId tag, and no device lookup
                    // happens here.
                    DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(senderDeviceId, false);
                }
            } catch (Throwable exc) {
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
