/*
 * On an authorized command, asks MessageManager to resend messages for the device id the command
 * names. Calls are serialised by the singleton's lock, and failures are logged, not rethrown.
 */
package app.command;

import java.net.Socket;

import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.message.MessageManager;

/**
 * Class that handles an authorized request.
 */
public final class AuthorizedHandler {

    private static final AuthorizedHandler instance = new AuthorizedHandler();

    private final String className = AuthorizedHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private AuthorizedHandler() {
    }

    public static AuthorizedHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</authorized>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    // The id is passed on as read; this handler makes no ban or authorization
                    // lookup.
                    MessageManager.getInstance().resendMessage(deviceId);
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }
}
