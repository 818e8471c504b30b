/*
 * Tracks alarms this device sends to other devices and alarms it receives from them, each as an
 * AlarmState keyed by alarm id, and mirrors them as ongoing notifications under the tag
 * net.telrovex.alarm. Outgoing alarms start at sendAlarm or sendAlarmToAll, which register the
 * state, post a notification with a cancel action and send an AlarmMessage to each target;
 * stopAlarm and stopSentAlarm later drop the state and message the targets. Incoming alarms go
 * through showReceivedAlarm, which plays a sound and posts a notification with a close action, and
 * end through cancelReceivedAlarm or showAlarmResolved. Methods that touch the maps hold one
 * shared monitor, and init must supply the Context before any notification or resource call.
 */
package net.telrovex.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.protocol.messages.AlarmCancelMessage;
import app.protocol.messages.AlarmMessage;
import app.protocol.messages.AlarmStopMessage;
import app.protocol.messages.AlarmStoppedMessage;
import app.text.StringReplacer;
import app.ui.NotificationUtils;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.utils.AppUtils;

public final class AlarmController {

    /**
     * Single shared controller, created when the class loads; getInstance returns it.
     */
    private static final AlarmController instance = new AlarmController();
    private final String logTag = AlarmController.class.getName();
    /**
     * Used only as the monitor for the synchronized blocks; its contents are never read or
     * changed.
     */
    private final StringBuilder lock=new StringBuilder(0);

    /**
     * Set once by init, so later calls cannot replace the stored Context.
     */
    private boolean initialized = false;
    private Context context;
    /**
     * Alarms this device sent, keyed by alarm id; each state holds the target device ids and the
     * id of its ongoing notification.
     */
    private HashMap<String, AlarmState> sentAlarms = new HashMap();
    /**
     * Alarms received from other devices, keyed by alarm id; each state holds the sender's device
     * id and its notification id, and showReceivedAlarm keeps at most one entry per sender.
     */
    private HashMap<String, AlarmState> receivedAlarms = new HashMap();
    /**
     * Device id mapped to the id of the resolved notification posted by showAlarmResolved, so
     * clearDeviceAlarm can cancel it when a new alarm or resolution for that device arrives.
     */
    private HashMap<String, Integer> deviceNotificationIds = new HashMap();
    /**
     * Stream of the alarm sound started by showReceivedAlarm; the stop paths skip stopping when it
     * is -1.
     */
    private int activeStreamId;

    private AlarmController() {
    }

    public static AlarmController getInstance() {
        return instance;
    }

