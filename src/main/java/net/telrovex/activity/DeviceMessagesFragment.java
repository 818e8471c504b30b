package net.telrovex.activity;

import android.view.View;

import app.base.BaseFragment;
import app.ui.ResourceUtils;

import net.telrovex.device.Device;
import net.telrovex.message.MessageManager;

/**
 * Messages tab for one device. Sending, deleting, copying and sharing all go through a
 * MessagesController bound to the device id.
 */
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
			h().findViewById(ResourceUtils.getViewId(viewName, h()));
		// These names must match the views bound in onDelayedInit.
		if ("messageSend".equals(viewName)) {
			messageHelper.sendMessage(true, h());
		} else if ("deleteMessageButton".equals(viewName)) {
			messageHelper.confirmDeleteSelected(h());
		} else if ("copyMessageButton".equals(viewName)) {
			messageHelper.copySelectedText();
		} else if ("shareMessageButton".equals(viewName)) {
			messageHelper.shareSelected(h());
		}
	}

	@Override
	public void onDelayedInit() {
		// The cast requires this fragment to be hosted by DeviceActivity.
		device = ((DeviceActivity) h()).getTabsController().getDevice();
		messageHelper = new MessagesController();
		messageHelper.init(device.getId(), h());
		messageHelper.selectDeviceDelayed(device.getId(), h());
		bindClickListener(h().findViewById(ResourceUtils.getViewId("messageSend", h())));
		bindClickListener(h().findViewById(ResourceUtils.getViewId("shareMessageButton", h())));
		bindClickListener(h().findViewById(ResourceUtils.getViewId("copyMessageButton", h())));
		bindClickListener(h().findViewById(ResourceUtils.getViewId("deleteMessageButton", h())));

		registerWithActivity();
	}

	private void registerWithActivity() {
		DeviceTabsController controller = ((DeviceActivity) h()).getTabsController();
		if (controller != null)
			controller.setMessagesTab(this);
	}

	/**
	 * Detaches the controller from MessageManager's observers so it stops receiving updates for
	 * this tab. Any failure is ignored so that super.j0() always runs.
	 */
	@Override
	public void j0() {
		try {
			MessageManager m = MessageManager.getInstance();
			m.deleteObserver(messageHelper);
		} catch (Throwable e) {
		}
		super.j0();
	}

	public MessagesController getMessageHelper() {
		return messageHelper;
	}

}
