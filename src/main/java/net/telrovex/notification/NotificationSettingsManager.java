/*
 * Keeps a persisted list of per-app notification settings and uses it to decide whether each
 * incoming notification is shown. Shown notifications go to NotificationDispatcher2 and, when
 * enabled, to MessageManager. Each entry is a map holding "app_package", "app_name" and
 * "app_status", and optionally "view_type", "view_in_messages_type" and per-device Boolean
 * overrides keyed by device id. init loads and sorts the list. Most public methods block in
 * waitUntilInitialized until init has run. Action, dismiss and reply messages are sent back only
 * to authorized devices that are online.
 */
package net.telrovex.notification;

import android.content.Context;

import app.files.ContainerStorage;
import app.protocol.messages.ActionMessage;
import app.protocol.messages.NotificationDismissMessage;
import app.protocol.messages.NotificationReplyMessage;
import app.util.Logger;
import app.util.ScratchBuffers;

import java.util.ArrayList;
import java.util.HashMap;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.message.MessageManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;

public final class NotificationSettingsManager {
	
	private final String TAG = NotificationSettingsManager.class.getName();
	private final StringBuilder lock = new StringBuilder();
	/**
	 * volatile, so threads spinning in waitUntilInitialized see the flag set by init.
	 */
	private volatile boolean initialized = false;
	
	private Context context;
	/**
	 * Sorted by "app_name" only in init. addApp inserts at index 0, so a new app stays at the
	 * front until the next sort.
	 */
	private ArrayList<HashMap<String, Object>> appSettings;
	
	private static final NotificationSettingsManager INSTANCE = new NotificationSettingsManager();
	
	private NotificationSettingsManager() {
	}
	
