package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.file.FileTransferManager;
import net.telrovex.file.MyFile;

public final class FileRejectedHandler {
    private static final FileRejectedHandler instance = new FileRejectedHandler();

    private FileRejectedHandler() {
    }

    public static FileRejectedHandler getInstance() {
        return instance;
    }

    private final String tag = FileRejectedHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</fileRejected>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    MyFile myFile = new MyFile();
                    myFile.setFileId(TextHelper.substringBetween(message,
                            "<fileId>", "</fileId>"));
                    myFile.setDeviceId(deviceId);
                    myFile.setDeviceName(net.telrovex.device.DeviceManager.getInstance().getDisplayName(deviceId));
                    FileTransferManager.getInstance().fileRejected(myFile);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
