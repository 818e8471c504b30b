package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;

public final class RemoteControlDisabledHandler {
    private static final RemoteControlDisabledHandler instance = new RemoteControlDisabledHandler();

    private RemoteControlDisabledHandler() {
    }

    public static RemoteControlDisabledHandler getInstance() {
        return instance;
    }

    private final String tag = RemoteControlDisabledHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</remoteControlDisabled>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    DeviceManager.getInstance().setEnabledToReceiveRemoteControl(deviceId, false);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
