/*
 * Drives a remote-control screen that sends text input and key actions to one selected device.
 * Start posts view setup to the UI thread; setup reads the device from the intent, builds a popup
 * menu of matching devices, chooses one, and switches between a touchpad view and a remote-control
 * view. Connection and send work all run on one single-thread executor, so opening, closing and
 * sending follow call order and the connection field is only touched there. Settings record the
 * chosen device, the last view and the keyboard state, and onPause saves them.
 */
package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;

import app.protocol.messages.RemoteInputEventMessage;
import app.protocol.messages.RemoteInputMessage;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.ScratchBuffers;
import app.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telrovex.autostart.AutoStarter;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Device;
import net.telrovex.network.DeviceConnection;
import net.telrovex.setting.Preference;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

public final class RemoteControlController {

	private RemoteControlActivity activity;
	/**
	 * Read and written only in tasks on the sender executor, so it needs no further locking.
	 */
	private DeviceConnection connection;
	private RemoteControlHandler touchPadHandler;
	private RemoteControlButtons gestureHandler;
	private MotionSensorListener airMouseHandler;
	private Device device;
	private PopupMenu deviceMenu;
	private MenuPopupHelper deviceMenuPopup;
	private Drawable menuIcon;
	
	/**
	 * Monitor held by each send task; sends already run one at a time on the sender.
	 */
	private final StringBuilder lock = new StringBuilder(0);
	
	/**
	 * Runs connection and send work one task at a time, in the order it was submitted.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	
	private boolean airMouseEnabled = false;
	/**
	 * Once set, later onPause calls do nothing.
	 */
	private boolean stopped;
	private boolean keyboardShown;
	/**
	 * Compared with the pause time to decide whether the keyboard state gets saved.
	 */
	private Date keyboardOpenedAt;
	
	private final String tag = RemoteControlController.class.getName();

