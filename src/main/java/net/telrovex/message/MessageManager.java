/*
 * Keeps one in-memory message history and a queue of outgoing messages that are still waiting for
 * delivery replies. Each is persisted to its own stored container, and observers are told when the
 * list changes. setContext must run first: it loads or creates both containers, and most reading
 * and writing methods block in waitUntilLoaded until it has finished. The message list is changed
 * while holding the secondary scratch buffer's monitor and the waiting queue under the tertiary
 * one; where both are held, the secondary is taken first. Outgoing text enters the list and the
 * queue, a SendTask thread sends it, and replyMessage removes each replying device from the queue
 * entry.
 */
package net.telrovex.message;

import android.content.Context;

import app.base.AppContext;
import app.base.BaseActivity;
import app.files.ContainerStorage;
import app.files.FileTypes;
import app.filebrowser.FileUtils;
import app.protocol.messages.MessageReplyMessage;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.ScratchBuffers;
import app.util.Strings;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.file.MyFile;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationPopup;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants.DeviceListFilter;
import net.telrovex.utils.Constants.PokeKind;

public final class MessageManager extends Observable {
	final String TAG = MessageManager.class.getName();
	private static final MessageManager INSTANCE = new MessageManager();
	/**
	 * This is the same list object the message container holds, so saving the container persists
	 * whatever was added or removed here. It stays null until setContext runs.
	 */
	private ArrayList<MyMessage> messages;
	/**
	 * Keyed by message id. Each value holds the message under "message", the queue time in
	 * milliseconds under "send_date", and the receiver ids still owing a reply under
	 * "device_list". It is the map inside waitContainer, and restoreFromBackup swaps in the
	 * backup's map and hands it to that container as well.
	 */
	LinkedHashMap<String, HashMap<String, Object>> waitingMessages;
	private MessageContainer messageContainer;
	private MessageWaitContainer waitContainer;
	protected Context context;
	/**
	 * Set only at the very end of setContext. It is volatile so that threads spinning in
	 * waitUntilLoaded see the change without holding a lock.
	 */
	private volatile boolean loaded = false;

	private MessageManager() {
	}

	/**
	 * Sends the reply packet for a received message back to the address and port it came from. A
	 * null address, as addSentMessage passes, sends nothing, and any failure is only logged so it
	 * cannot stop the message from being stored.
	 */
	private void sendConfirm(MyMessage message, InetAddress inetAddress, int port) {
		try {
			if (inetAddress == null)
				return;
			MessageReplyMessage messageReply = new MessageReplyMessage(message.getId(), message.getDeviceId(), context);
			AppUtils.sendBytes(messageReply.toBytes(), message.getDeviceId(), inetAddress.getHostAddress(), port);
		} catch (Throwable throwable) {
			Logger.error(TAG, "sendConfirm", throwable);
		}
	}

	/**
	 * -1 means no notification at all. Any other negative value (callers use -2) notifies with
	 * null data, so observers reload the whole list. A non-negative index is passed under
	 * "MSG_UPDATE_INDEX"; for example, markSent finding its message at position 3 sends
	 * {MSG_UPDATE_INDEX=3}.
	 */
	private void notifyUpdate(int index) {
		if (index == -1)
			return;
		HashMap<String, Object> data = null;
		if (index >= 0) {
			data = new HashMap<>();
			data.put("MSG_UPDATE_INDEX", index);
		}
		setChanged();
		notifyObservers(data);
	}

