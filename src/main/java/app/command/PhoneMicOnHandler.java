/*
 * Unmutes the microphone when a paired device sends phoneMicOn, by calling PhoneUtils.setMicMute
 * with false. PhoneMicOffHandler does the reverse by passing true. The sender must be an
 * authorized device with phone-and-SMS sharing enabled, otherwise nothing happens. Calls are
 * serialised by the singleton's lock, and errors are logged and swallowed.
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
 * Class that handles an unmute mic request.
 */
public final class PhoneMicOnHandler {

    private static final PhoneMicOnHandler instance = new PhoneMicOnHandler();
    protected Context context;
    private final String className = PhoneMicOnHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneMicOnHandler() {
    }

    public static PhoneMicOnHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneMicOn>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    if (device != null && device.isSendPhoneAndSMS()) {
                        PhoneUtils.setMicMute(false, context);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * The first non-null context sticks; handle passes it to PhoneUtils, so it must be set before
     * commands arrive.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
