/*
 * Routes each incoming notification to a toast, a system notification or a popup, and sends
 * call-control messages (answer, hang up, mic, ring mute, volume) to a paired device. The
 * presentation comes from the app's stored "view_type", or from the global setting when that is
 * missing. The notificationViews map records what is currently shown under each key, so a later
 * show or dismiss can cancel or hide it. init must run first: it stores the Context that every
 * show and send method uses, and it prepares the popup window.
 */
package net.telrovex.notification;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.protocol.messages.PhoneAnswerHandsFree;
import app.protocol.messages.PhoneAnswerMessage;
import app.protocol.messages.PhoneHangUp;
import app.protocol.messages.PhoneMicOff;
import app.protocol.messages.PhoneMicOn;
import app.protocol.messages.PhoneRingMute;
import app.protocol.messages.PhoneVolumeDownMessage;
import app.protocol.messages.PhoneVolumeUpMessage;
import app.ui.NotificationUtils;
import app.util.Logger;
import app.util.ScratchBuffers;

import java.util.ArrayList;
import java.util.HashMap;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;

public final class NotificationDispatcher2 {
	private final String TAG = NotificationDispatcher2.class.getName();
	
	/**
	 * Used only as the monitor for the double-checked initialization in init.
	 */
	protected final StringBuilder lock = new StringBuilder();

	protected Context context;

	/**
	 * Written only inside init while lock is held, and never reset to false.
	 */
	private boolean initialized = false;
	private static final NotificationDispatcher2 INSTANCE = new NotificationDispatcher2();
	/**
	 * Values are Integer system-notification ids or LinearLayout popups, and removeView handles
	 * both.
	 */
	private HashMap<String, Object> notificationViews =  new HashMap<String, Object>();
	
	private NotificationDispatcher2() {
	}
	
	public static NotificationDispatcher2 getInstance() {
		return INSTANCE;
	}

	// the per-app "view_type" is stored one-based; -1 falls back to the global setting
	private int getViewType(MyNotification notification) {
		HashMap<String, Object> appSetting = NotificationSettingsManager.getInstance().getAppSettings(notification.getPackageName());
		int viewType = -1;
		if (appSetting != null) {
			String tempViewType =  (String) appSetting.get("view_type");
			if (tempViewType != null) {
				// For example, a stored "3" gives 2 (popup) and "1" gives 0 (toast). A non-numeric
				// string throws NumberFormatException, which escapes to showNotification or
				// dismissNotification.
				viewType = Integer.parseInt(tempViewType) - 1;
			}
		}
		// Reached when the app has no entry, has no "view_type", or stored "0".
		if (viewType == -1) {
			viewType = SettingsManager2.getInstance()
					.getSettings().getReceivedNotificationsType();
		}
		return viewType;
	}

	private void cancelNotification(int notificationId) {
		NotificationUtils.cancelNotification(context.getApplicationContext(), "net.telrovex", notificationId);
	}
	
	/**
	 * A toast (0) has nothing to withdraw. Type 1 removes the system notification, and type 2 asks
	 * the popup to hide. Any other value does nothing.
	 */
	void dismissNotification(MyNotification notification) {
		int viewType = getViewType(notification);
		if (viewType == 1) {
			NotificationDisplay.updateNotification(notification, false, context);
		} else if (viewType == 2) {
			NotificationPopup.show(notification, false, context);
		}
	}
	
	/**
	 * Values outside 0..2 show nothing. The method is synchronized on the instance, so two
	 * notifications are never rendered at the same time.
	 */
	public synchronized void showNotification(MyNotification notification) {
		int viewType = getViewType(notification);
		if (viewType == 0) {
			NotificationToast.showToast(notification, context);
		} else if (viewType == 1) {
			NotificationDisplay.updateNotification(notification, true, context);
		} else if (viewType == 2) {
			// When overlay popups are not allowed, the notification is posted as a system
			// notification instead, so it is still seen.
			if (AppUtils.canShowPopup(context)) {
				NotificationPopup.show(notification, true, context);
			} else {
				NotificationDisplay.updateNotification(notification, true, context);
			}
		}
	}