	/**
	 * Polls every 10 ms until setContext has loaded both containers. Interruptions are swallowed,
	 * so a caller keeps waiting for as long as setContext has not completed.
	 */
	private void waitUntilLoaded() {
		while (!loaded) {
			try {
				Thread.sleep(10L);
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Blank text is dropped without saving or notifying. Callers here already hold the secondary
	 * monitor; saveContainer takes it again, which Java's reentrant monitors allow.
	 */
	private void addMessage(MyMessage message) {
		if (Strings.isBlank(message.getText()))
			return;
		messages.add(message);
		saveContainer();
		notifyUpdate(-2);
	}

	private void clearTempFiles() {
		File file = new File(AppUtils.getReceiveFolder(null, true, context));
		FileUtils.applyToDirectory(file);
	}

	/**
	 * Runs only when the auto-delete setting is on. It drops file and directory entries whose
	 * stored path no longer exists on disk, stepping the index back after each removal so the
	 * element that slides into that position is still checked.
	 */
	private void removeMissingFiles() {
		if (!SettingsManager2.getInstance().getSettings().isAutoDeleteMissingFiles())
			return;
		int index;
		for (int i = 0; i < messages.size(); i++) {
			MyMessage message = messages.get(i);
			if ((message.isFile() || message.isDirectory()) && !(new File(message.getText())).exists()) {
				messages.remove(i);
				i--;
				index = messages.size();
				if (i > index - 1)
					break;
			}
		}
		saveContainer();
	}

	/**
	 * Linear scan by id. addReceivedMessage uses it to reject a message whose id is already
	 * listed, for example the same packet received twice.
	 */
	private boolean containsId(String str) {
		int i;
		boolean found = false;
		for (i = 0; i < messages.size(); i++) {
			if (messages.get(i).getId().equals(str)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static MessageManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Either loader may throw or return null. setContext logs a throw and treats both outcomes as
	 * no stored data.
	 */
	private MessageContainer loadContainer() {
		return (MessageContainer) ContainerStorage.load("messages_container", null, context);
	}

	private MessageWaitContainer loadWaitContainer() {
		return (MessageWaitContainer) ContainerStorage.load("messages_wait_container", null, context);
	}

	/**
	 * Writes the list container under the same monitor that guards the list, so a save never runs
	 * while another thread is partway through a change.
	 */
	private void saveContainer() {
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			ContainerStorage.save(messageContainer, "messages_container", null, context);
		}
	}

	private void saveWaitContainer() {
		synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
			ContainerStorage.save(waitContainer, "messages_wait_container", null, context);
		}
	}

	/**
	 * str is the message text and str2 a device filter code. The ME code stores the message at
	 * once as already sent, with no network step. Any other code is resolved to matching device
	 * ids, and the message goes through addSentMessage and into the waiting queue. Returns false
	 * when no device matches or when the work throws before storing.
	 */
	public boolean sendMessage(String str, String str2) {
		waitUntilLoaded();
		MyMessage message;
		boolean sent = false;
		boolean added = false;
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			try {
				message = new MyMessage();
				Date date = new Date();
				message.setTime(date);
				message.setReceivedTime(date);
				message.setText(str);
				message.setId(AppUtils.newId());
				message.setType(PokeKind.My.getCode());
				// Compared as text, because the filter arrives as a String while the code is
				// numeric.
				if (str2.equals("" + DeviceListFilter.ME.getCode())) {
					message.setDeviceId(str2);
					message.setSend(true);
					messages.add(message);
					saveContainer();
					added = true;
					sent = true;
				} else {
					MyDevice thisDevice = DeviceManager2.getInstance().getMyDevice();
					message.setDeviceId(thisDevice.getId());
					message.setDeviceName(thisDevice.getName());
					List<String> deviceIds = DeviceManager.getInstance().getIdsForType(str2);
					// With no matching device, sent stays false and nothing is stored; the user
					// only sees the toast.
					if (deviceIds.isEmpty()) {
						ToastUtils.showLongToast(ResourceUtils.getString("message_device_no_suitable_device_found", context), context);
					} else {
						message.setReceiverDeviceIdList(deviceIds);
						// A receiver name is set only when there is a single receiver; with
						// several receivers none is set.
						if (deviceIds.size() == 1)
							message.setReceiverName(DeviceManager.getInstance().getDisplayName(deviceIds.get(0)));

						HashMap<String, Object> data = new HashMap<>();
						data.put("message", message);
						data.put("send_date", (new Date()).getTime());
						// This is a separate list from the message's receiver list, because
						// replyMessage removes ids from it as replies arrive, while the message
						// must keep its full set of receivers.
						List<String> deviceIdList = new ArrayList<>();
						for (int i = 0; i < deviceIds.size(); i++)
							deviceIdList.add(new String(deviceIds.get(i)));
						data.put("device_list", deviceIdList);
						// Listed through the normal add path. Being My-type, it triggers no
						// confirmation, and its null address would skip one anyway. That path also
						// notifies observers itself.
						addSentMessage(message, null, 0);
						sent = true;
						// the message is already listed, a failure while queueing it is only logged
						try {
							synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
								waitingMessages.put(message.getId(), data);
								saveWaitContainer();
								// Starts a SendTask thread with a null id. The thread does its
								// work outside these monitors.
								resendMessage(null);
							}
						} catch (Throwable throwable) {
							Logger.error(TAG, "sendAndClose", throwable);
						}
					}
				}
			} catch (Throwable throwable) {
				Logger.error(TAG, "sendAndClose", throwable);
			}
		}
		// Only the ME branch needs its own notification here; the device branch was already
		// announced by addReceivedMessage.
		if (!added)
			return sent;
		notifyUpdate(-2);
		return sent;
	}

	/**
	 * Pushes a single key/value pair to observers; for example, key k with value 40 arrives as
	 * {k=40}. It takes no lock and does not wait for loading.
	 */
	public void notifyProgress(String str, int i) {
		HashMap<String, Object> data = new HashMap<>();
		data.put(str, i);
		setChanged();
		notifyObservers(data);
	}

	/**
	 * str is a waiting-message id, and sendMessage passes null. Each call starts a new thread, so
	 * it returns at once.
	 */
	public void resendMessage(String str) {
		waitUntilLoaded();
		new Thread(new SendTask(this, str)).start();
	}

	/**
	 * Only the first call does anything: messages is checked again under the monitor, so two
	 * racing calls load the data only once. The order matters. The list container is loaded and
	 * cleaned before the wait container, and loaded is set last, so waiters resume only once both
	 * collections exist.
	 */
	public void setContext(Context context) {
		if (messages == null) {
			synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
				if (messages == null) {
					this.context = context;
					clearTempFiles();
					try {
						messageContainer = loadContainer();
					} catch (Throwable throwable) {
						Logger.error(TAG, "setContext", throwable);
					}
					// A failed or empty load starts a fresh, empty container and writes it out
					// immediately.
					if (messageContainer == null) {
						messageContainer = new MessageContainer();
						messageContainer.setMessageList(new ArrayList<>());
						saveContainer();
					}
					messages = messageContainer.getMessageList();
					// Runs before loaded is set, so no caller ever sees an entry whose file is
					// already gone.
					removeMissingFiles();
					try {
						waitContainer = loadWaitContainer();
					} catch (Throwable throwable) {
						Logger.error(TAG, "setContext", throwable);
					}
					if (waitContainer == null) {
						waitContainer = new MessageWaitContainer();
						waitContainer.setMessageList(new LinkedHashMap<>());
						saveWaitContainer();
					}
					waitingMessages = waitContainer.getMessageList();
					loaded = true;
				}
			}
		}
	}

	/**
	 * The flag is set under the lock. The save runs on its own thread and takes the same monitor
	 * there, so it waits until this method releases it. This method does not wait for loading.
	 */
	public void setPinned(MyMessage message, boolean pinned) {
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			message.setPinned(pinned);
			new Thread(new Runnable() {
				@Override
				public void run() {
					saveContainer();
				}
			}).start();
		}
	}

