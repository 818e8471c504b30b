package net.telrovex.activity;

import android.app.Activity;
import android.view.View;

import app.base.BaseFragment;

import net.telrovex.device.DeviceManager;

/**
 * Other devices tab of the main screen (seen but not trusted, and blocked ones), shown by an
 * UnauthorizedDevicesView.
 */
public final class DevicesOtherFragment extends BaseFragment {

	private UnauthorizedDevicesView devicesController;

	@Override
	protected String getLayoutName() {
		return "devices_other";
	}

	@Override
	protected void onButtonClick(View button, String viewName) {
	}

	@Override
	public void onDelayedInit() {
		Activity activity = getActivity();
		devicesController = new UnauthorizedDevicesView(activity);
		devicesController.init();

		if (activity instanceof MainActivity) {
			MainScreen screen = ((MainActivity) activity).getMainScreen();
			if (screen != null)
				screen.setOtherDevicesFragment(this);
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (devicesController != null)
				DeviceManager.getInstance().deleteObserver(devicesController);
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	public UnauthorizedDevicesView getDevicesController() {
		return devicesController;
	}

}
