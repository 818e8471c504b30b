package net.telrovex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.droidopoulos.utils.MyLog;
import net.droidopoulos.various.MyResources;
import net.droidopoulos.various.NotificationUtils;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.Startup;

/**
 * Shows or removes an ongoing minimum-importance notification, chosen by the actions
 * "kepp_alive_show" and "kepp_alive_close".
 */
public final class KeepAliveService extends Service
{
    /**
     * The action must match the strings in onStartCommand exactly, including their spelling.
     */
    public static final void doIt(String action,Context context)
    {
        Intent service=new Intent(context,KeepAliveService.class);
        service.setAction(action);
        context.startService(service);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Runs when the service instance is created, including after a sticky restart.
        Startup.getInstance().init(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            if(intent!=null && intent.getAction()!=null)
            {
                if(intent.getAction().equals("kepp_alive_show"))
                {
                    String appName=MyResources.getString("app_name",getApplicationContext());
                    NotificationCompat.Builder builder=NotificationUtils.createBuilder(MainActivity.class,getApplicationContext(),"notification","notification_bw", "", appName, "");
                    Intent intentc=new Intent(getApplicationContext(),KeepAliveService.class);
                    intentc.setAction("kepp_alive_close");
                    // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // repeated shows.
                    PendingIntent pIntentc=PendingIntent.getService(getApplicationContext(),100,intentc,PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(MyResources.getDrawable("close_white",getApplicationContext()),MyResources.getString("close",getApplicationContext()),pIntentc);
                    // Ongoing notifications cannot be swiped away, so the Close action is the way
                    // to remove it.
                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    {
                        String NOTIFICATION_CHANNEL_ID="telrovex_low_notif";
                        int importance=NotificationManager.IMPORTANCE_MIN;
                        // If the channel already exists, this call leaves its importance
                        // unchanged, so a new importance does not reach existing installs.
                        NotificationChannel mChannel=new NotificationChannel(NOTIFICATION_CHANNEL_ID,"TelroVex",importance);
                        mChannel.setShowBadge(false);
                        NotificationManager mNotificationManager;
                        mNotificationManager=(NotificationManager)(getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                        mNotificationManager.createNotificationChannel(mChannel);
                        builder.setChannelId(mChannel.getId());
                    }
                    else
                    {
                        builder.setPriority(Notification.PRIORITY_MIN);
                    }
                    Notification notification=builder.build();
                    NotificationManager mNotificationManager=(NotificationManager)(getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                    // The tag and id pair here must match the cancel below. Posting again replaces
                    // the shown notification.
                    mNotificationManager.notify("net.telrovex.keepAlive",100,notification);
                }
                else if(intent.getAction().equals("kepp_alive_close"))
                {
                    NotificationManager mNotificationManager=(NotificationManager)(getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                    // Only the notification is removed. The service itself keeps running.
                    mNotificationManager.cancel("net.telrovex.keepAlive",100);
                }
            }
        }
        catch(Throwable e)
        {
            MyLog.e(KeepAliveService.class.getName(),"onStartCommand",e);
        }
        return Service.START_STICKY;
    }
}
