package net.telrovex.activity;

import android.view.View;

import app.base.BaseFragment;

/**
 * Tab 1 of NotificationActivity: which of this device's apps have their notifications sent to
 * other devices.
 */
public final class NotificationOutFragment extends BaseFragment {

    private NotificationAppsController notificationOutController;

    @Override
    protected String getLayoutName() {
        return "activity_notifications_fragment_out";
    }

    @Override
    protected void onButtonClick(View view, String id) {
    }

    @Override
    protected void onDelayedInit() {
        notificationOutController = new NotificationAppsController(getActivity());
        notificationOutController.setupViews();
        registerFragment();
    }

    /**
     * After a re-creation the pager shows the restored fragment, not the one the tabs helper
     * made, so the fragment that is shown registers itself.
     */
    private void registerFragment() {
        if (getActivity() instanceof NotificationActivity) {
            NotificationTabsHelper tabsHelper = ((NotificationActivity) getActivity()).getTabsHelper();
            if (tabsHelper != null) {
                tabsHelper.setOutFragment(this);
            }
        }
    }

    /**
     * Returns null until onDelayedInit has run.
     */
    public NotificationAppsController getNotificationOutController() {
        return notificationOutController;
    }
}
