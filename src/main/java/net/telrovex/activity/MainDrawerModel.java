package net.telrovex.activity;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ddns.DdnsService;
import app.ddns.DirectConnectionManager;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;
import net.telrovex.device.DeviceManager2;
import net.telrovex.network.ConnectionServer;
import net.telrovex.setting.SettingsManager2;

/**
 * The main screen's side drawer: this device's name, its address and port, the direct
 * connection line, and the items that open the other screens. Each item's id entry name is the
 * action handed to MainScreen.handleAction.
 */
public final class MainDrawerModel {

    /**
     * Entry names of the drawer's item views; each is also an action of MainScreen.handleAction.
     */
    private static final String[] ITEMS = {
            "action_settings",
            "action_remote_control",
            "action_in_notifications_settings",
            "action_browse_photos",
            "action_browse_music",
            "action_browse_videos",
            "action_browse_documents",
            "action_browse_downloads",
            "action_browse_apk",
            "fileBrowser"
    };

    private final String logTag = MainDrawerModel.class.getName();
    private final MainActivity activity;
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Open from the moment showDrawer asks for it (the drawer may still be sliding in) until it
     * is asked to close or the user swipes it shut.
     */
    private volatile boolean open = false;

    public MainDrawerModel(MainActivity activity) {
        this.activity = activity;
    }

    public void init() {
        drawerLayout = activity.findViewById(ResourceUtils.getViewId("rootLayout", activity));
        drawerView = activity.findViewById(ResourceUtils.getViewId("mainDrawer", activity));
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                open = true;
            }

            @Override
            public void onDrawerClosed(View view) {
                open = false;
            }
        });
        for (String item : ITEMS) {
            activity.getMainScreen().setOnButtonClick(drawerView.findViewById(ResourceUtils.getViewId(item, activity)));
        }
        refreshDeviceName();
        showIP();
        updateDirectInternetConnection();
    }

    public void showDrawer() {
        if (drawerLayout != null && drawerView != null) {
            refreshDeviceName();
            showIP();
            updateDirectInternetConnection();
            open = true;
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void hideDrawer() {
        if (drawerLayout != null && drawerView != null) {
            open = false;
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerView != null && (open || drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /**
     * May be called from any thread; the text is set on the UI thread.
     */
    public void refreshDeviceName() {
        try {
            final String name = DeviceManager2.getInstance().getMyDevice().getName();
            setText("drawerDeviceName", name);
        } catch (Throwable e) {
            Logger.error(logTag, "refreshDeviceName", e);
        }
    }

    /**
     * This device's address on the local network and the port it listens on.
     */
    public void showIP() {
        try {
            String ip = NetworkUtils.getWifiIpAddress(activity.getApplicationContext());
            if (Strings.isBlank(ip)) {
                ip = NetworkUtils.getLocalIpAddress();
            }
            String text = Strings.isBlank(ip) ? "" : ip + ":" + ConnectionServer.getInstance().getPort();
            setText("drawerDeviceIP", text);
        } catch (Throwable e) {
            Logger.error(logTag, "showIP", e);
        }
    }

    /**
     * The direct connection line shows the public address and port while the setting is on and
     * the port is mapped; otherwise it is hidden.
     */
    public void updateDirectInternetConnection() {
        try {
            boolean on = SettingsManager2.getInstance().getSettings().isDirectInternetConnection()
                    && DirectConnectionManager.getInstance().isMapped()
                    && !Strings.isBlank(DdnsService.getAddress());
            final String text = on ? ResourceUtils.getString("drawer_direct_connection", activity)
                    + " " + DdnsService.getAddress() + ":" + DdnsService.getPort() : "";
            final boolean visible = on;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView view = activity.findViewById(ResourceUtils.getViewId("drawerDirectConnection", activity));
                    if (view != null) {
                        view.setText(text);
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.error(logTag, "updateDirectInternetConnection", e);
        }
    }

    private void setText(final String viewName, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view = activity.findViewById(ResourceUtils.getViewId(viewName, activity));
                if (view != null) {
                    view.setText(text);
                }
            }
        });
    }
}
