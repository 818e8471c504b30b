/*
 * Keeps one registry of active incoming transfers, keyed by file id, and routes the sender's
 * messages to the matching FileReceiver. startReceiving creates and registers a receiver after the
 * device checks. dispatchData, cancelFromSender, acceptFile, rejectFile and abortReceiving look
 * the receiver up by id. removeReceiver drops it, asks the media scanner to index the result and
 * releases the keep-alive taken in acceptFile. Every method that touches the map except
 * isReceiving holds the same monitor; because Java monitors are reentrant, a receiver can call
 * back into removeReceiver from inside rejectFile.
 */
package net.telrovex.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.Logger;

import java.io.File;
import java.util.HashMap;

import net.telrovex.device.DeviceManager;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.DeviceUtils;

public final class FileReceiveManager {

    private static final FileReceiveManager instance=new FileReceiveManager();
    private HashMap<String,FileReceiver> receivers=new HashMap<String,FileReceiver>();
    /**
     * Must be set through setContext before startReceiving, because each new FileReceiver and the
     * media-scan broadcasts use it.
     */
    private Context context;
    /**
     * Serves only as the monitor for the synchronized blocks; its text is never used.
     */
    private StringBuilder lock=new StringBuilder();
    private final String tag=FileReceiveManager.class.getName();

    private FileReceiveManager() {
    }

    public static FileReceiveManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context=context;
    }

    public void startReceiving (MyFile data) {
        synchronized (lock) {
            boolean authorized = DeviceManager.getInstance().isAuthorized(data.getDeviceId());
            // The transfer is refused when the sender is neither authorized nor allowed by the
            // files-from-all setting, or is unauthorized and banned. Even then it proceeds when
            // auto accept is on.
            if (!(SettingsManager2.getInstance().getSettings().isFilesFromAll() || authorized)
                    || (!authorized && DeviceManager.getInstance().isBanned(data.getDeviceId()))) {
                if (!DeviceUtils.isAutoAccept()) {
                   return;
                }
            }
            // The receiver's constructor already starts its thread, which in auto-accept mode
            // keeps retrying acceptFile until this put makes the receiver visible.
            FileReceiver receiver = new FileReceiver(data, context);
            // A second announcement with the same file id replaces the earlier receiver in the
            // map.
            receivers.put(data.getFileId(), receiver);
        }
    }

    public void dispatchData (MyFile data) {
        synchronized (lock) {
            FileReceiver receiver = receivers.get(data.getFileId());
            if (receiver != null) {
                receiver.onDataReceived(data);
            }
        }
    }

    /**
     * Reached from FileReceiver.stopReceiving, so it runs for finish, reject, cancel, error and
     * timeout alike. The keep-alive release below happens even when no receiver is found for the
     * id.
     */
    public void removeReceiver(String fileId) {
        synchronized (lock) {
            FileReceiver receiver = receivers.remove(fileId);
            if (receiver != null) {
                try {
                    File destDir = receiver.getDestDir();
                    MyFile myFile = receiver.getFileInfo();
                    if (destDir != null) {
                        // to let the media scanner know about the new file/s
                        Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(destDir));
                        context.sendBroadcast(intent);
                        if (myFile.getFileName() != null) {
                            intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(destDir.getAbsolutePath(), myFile.getFileName())));
                            context.sendBroadcast(intent);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            KeepAliveManager.getInstance().release(context);
        }
    }

    public void abortReceiving (String uid) {
        synchronized (lock) {
            FileReceiver receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.abort();
            }
        }
    }

    public boolean isReceiving (String uid) {
        return receivers.get(uid)!=null;
    }

    public boolean acceptFile(String uid) {
        synchronized (lock) {
            boolean accepted = false;
            try {
                FileReceiver receiver = receivers.get(uid);
                if (receiver != null) {
                    // The keep-alive is taken only after the accept message went out. If sending
                    // throws, accepted stays false and the receiver's auto-accept loop calls
                    // again.
                    receiver.sendAcceptReply();
                    KeepAliveManager.getInstance().acquire(context);
                    accepted = true;
                }
            } catch (Throwable t) {
                Logger.error(tag, "accept", t);
            }
            return accepted;
        }
    }

    public void rejectFile(String uid) {
        synchronized (lock) {
            try {
                FileReceiver receiver = receivers.get(uid);
                if (receiver != null) {
                    receiver.sendRejectReply();
                }
            } catch (Throwable t) {
                Logger.error(tag, "reject", t);
            }
        }
    }

    public void cancelFromSender(MyFile data) {
        synchronized (lock) {
            FileReceiver receiver = receivers.get(data.getFileId());
            if (receiver != null) {
                receiver.notifyCancelled();
            }
        }
    }
}