	public void start(RemoteControlActivity activity) {
		this.activity = activity;
		// The extra thread only posts initViews to the UI thread, so views are set up after start
		// has returned.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initViews();
					}
				});
			}
		});
		thread.start();
	}

	void setKeyboardShown(boolean keyboardShown) {
		this.keyboardShown = keyboardShown;
	}
	
	void markKeyboardOpened() {
		this.keyboardOpenedAt = new Date();
	}
	
	void sendText(String text) {
		// Sends with the htmlText flag set and a zero cursor and length.
		sendRequest(text, true, false, 0, 0, false);
	}
	
	void sendTextWithCursor(String text, int cursor, int length) {
		sendRequest(text, true, false, cursor, length, false);
	}
	
	void sendTextWithEnter(String text, boolean shiftEnter) {
		// Sends with the htmlText flag cleared, passing on shiftEnter.
		sendRequest(text, false, shiftEnter, 0, 0, false);
	}
	
	void showSelectDeviceMessage() {
		ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("message_device_select_one", activity), activity);
	}
	
	/**
	 * Only touches the connection and sensors if initViews created the handlers, which happens
	 * only on the full-version path.
	 */
	synchronized void onPause() {
		if (!stopped) {
			stopped = true;
			if (touchPadHandler != null) {
				disconnect();
				airMouseHandler.unregisterSensor();
				Date now = new Date();
				// Only remember the keyboard state once it has been open for a while
				if (keyboardOpenedAt != null && now.getTime() - keyboardOpenedAt.getTime() > 1500) {
					SettingsManager2.getInstance().getPreference().setShowKeyboardRC(keyboardShown);
				}
				// Settings are saved here even when the keyboard state was left unchanged.
				SettingsManager2.getInstance().save();
			}
		}
	}
	
	/**
	 * Adds menu items for devices of the W_P type and picks a device to select from all authorized
	 * devices; the scratch buffer serves only as a monitor.
	 */
	private void updateDeviceMenu() {
		synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
			ArrayList<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
			Preference settings = SettingsManager2.getInstance().getPreference();
			int c = 0; 
			int lastUsedDevice = -1;
			for (int i = 0; i < devices.size(); i++) {
				Device device = devices.get(i);
				// The menu counter c moves only for added items, so item ids and positions run 0,
				// 1, 2 without gaps.
				if (Constants.FilterType.W_P.getCode().equals(device.getDeviceType())) {
					addDeviceMenuItem(c, device);
					c++;
				}
				// First suitable online device, replaced by the last used one when found
				if (device.isOnline() && DeviceUtils.supportsRemoteControl(device)
						&& (lastUsedDevice == -1 || device.getId().equals(settings.getLastUsedDevice4RC()))) {
					lastUsedDevice = i;
				}
			}
			// A device from the intent wins over the chosen one and is selected again so it
			// connects; if both are missing, nothing is selected or shown.
			if (this.device == null && lastUsedDevice != -1) {
				Device device = devices.get(lastUsedDevice);
				selectDevice(device);
			} else if (this.device != null) {
				selectDevice(this.device);
			}
		}
	}

	private void addDeviceMenuItem(int position, Device device) {
		deviceMenu.getMenu().add(1, position, position, " " + AppUtils.getDeviceName(device));
		// Uses position as the index, which holds while items are added in order starting at 0.
		deviceMenu.getMenu().getItem(position).setIcon(menuIcon);
		deviceMenu.getMenu().getItem(position).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				selectDevice(device);
				return false;
			}
		});
	}
	
	/**
	 * Closing happens on the sender thread, so this returns before the connection is closed.
	 */
	private void disconnect() {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				closeConnection();
			}
		});
	}
	
	/**
	 * Nulling the field lets the next openConnection build a new connection.
	 */
	private void closeConnection() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
	
	private void connect() {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				openConnection();
			}
		});
	}
	
	/**
	 * Does nothing while a connection exists; a new one is first sent a RemoteInputMessage, and
	 * errors are only logged.
	 */
	private void openConnection() {
		try {
			if (connection == null) {
				connection = new DeviceConnection(device.getId(), device.getIp(), device.getPort());
				RemoteInputMessage m = new RemoteInputMessage(device.getId(), activity.getApplicationContext());
				connection.sendSync(m.toBytes());
			}
		} catch (Throwable t) {
			Logger.error(tag, "connect", t);
		}
	}
	
	/**
	 * Only authorized devices are looked up; a missing or blank extra leaves the current device as
	 * it is.
	 */
	private void readDeviceFromIntent() {
		try {
			Intent intent = activity.getIntent();
			if (intent != null) {
				String deviceId = intent.getStringExtra("deviceId");
				if (!Strings.isBlank(deviceId)) {
					device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
				}
			}
		} catch (Throwable t) {
			Logger.error(tag, "getIntent", t);
			Logger.report(tag, "getIntent", activity, t);
		}
	}
	
	Device getDevice() {
		return device;
	}
	
	/**
	 * Returns false unless the gesture handler exists and shows its power and remote actions;
	 * otherwise the result of togglePowerActions is passed on.
	 */
	boolean isGestureActive() {
		if (gestureHandler != null && gestureHandler.arePowerAndRemoteVisible()) {
			return gestureHandler.togglePowerActions();
		}
		return false;
	}
	
	private void initViews() {
		
		Preference s = SettingsManager2.getInstance().getPreference();
		
    	AutoStarter.getInstance().onClick(activity.findViewById(ResourceUtils.getViewId("remoteInputMainLayout", activity)));
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("touchPad", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTouchPad();
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("remoteControls", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRemoteControls();
			}
		});
		
		// The intent device has to be read before updateDeviceMenu, which keeps it in place of its
		// own choice.
		readDeviceFromIntent();
		ImageButton deviceButton = (ImageButton) activity.findViewById(ResourceUtils.getViewId("selectDevice", activity));
		// Builds the popup menu and icon that updateDeviceMenu fills, so it must run first.
		showDeviceMenu(deviceButton);
		updateDeviceMenu();
		deviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectDeviceButton();
			}
		});
		
		// Handlers are created only on this path, which several methods rely on through null
		// checks.
		if (DeviceUtils.isFullVersion() || airMouseEnabled) {
			touchPadHandler = new RemoteControlHandler(activity, this);
			touchPadHandler.start();
			gestureHandler = new RemoteControlButtons(activity, this);
			gestureHandler.setup();
			
			airMouseHandler = new MotionSensorListener(activity, this);
			airMouseHandler.startMonitoring();
			
			// Restores whichever view was shown last, as saved by showRemoteControls and
			// showTouchPad.
			if (s.isShowRemoteRC()) {
				showRemoteControls();
			} else {
				showTouchPad();
			}
			
			final View airMouse = activity.findViewById(ResourceUtils.getViewId("airMouse", activity));
    		final View airMouseOff = activity.findViewById(ResourceUtils.getViewId("airMouseOff", activity));
			// The two air mouse buttons swap visibility, so only one of them is visible at a time.
			airMouse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					airMouse.setVisibility(View.GONE);
					airMouseOff.setVisibility(View.VISIBLE);
					airMouseHandler.startListening();
				}
			});
    		airMouseOff.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				airMouseOff.setVisibility(View.GONE);
    				airMouse.setVisibility(View.VISIBLE);
    				RemoteControlController.this.airMouseHandler.stopListening();
    			}
    		});
		} else {
			// Without the full version, the keyboard and text input are hidden and only the remote
			// controls remain.
			AppUtils.showFullVersionMessage(activity);
			activity.findViewById(ResourceUtils.getViewId("keyboard", activity)).setVisibility(View.GONE);
			activity.findViewById(ResourceUtils.getViewId("textContainer", activity)).setVisibility(View.GONE);
			showRemoteControls();
		}
	}
	
	/**
	 * The old connection is closed before the new one opens, because both tasks go through the
	 * single sender thread in order.
	 */
	private void selectDevice(Device device) {
		this.device = device;
		disconnect();
		updateSelectedDeviceName();
		saveLastUsedDevice();
		connect();
	}
	
	@SuppressLint("RestrictedApi")
	private void onSelectDeviceButton() {
		// The helper is shown in place of the popup's own show so items keep their icons; with no
		// items a toast appears.
		if (deviceMenu.getMenu().hasVisibleItems()) {
			deviceMenuPopup.show();
		} else {
			ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("share_listener_no_suitable_device_found", activity), activity);
		}
	}
	
	/**
	 * Hides the touchpad container and keyboard, shows the touchpad switch button, and sets the
	 * air mouse buttons from the listening state.
	 */
	private void showRemoteControls() {
		activity.findViewById(ResourceUtils.getViewId("touchPadContainer", activity)).setVisibility(View.GONE);
		activity.findViewById(ResourceUtils.getViewId("remoteControls", activity)).setVisibility(View.GONE);
		activity.findViewById(ResourceUtils.getViewId("keyboard", activity)).setVisibility(View.GONE);
		AppUtils.hideKeyboard(activity, activity.findViewById(ResourceUtils.getViewId("rcInputText", activity)));
		
		activity.findViewById(ResourceUtils.getViewId("touchPad", activity)).setVisibility(View.VISIBLE);
		activity.findViewById(ResourceUtils.getViewId("remoteControlsContainer", activity)).setVisibility(View.VISIBLE);
		final View airMouse = activity.findViewById(ResourceUtils.getViewId("airMouse", activity));
		final View airMouseOff = activity.findViewById(ResourceUtils.getViewId("airMouseOff", activity));

		MotionSensorListener airMouseHandler = this.airMouseHandler;
		// While the sensor listens, only the off button may show; otherwise only the on button
		// may; both also require airMouseEnabled.
		if (airMouseHandler != null && airMouseHandler.isListening()) {
			airMouse.setVisibility(View.GONE);
			if (airMouseEnabled) {
				airMouseOff.setVisibility(View.VISIBLE);
			} else {
				airMouseOff.setVisibility(View.GONE);
			}
		} else {
			airMouseOff.setVisibility(View.GONE);
			if (airMouseEnabled) {
				airMouse.setVisibility(View.VISIBLE);
			} else {
				airMouse.setVisibility(View.GONE);
			}
		}
		// Only changes the preference in memory; onPause saves it.
		saveShowRemoteRC(true);
	}

	private void updateSelectedDeviceName() {
		TextView selectedDeviceName = (TextView) activity.findViewById(ResourceUtils.getViewId("selectedDeviceName", activity));
		selectedDeviceName.setText(device == null ? ResourceUtils.getString("message_select_device", activity) : AppUtils.getDeviceName(device));
	}
	
	private void showTouchPad() {
		activity.findViewById(ResourceUtils.getViewId("remoteControlsContainer", activity)).setVisibility(View.GONE);
		activity.findViewById(ResourceUtils.getViewId("touchPad", activity)).setVisibility(View.GONE);
		activity.findViewById(ResourceUtils.getViewId("airMouse", activity)).setVisibility(View.GONE);
		activity.findViewById(ResourceUtils.getViewId("airMouseOff", activity)).setVisibility(View.GONE);
		activity.findViewById(ResourceUtils.getViewId("touchPadContainer", activity)).setVisibility(View.VISIBLE);
		activity.findViewById(ResourceUtils.getViewId("remoteControls", activity)).setVisibility(View.VISIBLE);
		View keyboard = activity.findViewById(ResourceUtils.getViewId("keyboard", activity));
		
		// The keyboard button is hidden while the keyguard restricts input.
		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		boolean locked = km.inKeyguardRestrictedInputMode();
        if (locked) {
        	keyboard.setVisibility(View.GONE);
        } else {
        	keyboard.setVisibility(View.VISIBLE);
        }
		// Opens the keyboard again if it was open before, as recorded by setKeyboardShown.
		if (keyboardShown) {
			touchPadHandler.showKeyboard();
    	}
		saveShowRemoteRC(false);
	}
	
	@SuppressLint("RestrictedApi")
	private void showDeviceMenu(View anchor) {
		TypedValue typedValue = new TypedValue();
		// The theme's iconTint attribute gives the color used to tint the device icon.
		activity.getTheme().resolveAttribute(ResourceUtils.getAttrId("iconTint", activity), typedValue, true);
        int iconTint = typedValue.data;
		menuIcon = AppCompatResources.getDrawable(activity, ResourceUtils.getDrawableId("devices_pc", activity));
		menuIcon = DrawableCompat.wrap(menuIcon);
		DrawableCompat.setTint(menuIcon, iconTint); 
				
		deviceMenu = new PopupMenu(activity, anchor);
		// Helper that lets the popup menu show item icons
		deviceMenuPopup = new MenuPopupHelper(activity, (MenuBuilder) deviceMenu.getMenu(), anchor);
		deviceMenuPopup.setForceShowIcon(true);
    }
	
	private void saveShowRemoteRC(boolean value) {
		SettingsManager2.getInstance().getPreference().setShowRemoteRC(value);
	}
	
	private void saveLastUsedDevice() {
		if (device != null) {
			SettingsManager2.getInstance().getPreference().setLastUsedDevice4RC(device.getId());
		}
	}
	
	/**
	 * Each call runs on the sender thread, one at a time and in the order the calls were made.
	 */
	private void sendRequest(final String text, final boolean htmlText, final boolean shiftEnter, final int cursor, final int length, final boolean retrying) {
		// Each task runs on the sender thread, so the device and connection are read there at run
		// time, not when the call is made.
		final RemoteControlController c = this;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (c.lock) {
					if (device != null && device.isOnline()) {
						Date startTime = new Date();
						try {
							// The connection is opened here before sending. If connection is
							// still null, send throws and control passes to the catch below.
							openConnection();
							RemoteInputEventMessage message = new RemoteInputEventMessage(text, htmlText, shiftEnter, cursor, length, device.getId(), activity.getApplicationContext());
							connection.sendSync(message.toBytes());
							// The task does not finish until readSync returns, so the next queued
							// send has to wait for it.
							connection.readSync(1);
						} catch (Throwable t) {
							// Dropping the failed connection makes the retry, or the next send,
							// open a new one.
							closeConnection();
							// Retry once when the send failed right away
							if (!retrying && new Date().getTime() - startTime.getTime() < 500) {
								// The retry is queued on the sender, so it runs after tasks
								// already waiting; a failure after 120 ms is retried, one after
								// 800 ms is dropped.
								sendRequest(text, htmlText, shiftEnter, cursor, length, true);
							}
						}
					} else {
						// With no device or an offline one, the user is asked to select a device
						// and nothing is sent.
						showSelectDeviceMessage();
					}
				}
			}
		});
	}
}
