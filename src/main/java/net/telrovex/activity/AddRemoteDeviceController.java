/*
 * Drives a screen that pairs this device with a remote one through two 16-character connection
 * IDs: the local ID is random, and the remote ID is typed or pasted in. The add button is enabled
 * only when both IDs are 16 characters long and differ. On add, a key set is built once, both IDs
 * and the encoded keys are encrypted with CryptoUtils, and they are posted to the server through
 * ExecuteUrlAsync while a wait dialog is shown. The reply reaches setHtml, which decrypts it with
 * the remote ID, stores the peer's keys, authorizes a new Device and starts a background ping
 * loop. start must run first, because every view lookup goes through activity.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.ddns.DdnsService;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;
import app.ui.ToastUtils;
import net.droidopoulos.web.ExecuteUrlAsync;
import net.droidopoulos.web.HtmlAsync;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.Keys;
import net.telrovex.network.HandshakeManager;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.CryptoUtils;
import net.telrovex.utils.DeviceUtils;

/**
 * Passes itself to ExecuteUrlAsync as the HtmlAsync receiver, so the server reply for each add
 * request comes back through setHtml.
 */
public class AddRemoteDeviceController implements HtmlAsync {
	
	/**
	 * Used as the class tag in every Logger call.
	 */
	private final String className = AddRemoteDeviceController.class.getName();

	/**
	 * Shown while a request runs, and dismissed by both the success and the error dialog.
	 */
	private AlertDialog waitDialog;
	private AlertDialog resultDialog;
	/**
	 * The request in flight, kept so that a cancel, a key reset or a new add can stop it; setHtml
	 * clears it after handling the reply.
	 */
	private ExecuteUrlAsync request;
	private Activity activity;

	/**
	 * Built by buildKeys and completed with the peer's keys in setHtml; encodedKeys is the encoded
	 * form, reused when the same pair is added again after a failure.
	 */
	private Keys keys;
	private String encodedKeys;

