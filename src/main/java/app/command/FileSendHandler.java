package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.device.Keys;
import net.telrovex.file.FileReceiveManager;
import net.telrovex.file.MyFile;
import net.telrovex.utils.CryptoUtils;

public final class FileSendHandler {
    private static final FileSendHandler instance = new FileSendHandler();

    private FileSendHandler() {
    }

    public static FileSendHandler getInstance() {
        return instance;
    }

    private final String tag = FileSendHandler.class.getName();
    protected final StringBuilder lock = new StringBuilder();

    public void digest(String message, byte[] binaryPart, Socket client)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (lock) {
            try {
                if (message.contains("</fileSend>")) {
                    String deviceId = TextHelper.substringBetween(message,
                            "<deviceId>", "</deviceId>");
                    boolean response = false;
                    if (net.telrovex.setting.SettingsManager2.getInstance().getSettings().isFilesFromAll()) {
                        response = true;
                    }
                    if (!response && net.telrovex.device.DeviceManager.getInstance().isAuthorized(deviceId)) {
                        response = true;
                    }
                    if (response) {
                        Keys keys = net.telrovex.device.DeviceManager2.getInstance().getLocalDevice().getKeys().get(deviceId);
                        MyFile myFile = new MyFile();
                        myFile.setFileId(TextHelper.substringBetween(message,
                                "<fileId>", "</fileId>"));
                        myFile.setPath(TextHelper.substringBetween(message,
                                "<path>", "</path>"));
                        myFile.setFileName(TextHelper.substringBetween(message,
                                "<fileName>", "</fileName>"));
                        myFile.setElement(Integer.parseInt(TextHelper.substringBetween(message,
                                "<element>", "</element>")));
                        myFile.setSize(Double.parseDouble(TextHelper.substringBetween(message,
                                "<size>", "</size>")));
                        myFile.setPart(Long.parseLong(TextHelper.substringBetween(message,
                                "<part>", "</part>")));
                        myFile.setParts(Long.parseLong(TextHelper.substringBetween(message,
                                "<parts>", "</parts>")));
                        myFile.setPhoneNumber(TextHelper.substringBetween(message,
                                "<phoneNumber>", "</phoneNumber>"));
                        myFile.setData(CryptoUtils.decrypt(keys, binaryPart));
                        myFile.setDeviceId(deviceId);
                        myFile.setDeviceName(net.telrovex.device.DeviceManager.getInstance().getDisplayName(deviceId));
                        FileReceiveManager.getInstance().dispatchData(myFile);
                    }
                }
            }
            catch (Throwable e) {
                Logger.error(tag, "digest", e);
                throw e;
            }
        }
    }
}
