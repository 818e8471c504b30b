/*
 * Shows and edits the per-device permission and connection settings of one Device, taken from the
 * hosting DeviceActivity's tabs controller. onDelayedInit must run first: it sets the shared
 * device field, fills switches, spinners and text fields from it, and attaches listeners. Most
 * switch listeners hand off to a confirm method that opens a yes/no dialog, stores the choice
 * through DeviceManager on yes, and puts the switch back on no or on a key press. The
 * suppressListeners flag is raised while the grant-all dialog flips switches from code, and
 * pendingSendNotifications carries a request from confirmSendPhoneSms to onSendPhoneSmsChanged.
 * The public save and change methods read the views back and also need device to be set.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.base.BaseFragment;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.network.ConnectionServer;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

/**
 * Views are looked up by resource name through ResourceUtils on the activity, so each name used
 * below must exist in the layout returned by getLayoutName.
 */
public final class DeviceSettingsFragment extends BaseFragment {
	/**
	 * Log tag for the errors caught in saveConnectionSettings and saveDisplayName.
	 */
	private final String TAG = DeviceSettingsFragment.class.getName();
	private Device device;
	/**
	 * Spinner labels, index-aligned with batteryLevelValues: both arrays have 20 entries, and a
	 * spinner position picks the label here and the stored value there. The blank first entry
	 * stands for value 0.
	 */
	private final String[] batteryLevelLabels = new String[] { "", "5%", "10%", "15%", "20%", "25%", "30%", "35%", "40%", "45%", "50%", "55%", "60%", "65%", "70%", "75%",
			"80%", "85%", "90%", "95%" };
	/**
	 * Thresholds in steps of 5 from 0 to 95. The spinner listeners map position to value through
	 * this array, and selectSpinnerValue maps a value back to a position.
	 */
	private final int[] batteryLevelValues = new int[] { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95 };
	/**
	 * Set only while the grant-all positive button sets switches from code. Each switch click
	 * listener checks it before opening a dialog.
	 */
	private boolean suppressListeners = false;
	/**
	 * Set when the user confirms sending phone and SMS. onSendPhoneSmsChanged clears it once it
	 * has turned on sending notifications.
	 */
	private boolean pendingSendNotifications = false;

	/**
	 * Keeps the upper battery threshold above the lower one by raising it in steps of 5. If it
	 * would pass 95, it is reset to 0 instead. The result goes to the device, the manager and the
	 * upper spinner.
	 */
	private void adjustBatteryLevelAlertMore() {
		int batteryLevelAlertMore = device.getBatteryLevelAlertMore();
		// Nothing to do when the upper threshold is already above the lower one, or when it is 0
		// (unset). For example, upper 60 with lower 40 returns here unchanged.
		if (batteryLevelAlertMore > device.getBatteryLevelAlertLess() || batteryLevelAlertMore <= 0) {
			return;
		}
		// Worked example: lower 50, upper 40 steps to 45, 50, 55 and stops at 55. Lower 95, upper
		// 90 steps to 95, then 100, which is above 95, so the result becomes 0.
		while (batteryLevelAlertMore <= device.getBatteryLevelAlertLess()) {
			batteryLevelAlertMore = batteryLevelAlertMore + 5;
			if (batteryLevelAlertMore > 95) {
				batteryLevelAlertMore = 0;
				break;
			}
		}
		// The in-memory device and DeviceManager are both updated, so later reads of
		// device.getBatteryLevelAlertMore() see the adjusted value.
		device.setBatteryLevelAlertMore(batteryLevelAlertMore);
		DeviceManager.getInstance().setBatteryLevelAlertMore(device.getId(), batteryLevelAlertMore);
		// Shows the adjusted value in the upper spinner. If this fires the spinner's item listener
		// again, the re-entry returns at the first check, because the value is now above the lower
		// threshold or is 0.
		Spinner spinner = (Spinner) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryLevelAlertMore", getActivity()));
		selectSpinnerValue(spinner, batteryLevelAlertMore);
	}

	@Override
	protected void onButtonClick(View view, String name) {
		if (view == null) {
			view = getActivity().findViewById(ResourceUtils.getViewId(name, getActivity()));
		}
	}

	/**
	 * Name of the layout resource this fragment shows.
	 */
	@Override
	protected String getLayoutName() {
		return "activity_device_fragment_settings";
	}

