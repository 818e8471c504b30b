/*
 * Reports that another device accepted a file transfer. It builds a MyFile from the sender id, the
 * file id and the sender's display name, then passes it to FileTransferManager.onFileAccepted. XML
 * without the closing fileAccepted tag is ignored, and any failure is logged.
 */
package app.command;

import app.text.TextHelper;
import app.util.Logger;

import java.net.Socket;

import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileTransferManager;
import net.telrovex.file.MyFile;

public final class FileAcceptedHandler {

    private final static FileAcceptedHandler INSTANCE = new FileAcceptedHandler();
    private final String TAG = FileAcceptedHandler.class.getName();
    protected final StringBuilder LOCK = new StringBuilder();

    private FileAcceptedHandler(){
    }

    public static FileAcceptedHandler getInstance(){
        return INSTANCE;
    }

    public void handleMessage(String xml, byte[] image, Socket socket){
        synchronized (LOCK) {
            try{
                if (xml.contains("</fileAccepted>")){
                    String senderDeviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
                    // This MyFile carries only the file id, the device id and the device name; no
                    // other fields are set before the handoff.
                    MyFile mf = new MyFile();
                    String fileId = TextHelper.substringBetween(xml, "<fileId>", "</fileId>");
                    mf.setFileId(fileId);
                    mf.setDeviceId(senderDeviceId);
                    String senderDeviceName = DeviceManager.getInstance().getDisplayName(senderDeviceId);
                    mf.setDeviceName(senderDeviceName);
                    FileTransferManager.getInstance().onFileAccepted(mf);
                }
            }
            catch (Throwable exc){
                Logger.error(TAG, "digest", exc);
            }
        }
    }

}