	/**
	 * Wires every button through setButtonClickListener and starts the add button disabled at 30%
	 * opacity; both ID fields call updateAddButton on each change.
	 */
	private void setupScreen() {
		View addRemoteDevice = activity.findViewById(ResourceUtils.getViewId("addRemoteDevice", activity));
		setButtonClickListener(addRemoteDevice);
		addRemoteDevice.setClickable(false);
		addRemoteDevice.animate().alpha(0.30f).setDuration(200).setListener(null);

		setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionBack", activity)));
		TextView myDeviceName = activity.findViewById(ResourceUtils.getViewId("myDeviceName", activity));
		myDeviceName.setText(DeviceManager2.getInstance().getLocalDevice().getName());
		
		setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("actionHelp", activity)));
		setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("copyMyConnectionID", activity)));
		setButtonClickListener(activity.findViewById(ResourceUtils.getViewId("pasteRemoteConnectionID", activity)));
		EditText myConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("myConnectionID", activity));
		// Filled before the watcher is attached, so this text does not trigger updateAddButton;
		// the button stays disabled until a valid remote ID is entered.
		myConnectionIDEditText.setText(AppUtils.randomString(16));
		myConnectionIDEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,int before, int count) {
				updateAddButton();
			}
		});
		
		AppCompatEditText remoteConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("remoteConnectionID", activity));
		remoteConnectionIDEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,int before, int count) {
				updateAddButton();
			}
		});
	}

	// Pings the newly added device a few times until it shows up online
	private void pingRemoteDevice(final String deviceId, final String deviceIP, final int devicePort) {
		// Runs on its own thread because it sleeps for many seconds; it does nothing unless direct
		// internet connection is on and the device has a non-blank, non-site-local IP with a
		// positive port.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SettingsManager2.getInstance().getSettings().isDirectInternetConnection() && 
						!Strings.isBlank(deviceIP) && NetworkUtils.isSiteLocalAddress(deviceIP) == false && devicePort > 0) {
						// An initial 5 second wait before the first ping.
						try { Thread.sleep(5000); } catch (Throwable th) {
						}
						// At most five attempts, sleeping i seconds after each (1+2+3+4+5 = 15 s),
						// so the loop lasts about 20 s at most, counting the first wait.
						for (int i = 1; i < 6; i++) {
							// Re-read on each pass: a keyed ping is used only while this device
							// has a DDNS address and a positive port, otherwise the stored-address
							// ping.
							String directInternetAddress = DdnsService.getAddress();
							boolean directInternetFeature = !Strings.isBlank(directInternetAddress) && 
															DdnsService.getPort() > 0;
							if (directInternetFeature) {
								NetworkScanner.getInstance().pingAddressWithKey(deviceId, deviceIP, devicePort);
							} else {
								NetworkScanner.getInstance().pingStoredAddress(deviceId, deviceIP, devicePort);
							}
							try { Thread.sleep(i * 1000); } catch (Throwable th) {
							}
							// Stops early once an authorized device found by this IP reports
							// itself online.
							Device remoteDevice = DeviceManager.getInstance().findAuthorizedDevice(deviceIP);
							if (remoteDevice != null && remoteDevice.isOnline()) {
								break;
							}
						}
					}
				} catch (Throwable th) {
					Logger.logError(className, "pingRemoteDevice", th);
					Logger.reportError(className, "pingRemoteDevice", activity, th);
				}
			}
		}).start();
	}

	/**
	 * Re-checks the pair on each edit of either field. For example, a 16-character local ID with a
	 * 15-character remote ID keeps the button disabled, and typing the 16th character enables it.
	 */
	private void updateAddButton() {
		AppCompatEditText myConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("myConnectionID", activity));
		AppCompatEditText remoteConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("remoteConnectionID", activity));
		View addRemoteDevice = activity.findViewById(ResourceUtils.getViewId("addRemoteDevice", activity));
		String myConnectionID = myConnectionIDEditText.getText().toString();
		String remoteConnectionID = remoteConnectionIDEditText.getText().toString();
		boolean sameId = remoteConnectionID.equals(myConnectionID);
		
		if (myConnectionID.length() != 16 || remoteConnectionID.length() != 16 || sameId) {
			addRemoteDevice.setClickable(false);
			addRemoteDevice.animate().alpha(0.30f).setDuration(200).setListener(null);
			// A remote ID equal to the local one is cleared. The clear fires the watcher once
			// more, and the empty field then just keeps the button disabled.
			if (sameId && remoteConnectionID.length() > 0) {
				remoteConnectionIDEditText.setText("");
			}
		} else {
			// A newly valid pair drops any cached keys and stops any running request, so the next
			// add builds fresh keys for this pair.
			resetKeys();
			addRemoteDevice.setClickable(true);
			addRemoteDevice.animate().alpha(1.0f).setDuration(200).setListener(null);
		}
	}

	/**
	 * Clearing both fields makes buildKeys create a new key set on its next call.
	 */
	private void resetKeys() {
		stopRequest();
		keys = null;
		encodedKeys = null;
	}

	/**
	 * Dispatches on the view's resource entry name, so each branch matches the layout ID of its
	 * button.
	 */
	public void onButtonClick(View view, String viewName) {
		if (view == null) {
			view = activity.findViewById(ResourceUtils.getViewId(viewName, activity));
		}
		if ("actionBack".equals(viewName)) {
			finishActivity();
		} else if ("actionHelp".equals(viewName)) {
			AppUtils.openUrl("https://app.example/connect.html?devices_management", activity);
		} else if ("copyMyConnectionID".equals(viewName)) {
			AppCompatEditText myConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("myConnectionID", activity));
			String id = myConnectionIDEditText.getText().toString();
			// A blank ID is not copied. Otherwise a toast is shown, the ID goes to the internal
			// clip list or the system clipboard depending on the setting, and in both cases it is
			// sent to online devices.
			if (!Strings.isBlank(id)) {
				ToastUtils.showLongToast(ResourceUtils.getString("copied_to_clipboard", activity), activity);
				if (SettingsManager2.getInstance().getSettings().isClipboardUseOnlyInternal()) {
					ClipboardController.getInstance().addClip(id);
				} else {
					ClipboardController.getInstance().setClipboardText(id, false);
				}
				ClipboardController.getInstance().sendToOnlineDevices(id);
			}
		} else if ("pasteRemoteConnectionID".equals(viewName)) {
			AppCompatEditText myConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("myConnectionID", activity));
			String myId = myConnectionIDEditText.getText().toString();
			EditText remoteConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("remoteConnectionID", activity));
			String id = null;
			// The internal clipboard is tried first only when the setting is on; a blank result
			// falls back to the public clipboard.
			if (SettingsManager2.getInstance().getSettings().isClipboardUseOnlyInternal()) {
				id = ClipboardController.getInstance().getLastText();
			}
			if (Strings.isBlank(id)) {
				id = ClipboardController.getInstance().getPublicClipboardText();
			}
			// The local ID itself is never pasted. Any other text is set as is, and the field
			// watcher then decides through updateAddButton whether the button becomes usable.
			if (id != null && !id.equals(myId)) {
				remoteConnectionIDEditText.setText(id);
			}
		} else if ("addRemoteDevice".equals(viewName)) {
			// Non-premium users may add up to 5 devices; showSuccessDialog raises the counter. For
			// example, at 4 the add goes ahead, and at 5 the next click shows the purchase
			// snackbar instead.
			if (DeviceUtils.isPremium() ||
				DeviceManager2.getInstance().getLocalDevice().getAddRemoteDeviceTimes() < 5) {
				addRemoteDevice();
			} else if (!DeviceUtils.isPremium() &&
					   DeviceManager2.getInstance().getLocalDevice().getAddRemoteDeviceTimes() >= 5) {
				ToastUtils.showSnackbar(ResourceUtils.getString("device_settings_buy_text", activity), 
						   				-2, "addRemoteDeviceMainLayout", activity);
			}
		}
	}

	/**
	 * Null views are skipped. Exceptions thrown by a click are logged and not rethrown, so a
	 * failing branch leaves the screen as it is.
	 */
	public void setButtonClickListener(View view) {
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						onButtonClick(view, view.getResources().getResourceEntryName(view.getId()));
					} catch (Throwable th) {
						Logger.logError(className, "setOnButtonClick", th);
					}
				}
			});
		}
	}

	/**
	 * Repeats the validity rule of updateAddButton and disables the button on failure, so the
	 * check holds even if a click arrives before the button state was refreshed.
	 */
	private void addRemoteDevice() {
		try {
			AppCompatEditText myConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("myConnectionID", activity));
			AppCompatEditText remoteConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("remoteConnectionID", activity));
			String myConnectionID = myConnectionIDEditText.getText().toString();
			String remoteConnectionID = remoteConnectionIDEditText.getText().toString();
			boolean sameId = remoteConnectionID.equals(myConnectionID);
			
			if (Strings.isBlank(myConnectionID) || Strings.isBlank(remoteConnectionID) ||
				myConnectionID.length() != 16 || remoteConnectionID.length() != 16 || sameId) {
				View addRemoteDevice = activity.findViewById(ResourceUtils.getViewId("addRemoteDevice", activity));
				addRemoteDevice.setClickable(false);
				addRemoteDevice.animate().alpha(0.30f).setDuration(200).setListener(null);
				return;
			}
			
			// Returns the cached encoding if keys already exist, so a retry for the same pair
			// sends the same keys the pending setHtml will complete.
			encodedKeys = this.buildKeys();			
			String encryptedMyId = null;
			String encryptedRemoteId = null;
			String encryptedKeys = null;
			// Each ID is encrypted with the other ID as the first argument, and the keys with the
			// local ID; setHtml decrypts the reply with the remote ID field.
			encryptedMyId = CryptoUtils.encrypt(remoteConnectionID, myConnectionID);
			encryptedRemoteId = CryptoUtils.encrypt(myConnectionID, remoteConnectionID);
			encryptedKeys = CryptoUtils.encrypt(myConnectionID, encodedKeys);
			// Stops any earlier request before the field is replaced, so only one request reports
			// back at a time.
			this.stopRequest();
			
			request = new ExecuteUrlAsync(Constants.serverUrl(Constants.ADD_REMOTE_DEVICE_URL), this);					
			// Sent as three form fields: myConnId, remoteConnId and encKeys.
			request.setPostParameters("myConnId=" + encryptedMyId + "&remoteConnId=" + encryptedRemoteId + "&encKeys=" + encryptedKeys);
			// A 120000 ms timeout, that is 2 minutes.
			request.setTimeout(120000);		
			// The referer marks whether the request comes from a premium or a non-premium install.
			String requestType = "ejae";
			if (DeviceUtils.isPremium()) {
				requestType = "ejap";
			}	
			request.setReferer(requestType);
			// The wait dialog is shown before doIt so that its cancel button can already stop the
			// request.
			showWaitDialog();
			request.doIt();
		} catch (Throwable th) {
			Logger.logError(className, "addRemoteDevice", th);
			Logger.reportError(className, "addRemoteDevice", activity, th);
		}
	}

	@Override
	public void setHtml(String html, String contentType, String paramaters, int responseCode) {
		boolean response = false;
		String deviceName = null;
		try {
			if (!Strings.isBlank(html)) {
				html = html.trim();
				// Reads the remote ID field as the decryption key, even though the variable name
				// says my.
				AppCompatEditText myConnectionIDEditText = activity.findViewById(ResourceUtils.getViewId("remoteConnectionID", activity));
				String mykey = myConnectionIDEditText.getText().toString();	
				String xml = CryptoUtils.decrypt(mykey, html);
				if (!Strings.isBlank(xml) && xml.startsWith("<handshake2>") && xml.endsWith("</handshake2>")) {
					String deviceId = TextHelper.substringBetween(xml, "<deviceId>", "</deviceId>");
					deviceName = TextHelper.substringBetween(xml, "<deviceName>", "</deviceName>");
					// The device name is URL-decoded as UTF-8 before the blank check.
					deviceName = URLDecoder.decode(deviceName, "UTF-8");
					if (!Strings.isBlank(deviceId) && !Strings.isBlank(deviceName) &&
						!deviceId.equals(DeviceManager2.getInstance().getLocalDevice().getId())) {
						String encodedSenderKey = TextHelper.substringBetween(xml, "<key>", "</key>");
						byte[] decodedSenderKey = Base64.decode(encodedSenderKey, Base64.NO_WRAP);
						String encodedSenderSecretKey = TextHelper.substringBetween(xml, "<secretKey>", "</secretKey>");
						byte[] senderSecretKey = Base64.decode(encodedSenderSecretKey, Base64.NO_WRAP);
						String encodedSenderSecretKeyIV = TextHelper.substringBetween(xml, "<secretKeyIV>", "</secretKeyIV>");
						byte[] senderSecretKeyIV = Base64.decode(encodedSenderSecretKeyIV, Base64.NO_WRAP);
						keys.setReceiverKey(new String(decodedSenderKey, "UTF-8"));
						keys.setReceiverSecretKey(senderSecretKey);
						keys.setReceiverSecretKeyIV(senderSecretKeyIV);
						DeviceManager2.getInstance().getLocalDevice().getKeys().put(deviceId, keys);
						DeviceManager2.getInstance().saveDevices();	
						String encryptedDeviceKey = TextHelper.substringBetween(xml, "<encryptedDeviceKey>", "</encryptedDeviceKey>");							
						Device newRemoteDevice = new Device();
						newRemoteDevice.setId(deviceId);
						newRemoteDevice.setName(deviceName);
						newRemoteDevice.setCommonEncryptedKey(encryptedDeviceKey);
						String myIP = TextHelper.substringBetween(xml, "<myIP>", "</myIP>");
						if (!Strings.isBlank(myIP) && Strings.isBlank(newRemoteDevice.getDirectInternetIP())) {
							newRemoteDevice.setDirectInternetPortsExtend(true);
							newRemoteDevice.setDirectInternetIP(myIP);
						}
						try {
							// A port that is not a number is ignored, and the device keeps port 0.
							String myPort = TextHelper.substringBetween(xml, "<myPort>", "</myPort>");
							if (!Strings.isBlank(myPort) && newRemoteDevice.getDirectInternetPort() == 0) {
								newRemoteDevice.setDirectInternetPort(Integer.parseInt(myPort));
							}
						} catch (Throwable err) {
						}
						DeviceManager.getInstance().authorize(newRemoteDevice);
						pingRemoteDevice(newRemoteDevice.getId(), newRemoteDevice.getDirectInternetIP(), newRemoteDevice.getDirectInternetPort());
						response = true;
					}
				}
			}
		} catch (Throwable th) {
			Logger.logError(className, "setHtml", th);
			Logger.reportError(className, "setHtml", activity, th);
		}
		// Any failure, such as a blank reply, a failed decryption, missing tags, the local ID or
		// an exception, shows the error dialog and keeps keys for a retry. Success clears them so
		// the next add starts fresh.
		if (response) {
			keys = null;
			encodedKeys = null;
			showSuccessDialog(deviceName);
		} else {
			showErrorDialog();
		}						
		request = null;
	}	
	
	/**
	 * Closes the wait dialog; the activity stays open so the user can try again.
	 */
	private void showErrorDialog() {
		this.dismissWaitDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity));
		builder.setTitle(ResourceUtils.getString("add_remote_device", activity));
		builder.setMessage(ResourceUtils.getString("add_remote_device_ko", activity))
			   .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
	
	/**
	 * Counts each non-premium success and saves it at once, feeding the limit of 5 checked in
	 * onButtonClick.
	 */
	private void showSuccessDialog(String addedDeviceName) {
		this.dismissWaitDialog();
		if (!DeviceUtils.isPremium()) {
			int counter = DeviceManager2.getInstance().getLocalDevice().getAddRemoteDeviceTimes() + 1;
			DeviceManager2.getInstance().getLocalDevice().setAddRemoteDeviceTimes(counter);
			DeviceManager2.getInstance().saveDevices();
		}
		String message = ResourceUtils.getString("add_remote_device_ok", activity);
		if (!Strings.isBlank(addedDeviceName)) {
			message = ResourceUtils.getString("add_remote_device_remote_data", activity) + ": " + addedDeviceName + "\n\n" + message;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity));
		resultDialog = builder.setMessage(message)
							  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finishActivity();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
		// Any key on the result dialog finishes the activity, just as the OK button does;
		// returning false lets the dialog handle the key as well.
		resultDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				finishActivity();
				return false;
			}
		});		
	}
	
	private void finishActivity() {
		activity.finish();
	}

	/**
	 * Both the cancel button and any key press stop the running request.
	 */
	private void showWaitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity));
		waitDialog = builder.setMessage(ResourceUtils.getString("add_remote_device_wait", activity))
							.setNegativeButton(ResourceUtils.getString("cancel", activity), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									cancelRequest();
								}
							})
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
		waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				cancelRequest();
				return false;
			}
		});
	}
	
	/**
	 * Stops the running request if there is one, but leaves the field set; setHtml or a later add
	 * replaces it.
	 */
	private void stopRequest() {
		if (request != null) {
			request.stop();
		}
	}
	
	private void cancelRequest() {
		if (request != null) {
			request.stop();
		}
	}
	
	/**
	 * Dismissing only a showing dialog, and ignoring errors from dismiss, lets both result dialogs
	 * call this even when no wait dialog exists.
	 */
	private void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			try {
				waitDialog.dismiss();
			} catch (Throwable th2) {
			}
		}
	}
	
	/**
	 * Creates keys only when neither keys nor encodedKeys is cached. The DDNS address and port are
	 * included only when set, and null is passed otherwise.
	 */
	private String buildKeys() throws UnsupportedEncodingException {
		String encodedData = null;
		if (keys == null && encodedKeys == null) {
			String addr = null;
			if (!Strings.isBlank(DdnsService.getAddress())) {
				addr = DdnsService.getAddress();
			}
			String ports = null;
			if (DdnsService.getPort() > 0) {
				ports = DdnsService.getPort() + "";
			}
			keys = HandshakeManager.getInstance().createKeys(null);
			encodedData = HandshakeManager.getInstance().encodeKeys(keys, addr, ports);			
		} else {
			encodedData = encodedKeys;
		}
		return encodedData;
	}
	
	/**
	 * Posts setupScreen to the UI thread through a short-lived thread, so this returns before the
	 * views are wired.
	 */
	public void start(Activity act) {
		this.activity = act;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {			
						setupScreen();
					}
				});
			}
		});
		thread.start();
	}
}
