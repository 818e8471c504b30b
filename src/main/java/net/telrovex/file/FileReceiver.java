/*
 * Handles one incoming transfer from another device. It decides whether to ask the user or accept
 * automatically, writes the numbered data parts it receives to files under the receive directory,
 * and reports progress, completion, rejection, cancellation, errors and timeouts through
 * notifications and reply messages. FileReceiveManager creates it, feeds it data and relays accept
 * and reject decisions. Every way of ending goes through stopReceiving, which unregisters it from
 * the manager. A background thread started in the constructor sends the automatic accept and, on
 * reliable transports, watches for 40 seconds without activity.
 */
package net.telrovex.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.files.FileTypes;
import app.protocol.messages.FileAcceptedMessage;
import app.protocol.messages.FileReceivedMessage;
import app.protocol.messages.FileRejectedMessage;
import app.text.StringReplacer;
import app.ui.NotificationUtils;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.sms.SmsMessages;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;

public final class FileReceiver implements Runnable {

    private final String tag=FileReceiver.class.getName();
    private MyFile fileInfo;
    private OutputStream output;
    private Context context;
    /**
     * Cleared by stopReceiving; ends both loops in run().
     */
    private boolean running=true;
    private long checkIntervalMillis=10*1000; // 10sec. interval for checking for timeout
    private long timeoutMillis=40*1000; // timeout set to 40 sec.
    private int startNotificationId=-1;
    private int progressNotificationId=-1;
    /**
     * Holds the larger of the single size and the total size; the transfer counts as finished only
     * when bytesReceived equals it exactly.
     */
    private double totalBytes;
    private double bytesReceived=0;
    private String lastProgressText;
    /**
     * Cleared by stopReceiving; once false, onDataReceived drops further data.
     */
    private boolean active=true;
    private Date lastNotifyTime=new Date();
    /**
     * Time of the last acknowledgment. It is null until the first part arrives, so that first part
     * is always acknowledged.
     */
    private Date lastSendTime;
    /**
     * When true, acknowledgments are sent and the timeout watchdog runs. When false, parts are
     * checked to arrive strictly in order instead.
     */
    private boolean reliableTransport=true;
    /**
     * Number of the last part written to the current file; reset to zero whenever a new file is
     * opened.
     */
    private long lastPartReceived=0;
    /**
     * Base directory for everything written; openOutputFile keeps every file inside it.
     */
    private File destDir;
    private Date startTime;
    /**
     * Refreshed on each chunk taken while active; both waits in run() measure the timeout from it.
     */
    private Date lastActivityTime;

    public FileReceiver(MyFile fileInfo,Context context) {
        this.fileInfo=fileInfo;
        Device device=DeviceManager.getInstance().findDevice(fileInfo.getDeviceId());
        // The reply address fields take the values of the device record found by the sender's id,
        // and every reply message is sent to them.
        fileInfo.setReceiverDeviceId(device.getId());
        fileInfo.setReceiverIp(device.getIp());
        fileInfo.setReceiverPort(device.getPort());
        this.context=context;
        totalBytes=Math.max(fileInfo.getSize(),fileInfo.getTotalSize());
        String relativePath="";
        // A blank file name means a directory transfer, and only the last path segment, with its
        // leading slash, becomes a subfolder. For example, C:\docs\photos turns into
        // C:/docs/photos and gives /photos.
        if (Strings.isBlank(fileInfo.getFileName())) {
            String path=StringReplacer.replaceAll(fileInfo.getPath(),"\\","/");
            int pos=path.lastIndexOf("/");
            if (pos!=-1) {
                relativePath=path.substring(pos);
            } else {
                relativePath=fileInfo.getPath();
            }
        }
        reliableTransport= DeviceUtils.isReliableTransport(fileInfo.getDeviceId());
        String receiveDirPath=AppUtils.getReceiveDirPath(fileInfo.getFileName(),!Strings.isBlank(fileInfo.getPhoneNumber()),context);
        File dir=new File(receiveDirPath+"/"+relativePath);
        // Canonical check so a segment such as .. cannot place files outside the receive
        // directory. A path of .. has no slash, so relativePath is .., which resolves to the
        // parent and falls back to the base directory.
        if (!isInside(new File(receiveDirPath),dir)) {
            dir=new File(receiveDirPath);
        }
        destDir=dir;
        // With auto accept nothing is shown, and run() sends the accept reply once the receiver is
        // registered. Otherwise the dialog or a start notification is shown.
        if (DeviceManager.getInstance().isAutoFileIn (fileInfo.getDeviceId()) || DeviceUtils.isAutoAccept()) {
            AppUtils.onIncomingFileAuto(context);
        } else {
            AppUtils.onIncomingFileManual(context);
            showIncomingDialog();
        }
        // Set before the thread starts because run() compares against it right away.
        lastActivityTime=new Date();
        new Thread(this).start();
    }