    /**
     * Cancels the notification of every sent alarm addressed to exactly the given devices.
     */
    private void clearMatchingAlarms(List<String> deviceIds) {
        // A state matches when its list has the same size and each requested id resolves through
        // findAuthorizedDevice to a device whose id equals that of some entry in the state's list;
        // an id that resolves to no authorized device matches nothing. For example, requested [A]
        // against stored [A] matches, while [A] against [A, B] fails on size. Only the
        // notification is cancelled; the map entry is kept.
        Iterator<String> it;
        try {
            it = sentAlarms.keySet().iterator();
            while (it.hasNext()) {
                AlarmState state = sentAlarms.get(it.next());
                List<String> deviceIds2 = state.getDeviceIds();
                if (deviceIds2 != null) {
                    boolean contains = deviceIds.size() == deviceIds2.size();
                    if (contains) {
                        for (int idx = 0; idx < deviceIds.size(); idx++) {
                            Device d0 = DeviceManager.getInstance().findAuthorizedDevice(deviceIds.get(idx));
                            boolean found = false;
                            for (int idx2 = 0; idx2 < deviceIds2.size(); idx2++) {
                                Device d1 = DeviceManager.getInstance().findAuthorizedDevice(deviceIds2.get(idx2));
                                if (d0 != null && d1 != null && d0.getId().equals(d1.getId())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                contains = false;
                                break;
                            }
                        }
                    }
                    if (contains) {
                        NotificationUtils.cancelNotification(context, "net.telrovex.alarm", state.getNotificationId());
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(logTag, "clearMyAlarms", e);
        }
    }

    /**
     * Stops the current alarm sound and cancels the resolved notification recorded for the device,
     * removing its entry; alarm notifications under net.telrovex.alarm are not touched here.
     */
    private void clearDeviceAlarm(String deviceId) {
        // A failure while stopping the sound is swallowed so the notification cleanup below still
        // runs.
        try {
            if (activeStreamId != -1) {
                AppUtils.stopAlarmSound(activeStreamId);
            }
        } catch (Throwable e) {
            //EMPTY
        }
        if (deviceNotificationIds.containsKey(deviceId)) {
            int notificationId = deviceNotificationIds.remove(deviceId).intValue();
            NotificationUtils.cancelNotification(context, "net.telrovex", notificationId);
        }
    }

    /**
     * Cancels and removes every received alarm from the given sender. Keys are collected first and
     * removed after the loop, because removing from the map while iterating its key set would
     * throw ConcurrentModificationException.
     */
    private void removeReceivedAlarms(String deviceId) {
        Iterator<String> it = receivedAlarms.keySet().iterator();
        List<String> toBeRemoved=new ArrayList();
        while (it.hasNext()) {
            String key = it.next();
            AlarmState state = receivedAlarms.get(key);
            if (deviceId.equals(state.getDeviceId())) {
                toBeRemoved.add(key);
                NotificationUtils.cancelNotification(context, "net.telrovex.alarm", state.getNotificationId());
            }
        }
        for(int idx=0;idx<toBeRemoved.size();idx++) {
            receivedAlarms.remove(toBeRemoved.get(idx));
        }
    }

    /**
     * Posts the ongoing alarm-sent notification for a sent alarm and stores its fresh id in the
     * state, which clearMatchingAlarms and stopSentAlarm later use to cancel it. The Cancel action
     * broadcasts to MyBroadcastReceiver with the notification and alarm ids as text.
     */
    private void showSentNotification(String alarmId, AlarmState state) {
        String title = ResourceUtils.getString("alarm", context);
        final String text = ResourceUtils.getString("alarm_sent", context);
        int notificationId = AppUtils.getNextNotificationId();
        state.setNotificationId(notificationId);

        final NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(MainActivity.class, context, "notification", "notification_bw",
                text, title, text);

        NotificationUtils.createChannel("telrovex_alarm_channel_id_1", "net.telrovex.alarm", 5,
                true, false, context,
                builder);
        builder.setTicker(text);
        builder.setContentText(text);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        AppUtils.prepareNotification(builder);

        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.setAction("my_broadcast_notification_alarm_cancel");
        intent.putExtra("notificationId", "" + notificationId);
        intent.putExtra("alarmId", (String) Strings.firstNonNull(alarmId, ""));
        // The notification id doubles as the request code, so each alarm gets its own
        // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the extras of
        // an earlier notification's action.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString("cancel", context), broadcast);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("net.telrovex.alarm", notificationId, notification);
    }

    /**
     * Handles an alarm from another device; senders that findAuthorizedDevice does not return are
     * ignored. Any earlier sound, resolved notification and received alarm from the same sender
     * are cleared first, so each sender shows at most one alarm at a time.
     */
    public void showReceivedAlarm(String alarmId, String deviceId) {
        Device d;
        synchronized (lock) {
            try {
                d= DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                if(d==null) {
                    return;
                }
                String title = ResourceUtils.getString("alarm", context);
                String text = ResourceUtils.getString("alarm_from", context) + " \"" + AppUtils.getDeviceName(d) + "\"";
                int notificationId = AppUtils.getNextNotificationId();

                clearDeviceAlarm(deviceId);
                removeReceivedAlarms(deviceId);

                AlarmState state = new AlarmState();
                state.setDeviceId(deviceId);
                state.setNotificationId(notificationId);
                receivedAlarms.put(alarmId, state);
                // The stream id is kept for the stop paths and also copied into the Close intent
                // below as text.
                activeStreamId = AppUtils.playAlarmSound(context, -1);

                final NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(MainActivity.class, context, "notification", "notification_bw",
                        text, title, text);
                NotificationUtils.createChannel("telrovex_alarm_channel_id_1", "net.telrovex.alarm", 5,
                        true, false, context,
                        builder);
                builder.setTicker(text);
                builder.setContentText(text);
                builder.setContentTitle(title);
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                AppUtils.prepareNotification(builder);

                Intent intent = new Intent(context, MyBroadcastReceiver.class);
                intent.setAction("my_broadcast_notification_alarm_stop");
                intent.putExtra("alarmDeviceId", deviceId);
                intent.putExtra("notificationId", "" + notificationId);
                intent.putExtra("streamId", activeStreamId + "");
                intent.putExtra("alarmId", (String) Strings.firstNonNull(alarmId, ""));
                // Request code is again the notification id so the Close actions of different
                // alarms stay distinct PendingIntents.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(0, ResourceUtils.getString("close", context), broadcast);

                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify("net.telrovex.alarm", notificationId, notification);
            } catch (Throwable e) {
                Logger.error(logTag, "received", e);
            }
        }
    }

    /**
     * Ends a received alarm by id: blank or unknown ids are ignored, otherwise the active sound is
     * stopped, the state removed and its notification cancelled.
     */
    public void cancelReceivedAlarm(String alarmId) {
        synchronized (lock) {
            try {
                if (Strings.isBlank(alarmId) || !receivedAlarms.containsKey(alarmId)) {
                    return;
                }
                try {
                    if (activeStreamId != -1) {
                        AppUtils.stopAlarmSound(activeStreamId);
                    }
                } catch (Throwable e) {
                    //EMPTY
                }
                AlarmState state = receivedAlarms.remove(alarmId);
                NotificationUtils.cancelNotification(context, "net.telrovex.alarm", state.getNotificationId());
            } catch (Throwable e) {
                Logger.error(logTag, "receivedCancel", e);
            }
        }
    }

    /**
     * Handles a stop of a sent alarm reported by device deviceId: the state is removed, every
     * other target that still resolves to an authorized device gets an AlarmStoppedMessage naming
     * the stopper, and the local notification is cancelled. For targets [A, B, C] stopped by B,
     * only A and C are messaged.
     */
    public void stopSentAlarm(String deviceId, String alarmId) {
        synchronized (lock) {
            try {
                if (Strings.isBlank(alarmId)) {
                    return;
                }
                AlarmState state = sentAlarms.remove(alarmId);
                if (state != null) {
                    List<String> deviceIds = state.getDeviceIds();
                    if (deviceIds != null) {
                        String myId = DeviceManager2.getInstance().getMyDevice().getId();
                        for (int idx = 0; idx < deviceIds.size(); idx++) {
                            // Each send has its own try, so one failing device does not stop the
                            // messages to the rest.
                            try {
                                Device d = DeviceManager.getInstance().findAuthorizedDevice(deviceIds.get(idx));
                                if (d != null && !deviceId.equals(d.getId())) {
                                    AlarmStoppedMessage msg = new AlarmStoppedMessage(alarmId, myId, deviceId, d.getId(), context);
                                    AppUtils.sendMessage(msg.buildPacket(), d.getId(), d.getIp(), d.getPort());
                                }
                            } catch (Throwable e) {
                                Logger.error(logTag, "receivedStop", e);
                            }
                        }
                    }
                    NotificationUtils.cancelNotification(context, "net.telrovex.alarm", state.getNotificationId());
                }
            } catch (Throwable e) {
                Logger.error(logTag, "receivedStop", e);
            }
        }
    }

    /**
     * With a null alarmId a new id is generated and a single-target state is registered and shown;
     * a non-null id means the caller, such as sendAlarmToAll, owns the state, so only the
     * AlarmMessage is sent. Null or offline devices get nothing.
     */
    public void sendAlarm(Device device, String alarmId) {
        String uid;
        AlarmState state;
        List<String> deviceIds;

        synchronized (lock) {

            try {
                if (device == null || !device.isOnline()) {
                    return;
                }

                if (alarmId != null) {
                    uid = alarmId;
                } else {
                    uid = AppUtils.generateId();
                    deviceIds = new ArrayList();
                    deviceIds.add(device.getId());
                    // Cancels the notification of an earlier sent alarm aimed at exactly this one
                    // device before the new one is shown.
                    clearMatchingAlarms(deviceIds);
                    state = new AlarmState();
                    state.setDeviceIds(deviceIds);
                    sentAlarms.put(uid, state);

                    showSentNotification(uid, state);
                }

                AlarmMessage msg = new AlarmMessage(uid, device.getId(), context);
                AppUtils.sendMessage(msg.buildPacket(), device.getId(), device.getIp(), device.getPort());
            } catch (Throwable e) {
                Logger.error(logTag, "send", e);
            }
        }
    }

    public void sendAlarmToAll() {
        // The work runs on a new thread, so the call returns at once.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String uid;
                AlarmState state;
                Device d;

                synchronized (lock) {
                    try {
                        uid = AppUtils.generateId();
                        List<String> onlineDevices = DeviceManager.getInstance().getOnlineDeviceIds();
                        // With no online devices nothing is tracked, sent or shown.
                        if (onlineDevices.size() > 0) {
                            state = new AlarmState();
                            state.setDeviceIds(onlineDevices);

                            for (int idx = 0; idx < onlineDevices.size(); idx++) {
                                try {
                                    d = DeviceManager.getInstance().findAuthorizedDevice(onlineDevices.get(idx));
                                    if (d == null) {
                                        continue;
                                    }
                                    // A non-null id makes sendAlarm only send the message;
                                    // entering the same monitor again is allowed because Java
                                    // monitors are reentrant.
                                    sendAlarm(d, uid);
                                } catch (Throwable e) {
                                    Logger.error(logTag, "sendAll", e);
                                }
                            }
                            // Earlier broadcasts to the same set of devices lose their
                            // notification before this alarm is registered and shown once for all
                            // its targets.
                            clearMatchingAlarms(onlineDevices);
                            sentAlarms.put(uid, state);

                            showSentNotification(uid, state);
                        }
                    } catch (Throwable e) {
                        Logger.error(logTag, "sendAll", e);
                    }
                }

            }
        }).start();
    }

    /**
     * Cancels an alarm this device sent: the state is removed and each target that still resolves
     * gets an encrypted AlarmCancelMessage. Unknown ids do nothing.
     */
    public void stopAlarm(String alarmId) {
        synchronized (lock) {
            try {
                AlarmState state = sentAlarms.remove(alarmId);
                Device d;
                if (state != null) {
                    List<String> deviceIds = state.getDeviceIds();
                    if (deviceIds != null) {
                        for (int idx = 0; idx < deviceIds.size(); idx++) {
                            d = DeviceManager.getInstance().findAuthorizedDevice(deviceIds.get(idx));
                            if (d != null) {
                                AlarmCancelMessage msg = new AlarmCancelMessage(alarmId, d.getId(), context);
                                AppUtils.sendMessage(msg.buildEncryptedMessage(), d.getId(), d.getIp(), d.getPort());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.error(logTag, "sendStop", e);
            }
        }
    }

    /**
     * Tells the sender of a received alarm, through an encrypted AlarmStopMessage, that this
     * device stopped it; unknown senders are ignored.
     */
    public void sendStopToDevice(String senderId, String alarmId) {
        Device d;
        synchronized (lock) {
            try {
                d = DeviceManager.getInstance().findAuthorizedDevice(senderId);
                if (d != null) {
                    AlarmStopMessage message = new AlarmStopMessage(alarmId, d.getId(), context);
                    AppUtils.sendMessage(message.buildEncryptedMessage(), d.getId(), d.getIp(), d.getPort());
                }
            } catch (Throwable e) {
                Logger.error(logTag, "sendStop", e);
            }
        }
    }

    /**
     * Only the first Context is kept: the outer check skips the lock once initialized, and the
     * check inside the lock stops two concurrent first calls from both assigning.
     */
    public void init(Context context) {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    this.context = context;
                    initialized = true;
                }
            }
        }
    }

    /**
     * Notifies that the alarm was resolved.
     *
     * @param receivingId a {@link String} representing the receiving device id
     * @param cancelId    a {@link String} representing the canceling device id
     */
    public void showAlarmResolved(String alarmId, String receivingId, String cancelId) {
        // Stops any sound and cancels the device's previous resolved notification, then posts a
        // new one whose text replaces $1 with the receiving device's display name and $2 with the
        // canceller's. The new id is stored per receiving device so the next alarm or resolution
        // for it removes this notice, and the matching received alarm, if any, is dropped.
        synchronized (lock) {
            clearDeviceAlarm(receivingId);
            String text = ResourceUtils.getString("alarm_resolved_by", context);
            text = StringReplacer.replaceAll(text, "$1", DeviceManager.getInstance().getDisplayName(receivingId));
            text = StringReplacer.replaceAll(text, "$2", DeviceManager.getInstance().getDisplayName(cancelId));

            int notificationId = AppUtils.showNotification(context, ResourceUtils.getString("alarm", context),
                    text, text, false);
            if (receivedAlarms.containsKey(alarmId)) {
                AlarmState state = receivedAlarms.remove(alarmId);
                NotificationUtils.cancelNotification(context, "net.telrovex.alarm", state.getNotificationId());
            }
            deviceNotificationIds.put(receivingId, Integer.valueOf(notificationId));
        }
    }
}
