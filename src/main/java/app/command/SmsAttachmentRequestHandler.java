package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.sms.SmsService;

public final class SmsAttachmentRequestHandler {
    private static final SmsAttachmentRequestHandler instance = new SmsAttachmentRequestHandler();

    private SmsAttachmentRequestHandler() {
    }

    public static SmsAttachmentRequestHandler getInstance() {
        return instance;
    }

    private final String tag = SmsAttachmentRequestHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</smsAttachmentRequest>")) {
                    String id = TextHelper.substringBetween(message,
                            "<id>", "</id>");
                    String attachmentPartId = TextHelper.substringBetween(message,
                            "<attachmentPartId>", "</attachmentPartId>");
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    SmsService.getInstance().sendAttachment(id, attachmentPartId, deviceId);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