	public static NotificationSettingsManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * New apps start enabled. Callers already hold lock, and Java monitors are reentrant. Every
	 * addition is saved at once.
	 */
	private void addApp(String packageName, String appName) {
		synchronized (lock) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("app_package", packageName);
			map.put("app_name", appName);
			map.put("app_status", true);
			appSettings.add(0, map);
			saveSettings();
		}
	}
	
	public void sendAction(String notificationId, String action, String deviceId) {
		waitUntilInitialized();
		try {
			Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
			// A device that is unknown, unauthorized or offline gets nothing, and nothing is
			// logged.
			if (device != null && device.isOnline()) {
				ActionMessage msgAction = new ActionMessage(notificationId, device.getId(), action,
						context);
				byte[] message = msgAction.buildPacket();
				AppUtils.sendPacket(message, device.getId(), device.getIp(), device.getPort());
			}
		} catch (Throwable e1) {
			Logger.error(TAG, "action", e1);
		}
	}
	
	public void handleNotification(final MyNotification notification) {
		waitUntilInitialized();
		synchronized (lock) {
			// The global "from none" setting stops every notification before any device or app
			// check.
			if (SettingsManager2.getInstance().getSettings().isNotificationsFromNone()) {
				return;
			}
			// Locks are taken in the order lock, then the scratch buffer.
			synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
				ArrayList<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
				for (int i = 0; i < devices.size(); i++) {
					if (devices.get(i).getId().equals(notification.getDeviceId())) {
						// A device accepts the notification if it takes all notifications, or if
						// it takes phone and SMS and the package is "phone.dialer" or "phone.sms".
						if (devices.get(i).isReceiveNotifications()
								|| (devices.get(i).isReceivePhoneAndSMS() && notification.getPackageName().equals("phone.dialer"))
								|| (devices.get(i).isReceivePhoneAndSMS() && notification.getPackageName().equals("phone.sms"))) {
							
							HashMap<String, Object> appSetting = null;
							for (int e = 0; e < appSettings.size(); e++) {
								if (appSettings.get(e).get("app_package").equals(notification.getPackageName())) {
									// A stored entry for the dialer or SMS package is deleted from
									// memory (not saved here) and treated as absent. These two
									// packages are therefore always shown once the device accepts
									// them.
									if (appSettings.get(e).get("app_package").equals("phone.dialer") || appSettings.get(e).get("app_package").equals("phone.sms")) {
										appSettings.remove(e);
									} else {
										appSetting = appSettings.get(e);
									}
									break;
								}
							}
							boolean showNotification = false;
							if (appSetting == null) {
								if (!notification.getPackageName().equals("phone.dialer") && !notification.getPackageName().equals("phone.sms")) {
									addApp(notification.getPackageName(), notification.getAppName());
								}
								showNotification = true;
							} else {
								// Device overrides apply only while the app is enabled. They can
								// turn one device off, but cannot turn on an app that is disabled
								// everywhere.
								showNotification = (Boolean) appSetting.get("app_status");
								if (showNotification) {
									// a per-device entry overrides the app-wide status
									Object deviceStateObj = appSetting.get(notification.getDeviceId());
									if (deviceStateObj != null) {
										showNotification = (Boolean) deviceStateObj;
									}
								}
							}
							if (showNotification) {
								if (notification.getPackageName().equals("phone.dialer")) {
									// A dialer notification accepted only through the
									// all-notifications flag is renamed to "other.dialer". It is
									// then keyed by its own id in the dispatcher and uses that
									// package's settings.
									if (!devices.get(i).isReceivePhoneAndSMS()) {
										notification.setDialer(false);
										notification.setAppName("Dialer");
										notification.setPackageName("other.dialer");
									}
								}
								NotificationDispatcher2.getInstance().showNotification(notification);
								if (DeviceUtils.isMessagesEnabled()) {
									// With show-in-messages on, every type except 2 is added. With
									// it off, only type 1 is added. For example, type 0 is added
									// when the setting is on and skipped when it is off.
									if ((SettingsManager2.getInstance().getSettings().isNotificationsShowInMessages() && getViewInMessagesType(notification) != 2) || (!SettingsManager2.getInstance().getSettings().isNotificationsShowInMessages() && getViewInMessagesType(notification) == 1)) {
										(MessageManager.getInstance()).addNotification(notification, false);
									}
								}
							}
							// Only the first device whose id matches is considered.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The value is stored as the String "0", "1" or "2" (NotificationSettingsHelper). Returns 0
	 * when the app has no entry, has no value, or the value is not a number.
	 */
	private int getViewInMessagesType(final MyNotification notification) {
		// Called while handleNotification holds lock. getAppSettings re-enters the same monitor.
		waitUntilInitialized();
		try {
			HashMap<String, Object> appSetting = getAppSettings(notification.getPackageName());
			if (appSetting == null || appSetting.get("view_in_messages_type") == null) {
				return 0;
			}
			return Integer.parseInt(appSetting.get("view_in_messages_type").toString());
		} catch (Throwable e) {
			return 0;
		}
	}
	
	public void sendDismiss(String notificationId, String deviceId) {
		waitUntilInitialized();
		try {
			Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
			if (device != null && device.isOnline()) {
				// Dismiss and reply use buildEncryptedMessage, whereas actions use buildPacket.
				byte[] message = new NotificationDismissMessage(device.getId(),
						notificationId, context).buildEncryptedMessage();
				AppUtils.sendPacket(message, device.getId(), device.getIp(), device.getPort());
			}
		} catch (Throwable e1) {
			Logger.error(TAG, "dismiss", e1);
		}
	}
	
	/**
	 * Returns the stored map itself, so changes made by a caller affect the shared settings but
	 * are not saved. A null appPackage throws.
	 */
	public HashMap<String, Object> getAppSettings(String appPackage) {
		waitUntilInitialized();
		synchronized (lock) {
			for (int i = 0; i < appSettings.size(); i++) {
				if (appPackage.equals(appSettings.get(i).get("app_package"))) {
					return appSettings.get(i);
				}
			}
			return null;
		}
	}
	
	/**
	 * Does not wait or lock. It returns null before init and the live list afterwards.
	 */
	public ArrayList<HashMap<String, Object>> getAppSettingsList() {
		return appSettings;
	}
	
	public void dismissNotification(MyNotification notification) {
		waitUntilInitialized();
		NotificationDispatcher2.getInstance().dismissNotification(notification);
	}
	
	public void sendReply(String replyMessage, String notificationId,
			String deviceId) {
		waitUntilInitialized();
		try {
			Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
			if (device != null && device.isOnline()) {
				NotificationReplyMessage msgNotifReply = new NotificationReplyMessage(replyMessage,
						device.getId(), notificationId, context);
				byte[] message = msgNotifReply.buildEncryptedMessage();
				AppUtils.sendPacket(message, device.getId(), device.getIp(), device.getPort());
			}
		} catch (Throwable e1) {
			Logger.error(TAG, "reply", e1);
		}
	}
	
	/**
	 * Replaces the list as is, with no sorting and no wait for init, and saves it with whatever
	 * context init has set.
	 */
	public void restoreSettings(BackupContainer container) {
		synchronized (lock) {
			appSettings = container.getNotificationSettings();
			saveSettings();
		}
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> loadSettings() {
		return (ArrayList<HashMap<String, Object>>) ContainerStorage.load("notifications_settings", null, context);
	}
	
	private void saveSettings() {
		ContainerStorage.save(appSettings, "notifications_settings", null, context);
	}
	
	// busy-waits until init(Context) has loaded the settings
	private void waitUntilInitialized() {
		// Only init can end this loop, so it never returns if init is never called. Interrupts are
		// swallowed and the wait goes on.
		while (!initialized) {
			try {
				Thread.sleep(10);
			} catch (Throwable e) {
			}
		}
	}
	
	public void init(Context con) {
		if (!initialized) {
			synchronized (lock) {
				if (!initialized) {
					context = con;
					try {
						// A load failure is logged and treated like no saved settings, which
						// starts an empty list.
						appSettings = loadSettings();
					} catch (Throwable e) {
						Logger.error(TAG, "setContext", e);
					}
					if (appSettings == null) {
						appSettings = new ArrayList<HashMap<String, Object>>();
						saveSettings();
					}
					sortApps();
					// Set last, so waiting threads are released only after the list is loaded,
					// sorted and saved.
					initialized = true;
				}
			}
		}
	}
	
	private void sortApps() {
		// Any later entry with a smaller "app_name" is moved up to position i. For example, [B, C,
		// A] becomes [A, B, C] on the first pass, and the flag then restarts the scan. An entry
		// without a String "app_name" throws.
		for (int i = 0; i < appSettings.size(); i++) {
			boolean reiterate = false;
			for (int e = i + 1; e < appSettings.size(); e++) {
				if (((String) appSettings.get(e).get("app_name")).compareTo((String) appSettings.get(i).get("app_name")) < 0) {
					appSettings.add(i, appSettings.remove(e));
					--e;
					reiterate = true;
				}
			}
			if (reiterate) {
				i = 0;
			}
		}
		saveSettings();
	}
	
	public void setAppSetting(String packageName, String settingName,
			Object value) {
		waitUntilInitialized();
		synchronized (lock) {
			for (int i = 0; i < appSettings.size(); i++) {
				HashMap<String, Object> map = appSettings.get(i);
				// Only the first matching package is updated. With no match, the value is dropped
				// and nothing is saved. Values are stored as given: getViewType expects a String
				// for "view_type", and handleNotification casts "app_status" to Boolean.
				if (map.get("app_package").equals(packageName)) {
					map.put(settingName, value);
					saveSettings();
					break;
				}
			}
		}
	}
	
}
