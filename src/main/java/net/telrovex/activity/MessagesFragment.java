package net.telrovex.activity;

import android.app.Activity;
import android.view.View;

import app.base.BaseFragment;
import app.ui.ResourceUtils;

import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;

/**
 * Messages tab of the main screen: the messages of every device, through a MessagesController
 * bound to no device.
 */
public final class MessagesFragment extends BaseFragment {

	private MessagesController messagesController;

	@Override
	protected String getLayoutName() {
		return "messages";
	}

	@Override
	protected void onButtonClick(View button, String viewName) {
		if (messagesController == null)
			return;
		// These names must match the views bound in onDelayedInit.
		if ("messageSend".equals(viewName)) {
			messagesController.sendMessage(true, getActivity());
		} else if ("deleteMessageButton".equals(viewName)) {
			messagesController.confirmDeleteSelected(getActivity());
		} else if ("copyMessageButton".equals(viewName)) {
			messagesController.copySelectedText();
		} else if ("shareMessageButton".equals(viewName)) {
			messagesController.shareSelected(getActivity());
		}
	}

	@Override
	public void onDelayedInit() {
		Activity activity = getActivity();
		messagesController = new MessagesController();
		messagesController.init(null, activity);
		bindClickListener(activity.findViewById(ResourceUtils.getViewId("messageSend", activity)));
		bindClickListener(activity.findViewById(ResourceUtils.getViewId("shareMessageButton", activity)));
		bindClickListener(activity.findViewById(ResourceUtils.getViewId("copyMessageButton", activity)));
		bindClickListener(activity.findViewById(ResourceUtils.getViewId("deleteMessageButton", activity)));

		registerWithScreen(activity);
	}

	/**
	 * A fragment restored by the fragment manager is not the one MainScreen created, so it
	 * announces itself.
	 */
	private void registerWithScreen(Activity activity) {
		if (activity instanceof MainActivity) {
			MainScreen screen = ((MainActivity) activity).getMainScreen();
			if (screen != null)
				screen.setMessagesFragment(this);
		}
	}

	/**
	 * Detaches the controller from the managers' observers so it stops receiving updates.
	 */
	@Override
	public void onDestroy() {
		try {
			if (messagesController != null) {
				MessageManager.getInstance().deleteObserver(messagesController);
				DeviceManager.getInstance().deleteObserver(messagesController);
			}
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	public MessagesController getMessagesController() {
		return messagesController;
	}

}
