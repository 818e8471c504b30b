package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.file.FileReceiveManager;
import net.telrovex.file.MyFile;

public final class FileInfoHandler {
    private static final FileInfoHandler instance = new FileInfoHandler();

    private FileInfoHandler() {
    }

    public static FileInfoHandler getInstance() {
        return instance;
    }

    private final String tag = FileInfoHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client) {
        synchronized (lock) {
            try {
                if (message.contains("< /file>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    MyFile myFile = new MyFile();
                    myFile.setFileId(TextHelper.substringBetween(message,
                            "<fileId>", "</fileId>"));
                    myFile.setPath(TextHelper.substringBetween(message,
                            "<path>", "</path>"));
                    myFile.setFileName(TextHelper.substringBetween(message,
                            "<fileName>", "</fileName>"));
                    myFile.setElements(Integer.parseInt(TextHelper.substringBetween(message,
                            "<elements>", "</elements>")));
                    myFile.setSize(Double.parseDouble(TextHelper.substringBetween(message,
                            "<size>", "</size>")));
                    myFile.setTotalSize(Double.parseDouble(TextHelper.substringBetween(message,
                            "<totalSize>", "</totalSize>")));
                    myFile.setPhoneNumber(TextHelper.substringBetween(message,
                            "<phoneNumber>", "</phoneNumber>"));
                    myFile.setDeviceId(deviceId);
                    myFile.setDeviceName(net.telrovex.device.DeviceManager.getInstance().getDisplayName(deviceId));
                    FileReceiveManager.getInstance().startReceiving(myFile);
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
            }
        }
    }
}
