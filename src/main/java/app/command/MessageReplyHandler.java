package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;

import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;

public final class MessageReplyHandler {
    private static final MessageReplyHandler instance = new MessageReplyHandler();

    private MessageReplyHandler() {
    }

    public static MessageReplyHandler getInstance() {
        return instance;
    }

    private final String tag = MessageReplyHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</messageReply>")) {
                    MyMessage myMessage = new MyMessage();
                    myMessage.setId(TextHelper.substringBetween(message,
                            "<id>", "</id>"));
                    myMessage.setDeviceId(TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>"));
                    myMessage.setDeviceName(URLDecoder.decode(TextHelper.substringBetween(message,
                            "<deviceName>", "</deviceName>"), "UTF-8"));
                    myMessage.setReceivedTime(new Date());
                    String sI = TextHelper.substringBetween(message, "<time>", "</time>");
                    try {
                        long i = Long.parseLong(sI);
                        myMessage.setTime(new Date(i));
                    }
                    catch (Throwable e) {
                        myMessage.setTime(new Date());
                    }
                    MessageManager.getInstance().replyMessage(myMessage);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
