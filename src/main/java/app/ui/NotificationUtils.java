/*
 * Builds, shows and cancels status bar notifications, and registers their channels. A caller
 * creates a builder, attaches it to a channel with createChannel on Android O and later, builds
 * the Notification and passes it to showNotification. cancelNotification removes it again when
 * given the same channelId tag and numeric id.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationUtils {

    public static void cancelNotification(Context context, String channelId, int id) {
        NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(channelId,id);
    } // cancelNotification

    /**
     * Tapping the notification launches clazz as a main launcher intent and then dismisses the
     * notification. id names the drawable used as the large icon, and smallIcon names the status
     * bar drawable.
     */
    public static NotificationCompat.Builder createNotificationBuilder(final Class clazz, final Context context,
                                                                 String id, String smallIcon, String text, String title, String ticker){
        final Intent notificationIntent = new Intent(context, clazz);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT means calls for the same class reuse one
        // PendingIntent and overwrite its extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Bitmap icon = BitmapFactory.decodeResource(context.getResources(),ResourceUtils.getDrawableId(id,context));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setTicker(ticker);
        builder.setContentText(text);
        builder.setSmallIcon(ResourceUtils.getDrawableId(smallIcon,context));
        builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        // From API 16, the expanded notification shows the full text instead of a single truncated
        // line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle=new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            builder.setStyle(bigTextStyle);
            builder.build();
        }
        return builder;
    } // createNotificationBuilder

    public static void playDefaultRingtone(Context context) {
        try {
            RingtoneManager.getRingtone(context,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        } catch (Throwable e) {
            // ignore
        }
    } // playDefaultRingtone

    public static void createChannel(String channelId, String description, int importance, boolean showBadge,
                        boolean sound, Context context, NotificationCompat.Builder builder) {
        // Below API 26 nothing happens, and the builder keeps no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel=new NotificationChannel(channelId,description,importance);
            notificationChannel.setShowBadge(showBadge);
            // Sound settings must be on the channel before it is registered, because the app
            // cannot change a created channel's sound later.
            if (!sound)
                notificationChannel.setSound(null,null);
            NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(notificationChannel.getId());
        }
    } // createChannel

    public static void showNotification(final Notification notification, final Context context, final String channelId,
                                        final int id, final boolean sound) {
        // This ringtone plays on top of any sound the channel itself has. createChannel with sound
        // set to false silences the channel.
        if (sound)
            playDefaultRingtone(context);
        final NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


        // channelId is passed as the notification tag, and together with id it identifies the
        // notification for cancelNotification.
        notificationManager.notify(channelId,id,notification);
    } // showNotification

} // NotificationUtils
