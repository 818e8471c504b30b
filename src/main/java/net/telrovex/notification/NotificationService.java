package net.telrovex.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.util.Logger;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.utils.Constants;

/**
 * Started (never bound) service of the older notification buttons (actions copy, share,
 * send_file_cancel, receive_file_*, file_open, folder_open, file_close, file_retry with extras
 * file_id, notification_id, file_path, receiver_device_id, text). Their work is done by
 * MyBroadcastReceiver under the MY_BROADCAST_* names; this service hands each intent over.
 */
public final class NotificationService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means no client can bind. The service is only used through startService.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The older action names with their underscore extras, and the MY_BROADCAST_* actions that now
     * carry this body (see MyBroadcastReceiver).
     */
    private static final String[][] ACTIONS = {
            {"copy", Constants.MY_BROADCAST_NOTIFICATION_COPY_ACTION},
            {"share", Constants.MY_BROADCAST_NOTIFICATION_SHARE_ACTION},
            {"send_file_cancel", Constants.MY_BROADCAST_SEND_FILE_CANCEL_ACTION},
            {"file_close", Constants.MY_BROADCAST_FILE_CLOSE_ACTION},
            {"receive_file_cancel", Constants.MY_BROADCAST_RECEIVE_FILE_CANCEL_ACTION},
            {"receive_file_accept", Constants.MY_BROADCAST_RECEIVE_FILE_ACCEPT_ACTION},
            {"receive_file_reject", Constants.MY_BROADCAST_RECEIVE_FILE_REJECT_ACTION},
            {"file_open", Constants.MY_BROADCAST_FILE_OPEN_ACTION},
            {"folder_open", Constants.MY_BROADCAST_FOLDER_OPEN_ACTION},
            {"file_retry", Constants.MY_BROADCAST_FILE_RETRY_ACTION}};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // After a START_STICKY restart the system can deliver a null intent. In that case
            // nothing is done.
            if(intent!=null && intent.getAction()!=null)
            {
                Intent forward=new Intent(intent);
                for(String[] pair:ACTIONS)
                {
                    if(pair[0].equals(intent.getAction()))
                        forward.setAction(pair[1]);
                }
                String[][] extras={{"file_id","fileId"},{"notification_id","notificationId"},{"file_path","filePath"},{"receiver_device_id","receiverDeviceId"}};
                for(String[] pair:extras)
                {
                    if(intent.hasExtra(pair[0]))
                        forward.putExtra(pair[1],intent.getStringExtra(pair[0]));
                }
                new MyBroadcastReceiver().onReceive(getApplicationContext(),forward);
            }
        }
        catch(Throwable e)
        {
            Logger.error(NotificationService.class.getName(),"onStartCommand",e);
        }

        // START_STICKY lets the system recreate the service after it is killed. That restart may
        // bring a null intent.
        return Service.START_STICKY;
    }

}
