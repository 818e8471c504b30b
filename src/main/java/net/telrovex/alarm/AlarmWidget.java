/*
 * Home-screen widget with one button that sends an alarm to every online device. The button's
 * PendingIntent broadcasts the alarmWidget action back to this provider; onReceive then loads
 * settings on a worker thread and, only when settings exist, records the send, calls
 * AlarmController.sendAlarmToAll and shows a toast. Every path ends by rebuilding the widget
 * layout so the button's intent is attached again.
 */
package net.telrovex.alarm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;

public final class AlarmWidget
        extends AppWidgetProvider {

    //Used for logging purposes.
    private final String logTag = AlarmWidget.class.getName();

    /**
     * Updates the widget buttons.
     * @param context the running application context
     */
    private void updateWidget(Context context) {
        try {
            // Rebuilds the whole layout and applies it to all instances of this provider through
            // its ComponentName; failures are only logged.
            RemoteViews views = new RemoteViews(context.getPackageName(), ResourceUtils.getLayoutId("alarm_widget", context));
            views.setOnClickPendingIntent(ResourceUtils.getViewId("alarmButton", context), buildActionIntent(context, "alarmWidget"));
            ComponentName watchWidget = new ComponentName(context, AlarmWidget.class);
            AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
        } catch (Throwable e) {
            Logger.error(logTag, "update", e);
        }
    }

    /**
     * Builds widget button pending intent.
     *
     * @param context the running application context
     * @param action action name
     * @return pending intent instance.
     */
    protected PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmWidget.class);
        intent.setAction(action);
        // Request code 0 and no flags, so every call for the same action yields an equal
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Handles the widget button and updating of the widgets.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts such as updates.
        super.onReceive(context, intent);
        Thread thread;
        if ("alarmWidget".equals(intent.getAction())) {
            // The application context is handed to AutoStarter on the receiver thread before the
            // worker starts.
            AutoStarter.getInstance().initialize(context.getApplicationContext());
            thread = new Thread() {

                @Override
                public void run() {
                    try {
                        AutoStarter.getInstance().initSettings(context);
                        // Without loaded settings no alarm is sent, but the widget is still
                        // refreshed.
                        if (SettingsManager2.getInstance().getSettings() != null) {
                            AppUtils.onAlarmSent(context);
                            AlarmController.getInstance().sendAlarmToAll();
                            ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("alarm_sent", context), context);
                        }
                        updateWidget(context);
                    } catch (Throwable e) {
                        Logger.error(logTag, "alarmWidget", e);
                        updateWidget(context);
                    }
                }
            };
        } else if ("updateAlarmWidget".equals(intent.getAction())) {
            thread = new Thread() {

                @Override
                public void run() {
                    updateWidget(context);
                }
            };
        } else {
            // Any other action, including the framework's own widget broadcasts, refreshes the
            // widget on the calling thread.
            updateWidget(context);
            return;
        }
        thread.start();
    }
}
