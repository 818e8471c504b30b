/*
 * Answers an appIconRequest by rendering an installed app's icon to PNG bytes and sending them
 * back to the requesting device. handle runs under the lock, finds the sender among authorized
 * devices and requires notification sending to be enabled for it. The icon comes from the
 * PackageManager of the context given to setContext, so that must be called before any request is
 * handled. The PNG is wrapped in an AppIconMessage and sent to the device's stored IP and port
 * through AppUtils.
 */
package app.command;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

import app.protocol.messages.AppIconMessage;
import app.text.TextHelper;
import app.util.Logger;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.AppUtils;

/**
 * Class that handles an application icon request.
 */
public final class AppIconRequestHandler {

    private static final AppIconRequestHandler instance = new AppIconRequestHandler();
    protected Context context;
    private final String className = AppIconRequestHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    private AppIconRequestHandler() {
    }

    public static AppIconRequestHandler getInstance() {
        return instance;
    }

    public void handle(String command, byte[] content, Socket socket) {
        synchronized (lock) {
            try {
                if (command.contains("</appIconRequest>")) {
                    String deviceId = TextHelper.substringBetween(command, "<deviceId>", "</deviceId>");
                    Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);

                    if (device != null && device.isSendNotifications()) {
                        String packageName = TextHelper.substringBetween(command, "<packageName>", "</packageName>");

                        if (packageName != null) {
                            // An unknown package name throws NameNotFoundException, which is
                            // caught below and ends the request without logging.
                            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);

                            if (icon != null) {
                                Bitmap bitmap;

                                // Some drawables report no intrinsic size and return zero or a
                                // negative value such as -1. createBitmap rejects non-positive
                                // dimensions, so a 1x1 bitmap is used instead.
                                if (icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0) {
                                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                                } else {
                                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                }
                                Canvas canvas = new Canvas(bitmap);
                                // The bounds must match the canvas, otherwise the drawable draws
                                // at whatever bounds it already had, which may be empty and leave
                                // a blank bitmap.
                                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                icon.draw(canvas);
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value 100 has no effect on the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                                byte[] iconBytes = buffer.toByteArray();

                                AppIconMessage message = new AppIconMessage(device.getId(), packageName, iconBytes, context);
                                byte[] data = message.buildPacket();
                                AppUtils.sendData(data, device.getId(), device.getIp(), device.getPort());
                                // Once the pixels are compressed into the buffer the bitmap is no
                                // longer needed, so its memory is released after sending.
                                bitmap.recycle();
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Throwable e) {
                Logger.logError(className, "digest", e);
            }
        }
    }

    /**
     * Only the first non-null context is kept; once one is held, later calls are ignored.
     */
    public void setContext(Context context) {

        if (this.context == null) {
            this.context = context;
        }
    }
}
