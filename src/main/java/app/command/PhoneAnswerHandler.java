/*
 * Answers the ringing phone call on request from a paired device. handle checks for the closing
 * phoneAnswer tag and looks up the sender among authorized devices. That device must have
 * phone-and-SMS sharing enabled before PhoneUtils is called with the context from setContext.
 * Calls are serialised by the lock, and errors are logged.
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
 * Class that handles an answer phone request.
 */
public final class PhoneAnswerHandler {

    private static final PhoneAnswerHandler instance = new PhoneAnswerHandler();
    protected Context context;
    private final String className = PhoneAnswerHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneAnswerHandler() {
    }

    public static PhoneAnswerHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneAnswer>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    if (device != null && device.isSendPhoneAndSMS()) {
                        PhoneUtils.answerCall(context);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * The first non-null context is kept and later calls are ignored. handle relies on it being
     * set before any command arrives.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
