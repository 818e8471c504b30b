package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import app.util.Logger;
import net.telrovex.theme.ThemeUtils;

/**
 * Notification settings screen with two tabs: notifications received from other devices (per
 * app: show or not, how, in messages or not, from which devices) and this device's notifications
 * sent to other devices (per app on or off). NotificationTabsHelper builds the tabs.
 */
public final class NotificationActivity extends AppCompatActivity {

    private final String logTag = NotificationActivity.class.getName();

    private NotificationTabsHelper tabsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chosen app theme (light, dark, black) must be set before the views are made.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        try {
            setContentView(ResourceUtils.getLayoutId("activity_notifications", this));
            tabsHelper = new NotificationTabsHelper(this);
            tabsHelper.init();
        } catch (Throwable e) {
            Logger.error(logTag, "onCreate", e);
        }
    }

    public NotificationTabsHelper getTabsHelper() {
        return tabsHelper;
    }
}