	/**
	 * Outgoing messages share the received path with z set to true. The address is null and the
	 * port 0 because there is nobody to confirm to.
	 */
	public void addSentMessage(MyMessage message, InetAddress inetAddress, int i) {
		addReceivedMessage(message, inetAddress, i, true);
	}

	/**
	 * z set to true allows the user-facing side effects for incoming messages; false only stores
	 * the message and confirms it.
	 */
	public void addReceivedMessage(MyMessage message, InetAddress inetAddress, int i, boolean z) {
		waitUntilLoaded();
		BaseActivity baseActivity;
		boolean added = false;
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			try {
				boolean authorized = DeviceManager.getInstance().isAuthorized(message.getDeviceId());
				// Rejected when any of three conditions holds (&& binds tighter than ||): a
				// message not of My type from an unauthorized device while "messages from all" is
				// off; an id already listed; or an unauthorized device that is banned. For
				// example, an authorized device resending a known id is rejected but still gets
				// its confirmation.
				if (PokeKind.My.getCode() != message.getType() && !SettingsManager2.getInstance().getSettings().isMessagesFromAll() && !authorized || containsId(message.getId())
						|| !authorized && DeviceManager.getInstance().isBanned(message.getDeviceId())) {
					// rejected messages are still confirmed to the sender
					if (PokeKind.Other.getCode() == message.getType())
						sendConfirm(message, inetAddress, i);
				} else {
					// Saved before the confirmation and UI work, so a failure there, caught below,
					// still leaves the message stored.
					messages.add(message);
					saveContainer();
					added = true;
					try {
						if (PokeKind.Other.getCode() == message.getType()) {
							sendConfirm(message, inetAddress, i);
							if (z) {
								baseActivity = (BaseActivity) AppContext.getInstance().getActivity();
								// active is read only when an activity exists. With none, the
								// message counts as unseen, and whether a notification appears
								// depends only on the setting.
								boolean active = false;
								if (baseActivity != null) {
									active = baseActivity.active;
									AppUtils.notifyActivity(context);
								}
								if (!active && SettingsManager2.getInstance().getSettings().isNotifications())
									AppUtils.showNotification(context, message.getDeviceName(), message.getText(), message.getText(), false, message.getDeviceId());

								boolean shouldOpen = true;
								Device device = DeviceManager.getInstance().findDevice(message.getDeviceId());
								String str2 = AppUtils.extractUrl(message.getText());
								// A link is opened only for a known device with auto-open turned
								// on, and only when the text contains one.
								if (device == null || !device.isAutoOpenLink())
									shouldOpen = false;

								if (shouldOpen && str2 != null)
									AppUtils.openUrl(str2, context);
							}
						}
					} catch (Throwable throwable) {
						Logger.error(TAG, "add", throwable);
					}
				}
			} catch (Throwable throwable) {
				Logger.error(TAG, "add", throwable);
			}
		}
		// Observers hear nothing about rejected or failed messages.
		if (!added)
			return;
		notifyUpdate(-2);
	}

	/**
	 * sent chooses My or Other as the type. The text is built from the notification's fields so
	 * that no value appears twice.
	 */
	public void addNotification(MyNotification notification, boolean sent) {
		waitUntilLoaded();
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			try {
				MyMessage message = new MyMessage();
				message.setTime(new Date());
				message.setReceivedTime(new Date());
				message.setId(AppUtils.newId());
				message.setDeviceId(notification.getDeviceId());
				message.setDeviceName(notification.getDeviceName());
				message.setSend(true);
				message.setType(sent ? PokeKind.My.getCode() : PokeKind.Other.getCode());
				message.setMyNotification(notification);
				String appName = notification.getAppName();
				String title = "";
				// The title falls back to the extra title. A title equal to the app name, ignoring
				// case, is dropped; for example, app "Mail" with title "MAIL" leaves the title as
				// "".
				title = !Strings.isBlank(notification.getTitle()) ? notification.getTitle()
						: !Strings.isBlank(notification.getExtraTitle()) ? notification.getExtraTitle() : "";
				if (appName.equalsIgnoreCase(title))
					title = "";
				// The ticker and the extra text are each kept only when they differ from the
				// fields already chosen. So "New mail" given as both ticker and extra text appears
				// once, as the ticker.
				String ticker = "";
				if (!Strings.isBlank(notification.getTickerText()) && !notification.getTickerText().equals(title)
						&& !notification.getTickerText().equals(appName))
					ticker = notification.getTickerText();
				String text = !Strings.isBlank(notification.getExtraText()) && !notification.getExtraText().equals(title)
						&& !notification.getExtraText().equals(appName) && !notification.getExtraText().equals(ticker)
								? notification.getExtraText()
								: "";
				text = NotificationPopup.joinLines(title, ticker, text);
				// When all three parts are empty, the app name alone becomes the text. If that is
				// blank too, nothing is stored.
				if (Strings.isBlank(text))
					text = appName;
				if (!Strings.isBlank(text)) {
					message.setText(text);
					messages.add(message);
					saveContainer();
					notifyUpdate(-2);
				}
			} catch (Throwable throwable) {
				Logger.error(TAG, "addNotification", throwable);
				Logger.report(TAG, "addNotification", context, throwable);
			}
		}
	}

	public void addReceivedFile(MyFile file) {
		waitUntilLoaded();
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			try {
				Date now = new Date();
				MyMessage message = new MyMessage();
				message.setTime(now);
				message.setReceivedTime(now);
				message.setId(AppUtils.newId());
				message.setDeviceId(file.getDeviceId());
				message.setDeviceName(file.getDeviceName());
				message.setType(PokeKind.Other.getCode());
				String size = null;
				// -1.0 marks an unknown size. The total size wins over the single size, and when
				// both are unknown no size is set.
				if (file.getTotalSize() != -1.0) {
					size = FileTypes.formatSize(file.getTotalSize());
					message.setSize(size);
				} else if (file.getSize() != -1.0) {
					size = FileTypes.formatSize(file.getSize());
					message.setSize(size);
				}
				// A non-blank path means a directory transfer, stored as the receive folder plus
				// that relative path. Otherwise it is a single file, whose folder getReceiveFolder
				// picks from the file name and whether a phone number is present.
				if (!Strings.isBlank(file.getPath())) {
					message.setDirectory(true);
					message.setText(AppUtils.getReceiveFolder(null, false, context) + "/" + file.getPath());
				} else {
					message.setFile(true);
					message.setText(AppUtils.getReceiveFolder(file.getFileName(), !Strings.isBlank(file.getPhoneNumber()), context) + "/" + file.getFileName());
					if (!Strings.isBlank(FileTypes.getExtension(file.getFileName()))) {
						String o = FileTypes.getMimeType(file.getFileName());
						// The image flag needs both an extension and a MIME type starting with
						// "image"; for example, "a.png" gives "image/png".
						if (o != null && o.startsWith("image")) {
							message.setImage(true);
						}
					}
				}
				// The text always contains "/" here, so addMessage's blank check never drops this
				// entry.
				addMessage(message);
			} catch (Throwable throwable) {
				Logger.error(TAG, "addReceivedFile", throwable);
				Logger.report(TAG, "addReceivedFile", context, throwable);
			}
		}
	}

	/**
	 * str becomes the message id and is used to skip duplicates: a second call for an id already
	 * listed does nothing. z set to true leaves the receiver name unset.
	 */
	public void addSendFile(MyFile file, File file2, String str, boolean z) {
		waitUntilLoaded();
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			try {
				boolean exists = false;
				int i = 0;
				while (i < messages.size()) {
					if (str.equals(messages.get(i).getId())) {
						exists = true;
						break;
					}
					i++;
				}
				if (!exists) {
					Date now = new Date();
					MyMessage message = new MyMessage();
					message.setTime(now);
					message.setReceivedTime(now);
					message.setId(str);
					message.setDeviceId(file.getDeviceId());
					if (!z)
						message.setReceiverName(file.getDeviceName());

					message.setType(PokeKind.My.getCode());
					String size = null;
					if (file.getTotalSize() != -1.0) {
						size = FileTypes.formatSize(file.getTotalSize());
						message.setSize(size);
					} else if (file.getSize() != -1.0) {
						size = FileTypes.formatSize(file.getSize());
						message.setSize(size);
					}
					// A blank file name marks a directory, whose text is file2's path, so file2
					// must not be null in that case. For a file, the file name is the fallback
					// when file2 is null.
					if (Strings.isBlank(file.getFileName())) {
						message.setDirectory(true);
						message.setText(file2.getAbsolutePath());
					} else {
						message.setFile(true);
						message.setText(file2 != null ? file2.getAbsolutePath() : file.getFileName());
						if (!Strings.isBlank(FileTypes.getExtension(file.getFileName()))) {
							String o = FileTypes.getMimeType(file.getFileName());
							if (o != null && o.startsWith("image")) {
								message.setImage(true);
							}
						}
					}
					addMessage(message);
				}
			} catch (Throwable throwable) {
				Logger.error(TAG, "addSendFile", throwable);
				Logger.report(TAG, "addSendFile", context, throwable);
			}
		}
	}

	/**
	 * Saves only on a match; an unknown id changes nothing and notifies nobody.
	 */
	public void markSent(String str) {
		waitUntilLoaded();
		int index = -1;
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			for (int i = 0; i < messages.size(); i++) {
				if (str.equals(messages.get(i).getId())) {
					messages.get(i).setSend(true);
					saveContainer();
					index = i;
					break;
				}
			}
		}
		if (index < 0)
			return;
		notifyUpdate(index);
	}

	/**
	 * Returns the live list itself, which other threads change under the secondary monitor. A
	 * caller reading it outside that monitor may see it change.
	 */
	public ArrayList<MyMessage> getMessages() {
		waitUntilLoaded();
		return messages;
	}

	/**
	 * Returns null when no id matches.
	 */
	public MyMessage getMessage(String str) {
		waitUntilLoaded();
		MyMessage message2 = null;
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).getId().equals(str)) {
					message2 = messages.get(i);
					break;
				}
			}
		}
		return message2;
	}

	/**
	 * Removes the id from the list and from the queue under each monitor in turn, never both at
	 * once. The queue is saved even when the id was not waiting.
	 */
	public void removeMessage(String str) {
		waitUntilLoaded();
		if (str == null)
			return;
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).getId().equals(str)) {
					messages.remove(i);
					saveContainer();
					break;
				}
			}
		}
		synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
			waitingMessages.remove(str);
			saveWaitContainer();
		}
	}

	/**
	 * A null str removes every unpinned message. Otherwise it removes unpinned messages from that
	 * device, or own messages that list it as a receiver. Each removal also drops the message's
	 * waiting entry, and pinned messages always stay.
	 */
	public void removeByDevice(String str) {
		waitUntilLoaded();
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
				for (int i = 0; i < messages.size(); i++) {
					MyMessage message = messages.get(i);
					Boolean delete = false;
					if (!message.isPinned()) {
						boolean shouldDelete = true;
						if (str == null || message.getDeviceId().equals(str)) {
							delete = shouldDelete;
						} else if (message.getType() == PokeKind.My.getCode()) {
							List<String> sublist = message.getReceiverDeviceIdList();
							if (sublist != null) {
								delete = false;
								for (int k = 0; k < sublist.size(); k++) {

									if (str != null && str.equals(sublist.get(k))) {
										delete = true;
										break;
									}
								}
							} else {
								delete = false;
							}
						} else {
							delete = false;
						}
					}
					if (delete) {
						messages.remove(i);
						waitingMessages.remove(message.getId());
						// Step back so the element that slid into position i is not skipped.
						i--;
					}
				}
				saveContainer();
				saveWaitContainer();
			}
		}
	}

	/**
	 * Unpinned pokes and audio calls are removed regardless of device. Other unpinned messages are
	 * removed only when they match the device, as in removeByDevice, and are also file, directory
	 * or image entries, so plain text survives.
	 */
	public void removeUnpinnedByDevice(String str) {
		waitUntilLoaded();
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
				for (int i = 0; i < messages.size(); i++) {
					MyMessage message = messages.get(i);
					boolean delete = false;
					if (!message.isPinned()) {
						boolean shouldDelete = true;
						if (message.getType() == PokeKind.Poke.getCode() || message.isAudioCall()) {
							delete = true;
						} else {
							if (str == null || message.getDeviceId().equals(str)) {
								delete = shouldDelete;
							} else if (message.getType() == PokeKind.My.getCode()) {
								List<String> sublist = message.getReceiverDeviceIdList();
								if (sublist != null) {
									delete = false;
									for (int k = 0; k < sublist.size(); k++) {

										if (str != null && str.equals(sublist.get(k))) {
											delete = true;
											break;
										}
									}
								}
							}
							// of the device's messages only file entries are removed
							if (delete) {
								if (message.isDirectory() || message.isFile() || message.isImage()) {
									delete = true;
								} else {
									delete = false;
								}
							}
						}

					}
					if (delete) {
						messages.remove(i);
						waitingMessages.remove(message.getId());
						i--;
					}
				}
				saveContainer();
				saveWaitContainer();
			}
		}
	}

	/**
	 * Removes unpinned notification or audio-call entries from the device, or from all devices
	 * when str is null. The waiting queue is left untouched, and only the list is saved.
	 */
	public void removeNotifications(String str) {
		int i;
		waitUntilLoaded();
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
				for (i = 0; i < messages.size(); i++) {
					MyMessage message = messages.get(i);
					boolean deleteCandidate = false;
					if (!message.isPinned()) {
						boolean deviceMatches = str == null || message.getDeviceId().equals(str);
						deleteCandidate = deviceMatches;
					}
					boolean shouldDelete = deleteCandidate;
					shouldDelete = deleteCandidate;
					if (!deleteCandidate || !(message.isNotification() || message.isAudioCall())) {
						shouldDelete = false;
					}

					if (shouldDelete) {
						messages.remove(i);
						i--;
					}
				}
				saveContainer();
			}
		}
	}

	/**
	 * message is the reply: its id names the original message and its device id the device that
	 * replied. Example: with device_list [A, B], a reply from A leaves [B] and the entry stays
	 * queued; a reply from B empties the list and the entry is dropped.
	 */
	public void replyMessage(MyMessage message) {
		waitUntilLoaded();
		int index = -1;
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			try {
				int i = 0;
				while (true) {
					if (i >= messages.size())
						break;
					MyMessage message2 = messages.get(i);
					if (message2.getId().equals(message.getId())) {
						message2.setSend(true);
						saveContainer();
						index = i;
						break;
					}
					i++;
				}
				synchronized (ScratchBuffers.getInstance().getTertiaryBuffer()) {
					HashMap<String, Object> params = waitingMessages.get(message.getId());
					if (params != null) {
						// sendMessage stores an ArrayList here, so the cast holds for entries
						// queued by that method.
						ArrayList<String> devices = (ArrayList<String>) params.get("device_list");
						for (int i2 = 0; i2 < devices.size(); i2++) {
							if (devices.get(i2).equals(message.getDeviceId())) {
								devices.remove(i2);
								break;
							}
						}
						if (devices.isEmpty()) {
							waitingMessages.remove(message.getId());
						}
						saveWaitContainer();
					}
				}
			} catch (Throwable throwable) {
				Logger.error(TAG, "reply", throwable);
			}
		}
		if (index < 0)
			return;
		notifyUpdate(index);
	}

	/**
	 * The list contents are replaced in place, so messageContainer keeps the same list object. The
	 * waiting map is swapped for the backup's map and set on waitContainer so that saves write it.
	 * This method does not wait for loading, so setContext must already have run.
	 */
	public void restoreFromBackup(BackupContainer backupContainer) {
		synchronized (ScratchBuffers.getInstance().getSecondaryBuffer()) {
			messages.clear();
			messages.addAll(backupContainer.getMessages().getMessageList());
			waitingMessages = backupContainer.getMessagesWait().getMessageList();
			waitContainer.setMessageList(waitingMessages);
			saveContainer();
			saveWaitContainer();
		}
		notifyUpdate(-2);
	}
}
