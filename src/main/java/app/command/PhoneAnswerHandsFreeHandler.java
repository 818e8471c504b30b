/*
 * Answers the incoming call and switches to hands-free when a paired device asks. Under the lock,
 * the sender must be authorized with phone-and-SMS sharing on. Any other case, and any exception,
 * returns early, so only an accepted request reaches the delayed second step. The whole sequence,
 * including the half-second sleep, holds the lock, so another request to this handler waits until
 * it finishes.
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
 * Class that handles a hands free answer phone request.
 */
public final class PhoneAnswerHandsFreeHandler {

    private static final PhoneAnswerHandsFreeHandler instance = new PhoneAnswerHandsFreeHandler();
    protected Context context;
    private final String className = PhoneAnswerHandsFreeHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private PhoneAnswerHandsFreeHandler() {
    }

    public static PhoneAnswerHandsFreeHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</phoneAnswerHandsFree>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    if (device != null && device.isSendPhoneAndSMS()) {
                        PhoneUtils.answerCall(context);
                        PhoneUtils.enableHandsFree(context);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
                return;
            }
            // Errors from the sleep or from the repeated call are ignored, because the first
            // hands-free attempt has already run.
            try {
                // hands free is applied again once the call has settled
                Thread.sleep(500);
                PhoneUtils.enableHandsFree(context);
            } catch (Throwable e) {
                // nothing to do here
            }
        }
    }

    /**
     * Only the first non-null context is kept, and both PhoneUtils calls use it.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
