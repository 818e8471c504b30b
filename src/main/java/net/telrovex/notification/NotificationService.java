package net.telrovex.notification;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.droidopoulos.utils.MyLog;
import net.droidopoulos.various.MyInfo;
import net.droidopoulos.various.MyResources;
import net.droidopoulos.various.NotificationUtils;
import net.droidopoulos.various.Share;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.utils.Utils;

/**
 * Started (never bound) service that runs the action buttons of this app's notifications. The
 * intent action picks the step, and the extras carry the operation id, the notification id and the
 * file path.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // After a START_STICKY restart the system can deliver a null intent. In that case
            // nothing is done and the drop-down is not closed.
            if(intent!=null && intent.getAction()!=null)
            {
                if((intent.getAction().equals("copy"))||(intent.getAction().equals("share")))
                {
                    String text=intent.getStringExtra("text");
                    // Collapses the notification shade before the copied-text toast or the share
                    // chooser appears.
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    if(intent.getAction().equals("copy"))
                    {
                        ClipboardManager.getInstance().set(text);
                        MyInfo.showToast(MyResources.getString("copied_to_clipboard",getApplicationContext()),getApplicationContext());
                    }
                    else if(intent.getAction().equals("share"))
                        Share.text(text,MyResources.getString("app_name",getApplicationContext()),getApplicationContext());
                }
                else if(intent.getAction().equals("send_file_cancel"))
                {
                    String operationId=intent.getStringExtra("file_id");
                    // parseInt throws when the extra is missing or not numeric. The outer catch
                    // then logs it and returns, so the cancel below is skipped.
                    int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                    // The notification is cleared before the transfer is cancelled, so it is gone
                    // even if the cancel throws.
                    NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                    FileSenderManager.getInstance().cancel(operationId);
                }
                else if(intent.getAction().equals("file_close"))
                {
                    int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                }
                else if(intent.getAction().equals("receive_file_cancel"))
                {
                    String operationId=intent.getStringExtra("file_id");
                    int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                    // A cancelled incoming file and a rejected one both end in reject.
                    FileReceiverManager.getInstance().reject(operationId);
                }
                else if(intent.getAction().equals("receive_file_accept"))
                {
                    String operationId=intent.getStringExtra("file_id");
                    int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                    FileReceiverManager.getInstance().accept(operationId);
                }
                else if(intent.getAction().equals("receive_file_reject"))
                {
                    String operationId=intent.getStringExtra("file_id");
                    int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                    FileReceiverManager.getInstance().reject(operationId);
                }
                else if(intent.getAction().equals("file_open"))
                {
                    // These errors, including no app to open the file, are dropped here so the
                    // drop-down still closes below.
                    try
                    {
                        String path=intent.getStringExtra("file_path");
                        int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                        NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                        Utils.openFileIntent(path,getApplicationContext());
                    }
                    catch(ActivityNotFoundException e)
                    {}
                    catch(Throwable e)
                    {}
                }
                else if(intent.getAction().equals("folder_open"))
                {
                    try
                    {
                        String path=intent.getStringExtra("file_path");
                        int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                        NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                        Utils.openFolderIntent(path,getApplicationContext());
                    }
                    catch(ActivityNotFoundException e)
                    {}
                    catch(Throwable e)
                    {}
                }
                else if(intent.getAction().equals("file_retry"))
                {
                    try
                    {
                        String path=intent.getStringExtra("file_path");
                        String deviceId=intent.getStringExtra("receiver_device_id");
                        MyInfo.showToast4Looper("retry: "+path+"\n"+DeviceManager.getInstance().getDeviceName(deviceId),getApplicationContext());
                        int notificationId=Integer.parseInt(intent.getStringExtra("notification_id"));
                        NotificationUtils.clean(getApplicationContext(),"net.telrovex",notificationId);
                        File file=new File(path);
                        // send takes a list of receivers. A retry goes only to the one device the
                        // failed transfer targeted.
                        List<String> deviceIds=new ArrayList<String>();
                        deviceIds.add(deviceId);
                        FileSenderManager.getInstance().send(file,deviceIds);
                    }
                    catch(Throwable e)
                    {}
                }
            }
            else
                return Service.START_STICKY;
        }
        catch(Throwable e)
        {
            // This early return skips closing the drop-down.
            MyLog.e(NotificationService.class.getName(),"onStartCommand",e);
            return Service.START_STICKY;
        }

        // close the drop down
        try
        {
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getApplicationContext().sendBroadcast(it);
        }catch(Throwable e) {}

        // START_STICKY lets the system recreate the service after it is killed. That restart may
        // bring a null intent.
        return Service.START_STICKY;
    }

}
