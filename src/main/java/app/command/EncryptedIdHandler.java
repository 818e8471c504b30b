/*
 * Stores an encrypted device key received from another device, together with that message's reply
 * flag, through DeviceManager.setEncryptedKey. Messages carrying the local device's own id are
 * ignored, and any failure is logged and swallowed.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;

public final class EncryptedIdHandler {

    private final static EncryptedIdHandler INSTANCE = new EncryptedIdHandler();
    private final String TAG = EncryptedIdHandler.class.getName();
    /**
     * Used only as the monitor for handleMessage, so key updates are applied one at a time.
     */
    protected final StringBuilder LOCK = new StringBuilder();

    private EncryptedIdHandler(){
    }

    public static EncryptedIdHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try {
                if (xml.contains("</encryptedId>")) {
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    if (senderDeviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId())){
                        return;
                    }
                    // The key text is passed on exactly as it appears between the tags.
                    String encryptedDeviceKey = TextHelper.substringBetween(xml, "<encryptedDeviceKey>", "</encryptedDeviceKey>");
                    String strIsReply = TextHelper.substringBetween(xml, "<isReply>", "</isReply>");
                    boolean isReply = "0".equals(strIsReply);
                    DeviceManager.getInstance().setEncryptedKey(senderDeviceId, encryptedDeviceKey, isReply);
                }
            } catch (Throwable exc) {
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
