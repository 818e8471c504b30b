/*
 * On a sendMeMessages command, asks MessageManager to resend messages for the device id in the
 * command; AuthorizedHandler makes the same call for its own command. Calls are serialised by the
 * singleton's lock, and failures are logged.
 */
package app.command;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.message.MessageManager;

/**
 * Class that handles a send new messages request.
 */
public final class SendMessagesHandler {

    private static final SendMessagesHandler instance = new SendMessagesHandler();
    private final String className = SendMessagesHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private SendMessagesHandler() {
    }

    public static SendMessagesHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</sendMeMessages>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    // This handler makes no ban or authorization check before passing the id on.
                    MessageManager.getInstance().resendMessage(deviceId);
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }
}
