/*
 * Shows text sent by another device as a long toast on the main thread. Under the lock, the
 * command must carry the closing toast tag and a sender id that is neither the local device's nor
 * banned. The text is URL-decoded as UTF-8 and handed to ToastUtils with the context from
 * setContext. Errors are logged.
 */
package app.command;

import android.content.Context;

import java.net.Socket;
import java.net.URLDecoder;

import app.text.TextHelper;
import app.ui.ToastUtils;
import app.util.Logger;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;

/**
 * Class that handles an show a toast request.
 */
public final class ToastHandler {

    private static final ToastHandler instance = new ToastHandler();
    protected Context context;
    private final String className = ToastHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private ToastHandler() {
    }

    public static ToastHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</toast>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");

                    // Only the local-id and ban checks apply here; unlike the alarm handlers, no
                    // authorized-device lookup is made.
                    if (!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId()) && !DeviceManager.getInstance().isBanned(deviceId)) {
                        String text = URLDecoder.decode(TextHelper.substringBetween(command, "<text>", "</text>"), "UTF-8");
                        ToastUtils.showLongToastOnMainThread(text, context);
                    }
                }
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * The first non-null context is kept; ToastUtils receives it for every toast.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
