/*
 * Ends the current phone call when a paired device sends phoneHangUp. The sender must be found
 * among authorized devices and have phone-and-SMS sharing enabled, otherwise the command is
 * ignored. PhoneUtils does the work with the context given once through setContext. The lock
 * serialises calls to the singleton, and errors are logged but not rethrown.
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
 * Class that handles a hang up phone request.
 */
public final class PhoneHangUpHandler {

    private static final PhoneHangUpHandler instance = new PhoneHangUpHandler();
    protected Context context;
    private final String className = PhoneHangUpHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneHangUpHandler() {
    }

    public static PhoneHangUpHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneHangUp>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);


                    // A null device means the sender is unknown or not authorized.
                    if (device != null && device.isSendPhoneAndSMS()) {
                        PhoneUtils.hangUpCall(context);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * The first non-null context is kept and later calls leave it unchanged.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
