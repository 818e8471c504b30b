package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.view.SectionsPagerAdapter;

/**
 * Drives the device screen tabs: messages always first, SMS and info only when the device
 * qualifies, and settings always last. It also shows or hides the action bars and the contextual
 * menu anchor for the selected tab.
 */
public final class DeviceTabsController implements PopupMenu.OnMenuItemClickListener {

    private final String logTag = DeviceTabsController.class.getName();

    private DeviceActivity activity;

    private TabLayout tabLayout;
    private Device device;

    private DeviceMessagesFragment messagesTab;
    private SmsFragment smsTab;
    private DeviceInfoFragment infoTab;
    private DeviceSettingsFragment settingsTab;

    private String showTabKey;

    private int selectedTabIndex = 0;

    private boolean debugMode = false;

    private LinearLayout messageActionsContainer;

    private LinearLayout smsActionsContainer;

    private View contextualMenuAnchor;

    private PopupMenu popupMenu;
    private MenuPopupHelper popupMenuHelper;

    private String pendingText;

    // Fills the device with sample values so the info tab can be shown in debug mode.
    private void fillTestDeviceData() {
        device.setEnabledToReceiveRemoteControl(true);
        device.setBatteryLevel(100.0F);
        device.setBatteryCharging(true);
        List<String> testDisksName = new ArrayList<>();
        device.setDisksName(testDisksName);
        testDisksName.add("INT");
        testDisksName.add("SDC");
        testDisksName.add("C");
        List<Integer> testDiskFill = new ArrayList<>();
        device.setDisksFill(testDiskFill);
        testDiskFill.add(35);
        testDiskFill.add(82);
        testDiskFill.add(78);
        List<Long> testDeskFreeSize = new ArrayList<>();
        device.setDisksFreeSize(testDeskFreeSize);
        // Free sizes are 10,000,000, 20,000,000 and 30,000,000; each product fits in an int before
        // boxing.
        testDeskFreeSize.add(new Long(1*10000000));
        testDeskFreeSize.add(new Long(2*10000000));
        testDeskFreeSize.add(new Long(3*10000000));
    }

