package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;

public final class RemoteControlEnabledHandler {
    private static final RemoteControlEnabledHandler instance = new RemoteControlEnabledHandler();

    private RemoteControlEnabledHandler() {
    }

    public static RemoteControlEnabledHandler getInstance() {
        return instance;
    }

    private final String tag = RemoteControlEnabledHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</remoteControlEnabled>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    DeviceManager.getInstance().setEnabledToReceiveRemoteControl(deviceId, true);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
