package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.file.FileTransferManager;
import net.telrovex.file.MyFile;

public final class FileReceivedHandler {
    private static final FileReceivedHandler instance = new FileReceivedHandler();

    private FileReceivedHandler() {
    }

    public static FileReceivedHandler getInstance() {
        return instance;
    }

    private final String tag = FileReceivedHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("</fileReceived>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    MyFile myFile = new MyFile();
                    myFile.setFileId(TextHelper.substringBetween(message,
                            "<fileId>", "</fileId>"));
                    myFile.setPart(Long.parseLong(TextHelper.substringBetween(message,
                            "<part>", "</part>")));
                    myFile.setDeviceId(deviceId);
                    myFile.setDeviceName(net.telrovex.device.DeviceManager.getInstance().getDisplayName(deviceId));
                    FileTransferManager.getInstance().partReceived(myFile);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
