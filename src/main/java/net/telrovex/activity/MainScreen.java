package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base.ActivityHooks;
import app.base.AppContext;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;
import app.util.UiUtils;
import app.audiocall.AudioCallManager;
import app.debug.test.TestFragment;
import net.telrovex.alarm.AlarmController;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.view.SectionsPagerAdapter;

/**
 * Main screen controller for MainActivity. It builds the tab pager, drawer, overflow popup, ping
 * dialog and audio call bar. Button clicks are routed to handleAction by the resource entry name
 * of the clicked view's id.
 */
public final class MainScreen extends ActivityHooks implements PopupMenu.OnMenuItemClickListener {
    private MessagesFragment messagesFragment;
    private DevicesTrustedFragment authorizedDevicesFragment;
    private DevicesOtherFragment otherDevicesFragment;
    private TestFragment testFragment;
    private final String logTag = MainScreen.class.getName();
    private TabLayout tabLayout;
    private LinearLayout messageActionsContainer;
    private MainActivity activity;
    private PopupMenu popupMenu;
    private MenuPopupHelper menuPopupHelper;
    private MainDrawerModel drawerModel;

    @SuppressLint("RestrictedApi")
    private void createPopupMenu(View view) {
        // The popup is anchored to the view it is given, which is the contextual menu button.
        // MenuPopupHelper wraps the same menu so items can show icons. Both classes are
        // library-internal, which is why RestrictedApi is suppressed.
        popupMenu = new PopupMenu(AppContext.getInstance().getActivity(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(ResourceUtils.getMenuId("main_activity_menu", activity), popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        // The cast holds because PopupMenu in appcompat builds its menu as a MenuBuilder.
        menuPopupHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), view);
        menuPopupHelper.setForceShowIcon(true);
    }

    private void showPingIpDialog() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // Resolves the theme's textColor attribute so the typed text matches the dialog theme.
        // typedValue.data holds the resolved color.
        theme.resolveAttribute(ResourceUtils.getAttrId("textColor", activity), typedValue, true);
        int textColor = typedValue.data;
        LinearLayout viewGroup = new LinearLayout(activity);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Passing a parent with attachToRoot false gives the view LinearLayout layout params
        // without attaching it. The dialog takes ownership through setView.
        View dialogView = layoutInflater.inflate(ResourceUtils.getLayoutId("dialog_edit", activity), viewGroup, false);
        EditText input = dialogView.findViewById(ResourceUtils.getViewId("editText", activity));
        input.setTextColor(textColor);
        if (!Strings.isBlank(AutoStarter.getInstance().getPendingMessage())) {
            input.setText(AutoStarter.getInstance().getPendingMessage());
        }

        new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                .setMessage("IP")
                .setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String ipAddress = input.getText().toString();
                        if (SettingsManager2.getInstance().getSettings().isSoundNotifications()) {
                            // The sound plays only for input ending in ".*", e.g. "192.168.1.*",
                            // or for a valid IP address. The scan below runs whatever was typed.
                            if (ipAddress.endsWith(".*") || NetworkUtils.isIpAddress(ipAddress)) {
                                AppUtils.playSoundNotification(activity);
                            }
                        }
                        AutoStarter.getInstance().setPendingMessage(ipAddress);
                        NetworkScanner.getInstance().scanAddress(ipAddress);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Left empty because AlertDialog buttons dismiss the dialog on their own.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).setView(dialogView)
                .show();
    }

    private void setupPages() {
        AutoStarter.getInstance().onClick(activity.findViewById(ResourceUtils.getViewId("rootLayout", activity)));

        ViewPager viewPager = activity.findViewById(ResourceUtils.getViewId("pager", activity));
        // The order fragments are added fixes the tab positions: 0 messages, 1 trusted devices, 2
        // other devices. The select*Tab methods, is*TabSelected and the position check in
        // onTabSelected all depend on this order.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(activity.getSupportFragmentManager());
        messagesFragment = new MessagesFragment();
        authorizedDevicesFragment = new DevicesTrustedFragment();
        otherDevicesFragment = new DevicesOtherFragment();
        adapter.addFragment(messagesFragment, ResourceUtils.getString("message_title", activity));
        adapter.addFragment(authorizedDevicesFragment, ResourceUtils.getString("device_authorized_devices_title", activity));
        adapter.addFragment(otherDevicesFragment, ResourceUtils.getString("device_other_devices_title", activity));
        // The debug Test tab is always appended fourth. It gets no icon or color filter, so code
        // touching tab icons must allow a null icon.
        if (AppUtils.debugMode) {
            testFragment = new TestFragment();
            adapter.addFragment(testFragment, "Test");
        }
        viewPager.setAdapter(adapter);

        tabLayout = activity.findViewById(ResourceUtils.getViewId("tabs", activity));
        tabLayout.setupWithViewPager(viewPager);
        // A limit equal to the tab count keeps every page created off screen. Their controllers
        // then stay available whichever tab is shown.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        // These lines need at least three tabs, which the three fixed fragments above always
        // provide.
        tabLayout.getTabAt(0).setIcon(ResourceUtils.getDrawableId("messages", activity));
        tabLayout.getTabAt(1).setIcon(ResourceUtils.getDrawableId("devices_trusted_white", activity));
        tabLayout.getTabAt(2).setIcon(ResourceUtils.getDrawableId("devices_temporary_white", activity));

        //Hide tab title
        if (SettingsManager2.getInstance().getSettings().isHideTabTitle()) {
            // Covers every tab, including the Test tab when present.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setText("");
            }
        }

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(ResourceUtils.getAttrId("tabSelectedTextColor", activity), typedValue, true);
        int selectedTabColor = typedValue.data;
        tabLayout.getTabAt(0).getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);

        // The saved tab is capped to the last existing tab. For example, a saved 3 (the Test tab)
        // with debug mode off gives min(3, 2) = 2.
        int tab = SettingsManager2.getInstance().getSettings().getSelectedTab();
        tab = Math.min(tab, tabLayout.getTabCount() - 1);
        tabLayout.getTabAt(tab).select();

        // The select() above runs before the listener is registered, so icon alphas must be set
        // here by hand.
        updateTabAlphas();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tabItem) {
                if (tabItem.getIcon() != null) {
                    // 178 is about 70% of 255, so unselected icons are dimmed.
                    tabItem.getIcon().setAlpha(178);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tabItem) {
                // Position 0 shows the message action bar. Any other position hides it, and
                // position 1 also asks the trusted list to show its empty state.
                if (isMessagesTabSelected()) {
                    showMessageActions();
                } else {
                    hideMessageActions();
                    if (tabItem.getPosition() == 1) {
                        if (authorizedDevicesFragment != null && authorizedDevicesFragment.getTrustedController() != null) {
                            authorizedDevicesFragment.getTrustedController().showEmptyStateIfNoAuthorized();
                        }
                    }
                }
                // Every tab change is saved, including the programmatic switch made by
                // selectTemporaryDevicesTab below.
                SettingsManager2.getInstance().getSettings().setSelectedTab(tabLayout.getSelectedTabPosition());
                SettingsManager2.getInstance().save();
                if (tabItem.getIcon() != null) {
                    tabItem.getIcon().setAlpha(255);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tabItem) {
            }
        });

        // Each button's view id entry name must match an action string in handleAction.
        setOnButtonClick(activity.findViewById(ResourceUtils.getViewId("action_main_drawer", activity)));
        View actionContextualMenuView = activity.findViewById(ResourceUtils.getViewId("actionContextualMenu", activity));
        setOnButtonClick(actionContextualMenuView);
        setOnButtonClick(activity.findViewById(ResourceUtils.getViewId("refreshDevicesButton", activity)));
        setOnButtonClick(activity.findViewById(ResourceUtils.getViewId("fileBrowser", activity)));

        drawerModel.init();

        // The popup must exist before updateMenuItems runs, which happens when
        // actionContextualMenu is clicked.
        createPopupMenu(actionContextualMenuView);

        // With no known devices at all, the screen opens on the other-devices tab. This happens
        // only if that fragment's controller already exists at this point.
        if (DeviceManager.getInstance().getAuthorizedDevices().size() == 0 && DeviceManager.getInstance().getUnauthorizedDevices().size() == 0) {
            if (otherDevicesFragment.getDevicesController() != null) {
                otherDevicesFragment.getDevicesController().showEmptyState();
                selectTemporaryDevicesTab();
            }
        }

        //Audio call
        activity.findViewById(ResourceUtils.getViewId("audioCallActionEnd", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each audio call action runs on a new thread so the UI thread does not wait on
                // AudioCallManager.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioCallManager.getInstance().stopCall(null);
                    }
                }).start();
            }
        });
        activity.findViewById(ResourceUtils.getViewId("audioCallActionAccept", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioCallManager.getInstance().acceptCall();
                    }
                }).start();
            }
        });
        activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneOn", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the icon for the current state is visible (see
                        // showSpeakerphoneControls). Tapping "On" therefore turns the speakerphone
                        // off, and tapping "Off" turns it on.
                        AudioCallManager.getInstance().setSpeakerphone(false, true);
                    }
                }).start();
            }
        });
        activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneOff", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioCallManager.getInstance().setSpeakerphone(true, true);
                    }
                }).start();
            }
        });
        activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOn", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // As with the speakerphone, tapping the visible "On" icon turns the
                        // microphone off.
                        AudioCallManager.getInstance().setMicrophone(false);
                    }
                }).start();
            }
        });
        activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOff", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioCallManager.getInstance().setMicrophone(true);
                    }
                }).start();
            }
        });
        // Brings the call bar in line with any call already in progress when the screen is built.
        refreshAudioCallActions();
    }

    private void openAddRemoteDevice() {
        Intent intent = new Intent(activity, AddRemoteDeviceActivity.class);
        activity.startActivity(intent);
    }

    private void openFilesActivity(String type) {
        Intent intent = new Intent(activity, FilesActivity.class);
        // The "type" extra values used here are photo, music, video, document, downloads and apps.
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }
    public void handleAction(View view, final String action) {
        if (view == null) {
            activity.findViewById(ResourceUtils.getViewId(action, activity));
        }
        // The action strings match view id names and drawer item names. Unknown actions do
        // nothing.
        if ("action_main_drawer".equals(action)) {
            drawerModel.showDrawer();
        } else if ("actionContextualMenu".equals(action)) {
            updateMenuItems();
        } else if ("fileBrowser".equals(action)) {
            // If starting FileBrowserActivity throws, it is opened by class name and then started
            // once more. A second failure is ignored.
            try {
                drawerModel.hideDrawer();
                Intent intent2Compile = new Intent(activity, FileBrowserActivity.class);
                activity.startActivity(intent2Compile);
            } catch (Throwable exc) {
                AppUtils.openActivityByName("net.telrovex.activity.FileBrowserActivity", activity);
                try {
                    Intent intent2Compile = new Intent(activity, FileBrowserActivity.class);
                    activity.startActivity(intent2Compile);
                } catch (Throwable ignored) {
                }
            }
        } else if ("action_settings".equals(action)) {
            drawerModel.hideDrawer();
            Intent intent4Compile = new Intent(activity, SettingActivity.class);
            activity.startActivity(intent4Compile);
        } else if ("action_remote_control".equals(action)) {
            drawerModel.hideDrawer();
            Intent intent4Compile = new Intent(activity, RemoteControlActivity.class);
            activity.startActivity(intent4Compile);
        } else if ("action_in_notifications_settings".equals(action)) {
            drawerModel.hideDrawer();
            Intent intent4Compile = new Intent(activity, NotificationActivity.class);
            activity.startActivity(intent4Compile);
        } else if ("action_browse_photos".equals(action)) {
            openFilesActivity("photo");
        } else if ("action_browse_music".equals(action)) {
            openFilesActivity("music");
        } else if ("action_browse_videos".equals(action)) {
            openFilesActivity("video");
        } else if ("action_browse_documents".equals(action)) {
            openFilesActivity("document");
        } else if ("action_browse_downloads".equals(action)) {
            openFilesActivity("downloads");
        } else if ("action_browse_apk".equals(action)) {
            openFilesActivity("apps");
        }
    }

    /**
     * Returns null until the fragment and its controller exist. Callers must check.
     */
    public UnauthorizedDevicesView getOtherDevicesContent() {
        if (otherDevicesFragment != null && otherDevicesFragment.getDevicesController() != null) {
            return otherDevicesFragment.getDevicesController();
        } else {
            return null;
        }
    }

    public AuthorizedDevicesView getAuthorizedDevicesContent() {
        if (authorizedDevicesFragment == null) {
            return null;
        } else {
            return authorizedDevicesFragment.getTrustedController();
        }
    }

    public TestFragment getTestFragment() {
        return testFragment;
    }

    public MainDrawerModel getDrawerModel() {
        return drawerModel;
    }

    public MessagesController getMessagesContent() {
        if (messagesFragment != null && messagesFragment.getMessagesController() != null) {
            return messagesFragment.getMessagesController();
        } else {
            return null;
        }
    }

    /**
     * Both tab checks return false before setupPages has created tabLayout, e.g. when onCreate
     * returned early.
     */
    public boolean isMessagesTabSelected() {
        if (tabLayout == null) {
            return false;
        } else {
            return tabLayout.getSelectedTabPosition() == 0;
        }
    }

    public boolean isDevicesTabSelected() {
        if (tabLayout == null) {
            return false;
        } else {
            return tabLayout.getSelectedTabPosition() == 1;
        }
    }

    private void hideMessageActions() {
        if (messageActionsContainer != null) {
            messageActionsContainer.setVisibility(View.GONE);
        }
        if (getMessagesContent() != null) {
            getMessagesContent().enableContextualMenu(activity);
        }
    }

    private void showMessageActions() {
        if (messageActionsContainer != null) {
            messageActionsContainer.setVisibility(View.VISIBLE);
        }
        if (getMessagesContent() != null) {
            getMessagesContent().updateContextualMenu(activity);
        }
    }

    private void hideAudioCallActions() {
        // Activity.runOnUiThread runs at once when called on the UI thread and queues otherwise.
        // The show/hide helpers can therefore be called from any thread, and keep their order when
        // called from refreshAudioCallActions.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallActionsContainer = activity.findViewById(ResourceUtils.getViewId("audioCallActionsLayout", activity));
                if (audioCallActionsContainer != null) {
                    audioCallActionsContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showAudioCallActions() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallActionsContainer = activity.findViewById(ResourceUtils.getViewId("audioCallActionsLayout", activity));
                if (audioCallActionsContainer != null) {
                    audioCallActionsContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideAudioCallAccept() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallActionAccept = activity.findViewById(ResourceUtils.getViewId("audioCallActionAccept", activity));
                if (audioCallActionAccept != null) {
                    audioCallActionAccept.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showAudioCallAccept() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallActionAccept = activity.findViewById(ResourceUtils.getViewId("audioCallActionAccept", activity));
                if (audioCallActionAccept != null) {
                    audioCallActionAccept.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideSpeakerphoneControls() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallSpeakerphoneContainer = activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneContainer", activity));
                View audioCallSpeakerphoneOn = activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneOn", activity));
                View audioCallSpeakerphoneOff = activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneOff", activity));

                // Visibility changes only when all three views exist. Otherwise the controls are
                // left as they are.
                if (audioCallSpeakerphoneContainer != null && audioCallSpeakerphoneOn != null && audioCallSpeakerphoneOff != null) {
                    audioCallSpeakerphoneContainer.setVisibility(View.GONE);
                    audioCallSpeakerphoneOn.setVisibility(View.GONE);
                    audioCallSpeakerphoneOff.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showSpeakerphoneControls() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallSpeakerphoneContainer = activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneContainer", activity));
                View audioCallSpeakerphoneOn = activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneOn", activity));
                View audioCallSpeakerphoneOff = activity.findViewById(ResourceUtils.getViewId("audioCallSpeakerphoneOff", activity));

                if (audioCallSpeakerphoneContainer != null && audioCallSpeakerphoneOn != null && audioCallSpeakerphoneOff != null) {
                    audioCallSpeakerphoneContainer.setVisibility(View.VISIBLE);

                    // Exactly one of the On/Off icons is shown, matching the current speakerphone
                    // state.
                    boolean speakerphoneOn = AudioCallManager.getInstance().isSpeakerphoneOn();
                    if (speakerphoneOn) {
                        audioCallSpeakerphoneOff.setVisibility(View.GONE);
                        audioCallSpeakerphoneOn.setVisibility(View.VISIBLE);
                    } else {
                        audioCallSpeakerphoneOn.setVisibility(View.GONE);
                        audioCallSpeakerphoneOff.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void hideMicrophoneControls() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallMicrophoneContainer = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneContainer", activity));
                View audioCallMicrophoneOn = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOn", activity));
                View audioCallMicrophoneOff = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOff", activity));

                if (audioCallMicrophoneContainer != null && audioCallMicrophoneOn != null && audioCallMicrophoneOff != null) {
                    audioCallMicrophoneContainer.setVisibility(View.GONE);
                    audioCallMicrophoneOn.setVisibility(View.GONE);
                    audioCallMicrophoneOff.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showMicrophoneControls() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View audioCallMicrophoneContainer = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneContainer", activity));
                View audioCallMicrophoneOn = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOn", activity));
                View audioCallMicrophoneOff = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOff", activity));

                if (audioCallMicrophoneContainer != null && audioCallMicrophoneOn != null && audioCallMicrophoneOff != null) {
                    audioCallMicrophoneContainer.setVisibility(View.VISIBLE);

                    boolean microphoneOn = AudioCallManager.getInstance().isMicrophoneOn();
                    if (microphoneOn) {
                        audioCallMicrophoneOff.setVisibility(View.GONE);
                        audioCallMicrophoneOn.setVisibility(View.VISIBLE);
                    } else {
                        audioCallMicrophoneOn.setVisibility(View.GONE);
                        audioCallMicrophoneOff.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }


    public void setOnButtonClick(View button) {
        // Null views are skipped, so buttons absent from a layout are tolerated.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The action is the resource entry name of the view id, e.g. the id
                        // fileBrowser gives the action "fileBrowser". A view without an id makes
                        // this throw, and the error is logged.
                        String resourceName = view.getResources().getResourceEntryName(view.getId());
                        handleAction(view, resourceName);
                    } catch (Throwable e) {
                        Logger.error(logTag, "setOnButtonClick", e);
                    }
                }
            });
        }
    }

    public void setOtherDevicesFragment(DevicesOtherFragment otherDevicesFragment1) {
        otherDevicesFragment = otherDevicesFragment1;
    }

    public void setAuthorizedDevicesFragment(DevicesTrustedFragment authorizedDevicesFragment1) {
        authorizedDevicesFragment = authorizedDevicesFragment1;
    }

    public void setMessagesFragment(MessagesFragment messagesFragment1) {
        this.messagesFragment = messagesFragment1;
    }

    public void setTestFragment(TestFragment testFragment1) {
        testFragment = testFragment1;
    }

    public void selectDevicesTab() {
        if (tabLayout != null) {
            tabLayout.getTabAt(1).select();
        }
    }

    public void selectMessagesTab() {
        if (tabLayout != null) {
            tabLayout.getTabAt(0).select();
        }
    }

    public void selectTemporaryDevicesTab() {
        if (tabLayout != null) {
            tabLayout.getTabAt(2).select();
        }
    }

    /**
     * The selected tab's icon gets alpha 255 and the others 178. Tabs without an icon, such as
     * Test, are skipped.
     */
    public void updateTabAlphas() {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (tabLayout.getTabAt(i) != null && tabLayout.getTabAt(i).getIcon() != null) {
                    if (tabLayout.getSelectedTabPosition() == i) {
                        tabLayout.getTabAt(i).getIcon().setAlpha(255);
                    } else {
                        tabLayout.getTabAt(i).getIcon().setAlpha(178);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The current activity held by AppContext must be a MainActivity, or this cast throws.
        activity = (MainActivity) (AppContext.getInstance().getActivity());

        // Both early returns leave drawerModel, tabLayout and the popup unset. The null checks in
        // onKeyDown and the tab getters cover this.
        if (DeviceUtils.isUpgradeRequired()) {
            DeviceUtils.startUpgrade(activity);
            return;
        }
        if (DeviceUtils.isPermissionGranted(activity) || (DeviceUtils.isLegacyVersion() && DeviceUtils.hasRequiredFeatures(activity))) {
            DeviceUtils.showUnsupportedMessage(activity);
            return;
        }

        AutoStarter.getInstance().startKeepAlive(activity);

        drawerModel = new MainDrawerModel(activity);
        //Do the pages setup asynchronously
        new Thread(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        setupPages();
                    }
                });
            }
        }).start();

        messageActionsContainer = activity.findViewById(ResourceUtils.getViewId("messageActionsContainer", activity));
    }

    @SuppressLint("RestrictedApi")
    public void updateMenuItems() {
        // The messages tab shows only the delete actions. The device tabs show refresh and ping,
        // and the trusted tab (position 1) also shows add-remote and alarm.
        if (isMessagesTabSelected()) {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllMessages", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllNonTextMessages", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteNotificationsMessages", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionRefreshDevices", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionPingIP", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuAddRemoteDevice", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuAlarm", activity)).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionRefreshDevices", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionPingIP", activity)).setVisible(true);
            if (isDevicesTabSelected()) {
                popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuAddRemoteDevice", activity)).setVisible(true);
                popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuAlarm", activity)).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuAddRemoteDevice", activity)).setVisible(false);
                popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuAlarm", activity)).setVisible(false);
            }
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllMessages", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteAllNonTextMessages", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDeleteNotificationsMessages", activity)).setVisible(false);
        }
        menuPopupHelper.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // For any key code, an open drawer is closed first. Then a message selection on the
            // messages tab is cleared. Only otherwise does the default handling run. Returning
            // true consumes the key.
            if (drawerModel != null && drawerModel.isDrawerOpen()) {
                drawerModel.hideDrawer();
                return true;
            }
            if (isMessagesTabSelected() && getMessagesContent() != null &&
                    getMessagesContent().getSelectedMessages().size() > 0) {
                getMessagesContent().hideShareButton(activity);
                getMessagesContent().hideCopyButton(activity);
                getMessagesContent().resetActionButtons(activity);
                getMessagesContent().clearAdapterSelection();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids are resolved by resource name on each click. Unknown items return false so
        // other handlers may take them.
        if (item.getItemId() == ResourceUtils.getViewId("menuActionRefreshDevices", activity)) {
            if (authorizedDevicesFragment.getTrustedController() != null) {
                AuthorizedDevicesView.refreshDevices(activity);
            }
        } else if (item.getItemId() == ResourceUtils.getViewId("menuActionPingIP", activity)) {
            showPingIpDialog();
        } else if (item.getItemId() == ResourceUtils.getViewId("menuAddRemoteDevice", activity)) {
            openAddRemoteDevice();
        } else if (item.getItemId() == ResourceUtils.getViewId("menuAlarm", activity)) {
            AlarmController.getInstance().sendAlarmToAll();
        } else if (item.getItemId() == ResourceUtils.getViewId("menuActionDeleteAllMessages", activity)) {
            if (messagesFragment.getMessagesController() != null) {
                messagesFragment.getMessagesController().confirmDeleteAll(activity);
            }
        } else if (item.getItemId() == ResourceUtils.getViewId("menuActionDeleteAllNonTextMessages", activity)) {
            if (messagesFragment.getMessagesController() != null) {
                messagesFragment.getMessagesController().confirmDeleteNonText(activity);
            }
        } else if (item.getItemId() == ResourceUtils.getViewId("menuActionDeleteNotificationsMessages", activity)) {
            if (messagesFragment.getMessagesController() != null) {
                messagesFragment.getMessagesController().confirmDeleteNotifications(activity);
            }
        } else {
            return false;
        }
        return true;
    }

    public void refreshAudioCallActions() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The call bar has three states. Connected: speaker and mic controls are shown
                    // and accept is hidden. In a call but not connected: controls are hidden and
                    // accept shows only for an incoming call. No call: everything is hidden and
                    // the device name is cleared.
                    if (AudioCallManager.getInstance().isInCall()) {
                        showAudioCallActions();
                        setAudioCallDeviceName(AudioCallManager.getInstance().getDeviceName());
                        if (AudioCallManager.getInstance().isConnected()) {
                            showSpeakerphoneControls();
                            showMicrophoneControls();
                            hideAudioCallAccept();
                        } else {
                            hideSpeakerphoneControls();
                            hideMicrophoneControls();
                            if (AudioCallManager.getInstance().isIncoming()) {
                                showAudioCallAccept();
                            } else {
                                hideAudioCallAccept();
                            }
                        }
                    } else {
                        hideAudioCallActions();
                        hideSpeakerphoneControls();
                        hideMicrophoneControls();
                        setAudioCallDeviceName("");
                    }
                } catch (Throwable e) {
                    Logger.error(logTag, "refreshAudioCallActionsContainer", e);
                }
            }
        });
    }

    private void setAudioCallDeviceName(final String deviceName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView audioCallDeviceName = (TextView) activity.findViewById(ResourceUtils.getViewId("audioCallDeviceName", activity));
                if (audioCallDeviceName != null) {
                    audioCallDeviceName.setText(deviceName);
                }
            }
        });
    }

    public void animateMicrophoneOff() {
        View audioCallMicrophoneOff = activity.findViewById(ResourceUtils.getViewId("audioCallMicrophoneOff", activity));
        if (audioCallMicrophoneOff != null) {
            // The pulse starts only while the view is at full opacity.
            if (audioCallMicrophoneOff.getAlpha() == 1.0f) {
                UiUtils.pulseAlpha(audioCallMicrophoneOff, 200L, activity);
            }
        }
    }
}
