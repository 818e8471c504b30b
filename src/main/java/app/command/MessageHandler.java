package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;

import net.telrovex.device.Device;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionServer;
import net.telrovex.utils.Constants;

public final class MessageHandler {
    private static final MessageHandler instance = new MessageHandler();

    private MessageHandler() {
    }

    public static MessageHandler getInstance() {
        return instance;
    }

    private final String tag = MessageHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</message>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    MyMessage myMessage = new MyMessage();
                    myMessage.setText(URLDecoder.decode(TextHelper.substringBetween(message,
                            "<text>", "</text>"), "UTF-8"));
                    myMessage.setId(TextHelper.substringBetween(message,
                            "<id>", "</id>"));
                    myMessage.setDeviceId(deviceId);
                    myMessage.setDeviceName(net.telrovex.device.DeviceManager.getInstance().getDisplayName(deviceId));
                    myMessage.setReceivedTime(new Date());
                    myMessage.setType(Constants.PokeKind.Other.getCode());
                    String sI = TextHelper.substringBetween(message, "<time>", "</time>");
                    try {
                        long i = Long.parseLong(sI);
                        myMessage.setTime(new Date(i));
                    }
                    catch (Throwable e) {
                        myMessage.setTime(new Date());
                    }
                    Device device = net.telrovex.device.DeviceManager.getInstance().findDevice(deviceId);
                    // a sender that is not listed yet is taken to use this app's port
                    MessageManager.getInstance().addSentMessage(myMessage, client.getInetAddress(), device != null ? device.getPort() : ConnectionServer.getInstance().getPort());
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