    private void showIncomingDialog() {
        final String title=ResourceUtils.getString("file_incoming_title",context);
        String str= ResourceUtils.getString("file_incoming_text",context);
        // Fills $1 with the sender name, $2 with the element count, $3 with the singular or plural
        // word and $4 with the formatted size. For example, 3 elements picks the plural word.
        final String message= StringReplacer.replaceAll(StringReplacer.replaceAll(StringReplacer.replaceAll(StringReplacer.replaceAll(str,
                "$1",fileInfo.getDeviceName()),
                "$2",fileInfo.getElements()+""),
                "$3",fileInfo.getElements()>1
                        ? ResourceUtils.getString("files",context)
                        : ResourceUtils.getString("file",context)),
                "$4", FileTypes.formatSize(Math.max(fileInfo.getSize(),fileInfo.getTotalSize())));
        final MainActivity mainActivity=AppUtils.getMainActivity();
        // A dialog needs a foreground activity and its UI thread; otherwise only the start
        // notification is posted.
        if (mainActivity!=null && mainActivity.inForeground) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity, ThemeUtils.getDialogTheme(mainActivity));
                    alertDialog
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(ResourceUtils.getString("accept",mainActivity), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both buttons go through the manager, so the action runs
                                    // under its lock and finds this receiver by file id.
                                    FileReceiveManager.getInstance().acceptFile(fileInfo.getFileId());
                                }
                            })
                            .setNegativeButton(ResourceUtils.getString("reject",mainActivity), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FileReceiveManager.getInstance().rejectFile(fileInfo.getFileId());
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        } else {
            updateProgress(true);
        }
    }

    private void closeStream() {
        try {
            if (output!=null) {
                output.flush();
                output.close();
                // Nulling output makes later calls no-ops; flush or close failures are ignored.
                output=null;
            }
        } catch (Throwable t) {}
    }

    private void stopReceiving() {
        // The flags are cleared first so run() and onDataReceived stop using this receiver.
        // Unregistering then triggers the media-scan broadcast and keep-alive release before the
        // stream is closed.
        active=false;
        running=false;
        FileReceiveManager.getInstance().removeReceiver(fileInfo.getFileId());
        closeStream();
    }

    private void sendMms() {
        try {
            // Only transfers tied to a phone number are forwarded as MMS; failures are logged
            // without affecting the transfer.
            if (!Strings.isBlank(this.fileInfo.getPhoneNumber())) {
                SmsMessages.sendMmsImage(Strings.isBlank(fileInfo.getFileName())?fileInfo.getPath():fileInfo.getFileName(), this.fileInfo.getPhoneNumber(), context);
            }
        } catch (Throwable t) {
            Logger.error (tag,"sendMMS",t);
        }
    }

    private void sendAck () throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Throttled to one acknowledgment per 20 seconds. With a part every second, parts at 0 s
        // and 21 s are acknowledged and those between are not. The time is recorded even on
        // unreliable transports, where nothing is sent.
        if (lastSendTime==null || (lastSendTime.getTime()+20*1000)<new Date().getTime()) {
            lastSendTime=new Date();
            if (reliableTransport) {
                // Carries fileInfo, whose part number onDataReceived updated just before.
                FileReceivedMessage fileReceivedMessage=new FileReceivedMessage(fileInfo,fileInfo.getDeviceId(),context);
                byte [] data=fileReceivedMessage.toBytes();
                AppUtils.sendData (data,fileInfo.getReceiverDeviceId(),fileInfo.getReceiverIp(),fileInfo.getReceiverPort());
            }
        }
    }

    public MyFile getFileInfo() {
        return fileInfo;
    }

    public File getDestDir() {
        return destDir;
    }

    public void abort() {
        // Rejecting through the manager stops the receiver and tells the sender, then the error
        // notification replaces the progress one. stopReceiving runs a second time there,
        // repeating the unregister call while the stream close is by then a no-op.
        FileReceiveManager.getInstance().rejectFile(fileInfo.getFileId());
        notifyError();
    }

    private static boolean isInside(File baseDir, File file) {
        try {
            // Canonical paths resolve .. and symbolic links before comparing. The added separator
            // keeps a sibling such as /recv2 from matching base /recv, and any resolution error
            // counts as outside.
            String base=baseDir.getCanonicalPath();
            String path=file.getCanonicalPath();
            String prefix=base.endsWith(File.separator)?base:base+File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void openOutputFile (MyFile data) throws FileNotFoundException {
        // The part's path becomes subfolders below destDir, with backslashes turned into slashes.
        // An escaping path aborts the transfer through the caller's catch.
        String subDirs= StringReplacer.replaceAll(data.getPath(),"\\","/");
        String destDirName=destDir.getAbsolutePath()+"/"+subDirs;
        if (!isInside(destDir,new File(destDirName))) {
            throw new FileNotFoundException("Invalid path: "+data.getPath());
        }
        new File (destDirName).mkdirs();
        String fileName=data.getFileName();
        // An .apk part whose name differs from the announced .apk name is saved under the
        // announced name.
        if (fileName.endsWith(".apk") && fileInfo.getFileName()!=null && fileInfo.getFileName().endsWith(".apk") && !data.getFileName().equals(fileInfo.getFileName())) {
            fileName=fileInfo.getFileName();
        }
        File f=new File(destDirName,fileName);
        if (!isInside(destDir,f)) {
            throw new FileNotFoundException("Invalid file name: "+fileName);
        }
        // Removes any earlier file of that name so the new stream starts empty.
        f.delete();
        output=new FileOutputStream(f);
        // Part numbering restarts for each file, so the next expected part is 1.
        lastPartReceived=0;
    }

    public void onDataReceived(MyFile data) {
        try {
            double oldValue=bytesReceived;
            // startTime marks the first chunk only, while nothing has been counted yet; it is set
            // even if the receiver is already inactive.
            if (oldValue==0) {
                startTime=new Date();
            }
            if (!active) {
                return;
            }
            lastActivityTime=new Date();
            // Part 1 starts a new file. On unreliable transports, a repeated part 1 for a file
            // already in progress is dropped instead of truncating it.
            if (data.getPart()==1) {
                if (!reliableTransport && output!=null && lastPartReceived>=1) {
                    return;
                }
                closeStream();
                openOutputFile(data);
            }
            // Parts must arrive in strict order on unreliable transports. With lastPartReceived at
            // 3, a second part 3 is ignored, part 4 is written and part 5 throws, which aborts the
            // whole transfer.
            if (!reliableTransport) {
                if (lastPartReceived>=data.getPart()) {
                    return;
                } else if ((lastPartReceived+1)!=data.getPart()) {
                    throw new Exception ("Received wrong part, expected "+(lastPartReceived+1) +" received "+data.getPart());
                } else {
                    lastPartReceived=data.getPart();
                }
            }
            output.write(data.getData());
            output.flush();
            bytesReceived+=data.getData().length;
            if (active) {
                updateProgress(false);
            }
            // Recorded so the acknowledgment reports the latest part.
            fileInfo.setPart(data.getPart());
            sendAck();
            // Closing at the last part lets a following part 1 open the next file of a directory
            // transfer.
            if (data.getPart()>=data.getParts()) {
                closeStream();
            }
            // Completion is judged over all files together. Two files of 300 and 700 bytes with
            // totalBytes 1000 finish only after the second file's last chunk.
            if (bytesReceived==totalBytes) {
                // Not recorded in the message list when auto accept is on.
                if (!DeviceUtils.isAutoAccept()) {
                    MessageManager.getInstance().addReceivedFile(fileInfo);
                }
                notifyFinished();
            }
        } catch (Throwable t) {
            // Any failure, including path checks and out-of-order parts, rejects the transfer and
            // shows the error notification.
            Logger.error (tag,"receivedData",t);
            abort();
        }
    }

    /**
     * Called by the manager's acceptFile under its lock; the progress notification at 0 percent
     * appears right after the reply.
     */
    public void sendAcceptReply() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        FileAcceptedMessage fileAcceptedMessage=new FileAcceptedMessage(fileInfo,fileInfo.getDeviceId(),context);
        byte [] data=fileAcceptedMessage.toBytes();
        AppUtils.sendData (data,fileInfo.getReceiverDeviceId(),fileInfo.getReceiverIp(),fileInfo.getReceiverPort());
        updateProgress(false);
    }

    public void sendRejectReply() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Stopping first clears active, so no more data is written before the sender is told.
        stopReceiving();
        NotificationUtils.cancelNotification(context, "net.telrovex",startNotificationId);
        NotificationUtils.cancelNotification(context, "net.telrovex",progressNotificationId);
        FileRejectedMessage message=new FileRejectedMessage(fileInfo,fileInfo.getDeviceId(),context);
        byte [] data=message.toBytes();
        AppUtils.sendData (data,fileInfo.getReceiverDeviceId(),fileInfo.getReceiverIp(),fileInfo.getReceiverPort());
    }

    /**
     * A value of true posts the initial notification and keeps its id for cancelling later. A
     * value of false updates the progress notification, reusing progressNotificationId so one
     * notification is refreshed.
     */
    private void updateProgress(boolean accepted) {
        String title= ResourceUtils.getString("receiving_file_title",context);
        String text;
        if (accepted) {
            text=StringReplacer.replaceAll(ResourceUtils.getString("receiving_file_text",context),"$1",Strings.isBlank(fileInfo.getFileName())?fileInfo.getPath():fileInfo.getFileName());
            text=StringReplacer.replaceAll(text,"$2",fileInfo.getDeviceName());
            String bigText=text+ " ("+FileTypes.formatSize(Math.max(fileInfo.getSize(),fileInfo.getTotalSize()))+")";
            startNotificationId=AppUtils.showNotification(context,title,text,bigText,fileInfo.getFileId());
        } else {
            DecimalFormat df=new DecimalFormat("0");
            // Progress is a whole percent capped at 100; for example, 500 of 2000 bytes gives 25.
            // The notification is refreshed when that text changes or a second has passed since
            // the last refresh, so small chunks do not each post an update.
            double percent=Math.min(bytesReceived*100/totalBytes,100);
            String progressText=df.format(percent);
            Date now=new Date();
            if (!progressText.equals(lastProgressText) ||
                    ((now.getTime()-lastNotifyTime.getTime())>=1000)) {
                lastNotifyTime=now;
                text=StringReplacer.replaceAll(ResourceUtils.getString("receiving_file_text",context),"$1",Strings.isBlank(fileInfo.getFileName())?fileInfo.getPath():fileInfo.getFileName());
                text=StringReplacer.replaceAll(text,"$2",fileInfo.getDeviceName());
                lastProgressText=progressText;
                progressNotificationId=AppUtils.showProgressNotification(context, title, text, text, fileInfo.getFileId(), progressNotificationId, false, false,bytesReceived, totalBytes, null, null, false,null,startTime);
            }
        }
    }

    private void notifyFinished() {
        // Stops first, which unregisters the receiver and closes the file before the finished
        // notification points at destDir and the file name.
        stopReceiving();
        String title= ResourceUtils.getString("receiving_file_title",context);
        String shortText=StringReplacer.replaceAll(ResourceUtils.getString("receiving_file_finished_text",context),"$1",Strings.isBlank(fileInfo.getFileName())?fileInfo.getPath():fileInfo.getFileName());
        shortText=StringReplacer.replaceAll(shortText,"$2",fileInfo.getDeviceName());
        String longText=shortText;
        AppUtils.showProgressNotification(context,title,shortText,longText,fileInfo.getFileId(),progressNotificationId,false,true,-1,-1,destDir.getAbsolutePath(),fileInfo.getFileName(),false,null,startTime);
        sendMms();
    }

    private void notifyError() {
        // Unlike the finished notification, this one carries no location.
        stopReceiving();
        String title= ResourceUtils.getString("receiving_file_title",context);
        String shortText=StringReplacer.replaceAll(ResourceUtils.getString("receiving_file_onerror_text",context),"$1",Strings.isBlank(fileInfo.getFileName())?fileInfo.getPath():fileInfo.getFileName());
        shortText=StringReplacer.replaceAll(shortText,"$2",fileInfo.getDeviceName());
        String longText=shortText;
        AppUtils.showProgressNotification(context, title, shortText, longText, fileInfo.getFileId(), progressNotificationId, false, true,-1,-1,null,null,true,null,startTime);
    }

    public void notifyCancelled() {
        stopReceiving();
        // Only the start notification is cancelled. The progress one is replaced by the cancelled
        // text below, which names only the sender.
        NotificationUtils.cancelNotification(context, "net.telrovex",startNotificationId);
        String title= ResourceUtils.getString("receiving_file_title",context);
        String shortText=StringReplacer.replaceAll(ResourceUtils.getString("receiving_file_cancelled_sender",context),"$1",fileInfo.getDeviceName());
        String longText=shortText;
        AppUtils.showProgressNotification(context, title, longText, shortText, fileInfo.getFileId(), progressNotificationId, false, true,-1,-1,null,null,true,null,startTime);
    }

    @Override
    public void run() {
        if (DeviceManager.getInstance().isAutoFileIn (fileInfo.getDeviceId()) || DeviceUtils.isAutoAccept()) {
            // wait until this receiver is registered and the accept reply could be sent, or until a
            // stop or the timeout below ends the wait
            while (running && !FileReceiveManager.getInstance().acceptFile(fileInfo.getFileId())
                    && (lastActivityTime.getTime() + timeoutMillis) >= new Date().getTime()) {
                try {
                    Thread.sleep(100);
                } catch (Throwable t) {}
            }
        }
        // Only reliable transports get the watchdog; otherwise the thread ends here.
        if (reliableTransport) {
            while (running) {
                try {
                    // Sleeping 10 seconds between checks means a stall is noticed between 40 and
                    // 50 seconds after the last chunk.
                    Thread.sleep(checkIntervalMillis);
                    if (running && (lastActivityTime.getTime() + timeoutMillis) < new Date().getTime()) {
                        String title = ResourceUtils.getString("receiving_file_timeout_title", context);
                        String text;
                        // A null file name marks a directory transfer, which is reported with its
                        // path.
                        if (fileInfo.getFileName() == null) {
                            text = ResourceUtils.getString("receiving_dir_timeout_text", context);
                            text = StringReplacer.replaceAll(text, "$2", fileInfo.getPath());
                        } else {
                            text = ResourceUtils.getString("receiving_file_timeout_text", context);
                            text = StringReplacer.replaceAll(text, "$2", fileInfo.getFileName());
                        }
                        text=StringReplacer.replaceAll(text, "$1", fileInfo.getDeviceName());
                        // Stopped before the notification so no late chunk is written after the
                        // timeout is shown.
                        stopReceiving();
                        AppUtils.showProgressNotification(context, title, text, text, fileInfo.getFileId(), progressNotificationId, false, true, -1, -1, null, null, true,null,startTime);
                        break;
                    }
                } catch (Throwable t) {
                    // Errors are logged and the loop keeps watching while running stays true.
                    Logger.error (tag,"run",t);
                }
            }
        }
    }
}