    private void setupViews() {
        AutoStarter.getInstance().onClick(activity.findViewById(ResourceUtils.getViewId("deviceMainLayout", activity)));
        bindClickListener(activity.findViewById(ResourceUtils.getViewId("action_device_back", activity)));

        // With no device, tabLayout, the action containers and the popup fields stay null. Methods
        // that use them must not run in that case.
        if (device == null) {
            activity.findViewById(ResourceUtils.getViewId("deviceTabContainer", activity)).setVisibility(View.GONE);
            activity.findViewById(ResourceUtils.getViewId("noDeviceFound", activity)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)activity.findViewById(ResourceUtils.getViewId("titleText", activity))).setText(AppUtils.getDisplayName(device));
            ViewPager viewPager = (ViewPager) activity.findViewById(ResourceUtils.getViewId("pager", activity));
            SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(activity.getSupportFragmentManager());
            messagesTab = new DeviceMessagesFragment();
            // Precedence makes this (enabled to receive and receiving phone/SMS) or debugMode.
            if (device.isEnabledToReceivePhoneAndSMS() && device.isReceivePhoneAndSMS() || debugMode) {
                smsTab = new SmsFragment();
            }
            if (device.isOnline() || debugMode) {
                // Only an online device with something to show gets an info tab: a positive
                // battery level or temperature, at least one disk name, or remote control enabled.
                if (device.getBatteryLevel() > 0 || device.getDisksName() != null && !device.getDisksName().isEmpty() || device.isEnabledToReceiveRemoteControl() || device.getTemperature() > 0f || debugMode) {
                    infoTab = new DeviceInfoFragment();
                    if (debugMode) {
                        fillTestDeviceData();
                    }
                }
            }
            settingsTab = new DeviceSettingsFragment();
            sectionsPagerAdapter.addFragment(messagesTab, ResourceUtils.getString("device_activity_tab_messages", activity));
            if (smsTab != null) {
                sectionsPagerAdapter.addFragment(smsTab, ResourceUtils.getString("device_activity_tab_sms", activity));
            }
            if (infoTab != null) {
                sectionsPagerAdapter.addFragment(infoTab, ResourceUtils.getString("device_activity_tab_info", activity));
            }
            sectionsPagerAdapter.addFragment(settingsTab, ResourceUtils.getString("device_activity_tab_settings", activity));
            viewPager.setAdapter(sectionsPagerAdapter);

            tabLayout = (TabLayout) activity.findViewById(ResourceUtils.getViewId("tabs", activity));
            tabLayout.setupWithViewPager(viewPager);

            // The limit equals the tab count, so with 4 tabs no fragment is destroyed while
            // swiping. The controller keeps references to every tab fragment.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());

            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(ResourceUtils.getAttrId("tabSelectedTextColor", activity), typedValue, true);
            int tabSelectedColor = typedValue.data;

            tabLayout.getTabAt(0).setIcon(ResourceUtils.getDrawableId("messages", activity));
            // SRC_IN tints each icon to the theme's selected color, so only alpha tells selected
            // and unselected tabs apart.
            tabLayout.getTabAt(0).getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
            if (smsTab != null) {
                tabLayout.getTabAt(1).setIcon(ResourceUtils.getDrawableId("textsms_white", activity));
                tabLayout.getTabAt(1).getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
            }
            if (infoTab != null) {
                // Info, when present, always sits just before settings, whether or not SMS exists.
                // With SMS and info there are 4 tabs, info is 2 and settings 3; without SMS there
                // are 3 tabs, info is 1 and settings 2.
                tabLayout.getTabAt(tabLayout.getTabCount() - 2).setIcon(ResourceUtils.getDrawableId("remote_control", activity));
                tabLayout.getTabAt(tabLayout.getTabCount() - 2).getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
            }
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).setIcon(ResourceUtils.getDrawableId("settings_white", activity));
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);

            if (SettingsManager2.getInstance().getSettings().isHideTabTitle()) {
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    // Titles are blanked after the icons are set, so each tab is left showing its
                    // icon only.
                    tabLayout.getTabAt(i).setText("");
                }
            }

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (tabLayout.getTabAt(i).getIcon() != null) {

                    if (i == 0) {
                        tabLayout.getTabAt(i).getIcon().setAlpha(255);
                    } else {
                        // 178 of 255 is about 70% opacity for unselected icons; the selected tab
                        // gets full 255. The listener below keeps the same two values.
                        tabLayout.getTabAt(i).getIcon().setAlpha(178);
                    }
                }
            }

            messageActionsContainer = activity.findViewById(ResourceUtils.getViewId("messageActionsContainer", activity));
            smsActionsContainer = activity.findViewById(ResourceUtils.getViewId("smsActionsContainer", activity));
            contextualMenuAnchor = activity.findViewById(ResourceUtils.getViewId("actionContextualMenu", activity));
            bindClickListener(contextualMenuAnchor);

            setupPopupMenu(contextualMenuAnchor);

            // The listener is registered before the settings tab may be selected below. That
            // selection then runs through it, hiding the action containers and dimming the first
            // tab's icon.
            setupTabListener();

            if ("show_tab_settings_on_add".equals(showTabKey) || "show_tab_settings".equals(showTabKey) ) {
                tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
                if ("show_tab_settings_on_add".equals(showTabKey)) {
                    // The grant dialog is started from a separate thread after the settings tab is
                    // selected.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            settingsTab.showGrantAllDialog(activity);
                        }
                    }).start();
                }
            }
        }
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getIcon() != null) {
                    tab.getIcon().setAlpha(178);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTabIndex = tab.getPosition();
                if (isMessagesTabSelected()) {
                    hideSmsActions();
                    showMessageActions();
                    showContextualMenuAnchor();
                } else if (isSmsTabSelected()) {
                    hideMessageActions();
                    showSmsActions();
                    showContextualMenuAnchor();
                } else {
                    hideMessageActions();
                    hideSmsActions();
                    hideContextualMenuAnchor();
                }
                if (tab.getIcon() != null) {
                    tab.getIcon().setAlpha(255);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    public boolean isMessagesTabSelected() {
        return selectedTabIndex == 0;
    }

    public boolean isSmsTabSelected() {
        if (smsTab == null) {
            return false;
        }
        // Index 1 means SMS only when an SMS tab was added; otherwise it is the info or settings
        // tab. It also needs the activity's smsEnabled flag.
        return selectedTabIndex == 1 && activity.smsEnabled;
    }

    public void setInfoTab(DeviceInfoFragment infoTab) {
        this.infoTab = infoTab;
    }

    public void setMessagesTab(DeviceMessagesFragment messagesTab) {
        this.messagesTab = messagesTab;
    }

    public void setSmsTab(SmsFragment smsTab) {
        this.smsTab = smsTab;
    }

    public void setSettingsTab(DeviceSettingsFragment settingsTab) {
        this.settingsTab = settingsTab;
    }

    public void bindClickListener(View menuService) {
        if (menuService != null) {
            // Clicks are dispatched by the view's resource entry name. A view without a named id
            // throws, and that error is logged rather than propagated.
            menuService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        handleClick(view, view.getResources().getResourceEntryName(view.getId()));
                    } catch (Throwable t) {
                        Logger.logError(logTag, "setOnButtonClick", t);
                    }

                }
            });
        }
    }

    /**
     * When the SMS tab or its manager is not ready, the text stays pending until
     * consumePendingText takes it.
     */
    public void sendPendingText(String text, boolean byUser) {
        pendingText = text;
        if (smsTab != null && smsTab.getSmsManager() != null) {
            smsTab.getSmsManager().appendPhoneNumber(pendingText, byUser);
            pendingText = null;
        }
    }

    /**
     * Delete items show only on the messages tab; refresh and filter SMS show otherwise. The
     * contextual anchor is visible only on the messages and SMS tabs.
     */
    @SuppressLint("RestrictedApi")
    public void updateMenuVisibility() {
        if (isMessagesTabSelected()) {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllMessages", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllNonTextMessages", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteNotificationsMessages", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionRefreshSMS", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionFilterSMS", activity)).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionRefreshSMS", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionFilterSMS", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllMessages", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllNonTextMessages", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteNotificationsMessages", activity)).setVisible(false);
         }
        popupMenuHelper.show();
    }

    public void handleClick(View view, String name) {
        if (view == null) {
            view = activity.findViewById(ResourceUtils.getViewId(name, activity));
        }
        if ("action_device_back".equals(name)) {
            exitActivity();
        } else if ("actionContextualMenu".equals(name)) {
            updateMenuVisibility();
        }
    }

    void exitActivity() {
        try {
            if (settingsTab != null) {
                // Connection values are captured before saving so that only real changes start a
                // network check afterwards.
                String oldInternalIP = device.getInternalIP();
                String oldExternalInternalIP = device.getDirectInternetIP();
                int oldExternalInternalPort = device.getDirectInternetPort();
                boolean oldExternalInternalPortsExtend = device.isDirectInternetPortsExtend();
                settingsTab.saveDisplayName();
                settingsTab.saveConnectionSettings();
                String newInternalIP = device.getInternalIP();
                String newExternalInternalIP = device.getDirectInternetIP();
                int newExternalInternalPort = device.getDirectInternetPort();
                boolean newExternalInternalPortsExtend = device.isDirectInternetPortsExtend();
                // Both branches reduce to newInternalIP being non-null, so a cleared address never
                // triggers a rescan.
                if (oldInternalIP == null && newInternalIP != null || oldInternalIP != null && newInternalIP != null) {
                    if (!newInternalIP.equals(oldInternalIP)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Reads the address when the thread runs, not the snapshot
                                    // taken above.
                                    NetworkScanner.getInstance().scanAddress(device.getInternalIP());
                                } catch (Throwable t) {
                                }
                            }
                        }).start();
                    }
                }
                if (oldExternalInternalIP == null && newExternalInternalIP != null
                        || oldExternalInternalIP != null && newExternalInternalIP != null && !newExternalInternalIP.equals(oldExternalInternalIP)
                        || newExternalInternalPort != oldExternalInternalPort
                        || oldExternalInternalPortsExtend != newExternalInternalPortsExtend && newExternalInternalPortsExtend) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NetworkScanner.getInstance().pingDirectInternet();
                            } catch (Throwable t) {
                            }
                        }
                    }).start();
                }
            }
        } catch (Throwable t) {
            // nop
        }
        AppContext.getInstance().setTempActivity(null);
        activity.finish();
    }

    /**
     * Returns the pending text once and clears it; a second call returns null.
     */
    public String consumePendingText() {
        String text = pendingText;
        pendingText = null;
        return text;
    }

    /**
     * Returns true only for the item ids resolved here, and false for any other item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionRefreshSMS", activity)) {
            if (smsTab.getSmsManager() != null) {
                smsTab.getSmsManager().refresh(true);
            }
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionDeleteAllMessages", activity)) {
            if (messagesTab.getMessageHelper() != null) {
                messagesTab.getMessageHelper().confirmDeleteAll(activity);
            }
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionDeleteAllNonTextMessages", activity)) {
            if (messagesTab.getMessageHelper() != null) {
                messagesTab.getMessageHelper().confirmDeleteNonText(activity);
            }
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionDeleteNotificationsMessages", activity)) {
            if (messagesTab.getMessageHelper() != null) {
                messagesTab.getMessageHelper().confirmDeleteNotifications(activity);
            }
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionDeleteAllSMS", activity)) {
            if (smsTab.getSmsManager() != null) {
                smsTab.getSmsManager().confirmDeleteAll();
            }
        } else if (menuItem.getItemId() == ResourceUtils.getViewId("menuActionFilterSMS", activity)) {
            if (smsTab.getSmsManager() != null) {
                smsTab.getSmsManager().toggleFilter();
            }
        } else {
            return false;
        }
        return true;
    }

    @SuppressLint("RestrictedApi")
    private void setupPopupMenu(View anchor) {
        popupMenu = new PopupMenu(activity, anchor);
        popupMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("device_activity_menu", activity), popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenuHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), anchor);
        popupMenuHelper.setForceShowIcon(true);
    }

    private void readIntentExtras() {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String deviceId = intent.getStringExtra("deviceId");
                // A blank or missing deviceId leaves device null, which leads to the no-device
                // view. Only authorized devices are looked up.
                if (!Strings.isBlank(deviceId)) {
                    device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
                }
                // May be null; setupViews compares it against literals, so null simply selects no
                // tab.
                showTabKey = intent.getStringExtra("show_tab_key");
            }
        } catch (Throwable t) {
            Logger.logError(logTag, "getIntent", t);
            Logger.reportError(logTag, "getIntent", activity, t);
        }
    }

    private void hideMessageActions() {
        messageActionsContainer.setVisibility(View.GONE);
    }

    private void hideSmsActions() {
        smsActionsContainer.setVisibility(View.GONE);
    }

    private void hideContextualMenuAnchor() {
        contextualMenuAnchor.setVisibility(View.GONE);
    }

    private void showMessageActions() {
        messageActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showSmsActions() {
        smsActionsContainer.setVisibility(View.VISIBLE);
    }

    private void showContextualMenuAnchor() {
        contextualMenuAnchor.setVisibility(View.VISIBLE);
    }

    public Device getDevice() {
        return device;
    }

    public DeviceMessagesFragment getMessagesTab() {
        return messagesTab;
    }

    public SmsFragment getSmsTab() {
        return smsTab;
    }

    public DeviceSettingsFragment getSettingsTab() {
        return settingsTab;
    }

    public void reloadSms() {
        if (smsTab != null) {
            if (smsTab.getSmsManager() != null) {
                smsTab.getSmsManager().onRefreshComplete();
            }
        }
    }

    /**
     * Intent extras are read at once, but setupViews is posted to the UI thread from a worker
     * thread. It therefore runs after the current UI-thread work, never inside init itself.
     */
    public void init(final DeviceActivity activity) {
        this.activity = activity;
        readIntentExtras();
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViews();
                    }
                });
            }
        }).start();
    }

}
