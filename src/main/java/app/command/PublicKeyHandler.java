package app.command;

import android.content.Context;
import android.util.Base64;

import app.text.TextHelper;
import app.util.Logger;
import app.protocol.messages.PingReplyMessage;

import java.net.Socket;

import net.telrovex.device.Device;
import net.telrovex.device.Keys;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.HandshakeManager;
import net.telrovex.utils.AppUtils;

public final class PublicKeyHandler {
    private static final PublicKeyHandler instance = new PublicKeyHandler();

    private PublicKeyHandler() {
    }

    public static PublicKeyHandler getInstance() {
        return instance;
    }

    private final String tag = PublicKeyHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();
    protected Context context;

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</publicKey>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    Device sender = net.telrovex.device.DeviceManager.getInstance().findDevice(deviceId);
                    String appVersion = TextHelper.substringBetween(message,
                            "<appVersion>", "</appVersion>");
                    // a first publicKey comes from a device not known yet: its port is then the default one
                    int senderPort = sender != null ? sender.getPort() : ConnectionServer.getInstance().getPort();
                    HandshakeManager.getInstance().updateDevice(deviceId,
                            client.getInetAddress().getHostAddress(), senderPort, appVersion);
                    Keys keys = net.telrovex.device.DeviceManager2.getInstance().getLocalDevice().getKeys().get(deviceId);
                    if (keys.getReceiverKey() == null) {
                        keys.setReceiverKey(TextHelper.substringBetween(message,
                                "<key>", "</key>"));
                        keys.setReceiverSecretKey(Base64.decode(TextHelper.substringBetween(message,
                                "<secretKey>", "</secretKey>"), Base64.NO_WRAP));
                        keys.setReceiverSecretKeyIV(Base64.decode(TextHelper.substringBetween(message,
                                "<secretKeyIV>", "</secretKeyIV>"), Base64.NO_WRAP));
                        net.telrovex.device.DeviceManager2.getInstance().save();
                        PingReplyMessage pingReplyMessage = new PingReplyMessage(deviceId, context);
                        AppUtils.sendBytes(pingReplyMessage.toBytes(), deviceId,
                                client.getInetAddress().getHostAddress(), senderPort);
                    }
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }

    public void setContext(Context value) {
        if (this.context == null) {
            this.context = value;
        }
    }
}
