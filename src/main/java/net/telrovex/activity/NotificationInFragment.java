package net.telrovex.activity;

import android.view.View;

import app.base.BaseFragment;

/**
 * Tab 0 of NotificationActivity: settings for notifications received from other devices.
 */
public final class NotificationInFragment extends BaseFragment {

    private NotificationSettingsHelper notificationInController;

    @Override
    protected String getLayoutName() {
        return "activity_notifications_fragment_in";
    }

    @Override
    protected void onButtonClick(View view, String id) {
    }

    @Override
    protected void onDelayedInit() {
        notificationInController = new NotificationSettingsHelper(getActivity());
        notificationInController.init();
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
                tabsHelper.setInFragment(this);
            }
        }
    }

    /**
     * Returns null until onDelayedInit has run.
     */
    public NotificationSettingsHelper getNotificationInController() {
        return notificationInController;
    }
}
