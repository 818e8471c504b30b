package app.command;

import android.content.Context;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.Device;
import net.telrovex.utils.Constants;
import net.telrovex.utils.MediaKeyUtils;

public final class RemoteControlHandler {
    private static final RemoteControlHandler instance = new RemoteControlHandler();

    private RemoteControlHandler() {
    }

    public static RemoteControlHandler getInstance() {
        return instance;
    }

    private final String tag = RemoteControlHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();
    protected Context context;

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</remoteControl>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    Device device = net.telrovex.device.DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                    boolean response = device != null;
                    if (response) {
                        response = device.isRemoteControl();
                    }
                    if (response) {
                        int remoteControlType = Integer.parseInt(TextHelper.substringBetween(message,
                                "<remoteControlType>", "</remoteControlType>"));
                        if (remoteControlType == Constants.SystemCommand.VolumeDown.getCode()) {
                            MediaKeyUtils.volumeDown(context);
                        }
                        else
                        if (remoteControlType == Constants.SystemCommand.VolumeUp.getCode()) {
                            MediaKeyUtils.volumeUp(context);
                        }
                        else
                        if (remoteControlType == Constants.SystemCommand.VolumeOff.getCode()) {
                            MediaKeyUtils.volumeOff(context);
                        }
                        else
                        if (remoteControlType == Constants.SystemCommand.Lock.getCode()) {
                            MediaKeyUtils.lock(context);
                        }
                        else
                        if (remoteControlType == Constants.SystemCommand.PlayPause.getCode()) {
                            MediaKeyUtils.playPause(context);
                        }
                        else
                        if (remoteControlType == Constants.SystemCommand.SkipPrev.getCode()) {
                            MediaKeyUtils.skipPrev(context);
                        }
                        else
                        if (remoteControlType == Constants.SystemCommand.SkipNext.getCode()) {
                            MediaKeyUtils.skipNext(context);
                        }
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
