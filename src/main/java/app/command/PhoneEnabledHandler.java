/*
 * Marks the sending device as enabled to receive phone and SMS data by passing true to
 * DeviceManager.setEnabledToReceivePhoneAndSMS. Failures are logged and swallowed.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;

public final class PhoneEnabledHandler {

    private final static PhoneEnabledHandler INSTANCE = new PhoneEnabledHandler();
    private final String TAG = PhoneEnabledHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();

    private PhoneEnabledHandler(){
    }

    public static PhoneEnabledHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</phoneEnabled>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // The sender id comes straight from the deviceId tag, and no device lookup
                    // happens here.
                    DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(senderDeviceId, true);
                }
            } catch (Throwable exc) {
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