	/**
	 * Hides the layout and up to four of its ancestors, then removes views from the popup window
	 * manager. Each step has its own try block, so a missing parent or a non-View parent only
	 * skips that step.
	 */
	private void hideLayout(LinearLayout layout) {
		if (layout != null) {
			try {
				layout.setVisibility(View.GONE);
			} catch (Throwable e) {
			}
			try {
				View linearLayout1 = (View) layout.getParent();
				linearLayout1.setVisibility(View.GONE);
			} catch (Throwable e) {
			}
			try {
				View horizontalScrollView1 = (View) layout.getParent()
						.getParent();
				horizontalScrollView1.setVisibility(View.GONE);
			} catch (Throwable e) {
			}
			try {
				View verticalScrollView1 = (View) layout.getParent().getParent()
						.getParent();
				verticalScrollView1.setVisibility(View.GONE);
			} catch (Throwable e) {
			}
			try {
				View verticalScrollView2 = (View) layout.getParent().getParent()
						.getParent().getParent();
				verticalScrollView2.setVisibility(View.GONE);
			} catch (Throwable e) {
			}
			try {
				// Either this removal or the next one can fail, depending on which view was added
				// to the window manager. Failures are swallowed, so running both covers either
				// case.
				NotificationPopup.getWindowManager().removeView((View) layout.getParent().getParent().getParent());
			} catch (Throwable e) {
			}
			try {
				NotificationPopup.getWindowManager().removeView(layout);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Removing first means an earlier view under the same key is cancelled or hidden, not
	 * orphaned. For example, a second "phone.dialer" notification replaces the first one.
	 */
	void putView(String packageName, Object view) {
		removeView(packageName);
		notificationViews.put(packageName, view);
	}

	void removeView(String viewNamePackage) {
		// An Integer is a system-notification id, cancelled under the "net.telrovex" tag. A
		// LinearLayout is hidden. Other types, or a missing key, are simply dropped.
		Object view = notificationViews.remove(viewNamePackage);
		if (view != null) {
			if (view instanceof Integer) {
				Integer notificationId = (Integer) view;
				cancelNotification(notificationId.intValue());
			} else if (view instanceof LinearLayout) {
				final LinearLayout layout = (LinearLayout) view;
				hideLayout(layout);
			}
		}
	}
	
	void sendAnswerPhone(final String deviceId) {
		PhoneAnswerMessage msg;
		try {
			// context is null until init has run. Any failure while building or sending the
			// message is logged and never rethrown.
			msg = new PhoneAnswerMessage(deviceId, context);
			sendToDevice(msg.buildPacket(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendAnswerPhone", e);
		}
	}

	/**
	 * Synchronizes on the same scratch buffer that NotificationSettingsManager.handleNotification
	 * holds while it reads the authorized-device list. Only the first device with a matching id is
	 * used. An unknown id or a null IP sends nothing, with no log.
	 */
	private void sendToDevice(byte[] packet, String deviceId) {
		synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
			ArrayList<Device> pairedComputers = DeviceManager.getInstance().getAuthorizedDevices();
			for (int i = 0; i < pairedComputers.size(); i++) {
				if (pairedComputers.get(i).getId().equals(deviceId)) {
					Device computer = pairedComputers.get(i);
					String ipAddress = computer.getIp();
					if (ipAddress != null) {
						AppUtils.sendPacket(packet, computer.getId(),
								ipAddress, computer.getPort());
					}
					break;
				}
			}
		}
	}
	
	void sendAnswerPhoneHandsFree(final String deviceId) {
		PhoneAnswerHandsFree msg;
		try {
			msg = new PhoneAnswerHandsFree(deviceId, context);
			sendToDevice(msg.buildPacket(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendAnswerPhoneHandsFree", e);
		}
	}
	
	void sendHangUpPhone(final String deviceId) {
		PhoneHangUp msg;
		try {
			msg = new PhoneHangUp(deviceId, context);
			sendToDevice(msg.buildPacket(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendHangUpPhone", e);
		}
	}
	
	void sendMicOff(final String deviceId) {
		PhoneMicOff msg;
		try {
			msg = new PhoneMicOff(deviceId, context);
			sendToDevice(msg.buildPacket(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendMicOff", e);
		}
	}

	void sendMicOn(final String deviceId) {
		PhoneMicOn msg;
		try {
			msg = new PhoneMicOn(deviceId, context);
			sendToDevice(msg.buildPacket(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendMicOn", e);
		}
	}
	
	void sendMutePhoneRing(final String deviceId) {
		PhoneRingMute msg;
		try {
			msg = new PhoneRingMute(deviceId, context);
			sendToDevice(msg.buildPacket(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendMutePhoneRing", e);
		}
	}
	
	void sendVolumeDown(final String deviceId) {
		PhoneVolumeDownMessage msg;
		try {
			msg = new PhoneVolumeDownMessage(deviceId, context);
			// The volume messages are serialized with toBytes, while the other call controls use
			// buildPacket.
			sendToDevice(msg.toBytes(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendVolumeDown", e);
		}
	}

	void sendVolumeUp(final String deviceId) {
		PhoneVolumeUpMessage msg;
		try {
			msg = new PhoneVolumeUpMessage(deviceId, context);
			sendToDevice(msg.toBytes(), deviceId);
		} catch (Throwable e) {
			Logger.error(TAG, "sendVolumeUp", e);
		}
	}

	/**
	 * The second check under lock makes sure initWindow runs only once. Later calls, even with a
	 * different Context, are ignored.
	 */
	public void init(Context cont) {
		if (!initialized) {
			synchronized(lock) {
				if (!initialized) {
					context = cont;
					NotificationPopup.initWindow(context);
					initialized = true;
				}
			}
		}
	}

}