	/**
	 * Sets the device field that every other method here dereferences, so nothing else may run
	 * before it. Steps run in order: hide unsupported rows, fill views, attach listeners, set up
	 * the renew-keys row, and finally register with the tabs controller.
	 */
	@Override
	public void onDelayedInit() {
		// The device object is shared by all listeners and dialogs below. Their toggles go through
		// DeviceManager keyed by device.getId().
		device = ((DeviceActivity) getActivity()).getTabsController().getDevice();
		// Rows for features this device type or app version cannot use are hidden before the views
		// are filled.
		hideUnsupportedContainers();
		// The original name row appears only when an edited name exists and differs. For example,
		// name "Tablet" with edited name "Kitchen" shows "Tablet" under the editable "Kitchen"; a
		// blank edited name keeps the row hidden.
		if (!Strings.isBlank(device.getEditedName()) && !device.getName().equals(device.getEditedName())) {
			getActivity().findViewById(ResourceUtils.getViewId("originalNameContainer", getActivity())).setVisibility(View.VISIBLE);
			TextView nameView = (TextView) getActivity().findViewById(ResourceUtils.getViewId("originalName", getActivity()));
			nameView.setText(device.getName());
		}
		// Shows the display name, and saveDisplayName later stores whatever text this field holds.
		EditText name = (EditText) getActivity().findViewById(ResourceUtils.getViewId("deviceNameText", getActivity()));
		name.setText(AppUtils.getDisplayName(device));

		// Each switch is looked up by its resource name. The final ones are captured by the
		// anonymous listeners below.
		final SwitchCompat sendNotifications = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendNotifications", getActivity()));
		final SwitchCompat receiveNotifications = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceiveNotifications",
				getActivity()));
		final SwitchCompat autoFileIn = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedAutoFileIn", getActivity()));
		final SwitchCompat receivePhoneAndSms = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceivePhoneAndSMS",
				getActivity()));
		final SwitchCompat sendPhoneAndSms = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendPhoneAndSMS",
				getActivity()));
		final SwitchCompat receiveClipboard = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceiveClipboard",
				getActivity()));
		final SwitchCompat sendClipboard = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendClipboard", getActivity()));
		final SwitchCompat sendStatus = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendStatus", getActivity()));
		final SwitchCompat remoteControl = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedRemoteControl", getActivity()));
		final SwitchCompat batteryLevelAlert = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryLevelAlert", getActivity()));
		final SwitchCompat openLink = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedOpenLink", getActivity()));
		// Not final because no listener uses it; its checked state is read back only in
		// saveConnectionSettings.
		SwitchCompat extendedScan = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("directInternetExtendedScan", getActivity()));
		final SwitchCompat rejectAlarm = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedRejectAlarm", getActivity()));
		final SwitchCompat defaultToggle = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedDefault", getActivity()));
		// Initial states are set before any listener is attached. A switch's OnClickListener runs
		// only on a user click, so these calls open no dialogs.
		sendNotifications.setChecked(device.isSendNotifications());
		receiveNotifications.setChecked(device.isReceiveNotifications());
		autoFileIn.setChecked(device.isAutoFileIn());
		receivePhoneAndSms.setChecked(device.isReceivePhoneAndSMS());
		sendPhoneAndSms.setChecked(device.isSendPhoneAndSMS());
		receiveClipboard.setChecked(device.isReceiveClipboard());
		sendClipboard.setChecked(device.isSendClipboard());
		sendStatus.setChecked(device.isSendStatus());
		remoteControl.setChecked(device.isRemoteControl());
		batteryLevelAlert.setChecked(device.isBatteryLevelAlert());
		openLink.setChecked(device.isAutoOpenLink());
		rejectAlarm.setChecked(device.isRejectAlarm());
		defaultToggle.setChecked(device.isDefaultDevice());
		// The threshold panel is shown only while battery-level alerts are on;
		// onBatteryLevelAlertToggled keeps it in step later.
		setBatteryLevelPanelVisible(device.isBatteryLevelAlert());
		extendedScan.setChecked(device.isDirectInternetPortsExtend());
		// If sending phone and SMS is already on, the activity is asked for phone permissions as
		// soon as the page opens.
		if (device.isSendPhoneAndSMS()) {
			((DeviceActivity) getActivity()).requestPhonePermissions();
		}

		// A switch toggles itself before its click listener runs, so the confirm methods read
		// toggle.isChecked() as the state the user just chose.
		sendNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmSendNotifications(device.getId(), sendNotifications);
				}
			}
		});

		receiveNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmReceiveNotifications(device.getId(), receiveNotifications);
				}
			}
		});

		autoFileIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmAutoFileIn(device.getId(), autoFileIn);
				}
			}
		});

		receivePhoneAndSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmReceivePhoneSms(device.getId(), receivePhoneAndSms);
				}
			}
		});

		sendPhoneAndSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmSendPhoneSms(device.getId(), sendPhoneAndSms);
				}
			}
		});

		receiveClipboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmReceiveClipboard(device.getId(), receiveClipboard);
				}
			}
		});

		sendClipboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmSendClipboard(device.getId(), sendClipboard);
				}
			}
		});

		sendStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmSendStatus(device.getId(), sendStatus);
				}
			}
		});

		remoteControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmRemoteControl(device.getId(), remoteControl);
				}
			}
		});

		openLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmOpenLink(device.getId(), openLink);
				}
			}
		});

		// Battery alerts and reject-alarm (below) take effect at once with no confirmation dialog.
		batteryLevelAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					onBatteryLevelAlertToggled(device.getId(), batteryLevelAlert);
				}
			}
		});

		rejectAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					setRejectAlarm(device.getId(), rejectAlarm);
				}
			}
		});

		defaultToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!suppressListeners) {
					confirmDefaultDevice(device.getId(), defaultToggle);
				}
			}
		});

		// Both spinners share one label array and one row layout, and positions map to
		// batteryLevelValues.
		ArrayAdapter<String> batteryLevelLessAdapter = new ArrayAdapter<String>(getActivity(), ResourceUtils.getLayoutId("setting_spinner_number_item", getActivity()),
				batteryLevelLabels);
		Spinner batteryLevelLessSpinner = (Spinner) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryLevelAlertLess", getActivity()));
		batteryLevelLessSpinner.setAdapter(batteryLevelLessAdapter);
		// The stored lower threshold is selected before the listener is attached. A value of 0
		// selects the blank first row.
		selectSpinnerValue(batteryLevelLessSpinner, device.getBatteryLevelAlertLess());
		batteryLevelLessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes the value array, so position 0 gives 0 and position 7 gives 35.
				int selectedValue = batteryLevelValues[position];
				// Stores the new lower threshold, then lets adjustBatteryLevelAlertMore push the
				// upper one above it if needed.
				DeviceManager.getInstance().setBatteryLevelAlertLess(device.getId(), selectedValue);
				adjustBatteryLevelAlertMore();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ArrayAdapter<String> batteryLevelMoreAdapter = new ArrayAdapter<String>(getActivity(), ResourceUtils.getLayoutId("setting_spinner_number_item",
				getActivity()), batteryLevelLabels);
		Spinner batteryLevelMoreSpinner = (Spinner) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryLevelAlertMore", getActivity()));
		batteryLevelMoreSpinner.setAdapter(batteryLevelMoreAdapter);
		selectSpinnerValue(batteryLevelMoreSpinner, device.getBatteryLevelAlertMore());
		batteryLevelMoreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the chosen upper threshold. The adjust call may then raise it above the
				// lower threshold or reset it to 0.
				int selectedValue = batteryLevelValues[position];
				DeviceManager.getInstance().setBatteryLevelAlertMore(device.getId(), selectedValue);
				adjustBatteryLevelAlertMore();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Blank stored addresses leave the fields empty, so only real values are shown.
		EditText internalIP = (EditText) getActivity().findViewById(ResourceUtils.getViewId("internalIP", getActivity()));
		if (!Strings.isBlank(device.getInternalIP())) {
			internalIP.setText(device.getInternalIP());
		}

		EditText directInternetIP = (EditText) getActivity().findViewById(ResourceUtils.getViewId("directInternetIP", getActivity()));
		if (!Strings.isBlank(device.getDirectInternetIP())) {
			directInternetIP.setText(device.getDirectInternetIP());
		}

		EditText directInternetPort = (EditText) getActivity().findViewById(ResourceUtils.getViewId("directInternetPort", getActivity()));
		// A stored port of 0 counts as unset, so the field shows the port ConnectionServer reports
		// instead of "0".
		directInternetPort.setText((device.getDirectInternetPort() != 0) ? "" + device.getDirectInternetPort() : "" + ConnectionServer.getInstance().getPort());

		// The help icon opens a web page through AppUtils.openUrl.
		View helpImageView = getActivity().findViewById(ResourceUtils.getViewId("directInternetHelp", getActivity()));
		helpImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openUrl("http://vendor.example/connect.html", getActivity());
			}
		});

		// The renew-keys row appears only when this app's own device id sorts after the other
		// device's id (String compareTo, for example "b" against "a" gives a positive result) and
		// the device has no known IP.
		if (DeviceManager2.getInstance().getMyDevice().getId().compareTo(device.getId()) > 0 && (device.getIp() == null || Strings.isBlank(device.getIp()))) {
			ViewGroup renewContainer = (ViewGroup) getActivity().findViewById(ResourceUtils.getViewId("renewKeysContainer", getActivity()));
			renewContainer.setVisibility(View.VISIBLE);
			final Button renewKeys = (Button) getActivity().findViewById(ResourceUtils.getViewId("renewKeys", getActivity()));
			renewKeys.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the device offline with no IP and removes the key stored for this
					// device id from the own device's keys.
					device.setOnline(false);
					device.setIp(null);
					DeviceManager2.getInstance().getMyDevice().getKeys().remove(device.getId());
					TextView renewKeysHelp = (TextView) getActivity().findViewById(ResourceUtils.getViewId("renewKeysHelp", getActivity()));
					// Fills the help text: $1 becomes the device display name and $2 the label of
					// the refresh-devices menu entry.
					String message = StringReplacer.replaceAll(
							ResourceUtils.getString("renew_keys_help", getActivity()), "$1", AppUtils.getDisplayName(device));
					message = StringReplacer.replaceAll(message, "$2", ResourceUtils.getString("menu_refresh_devices", getActivity()));
					renewKeysHelp.setText(message);
					renewKeysHelp.setVisibility(View.VISIBLE);
					// Hiding the button after the first press means the key removal runs once per
					// page load.
					renewKeys.setVisibility(View.GONE);
				}
			});
		}
		// Registration runs last, so the tabs controller receives a fragment whose views and
		// device are already set up.
		registerWithActivity();
	}

	/**
	 * Visibility rules: receiving phone and SMS needs device type A_P, receiving notifications
	 * needs A_P or A_E, and sending phone and SMS needs the full version. Other rows stay visible.
	 */
	private void hideUnsupportedContainers() {
		if (!Constants.FilterType.A_P.getCode().equals(device.getDeviceType())) {
			getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceivePhoneAndSMSContainer", getActivity())).setVisibility(View.GONE);
		}
		if (!Constants.FilterType.A_P.getCode().equals(device.getDeviceType())
				&& !Constants.FilterType.A_E.getCode().equals(device.getDeviceType())) {
			getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceiveNotificationsContainer", getActivity())).setVisibility(View.GONE);
		}
		if (!DeviceUtils.isFullVersion()) {
			getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendPhoneAndSMSContainer", getActivity())).setVisibility(View.GONE);
		}
	}

	/**
	 * If the activity has no tabs controller yet, nothing is registered.
	 */
	private void registerWithActivity() {
		DeviceTabsController tabsController = ((DeviceActivity) getActivity()).getTabsController();
		if (tabsController != null) {
			tabsController.setSettingsTab(DeviceSettingsFragment.this);
		}
	}

	/**
	 * Making the device the default asks first. Turning it off is stored at once with false and no
	 * dialog.
	 */
	private void confirmDefaultDevice(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("default_device", getActivity())).setMessage(
										ResourceUtils.getString("default_device_enable_question", getActivity())).setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Writes the switch state at the moment Yes is
													// pressed, which is true on this path.
													DeviceManager.getInstance().setDefaultDevice(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														// No puts the switch back to off, so the switch
														// matches the stored value, which was not changed.
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			// Any key event, including Back, unchecks the switch. Returning false lets the dialog
			// still handle the key, so Back also closes it.
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			DeviceManager.getInstance().setDefaultDevice(deviceId, false);
		}
	}

	/**
	 * Enabling sends, but only if notification access is granted. Disabling also asks, and there
	 * No or any key turns the switch back on.
	 */
	private void confirmSendNotifications(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			// Without notification access, the setting is stored as false and the switch is reset
			// with no dialog, so enabling cannot go ahead.
			if (AppUtils.isNotificationAccessMissing(getActivity())) {
				DeviceManager.getInstance().setSendNotifications(deviceId, false);
				toggle.setChecked(false);
				return;
			}
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_send_my_notifications_title", getActivity())).setMessage(
										ResourceUtils.getString("device_send_my_notifications_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Before storing, a long toast names the device,
													// using the device display name for $1.
													ToastUtils.showLongToastOnMainThread(
														StringReplacer.replaceAll(
															ResourceUtils.getString("device_notifications_enable_other_receive_info", getActivity()),
															"$1", AppUtils.getDisplayName(device)), getActivity());
													DeviceManager.getInstance().setSendNotifications(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			// Disable path: the switch is already off. Yes stores false, while No or any key event
			// turns it back on.
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_send_my_notifications_title", getActivity())).setMessage(
										ResourceUtils.getString("device_send_my_notifications_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setSendNotifications(device.getId(), false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Same confirm pattern as sending notifications, but with no access check. The enable toast
	 * uses a different message about the other side.
	 */
	private void confirmReceiveNotifications(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_receive_notifications_title", getActivity())).setMessage(
										ResourceUtils.getString("device_receive_notifications_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													ToastUtils.showLongToastOnMainThread(
														StringReplacer.replaceAll(
															ResourceUtils.getString("device_notifications_enable_other_send_info", getActivity()),
															"$1", AppUtils.getDisplayName(device)), getActivity());
													// Stores the switch state when Yes is pressed, after
													// showing the toast that names the other device.
													DeviceManager.getInstance().setReceiveNotifications(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			// Disable path: Yes stores false and keeps the switch off. No or any key turns it back
			// on.
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_receive_notifications_title", getActivity())).setMessage(
										ResourceUtils.getString("device_receive_notifications_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setReceiveNotifications(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Same enable/disable confirm pattern for automatic file receipt, with no toast and no extra
	 * checks.
	 */
	private void confirmAutoFileIn(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_auto_file_in_title", getActivity())).setMessage(
										ResourceUtils.getString("device_auto_file_in_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setAutoFileIn(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_auto_file_in_title", getActivity())).setMessage(
										ResourceUtils.getString("device_auto_file_in_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setAutoFileIn(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Same confirm pattern for receiving phone and SMS. On both paths a toast is shown before the
	 * setting is stored.
	 */
	private void confirmReceivePhoneSms(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_phone_sms_title", getActivity())).setMessage(
										ResourceUtils.getString("device_phone_receive_sms_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// the other side must enable sending first, otherwise the page has to be reopened
													ToastUtils.showLongToastOnMainThread(
														!device.isEnabledToReceivePhoneAndSMS()
															? StringReplacer.replaceAll(
																ResourceUtils.getString("device_phone_enable_other_send_info", getActivity()), "$1",
																AppUtils.getDisplayName(device))
															: ResourceUtils.getString("device_phone_reopen_page", getActivity()), getActivity());
													DeviceManager.getInstance().setReceivePhoneAndSMS(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_phone_sms_title", getActivity())).setMessage(
										ResourceUtils.getString("device_phone_receive_sms_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Turning this off also shows the reopen-page hint
													// before storing false.
													ToastUtils.showLongToastOnMainThread(
														ResourceUtils.getString("device_phone_reopen_page", getActivity()), getActivity());
													DeviceManager.getInstance().setReceivePhoneAndSMS(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * After a 700 ms pause on a background thread, shows a dialog on the given activity's UI
	 * thread. On Yes it turns on every permission this device and app version supports. Any
	 * exception while building the dialog is swallowed, for example when the fragment is no longer
	 * attached and getActivity() returns null.
	 */
	public void showGrantAllDialog(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupted sleep is ignored, and the dialog is still posted.
					Thread.sleep(700);
				} catch (Throwable ignore) {
				}
				// With a null activity nothing is posted and no dialog appears.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								final SwitchCompat sendNotifications = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendNotifications", getActivity()));
								final SwitchCompat receiveNotifications = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceiveNotifications", getActivity()));
								final SwitchCompat autoFileIn = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedAutoFileIn", getActivity()));
								final SwitchCompat receivePhoneAndSms = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceivePhoneAndSMS", getActivity()));
								final SwitchCompat sendPhoneAndSms = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendPhoneAndSMS", getActivity()));
								final SwitchCompat receiveClipboard = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedReceiveClipboard", getActivity()));
								final SwitchCompat sendClipboard = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendClipboard", getActivity()));
								final SwitchCompat sendStatus = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendStatus", getActivity()));
								final SwitchCompat remoteControl = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedRemoteControl", getActivity()));
								// $1 and $2 in the message are replaced with the platform's own
								// Yes and No labels, so the text matches the buttons.
								String message = StringReplacer.replaceAll(
									StringReplacer.replaceAll(ResourceUtils.getString("device_settings_grant_all", activity), "$1",
										activity.getResources().getString(android.R.string.yes)), "$2",
										activity.getResources().getString(android.R.string.no));
								// The views come from the fragment's activity, while the dialog
								// theme and strings come from the activity passed in.
								new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(activity)).setMessage(message).setPositiveButton(
									android.R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The flag stays raised for the whole batch of
											// setChecked calls and is lowered at the end.
											suppressListeners = true;
											// Follows the same device-type rules as
											// hideUnsupportedContainers, so rows hidden there are
											// not switched on here.
											if (Constants.FilterType.A_P.getCode().equals(device.getDeviceType())
													|| Constants.FilterType.A_E.getCode().equals(device.getDeviceType())) {
												receiveNotifications.setChecked(true);
												DeviceManager.getInstance().setReceiveNotifications(device.getId(), true);
											}
											// Automatic file receipt is turned on for every device
											// type.
											autoFileIn.setChecked(true);
											DeviceManager.getInstance().setAutoFileIn(device.getId(), true);
											if (Constants.FilterType.A_P.getCode().equals(device.getDeviceType())) {
												receivePhoneAndSms.setChecked(true);
												DeviceManager.getInstance().setReceivePhoneAndSMS(device.getId(), true);
											}
											// Clipboard sharing is turned on only up to API 28
											// (Android P), or later when the internal clipboard
											// setting is on. This is the case where
											// warnClipboardRestriction shows no warning.
											if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || SettingsManager2.getInstance().getSettings().isClipboardEnableInternal()) {
												receiveClipboard.setChecked(true);
												DeviceManager.getInstance().setReceiveClipboard(device.getId(), true);
											}
											// The full version gates sending phone and SMS,
											// sending the clipboard, sending status and remote
											// control, and also triggers the phone-permission
											// request.
											if (DeviceUtils.isFullVersion()) {
												sendPhoneAndSms.setChecked(true);
												DeviceManager.getInstance().setSendPhoneAndSMS(device.getId(), true);
												if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || SettingsManager2.getInstance().getSettings().isClipboardEnableInternal()) {
													sendClipboard.setChecked(true);
													DeviceManager.getInstance().setSendClipboard(device.getId(), true);
												}
												sendStatus.setChecked(true);
												DeviceManager.getInstance().setSendStatus(device.getId(), true);
												remoteControl.setChecked(true);
												DeviceManager.getInstance().setRemoteControl(device.getId(), true);
												((DeviceActivity) getActivity()).requestPhonePermissions();
											}
											// Sending notifications is turned on only when
											// notification access exists, as in
											// confirmSendNotifications. Open link, battery alert,
											// reject alarm and default device are left unchanged.
											if (!AppUtils.isNotificationAccessMissing(activity)) {
												sendNotifications.setChecked(true);
												DeviceManager.getInstance().setSendNotifications(device.getId(), true);
											}
											suppressListeners = false;
										}
									}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).setIcon(android.R.drawable.ic_dialog_alert).show();
							} catch (Throwable ignore) {
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Enabling shows a toast, stores the setting, and requests phone permissions. It may also lead
	 * straight into confirming notification sending. Disabling follows the usual
	 * confirm-or-restore pattern.
	 */
	private void confirmSendPhoneSms(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_phone_sms_title", getActivity())).setMessage(
										ResourceUtils.getString("device_phone_send_sms_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													ToastUtils.showLongToastOnMainThread(
														StringReplacer.replaceAll(
															ResourceUtils.getString("device_phone_enable_other_receive_info", getActivity()), "$1",
															AppUtils.getDisplayName(device)), getActivity());
													DeviceManager.getInstance().setSendPhoneAndSMS(deviceId, toggle.isChecked());
													// Records that sending notifications should follow.
													// onSendPhoneSmsChanged acts on this once the
													// send-phone change is reported on API 28 or later.
													pendingSendNotifications = true;
													((DeviceActivity) getActivity()).requestPhonePermissions();
													// Below API 23 (Android M) there are no runtime
													// permissions to wait for, so sending notifications
													// is offered at once.
													if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
														SwitchCompat sendNotifications = (SwitchCompat) getActivity().findViewById(
																							 ResourceUtils.getViewId("deviceAuthorizedSendNotifications",
																									 getActivity()));
														// The switch is checked before the call so
														// confirmSendNotifications takes its enable path.
														// Nothing happens if sending notifications is
														// already on.
														if (!sendNotifications.isChecked()) {
															sendNotifications.setChecked(true);
															confirmSendNotifications(device.getId(), sendNotifications);
														}
													}
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_phone_sms_title", getActivity())).setMessage(
										ResourceUtils.getString("device_phone_send_sms_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setSendPhoneAndSMS(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * The state right after the click is captured so the Yes handler can tell
	 * warnClipboardRestriction whether this was an enable.
	 */
	private void confirmReceiveClipboard(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		final boolean clipboardStatus = toggle.isChecked();
		if (clipboardStatus) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_receive_clipboard_title", getActivity())).setMessage(
										ResourceUtils.getString("device_receive_clipboard_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setReceiveClipboard(deviceId, toggle.isChecked());
													// Shows the clipboard limitation notice only on
													// newer systems and only when the internal clipboard
													// setting is off.
													warnClipboardRestriction(clipboardStatus);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_receive_clipboard_title", getActivity())).setMessage(
										ResourceUtils.getString("device_receive_clipboard_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setReceiveClipboard(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Sending the clipboard needs the full version. Without it the switch is reset and the
	 * full-version notice is shown instead of a dialog.
	 */
	private void confirmSendClipboard(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		final boolean clipboardStatus = toggle.isChecked();
		if (clipboardStatus) {
			if (!DeviceUtils.isFullVersion()) {
				toggle.setChecked(false);
				AppUtils.showFullVersionRequired(getActivity());
				return;
			}
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_send_my_clipboard_title", getActivity())).setMessage(
										ResourceUtils.getString("device_send_my_clipboard_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setSendClipboard(deviceId, toggle.isChecked());
													// The same restriction notice as for receiving runs
													// after the enabled state is stored.
													warnClipboardRestriction(clipboardStatus);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_send_my_clipboard_title", getActivity())).setMessage(
										ResourceUtils.getString("device_send_my_clipboard_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setSendClipboard(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Sending status needs the full version to be enabled. Disabling asks for confirmation with no
	 * version check.
	 */
	private void confirmSendStatus(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			if (!DeviceUtils.isFullVersion()) {
				toggle.setChecked(false);
				AppUtils.showFullVersionRequired(getActivity());
				return;
			}
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_send_info_title", getActivity())).setMessage(
										ResourceUtils.getString("device_send_info_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setSendStatus(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_send_info_title", getActivity())).setMessage(
										ResourceUtils.getString("device_send_info_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setSendStatus(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Remote control is gated on the full version like sending status, then follows the same
	 * enable/disable confirm pattern.
	 */
	private void confirmRemoteControl(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			if (!DeviceUtils.isFullVersion()) {
				toggle.setChecked(false);
				AppUtils.showFullVersionRequired(getActivity());
				return;
			}
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_receive_rc_title", getActivity())).setMessage(
										ResourceUtils.getString("device_receive_rc_enable_question", getActivity())).setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setRemoteControl(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_receive_rc_title", getActivity())).setMessage(
										ResourceUtils.getString("device_receive_rc_disable_question", getActivity())).setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setRemoteControl(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Same confirm pattern for opening received links automatically, with no version or access
	 * check.
	 */
	private void confirmOpenLink(final String deviceId, final SwitchCompat toggle) {
		AlertDialog.Builder alertDialog;
		if (toggle.isChecked()) {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_auto_open_link_title", getActivity())).setMessage(
										ResourceUtils.getString("device_auto_open_link_enable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setAutoOpenLink(deviceId, toggle.isChecked());
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (toggle.isChecked()) {
																toggle.setChecked(false);
															}
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (toggle.isChecked()) {
						toggle.setChecked(false);
					}
					return false;
				}
			});
			alertDialog.show();
		} else {
			alertDialog = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity())).setTitle(
								ResourceUtils.getString("device_auto_open_link_title", getActivity())).setMessage(
										ResourceUtils.getString("device_auto_open_link_disable_question", getActivity())).setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeviceManager.getInstance().setAutoOpenLink(deviceId, false);
													toggle.setChecked(false);
												}
											}).setNegativeButton(android.R.string.no,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															toggle.setChecked(true);
														}
													}).setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					toggle.setChecked(true);
					return false;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Applied at once with no dialog. The threshold panel is shown or hidden to match the new
	 * state before it is stored.
	 */
	private void onBatteryLevelAlertToggled(final String deviceId, final SwitchCompat toggle) {
		boolean deviceStatus = toggle.isChecked();
		setBatteryLevelPanelVisible(deviceStatus);
		DeviceManager.getInstance().setBatteryLevelAlert(deviceId, deviceStatus);
	}

	/**
	 * Selects the spinner row for a threshold. A value of 0 or less selects row 0 (blank), and a
	 * positive value selects its index, so 35 gives row 7. A value that is not listed, such as 37,
	 * changes nothing.
	 */
	private void selectSpinnerValue(Spinner spinner, int value) {
		int foundIndex = 0;
		if (value > 0) {
			foundIndex = -1;
			for (int i = 0; i < batteryLevelValues.length; i++) {
				if (batteryLevelValues[i] == value) {
					foundIndex = i;
					break;
				}
			}
			// a value not in the list leaves the selection unchanged
			if (foundIndex < 0) {
				return;
			}
		}
		spinner.setSelection(foundIndex);
	}

	/**
	 * Shows or hides the threshold spinners together with the battery alert switch.
	 */
	private void setBatteryLevelPanelVisible(boolean visible) {
		ViewGroup container = (ViewGroup) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryLevelAlertPanel", getActivity()));
		container.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the reject-alarm switch state at once, with no dialog.
	 */
	private void setRejectAlarm(final String deviceId, final SwitchCompat rejectAlarm) {
		boolean rejectAlarmStatus = rejectAlarm.isChecked();
		DeviceManager.getInstance().setRejectAlarm(deviceId, rejectAlarmStatus);
	}

	/**
	 * Public hook for changes to send phone and SMS. A false value clears both the stored setting
	 * and the switch. A true value on API 28 or later, with a pending request and sending
	 * notifications off, consumes the request and opens the notification confirm dialog.
	 */
	public void onSendPhoneSmsChanged(boolean isChecked) {
		SwitchCompat sendNotifications = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendNotifications",
																				   getActivity()));
		SwitchCompat sendPhoneAndSms = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("deviceAuthorizedSendPhoneAndSMS", getActivity()));
		// Nothing is done if the switch is not in the current layout.
		if (sendPhoneAndSms != null) {
			if (!isChecked) {
				DeviceManager.getInstance().setSendPhoneAndSMS(device.getId(), false);
				sendPhoneAndSms.setChecked(false);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pendingSendNotifications && !sendNotifications.isChecked()) {
				pendingSendNotifications = false;
				// The switch is checked first so confirmSendNotifications takes its enable path,
				// which may still reset it when notification access is missing.
				sendNotifications.setChecked(true);
				confirmSendNotifications(device.getId(), sendNotifications);
			}
		}
	}

	/**
	 * Reads the address fields and the extended-scan switch back from the views and stores them in
	 * one DeviceManager call. Any failure is logged, not thrown.
	 */
	public void saveConnectionSettings() {
		try {
			String internalIP = ((EditText) getActivity().findViewById(ResourceUtils.getViewId("internalIP", getActivity()))).getText().toString();
			String directInternetIP = ((EditText) getActivity().findViewById(ResourceUtils.getViewId("directInternetIP",
																	getActivity()))).getText().toString();
			String directInternetPort = ((EditText) getActivity().findViewById(ResourceUtils.getViewId("directInternetPort",
																		   getActivity()))).getText().toString();
			if (Strings.isBlank(directInternetPort) && !Strings.isBlank(directInternetIP)) {
				directInternetPort = "" + ConnectionServer.getInstance().getPort();
			}
			SwitchCompat directInternetExtendedScan = (SwitchCompat) getActivity().findViewById(ResourceUtils.getViewId("directInternetExtendedScan", getActivity()));
			DeviceManager.getInstance().updateNetworkInfo(device.getId(), internalIP, directInternetIP, directInternetPort,
					directInternetExtendedScan.isChecked());
		} catch (Throwable ex) {
			Logger.error(TAG, "setInternalIP", ex);
		}
	}

	/**
	 * Stores the name field text as entered, blank included. Failures are logged under the TAG.
	 */
	public void saveDisplayName() {
		try {
			String deviceNameText = ((EditText) getActivity().findViewById(ResourceUtils.getViewId("deviceNameText", getActivity()))).getText().toString();
			DeviceManager.getInstance().setEditedName(device.getId(), deviceNameText);
		} catch (Throwable t) {
			Logger.error(TAG, "setDisplayName", t);
		}
	}

	/**
	 * Warns only when the switch was just turned on, the system is newer than API 28 (Android P),
	 * and the internal clipboard setting is off.
	 */
	private void warnClipboardRestriction(boolean savedStatus) {
		if (savedStatus && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !SettingsManager2.getInstance().getSettings().isClipboardEnableInternal()) {
			String message = "";
			// The message joins three parts: the warning, a blank line, then the enable hint and
			// the quoted name of the setting to turn on. The title is left empty.
			message = message + ResourceUtils.getString("device_settings_clipboard_q_warn", getActivity()) + "\n\n";
			message = message + ResourceUtils.getString("settings_enable_warn", getActivity()) + "\n";
			message = message + "\"" + ResourceUtils.getString("settings_clipboard_enable_internal", getActivity()) + "\"";
			AppUtils.showInfoWithLink("", message, "http://vendor.example/faq.html?21", getActivity());
		}
	}
}
