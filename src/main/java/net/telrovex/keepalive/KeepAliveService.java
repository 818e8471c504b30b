/*
 * Shows or removes the app's ongoing keep-alive notification, whose close button sends a close
 * action back to this same service. Callers go through doIt, which wraps the action in an intent
 * and starts the service; onStartCommand then acts on that action. The setting read by
 * isForeground is checked both in doIt and again in onStartCommand, so the way the service is
 * started matches the way the notification is posted. The notify and cancel calls share the tag
 * "net.telrovex.keepAlive" and id 100, so a close only removes a notification posted by an earlier
 * show.
 */
package net.telrovex.keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.ui.NotificationUtils;
import app.ui.ResourceUtils;
import app.util.Logger;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.Constants;

/**
 * Shows or removes an ongoing minimum-importance notification, chosen by the actions
 * Constants.KEEP_ALIVE_SHOW_ACTION, KEEP_ALIVE_CLOSE_ACTION and KEEP_ALIVE_FOREGROUND_CLOSE_ACTION.
 * With the keep-alive foreground setting on, the notification keeps the service in the foreground.
 */
public final class KeepAliveService extends Service
{
    public static final void doIt(String action,Context context)
    {
        Intent service=new Intent(context,KeepAliveService.class);
        service.setAction(action);
        // A service that goes to the foreground must be started as one from API 26 on.
        if(Constants.KEEP_ALIVE_SHOW_ACTION.equals(action) && isForeground())
        {
            context.startForegroundService(service);
        }
        else
        {
            context.startService(service);
        }
    }

    /**
     * True only when settings are loaded, the keep-alive foreground option is on and the device
     * runs API 26 or later; a null settings object means no foreground.
     */
    private static boolean isForeground()
    {
        Setting setting=SettingsManager2.getInstance().getSettings();
        return setting!=null && setting.isKeepAliveForeground() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Runs once for each new instance of the service, before its first onStartCommand, with
        // the application context rather than the service.
        AutoStarter.getInstance().initialize(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // After a START_STICKY restart the system can deliver a null intent; an intent without
            // an action is also ignored.
            if(intent!=null && intent.getAction()!=null)
            {
                if(intent.getAction().equals(Constants.KEEP_ALIVE_SHOW_ACTION))
                {
                    boolean foreground=isForeground();
                    String appName=ResourceUtils.getString("app_name",getApplicationContext());
                    NotificationCompat.Builder builder=NotificationUtils.createNotificationBuilder(MainActivity.class,getApplicationContext(),"notification","notification_bw", "", appName, "");
                    Intent intentc=new Intent(getApplicationContext(),KeepAliveService.class);
                    // The close action is chosen from the same foreground flag, so tapping close
                    // reaches the branch that matches how the notification was posted:
                    // stopForeground for a foreground one, cancel for a plain one.
                    intentc.setAction(foreground ? Constants.KEEP_ALIVE_FOREGROUND_CLOSE_ACTION : Constants.KEEP_ALIVE_CLOSE_ACTION);
                    // FLAG_IMMUTABLE keeps the host of the notification from changing the wrapped
                    // intent; FLAG_UPDATE_CURRENT refreshes a matching pending intent that already
                    // exists.
                    PendingIntent pIntentc=PendingIntent.getService(getApplicationContext(),100,intentc,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(ResourceUtils.getDrawableId("close_white",getApplicationContext()),ResourceUtils.getString("close",getApplicationContext()),pIntentc);
                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    {
                        // The channel is created on every show; creating it again with the same id
                        // keeps the importance already set for that channel.
                        String NOTIFICATION_CHANNEL_ID="telrovex_low_notif";
                        int importance=NotificationManager.IMPORTANCE_MIN;
                        NotificationChannel mChannel=new NotificationChannel(NOTIFICATION_CHANNEL_ID,"TelroVex",importance);
                        mChannel.setShowBadge(false);
                        NotificationManager mNotificationManager;
                        mNotificationManager=(NotificationManager)(getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                        mNotificationManager.createNotificationChannel(mChannel);
                        builder.setChannelId(mChannel.getId());
                    }
                    else
                    {
                        // Before API 26 there are no channels, so the minimum priority on the
                        // notification itself plays the part of IMPORTANCE_MIN.
                        builder.setPriority(Notification.PRIORITY_MIN);
                    }
                    Notification notification=builder.build();
                    if(foreground)
                    {
                        // In the foreground the notification belongs to the service; it goes with
                        // stopForeground.
                        startForeground(100,notification);
                    }
                    else
                    {
                        NotificationManager mNotificationManager=(NotificationManager)(getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                        // The tag and id pair must equal the one passed to cancel in the close
                        // branch, or that notification stays.
                        mNotificationManager.notify("net.telrovex.keepAlive",100,notification);
                    }
                }
                else if(intent.getAction().equals(Constants.KEEP_ALIVE_FOREGROUND_CLOSE_ACTION))
                {
                    // Passing true also removes the notification that startForeground attached to
                    // the service.
                    stopForeground(true);
                }
                else if(intent.getAction().equals(Constants.KEEP_ALIVE_CLOSE_ACTION))
                {
                    NotificationManager mNotificationManager=(NotificationManager)(getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                    mNotificationManager.cancel("net.telrovex.keepAlive",100);
                }
            }
        }
        catch(Throwable e)
        {
            Logger.error(KeepAliveService.class.getName(),"onStartCommand",e);
        }
        // Returned on every path, including after a logged error, so the system may recreate the
        // service after killing it.
        return Service.START_STICKY;
    }
}
