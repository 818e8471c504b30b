/*
 * Message tab for one device inside DeviceActivity. onDelayedInit creates a MessagesController for
 * the device, binds the send, share, copy and delete buttons, and registers the tab with the tabs
 * controller. onButtonClick routes each click by view name to the controller, and onDestroy
 * detaches the controller from MessageManager's observers.
 */
package net.telrovex.activity;

import android.view.View;

import app.base.BaseFragment;
import app.ui.ResourceUtils;

import net.telrovex.device.Device;
import net.telrovex.message.MessageManager;

public final class DeviceMessagesFragment extends BaseFragment {

	private Device device;
	private MessagesController messageHelper;

	@Override
	protected String getLayoutName() {
		return "messages";
	}

	@Override
	protected void onButtonClick(View button, String viewName) {
		if (button == null)
			getActivity().findViewById(ResourceUtils.getViewId(viewName, getActivity()));
		// Any other view name is ignored.
		if ("messageSend".equals(viewName)) {
			messageHelper.sendMessage(true, getActivity());
		} else if ("deleteMessageButton".equals(viewName)) {
			messageHelper.confirmDeleteSelected(getActivity());
		} else if ("copyMessageButton".equals(viewName)) {
			messageHelper.copySelectedText();
		} else if ("shareMessageButton".equals(viewName)) {
			messageHelper.shareSelected(getActivity());
		}
	}

	@Override
	public void onDelayedInit() {
		device = ((DeviceActivity) getActivity()).getTabsController().getDevice();
		messageHelper = new MessagesController();
		// init runs before selectDeviceDelayed, so the controller is set up for this device id
		// before the device is selected.
		messageHelper.init(device.getId(), getActivity());
		messageHelper.selectDeviceDelayed(device.getId(), getActivity());
		bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("messageSend", getActivity())));
		bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("shareMessageButton", getActivity())));
		bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("copyMessageButton", getActivity())));
		bindClickListener(getActivity().findViewById(ResourceUtils.getViewId("deleteMessageButton", getActivity())));

		registerWithActivity();
	}

	private void registerWithActivity() {
		DeviceTabsController controller = ((DeviceActivity) getActivity()).getTabsController();
		if (controller != null)
			controller.setMessagesTab(this);
	}

	/**
	 * Detaches the controller from MessageManager's observers so it stops receiving updates for
	 * this tab. Any failure is ignored so that super.onDestroy() always runs.
	 */
	@Override
	public void onDestroy() {
		try {
			MessageManager m = MessageManager.getInstance();
			m.deleteObserver(messageHelper);
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	/**
	 * Returns null until onDelayedInit has run.
	 */
	public MessagesController getMessageHelper() {
		return messageHelper;
	}

}
