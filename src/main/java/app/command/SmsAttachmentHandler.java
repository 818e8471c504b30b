package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.net.URLDecoder;

import net.telrovex.sms.SmsCache;

public final class SmsAttachmentHandler {
    private static final SmsAttachmentHandler instance = new SmsAttachmentHandler();

    private SmsAttachmentHandler() {
    }

    public static SmsAttachmentHandler getInstance() {
        return instance;
    }

    private final String tag = SmsAttachmentHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</smsAttachment>")) {
                    String id = TextHelper.substringBetween(message,
                            "<id>", "</id>");
                    String attachmentPartId = TextHelper.substringBetween(message,
                            "<attachmentPartId>", "</attachmentPartId>");
                    String attachment = URLDecoder.decode(TextHelper.substringBetween(message,
                            "<smsAttachment>", "</smsAttachment>"), "UTF-8");
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    SmsCache.getInstance().setAttachment(id, attachmentPartId, attachment.getBytes("UTF-8"), deviceId);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
