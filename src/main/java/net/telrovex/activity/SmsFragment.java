package net.telrovex.activity;

import android.content.Intent;
import android.view.View;

import net.telrovex.device.Device;

import app.base.BaseFragment;
import app.ui.ResourceUtils;

/**
 * SMS tab of DeviceActivity. The tabs controller must already hold a device when onDelayedInit
 * runs.
 */
public final class SmsFragment extends BaseFragment {
    private Device device;
    private DeviceSmsController smsManager;

    @Override
    protected String getLayoutName() {
        return "activity_device_fragment_sms";
    }

    @Override
    protected void onButtonClick(View view, String id) {
        // Callers may pass a null view with only an id; the view is then looked up by that id.
        if (view == null) {
            view = getActivity().findViewById(ResourceUtils.getViewId(id, getActivity()));
        }

        if ("smsSend".equals(id)) {
            smsManager.sendSms(true);
        } else if ("searchContact".equals(id)) {
            // Selection is cleared and the copy button hidden before ContactSelectActivity opens,
            // which receives only the device id.
            smsManager.clearSelection();
            smsManager.hideCopyButton();

            Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
            intent.putExtra("deviceId", device.getId());
            getActivity().startActivity(intent);
        } else if ("deleteSMSButton".equals(id)) {
            smsManager.confirmDelete();
        } else if ("copySMSButton".equals(id)) {
            smsManager.copySelectedMessages();
        }
    }

    @Override
    public void onDelayedInit() {
        // Order matters: the controller binds its views before the buttons get listeners, and the
        // tab is registered last, so getSmsManager is non-null by then.
        device = ((DeviceActivity) getActivity()).getTabsController().getDevice();
        smsManager = new DeviceSmsController(device, (DeviceActivity) getActivity());
        smsManager.bindViews();

        bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("smsSend", getActivity())));
        bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("searchContact", getActivity())));
        bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("copySMSButton", getActivity())));
        bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("deleteSMSButton", getActivity())));

        registerFragment();
    }

    private void registerFragment() {
        DeviceTabsController viewController = ((DeviceActivity) getActivity()).getTabsController();
        if (viewController != null) {
            viewController.setSmsTab(this);
        }
    }

    /**
     * Returns null until onDelayedInit has run.
     */
    public DeviceSmsController getSmsManager() {
        return smsManager;
    }
}
