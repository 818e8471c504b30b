package net.telrovex.autostart;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.NotificationCompat;

import app.audiocall.AudioCallManager;
import app.files.FileTypes;
import app.ui.NotificationUtils;
import app.ui.ResourceUtils;
import app.ui.ShareUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.alarm.AlarmController;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileReceiveManager;
import net.telrovex.file.FileTransferManager;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

/**
 * Runs the app's Constants.MY_BROADCAST_* actions: the buttons of its notifications and its own
 * hand-offs (sendBroadcast). Extras, all Strings unless told: "notificationId" (""+int), "text"
 * (copy, share), "fileId" (send/receive file actions), "filePath" (open file or folder, share,
 * retry), "receiverDeviceId" (retry), "alarmId", "alarmDeviceId", "streamId" (alarms), "devices"
 * and "files" (send files: lists of ids and of paths or URIs). File notifications carry the tag
 * "net.telrovex", alarm ones "net.telrovex.alarm", call ones "net.telrovex.audiocall". Work that
 * reaches the network runs on its own thread.
 */
public final class MyBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = MyBroadcastReceiver.class.getName();

    /**
     * Delivers action with the map's entries as extras to this receiver.
     */
    public static void sendBroadcast(String action, HashMap<String, Serializable> map, Context context) {
        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.setAction(action);
        if (map != null) {
            for (Map.Entry<String, Serializable> entry : map.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        context.sendBroadcast(intent);
    } // sendBroadcast

    /**
     * The buttons of a file transfer notification (AppUtils.showProgressNotification): cancel while
     * it runs (sending or receiving); once it is over close, plus open file and open folder after
     * a received file and retry after a failed send of a local file.
     */
    public static void addFileActions(NotificationCompat.Builder builder, int notificationId, String fileId, boolean sending, boolean done,
                                      boolean error, String path, String fileName, String deviceId, Context context) {
        if (!done) {
            if (fileId != null) {
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("fileId", fileId);
                addAction(builder, "cancel", sending ? Constants.MY_BROADCAST_SEND_FILE_CANCEL_ACTION : Constants.MY_BROADCAST_RECEIVE_FILE_CANCEL_ACTION,
                        notificationId, extras, context);
            }
            return;
        }
        if (!error && path != null && !sending) {
            HashMap<String, String> extras = new HashMap<String, String>();
            if (fileName != null) {
                extras.put("filePath", path + "/" + fileName);
                addAction(builder, "file_action_open", Constants.MY_BROADCAST_FILE_OPEN_ACTION, notificationId, extras, context);
                extras = new HashMap<String, String>();
            }
            extras.put("filePath", path);
            addAction(builder, "file_action_folder", Constants.MY_BROADCAST_FOLDER_OPEN_ACTION, notificationId, extras, context);
        }
        if (error && sending && path != null && deviceId != null) {
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("filePath", path);
            extras.put("receiverDeviceId", deviceId);
            addAction(builder, "file_action_retry", Constants.MY_BROADCAST_FILE_RETRY_ACTION, notificationId, extras, context);
        }
        addAction(builder, "close", Constants.MY_BROADCAST_FILE_CLOSE_ACTION, notificationId, new HashMap<String, String>(), context);
    } // addFileActions

    /**
     * Accept and reject on the notification of a file offered while no screen is in front.
     */
    public static void addIncomingFileActions(NotificationCompat.Builder builder, int notificationId, String fileId, Context context) {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("fileId", fileId);
        addAction(builder, "accept", Constants.MY_BROADCAST_RECEIVE_FILE_ACCEPT_ACTION, notificationId, extras, context);
        addAction(builder, "reject", Constants.MY_BROADCAST_RECEIVE_FILE_REJECT_ACTION, notificationId, extras, context);
    } // addIncomingFileActions

    /**
     * Accept and reject buttons for a clipboard text offered by another device.
     */
    public static void addClipboardActions(NotificationCompat.Builder builder, int notificationId, String text, Context context) {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("text", text);
        addAction(builder, "accept", Constants.MY_BROADCAST_CLIPBOARD_ACCEPT_ACTION, notificationId, extras, context);
        addAction(builder, "reject", Constants.MY_BROADCAST_CLIPBOARD_REJECT_ACTION, notificationId, extras, context);
    } // addClipboardActions

    private static void addAction(NotificationCompat.Builder builder, String labelKey, String action, int notificationId,
                                  HashMap<String, String> extras, Context context) {
        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtra("notificationId", "" + notificationId);
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // The action is part of the intent's identity, so one request code per notification
        // keeps its buttons apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(0, ResourceUtils.getString(labelKey, context), pendingIntent);
    } // addAction

    @Override
    public void onReceive(Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            if (action.equals(Constants.MY_BROADCAST_NOTIFICATION_COPY_ACTION) || action.equals(Constants.MY_BROADCAST_NOTIFICATION_SHARE_ACTION)) {
                final String text = intent.getStringExtra("text");
                // Collapses the notification shade before the copied-text toast or the share
                // chooser appears.
                closeDropDown(appContext);
                if (action.equals(Constants.MY_BROADCAST_NOTIFICATION_COPY_ACTION)) {
                    runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            ClipboardController.getInstance().setClipboardText(text, false);
                            ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("copied_to_clipboard", appContext), appContext);
                        }
                    });
                } else {
                    ShareUtils.shareTextPlain(text, ResourceUtils.getString("app_name", appContext), appContext);
                }
            } else if (action.equals(Constants.MY_BROADCAST_SEND_FILE_CANCEL_ACTION)) {
                final String fileId = intent.getStringExtra("fileId");
                // The notification is cleared before the transfer is cancelled, so it is gone
                // even if the cancel fails, and again once the cancel has run, since a part sent
                // meanwhile posts its progress again.
                cancelNotification(appContext, "net.telrovex", intent);
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        FileTransferManager.getInstance().cancel(fileId);
                        cancelNotification(appContext, "net.telrovex", intent);
                    }
                });
            } else if (action.equals(Constants.MY_BROADCAST_FILE_CLOSE_ACTION)) {
                cancelNotification(appContext, "net.telrovex", intent);
            } else if (action.equals(Constants.MY_BROADCAST_RECEIVE_FILE_CANCEL_ACTION) || action.equals(Constants.MY_BROADCAST_RECEIVE_FILE_REJECT_ACTION)) {
                final String fileId = intent.getStringExtra("fileId");
                cancelNotification(appContext, "net.telrovex", intent);
                // A cancelled incoming file and a rejected one both end in reject.
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        FileReceiveManager.getInstance().rejectFile(fileId);
                    }
                });
            } else if (action.equals(Constants.MY_BROADCAST_CLIPBOARD_ACCEPT_ACTION) || action.equals(Constants.MY_BROADCAST_CLIPBOARD_REJECT_ACTION)) {
                final String text = intent.getStringExtra("text");
                cancelNotification(appContext, "net.telrovex", intent);
                if (action.equals(Constants.MY_BROADCAST_CLIPBOARD_ACCEPT_ACTION)) {
                    runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            ClipboardController.getInstance().setFromOther(text);
                        }
                    });
                }
            } else if (action.equals(Constants.MY_BROADCAST_RECEIVE_FILE_ACCEPT_ACTION)) {
                final String fileId = intent.getStringExtra("fileId");
                cancelNotification(appContext, "net.telrovex", intent);
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        FileReceiveManager.getInstance().acceptFile(fileId);
                    }
                });
            } else if (action.equals(Constants.MY_BROADCAST_FILE_OPEN_ACTION) || action.equals(Constants.MY_BROADCAST_FOLDER_OPEN_ACTION)
                    || action.equals(Constants.MY_BROADCAST_FILE_SHARE_ACTION)) {
                // These errors, including no app to open the file, are dropped here so the
                // drop-down still closes below.
                try {
                    String path = intent.getStringExtra("filePath");
                    cancelNotification(appContext, "net.telrovex", intent);
                    if (action.equals(Constants.MY_BROADCAST_FILE_OPEN_ACTION)) {
                        AppUtils.openWithIntent(path, null, Intent.ACTION_VIEW, appContext);
                    } else if (action.equals(Constants.MY_BROADCAST_FOLDER_OPEN_ACTION)) {
                        AppUtils.openFolder(path, appContext);
                    } else {
                        ShareUtils.shareFile(path, ResourceUtils.getString("app_name", appContext), Intent.ACTION_SEND, appContext);
                    }
                } catch (Throwable e) {
                }
            } else if (action.equals(Constants.MY_BROADCAST_FILE_RETRY_ACTION)) {
                try {
                    String path = intent.getStringExtra("filePath");
                    String deviceId = intent.getStringExtra("receiverDeviceId");
                    ToastUtils.showLongToastOnMainThread("retry: " + path + "\n" + DeviceManager.getInstance().getDisplayName(deviceId), appContext);
                    cancelNotification(appContext, "net.telrovex", intent);
                    File file = new File(path);
                    // A retry goes only to the one device the failed transfer targeted.
                    List<String> deviceIds = new ArrayList<String>();
                    deviceIds.add(deviceId);
                    FileTransferManager.getInstance().sendFile(file, deviceIds, 1, 1);
                } catch (Throwable e) {
                }
            } else if (action.equals(Constants.MY_BROADCAST_SEND_FILES_ACTION)) {
                final List<String> devices = (List<String>) intent.getSerializableExtra("devices");
                final List<String> files = (List<String>) intent.getSerializableExtra("files");
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        sendFiles(devices, files, appContext);
                    }
                });
            } else if (action.equals(Constants.MY_BROADCAST_ALARM_CANCEL_ACTION)) {
                final String alarmId = intent.getStringExtra("alarmId");
                cancelNotification(appContext, "net.telrovex.alarm", intent);
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        AlarmController.getInstance().stopAlarm(alarmId);
                    }
                });
            } else if (action.equals(Constants.MY_BROADCAST_ALARM_STOP_ACTION)) {
                final String alarmId = intent.getStringExtra("alarmId");
                final String alarmDeviceId = intent.getStringExtra("alarmDeviceId");
                try {
                    AppUtils.stopAlarmSound(Integer.parseInt(intent.getStringExtra("streamId")));
                } catch (Throwable e) {
                }
                cancelNotification(appContext, "net.telrovex.alarm", intent);
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        AlarmController.getInstance().sendStopToDevice(alarmDeviceId, alarmId);
                        AlarmController.getInstance().cancelReceivedAlarm(alarmId);
                    }
                });
            } else if (action.startsWith("my_broadcast_notification_audio_call_")) {
                runAudioCallAction(action);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "onReceive", e);
        }
    } // onReceive

    /**
     * The call buttons, as MainScreen's call bar runs them: off the UI thread.
     */
    private void runAudioCallAction(final String action) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                AudioCallManager manager = AudioCallManager.getInstance();
                if (action.equals(Constants.MY_BROADCAST_AUDIO_CALL_STOP_ACTION)) {
                    manager.stopCall(null);
                } else if (action.equals(Constants.MY_BROADCAST_AUDIO_CALL_ACCEPT_ACTION)) {
                    manager.acceptCall();
                } else if (action.equals(Constants.MY_BROADCAST_AUDIO_CALL_SPEAKERPHONE_ACTION)) {
                    manager.setSpeakerphone(true, true);
                } else if (action.equals(Constants.MY_BROADCAST_AUDIO_CALL_EARPIECE_ACTION)) {
                    manager.setSpeakerphone(false, true);
                } else if (action.equals(Constants.MY_BROADCAST_AUDIO_CALL_MICROPHONE_ON_ACTION)) {
                    manager.setMicrophone(true);
                } else if (action.equals(Constants.MY_BROADCAST_AUDIO_CALL_MICROPHONE_OFF_ACTION)) {
                    manager.setMicrophone(false);
                }
            }
        });
    } // runAudioCallAction

    /**
     * Each entry is a path, a file: URI or a content: URI. Files go as files; a content: URI that
     * names no file goes as a stream. index/max number the items on their notifications.
     */
    private static void sendFiles(List<String> devices, List<String> files, Context context) {
        if (devices == null || files == null) {
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            try {
                String entry = files.get(i);
                File file = null;
                Uri uri = null;
                if (entry.startsWith("/")) {
                    file = new File(entry);
                } else if (entry.startsWith("file")) {
                    file = new File(Uri.parse(entry).getPath());
                } else {
                    uri = Uri.parse(entry);
                    file = FileTypes.getFileFromUri(context, uri);
                }
                if (file != null) {
                    FileTransferManager.getInstance().sendFileToDevices(file, devices, i + 1, files.size());
                } else {
                    String mimeType = FileTypes.getMimeType(context, uri);
                    String fileName = (String) Strings.firstNonEmpty(FileTypes.getFileName(context, uri), uri.getLastPathSegment());
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    FileTransferManager.getInstance().sendFileStream(null, is, mimeType, fileName, devices, i + 1, files.size());
                }
            } catch (Throwable e) {
                Logger.error(TAG, "sendFiles", e);
            }
        }
    } // sendFiles

    private static void cancelNotification(Context context, String tag, Intent intent) {
        try {
            NotificationUtils.cancelNotification(context, tag, Integer.parseInt(intent.getStringExtra("notificationId")));
        } catch (Throwable e) {
        }
    }

    /**
     * Recent Android versions refuse this broadcast from apps; then the shade stays open.
     */
    private static void closeDropDown(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Throwable e) {
        }
    }

    private static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}
