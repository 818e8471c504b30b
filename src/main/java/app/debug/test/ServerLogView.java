/*
 * Keeps an on-screen log table for the test page. The static logMessage finds the test fragment's
 * instance through the app context and posts each line to the UI thread, where it becomes a new
 * row at the top of the table. The constructor also starts a background thread. Once a minute that
 * thread posts a trim that drops every row past the first 500, so the oldest lines go first.
 * Inserting and trimming hold the same monitor, and refresh fills the header with the Wi-Fi IP and
 * this device's id.
 */
package app.debug.test;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.NetworkUtils;

import net.droidopoulos.web.ViewUtils;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.device.DeviceManager2;

/**
 * Shows log lines on the test page and periodically trims the log table.
 */
public final class ServerLogView implements Runnable {

    private static final String TAG = ServerLogView.class.getName();

    private MainActivity activity;

    private int paddingHorizontal = ViewUtils.getPixels(2);
    private int paddingBottom = ViewUtils.getPixels(4);

    /**
     * Used only as the monitor shared by row insertion and row trimming; its text is never read or
     * written.
     */
    private final StringBuilder lock = new StringBuilder();

    public ServerLogView(MainActivity activity) {
        this.activity = activity;

        // Each instance starts its own endless trim thread as soon as it is built.
        Thread thread = new Thread(this);
        thread.start();
    }


    private void appendLog(final String log) {
        // A line sent while no activity is current is dropped, not queued for later.
        final Activity currentActivity = AppContext.getInstance().getActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            TableLayout serverLog = (TableLayout)currentActivity.findViewById(ResourceUtils.getViewId("serverLog", currentActivity));

                            TableRow tableRow = new TableRow(currentActivity);
                            tableRow.setBackgroundColor(Color.WHITE);
                            TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                            tableRow.setLayoutParams(tableRowParams);
                            // Index 0 puts the newest line on top, which leaves the oldest rows at
                            // the end where the trim removes them.
                            serverLog.addView(tableRow, 0);

                            TextView textView = new TextView(currentActivity);
                            TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                            textView.setPadding(paddingHorizontal, 0, paddingHorizontal, paddingBottom);
                            textView.setLayoutParams(textParams);
                            textView.setText(log);
                            tableRow.addView(textView);
                        } catch (Throwable t) {
                            Logger.error(TAG, "addServerLog", t);
                        }
                    }
                }
            });
        }
    }

    public static void logMessage(String msg) {
        AppContext appContext = AppContext.getInstance();
        MainScreen mainScreen = (MainScreen)appContext.getHandler();
        if (mainScreen != null) {
            TestFragment testFragment = mainScreen.getTestFragment();
            if (testFragment != null) {
                // When no main screen or test fragment is registered, the message is neither shown
                // nor logged.
                testFragment.getLogView().appendLog(msg);
                Logger.info(TAG, "log", msg);
            }
        }
    }

    private void updateHeader() {
        // The view id is resolved against the stored activity but looked up in the app context's
        // current activity, so that activity must show the test layout with these ids.
        TextView serverIpView = (TextView) AppContext.getInstance().getActivity().findViewById(ResourceUtils.getViewId("serverIp", activity));
        String ipAddress = NetworkUtils.getWifiIpAddress(AppContext.getInstance().getActivity());
        serverIpView.setText(ipAddress);

        TextView deviceId = (TextView) AppContext.getInstance().getActivity().findViewById(ResourceUtils.getViewId("deviceId4Test", activity));
        deviceId.setText(DeviceManager2.getInstance().getMyDevice().getId());
    }

    public void refresh() {
        updateHeader();
    }

    @Override
    public void run() {
        // keep at most this many rows in the log table
        final int count = 500;
        while (true) {
            final Activity currentActivity = AppContext.getInstance().getActivity();
            if (currentActivity != null) currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TableLayout serverLog = (TableLayout) AppContext.getInstance().getActivity().findViewById(ResourceUtils.getViewId("serverLog", currentActivity));
                        synchronized (lock) {
                            int rowCount = serverLog.getChildCount();
                            // Removing at index count again and again shifts the later rows down.
                            // With 520 rows the loop runs 20 times, each time removing row 500,
                            // and the newest 500 are left.
                            for (int x = count; x < rowCount; x++) {
                                serverLog.removeViewAt(count);
                            }
                        }
                    } catch (Throwable t) {}
                }
            });

            try {
                // Sleeps one minute between trims, and exceptions are swallowed, so the loop never
                // exits.
                Thread.sleep(60000L);
            } catch (Throwable t) {}
        }
    }

}
