/*
 * Reports that the sending device cancelled a file transfer. It builds a MyFile from the sender
 * id, the file id and the sender's display name, then passes it to
 * FileReceiveManager.cancelFromSender. XML without the closing fileCanceled tag is ignored, and
 * any failure is logged.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileReceiveManager;
import net.telrovex.file.MyFile;

public final class FileCanceledHandler {

    private final static FileCanceledHandler INSTANCE = new FileCanceledHandler();
    private final String TAG = FileCanceledHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();

    private FileCanceledHandler(){
    }

    public static FileCanceledHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try{
                if (xml.contains("</fileCanceled>")){
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // This MyFile carries only the file id, the device id and the device name,
                    // which is all cancelFromSender receives.
                    MyFile mf = new MyFile();
                    String fileId = TextHelper.substringBetween(xml, "<fileId>", "</fileId>");
                    mf.setFileId(fileId);
                    mf.setDeviceId(senderDeviceId);
                    String senderDeviceName = DeviceManager.getInstance().getDisplayName(senderDeviceId);
                    mf.setDeviceName(senderDeviceName);
                    FileReceiveManager.getInstance().cancelFromSender(mf);
                }
            }
            catch (Throwable exc){
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
