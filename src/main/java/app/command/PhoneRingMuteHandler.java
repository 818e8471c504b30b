/*
 * Silences the ringer when a paired device sends phoneRingMute. handle requires the closing tag,
 * then looks up the sender among authorized devices and checks that phone-and-SMS sharing is
 * enabled for it. Only then does it call PhoneUtils.muteRinger with the context from setContext.
 * The lock serialises calls, and errors are logged without reaching the caller.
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
 * Class that handles a mute rings request.
 */
public final class PhoneRingMuteHandler {

    private static final PhoneRingMuteHandler instance = new PhoneRingMuteHandler();
    protected Context context;
    private final String className = PhoneRingMuteHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneRingMuteHandler() {
    }

    public static PhoneRingMuteHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneRingMute>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    // A null device means the sender is unknown or not authorized, and the command
                    // is dropped.
                    if (device != null && device.isSendPhoneAndSMS()) {
                        PhoneUtils.muteRinger(context);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * Only the first non-null context is kept, so set it before any command is handled.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
