package net.telrovex.activity;

import android.app.Activity;
import android.view.View;

import app.base.BaseFragment;

import net.telrovex.device.DeviceManager;

/**
 * Trusted devices tab of the main screen, shown by an AuthorizedDevicesView.
 */
public final class DevicesTrustedFragment extends BaseFragment {

	private AuthorizedDevicesView trustedController;

	@Override
	protected String getLayoutName() {
		return "devices_trusted";
	}

	@Override
	protected void onButtonClick(View button, String viewName) {
	}

	@Override
	public void onDelayedInit() {
		Activity activity = getActivity();
		trustedController = new AuthorizedDevicesView(activity);
		trustedController.init();

		if (activity instanceof MainActivity) {
			MainScreen screen = ((MainActivity) activity).getMainScreen();
			if (screen != null)
				screen.setAuthorizedDevicesFragment(this);
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (trustedController != null)
				DeviceManager.getInstance().deleteObserver(trustedController);
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	public AuthorizedDevicesView getTrustedController() {
		return trustedController;
	}

}
