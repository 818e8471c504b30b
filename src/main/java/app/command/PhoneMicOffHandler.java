/*
 * Mutes the microphone when a paired device sends phoneMicOff, by calling PhoneUtils.setMicMute
 * with true. It applies the same check as the other phone handlers: an authorized sender with
 * phone-and-SMS sharing on. PhoneMicOnHandler does the reverse by passing false. The lock
 * serialises calls, and errors are logged and swallowed.
 */
package app.command;

import android.content.Context;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.phone.PhoneUtils;

/**
 * Class that handles an mute mic request.
 */
public final class PhoneMicOffHandler {

    private static final PhoneMicOffHandler instance = new PhoneMicOffHandler();
    protected Context context;
    private final String className = PhoneMicOffHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneMicOffHandler() {
    }

    public static PhoneMicOffHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneMicOff>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    if (device != null && device.isSendPhoneAndSMS()) {
                        PhoneUtils.setMicMute(true, context);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * Only the first non-null context is kept; handle uses it, so set it before commands arrive.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
