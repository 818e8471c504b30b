/*
 * Starts an incoming audio call when another device sends an audioCall command. Under the
 * singleton's lock, the sender must not be the local device, must not be banned and must be
 * authorized. The command's socket is then handed to AudioCallManager together with the device.
 */
package app.command;

import java.net.Socket;

import app.audiocall.AudioCallManager;
import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;

/**
 * Class that handles a start audio call request.
 */
public final class AudioCallHandler {

    private static final AudioCallHandler instance = new AudioCallHandler();

    private final String className = AudioCallHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private AudioCallHandler() {
    }

    public static AudioCallHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</audioCall>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    if (!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId()) && !DeviceManager.getInstance().isBanned(deviceId)) {
                        Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                        if (device != null) {
                            AudioCallManager.getInstance().startIncomingCall(device, socket);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
                // Unlike most handlers, the error is rethrown after logging, so a failure to start
                // the call reaches the caller.
                throw e;
            }
        }
    }
}
