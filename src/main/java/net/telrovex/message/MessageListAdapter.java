/*
 * Feeds a RecyclerView with messages from a list. It picks one of two row layouts by message kind,
 * then fills each row with the text, timestamp, pin state, sender or receiver details and
 * notification info, plus a preview and open actions when the message is a file or folder. Icons
 * and theme colors are resolved once in the constructor and reused on every bind. Selection lives
 * in one ordered map keyed by message id and guarded by the public selectionLock. Taps and long
 * taps on several row areas route to toggleSelection, which repaints the row and tells MessageUi
 * whether zero, one or several messages are selected. onBindViewHolder repaints each row's
 * background from that map, so a selection survives view recycling, and clearSelection empties the
 * map and rebinds every row.
 */
package net.telrovex.message;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.files.FileTypes;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.telrovex.device.DeviceManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.view.ThumbnailLoader;

public final class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
	private final String logTag = MessageListAdapter.class.getName();
	/**
	 * Held by reference: a position indexes straight into this list, and getItemCount and
	 * getItemViewType read it on each call.
	 */
	private List<MyMessage> messages;
	private Context context;
	/**
	 * Produces weekday, day, month, year and a 24-hour time with English names whatever the device
	 * locale; onBindViewHolder then strips the current year from the result.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.ENGLISH);
	// the current year is stripped from the displayed date
	private String yearSuffix;
	/**
	 * Each icon is loaded once here, and the same Drawable instance is handed to every row that
	 * shows it.
	 */
	private Drawable doneIcon;
	private Drawable waitingIcon;
	private Drawable multiReceiversIcon;
	private Drawable noteIcon;
	private Drawable fileIcon;
	private Drawable folderIcon;
	private Drawable fileMissingIcon;
	private Drawable folderMissingIcon;
	private Drawable notificationIcon;
	private Drawable pinIcon;
	private Drawable unpinIcon;
	/**
	 * Keys are selected message ids and values are always empty strings, so a key's presence alone
	 * marks selection. Insertion order is kept, so getSelectedIds lists ids in the order they were
	 * picked.
	 */
	private LinkedHashMap<String, String> selectedMessages = new LinkedHashMap<>();
	/**
	 * Serves only as a monitor object. It is public so code outside the adapter can hold the same
	 * lock while reading the map returned by getSelectedMessages.
	 */
	public final StringBuilder selectionLock = new StringBuilder(0);
	/**
	 * Theme colors: the list colors paint the outer row containers and the My and Other colors
	 * paint the message bubble layout.
	 */
	private int listBgColor;
	private int listBgColorAlt;
	private int selectedBgColor;
	private int otherBgColor;
	private int myBgColor;
	/**
	 * Keyed by file path. A failed extraction stores fileIcon, so a path whose icon cannot be read
	 * is not retried on later binds.
	 */
	private HashMap<String, Drawable> apkIconCache = new HashMap<>();
	
	public MessageListAdapter(List<MyMessage> messages, Context context) {
		this.messages = messages;
		this.context = context;
		// The leading space is part of the suffix, so removing it from a formatted date also
		// removes the separator before the year.
		this.yearSuffix = " " + GregorianCalendar.getInstance().get(java.util.Calendar.YEAR);
		this.doneIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("done_gray", context));
		this.waitingIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("hourglass_empty_gray", context));
		this.multiReceiversIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("multi_receivers_gray", context));
		this.noteIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("note_gray", context));
		this.fileIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("file_mini", context));
		this.folderIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("folder_mini", context));
		this.fileMissingIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("file_missing_mini", context));
		this.folderMissingIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("folder_missing_mini", context));
		this.notificationIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("notifications", context));
		this.pinIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("pin", context));
		this.unpinIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("pin_off_hz", context));
		TypedValue typedValue = new TypedValue();
		ThemeUtils.applyTheme(context);
        Resources.Theme theme = context.getTheme();
        // One TypedValue is reused for every lookup, so each color must be read from
        // typedValue.data right after its own resolveAttribute call, before the next call
        // overwrites it.
        theme.resolveAttribute(ResourceUtils.getAttrId("messageListBG", context), typedValue, true);
		this.listBgColor = typedValue.data;
		theme.resolveAttribute(ResourceUtils.getAttrId("messageListBG", context), typedValue, true);
		this.listBgColorAlt = typedValue.data;
		theme.resolveAttribute(ResourceUtils.getAttrId("messageListSelectedBG", context), typedValue, true);
		this.selectedBgColor = typedValue.data;
		theme.resolveAttribute(ResourceUtils.getAttrId("messageOtherBG", context), typedValue, true);
        this.otherBgColor = typedValue.data;
		theme.resolveAttribute(ResourceUtils.getAttrId("messageMyBG", context), typedValue, true);
        this.myBgColor = typedValue.data;
		theme.resolveAttribute(ResourceUtils.getAttrId("iconTintOpaque", context), typedValue, true);
	}

	/**
	 * An inner class, so its listeners can reach the adapter's selection map, colors and context.
	 * messageId, deviceId, messageType and message are overwritten on each bind, so listeners
	 * always act on the message the row currently shows.
	 */
	public class MessageViewHolder extends RecyclerView.ViewHolder {
		TextView messageText;
		TextView subText;
		TextView deviceName;
		TextView time;
		ImageView sendStatus;
		ImageView receiversIcon;
		ImageView userTypeIcon;
		ImageView fileImage;
		TextView filePath;
		TextView fileSize;
		ViewGroup fileContainer;
		ViewGroup statusContainer;
		ViewGroup messageContainer;
		ViewGroup messageContainerLayout;
		ViewGroup messageContainerExt;
		ViewGroup notificationContainer;
		TextView notificationAppName;
		ViewGroup deviceNameContainer;
		ViewGroup myNotificationContainer;
		TextView myNotificationAppName;
		ImageView myNotificationIcon;
		ImageView myNotificationIconNoTint;
		ImageView notificationIconNoTint;
		ImageView notificationIconAlt;
		ImageView pinView;
		View filePathContainer;
		String messageId;
		String deviceId;
		int messageType;
		MyMessage message;
		
		/**
		 * Views are found by name, and both layouts must use these names. statusContainer,
		 * notificationContainer and myNotificationContainer may be absent in a layout, and they
		 * are null-checked where they are used.
		 */
		MessageViewHolder(View itemView) {
			super(itemView);
			this.messageText = (TextView) itemView.findViewById(ResourceUtils.getViewId("messageText", context));
			this.subText = itemView.findViewById(ResourceUtils.getViewId("messageSubText", context));
			this.deviceName = itemView.findViewById(ResourceUtils.getViewId("messageDeviceName", context));
			this.time = (TextView) itemView.findViewById(ResourceUtils.getViewId("messageTime", context));
			this.sendStatus = (ImageView) itemView.findViewById(ResourceUtils.getViewId("sendStatus", context));
			this.receiversIcon = (ImageView) itemView.findViewById(ResourceUtils.getViewId("messageReceiversIcon", context));
			this.userTypeIcon = (ImageView) itemView.findViewById(ResourceUtils.getViewId("userType", context));
			this.fileContainer = (ViewGroup) itemView.findViewById(ResourceUtils.getViewId("fileContainer", context));
			this.fileImage = itemView.findViewById(ResourceUtils.getViewId("fileImageView", context));
			this.filePath = itemView.findViewById(ResourceUtils.getViewId("filePath", context));
			this.filePathContainer = itemView.findViewById(ResourceUtils.getViewId("filePathContainer", context));
			this.fileSize = itemView.findViewById(ResourceUtils.getViewId("fileSize", context));
			this.statusContainer = (ViewGroup) itemView.findViewById(ResourceUtils.getViewId("messageStatusContainer", context));
			this.messageContainer = itemView.findViewById(ResourceUtils.getViewId("messageContainer", context));
			this.messageContainerExt = itemView.findViewById(ResourceUtils.getViewId("messageContainerExt", context));
			this.messageContainerLayout = itemView.findViewById(ResourceUtils.getViewId("messageContainerLayout", context));
			this.notificationContainer = itemView.findViewById(ResourceUtils.getViewId("messageNotificationContainer", context));
			this.notificationAppName = itemView.findViewById(ResourceUtils.getViewId("notificationAppName", context));
			this.deviceNameContainer = itemView.findViewById(ResourceUtils.getViewId("messageDeviceNameContainer", context));
			this.myNotificationContainer = itemView.findViewById(ResourceUtils.getViewId("messageMyNotificationContainer", context));
			this.myNotificationAppName = itemView.findViewById(ResourceUtils.getViewId("messageMyNotificationAppName", context));
			this.myNotificationIcon = itemView.findViewById(ResourceUtils.getViewId("messageMyNotificationIcon", context));
			this.myNotificationIconNoTint = itemView.findViewById(ResourceUtils.getViewId("messageMyNotificationIconNoTint", context));
			this.notificationIconAlt = itemView.findViewById(ResourceUtils.getViewId("notificationIcon", context));
			this.notificationIconNoTint = itemView.findViewById(ResourceUtils.getViewId("notificationIconNoTint", context));
			this.pinView = itemView.findViewById(ResourceUtils.getViewId("messagePin", context));
			// Captured so the anonymous listeners below can pass this holder to toggleSelection.
			final MessageViewHolder holder = this;
			// Rows that have a status area use it as the tap target. Rows without one let a long
			// press on the device name start selection instead.
			if (statusContainer != null) {
				statusContainer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (selectedMessages.size() > 0)
							toggleSelection(holder, false);
						else {
							// Outside selection mode, a tap on the status area opens the device
							// view, but only for incoming (Other or Poke) messages.
							if (messageType == Constants.PokeKind.Other.getCode() || messageType == Constants.PokeKind.Poke.getCode())
								MessageUi.updateDeviceView(deviceId);
						}
					}
				});
				statusContainer.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						toggleSelection(holder, true);
						return true;
					}
				});
			} else {
				deviceName.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						toggleSelection(holder, true);
						return true;
					}
				});
			}
			// A long press anywhere on the row starts or extends selection. A plain tap only
			// changes anything once a message is already selected, because toggleSelection ignores
			// short taps while the map is empty.
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					toggleSelection(holder, true);
					return true;
				}
			});
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleSelection(holder, false);
				}
			});
			// Flips the pinned state through MessageManager, then rebinds just this row so
			// onBindViewHolder redraws the pin icon and its alpha.
			pinView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MessageManager.getInstance().setPinned(message, !message.isPinned());
					getAdapter().notifyItemChanged(getAdapterPosition());
				}
			});
			filePathContainer.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					toggleSelection(holder, true);
					return true;
				}
			});
			// Outside selection mode this opens a folder: the path itself when it is a directory,
			// otherwise its parent. A bare name such as "a.txt" has no parent, so nothing opens.
			filePathContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedMessages.size() > 0)
						toggleSelection(holder, false);
					else {
						File file = new File(message.getText());
						if (!file.isDirectory()) {
							if (file.getParentFile() == null || file.getParentFile().getAbsolutePath() == null)
								return;
							file = file.getParentFile();
						}
						AppUtils.openFolder(file.getAbsolutePath(), context);
					}
				}
			});
		}
		
		/**
		 * A long click always acts, and a short click acts only while something is selected. An
		 * absent id is added and painted with the selected color. A present id is removed and
		 * painted back with listBgColor for My messages or listBgColorAlt for others. Then the
		 * page state follows the count: long-press A gives 1 (resetPage), tap B gives 2
		 * (showPage), tap A gives 1 (resetPage), tap B gives 0 (hidePage).
		 */
		private void toggleSelection(MessageViewHolder holder, boolean longClick) {
			synchronized(selectionLock) {
				if (longClick || selectedMessages.size() > 0) {
					// messageId is this holder's own field, and every caller passes this same
					// holder, so the id and the repainted views belong to one row.
					if (selectedMessages.get(messageId) == null) {
						synchronized (selectionLock) {
							selectedMessages.put(messageId, "");
							holder.messageContainer.setBackgroundColor(selectedBgColor);
							holder.messageContainerExt.setBackgroundColor(selectedBgColor);
						}
					} else {
						synchronized (selectionLock) {
							selectedMessages.remove(messageId);
							if (holder.message.getType() == Constants.PokeKind.My.getCode()) {
								holder.messageContainer.setBackgroundColor(listBgColor);
								holder.messageContainerExt.setBackgroundColor(listBgColor);
							} else {
								holder.messageContainer.setBackgroundColor(listBgColorAlt);
								holder.messageContainerExt.setBackgroundColor(listBgColorAlt);
							}
						}
					}
					if (selectedMessages.keySet().size() == 0)
						MessageUi.hidePage();
					else if (selectedMessages.keySet().size() == 1)
						MessageUi.resetPage();
					else
						MessageUi.showPage();
				}
			}
		}

		/**
		 * Lets the pin listener reach the outer adapter to call notifyItemChanged.
		 */
		final MessageListAdapter getAdapter() {
			return MessageListAdapter.this;
		}
	}
	
	/**
	 * Returns the live map itself, so callers that iterate it should hold selectionLock.
	 */
	public LinkedHashMap<String, String> getSelectedMessages() {
		return selectedMessages;
	}
	
	/**
	 * Copies the keys under the lock, so the caller gets a snapshot in selection order that later
	 * toggles cannot change.
	 */
	public List<String> getSelectedIds() {
		synchronized(selectionLock) {
			List<String> ids = new ArrayList<>();
			for (String messageId : selectedMessages.keySet())
				ids.add(messageId);
			return ids;
		}
	}
	
	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		if (viewType == 1)
			v = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("messages_item_other", parent.getContext()), parent, false);
		else
			v = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("messages_item_my", parent.getContext()), parent, false);
		MessageViewHolder viewHolder = new MessageViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final MessageViewHolder holder, int position) {
		// Any Throwable during binding is logged rather than thrown, so a failing row may stay
		// partly bound while the list keeps working.
		try {
			MyMessage message = messages.get(position);
			holder.message = message;
			// My messages and incoming messages fill different parts of the layout, and each
			// branch resets the views it owns because holders are recycled.
			if (message.getType() == Constants.PokeKind.My.getCode())
				bindMyMessage(message, holder);
			else
				bindOtherMessage(message, holder);
			holder.messageText.setText(message.getText());

			// Blank subtext hides the view and also clears its text, so a recycled row shows
			// nothing from its previous message.
			if (Strings.isBlank(message.getSubText())) {
				holder.subText.setVisibility(View.GONE);
				holder.subText.setText("");
			} else {
				holder.subText.setText(message.getSubText());
				holder.subText.setVisibility(View.VISIBLE);
			}

			// A pinned message shows the pin icon fully opaque, and an unpinned one shows the off
			// icon at 0.54 alpha.
			if (message.isPinned()) {
				holder.pinView.setImageDrawable(pinIcon);
				holder.pinView.setAlpha(1.0f);
			}
			else {
				holder.pinView.setImageDrawable(unpinIcon);
				holder.pinView.setAlpha(0.54f);
			}

			// Only the current year is removed. A message from an earlier year keeps its year in
			// the displayed date.
			String dateTime = dateFormat.format(message.getReceivedTime());
			dateTime = StringReplacer.replaceAll(dateTime, yearSuffix, "");
			holder.time.setText(dateTime);
			// These feed the listeners set up in the holder constructor.
			holder.messageId = message.getId();
			holder.deviceId = message.getDeviceId();
			holder.messageType = message.getType();

			// An unselected row gets list colors on its outer containers and the My or Other color
			// on its bubble layout. A selected row only has its outer containers painted with the
			// selected color.
			synchronized (selectionLock) {
				if (selectedMessages.get(message.getId()) == null) {
					if (message.getType() == Constants.PokeKind.My.getCode()) {
						holder.messageContainerExt.setBackgroundColor(listBgColor);
						holder.messageContainer.setBackgroundColor(listBgColor);
						holder.messageContainerLayout.setBackgroundColor(myBgColor);
					} else {
						holder.messageContainerExt.setBackgroundColor(listBgColorAlt);
						holder.messageContainer.setBackgroundColor(listBgColorAlt);
						holder.messageContainerLayout.setBackgroundColor(otherBgColor);
					}
				} else {
					holder.messageContainerExt.setBackgroundColor(selectedBgColor);
					holder.messageContainer.setBackgroundColor(selectedBgColor);
				}
			}
		} catch(Throwable t) {
			Logger.logError(logTag, "onBindViewHolder", context, t);
		}
	}
	
	/**
	 * Hides the device name, receivers icon, status and own-notification block first, then shows
	 * what applies. With no receiver name, a message to ME is a note to self, and any other device
	 * id shows the multi-receivers icon. A named receiver shows that name. The status is a note
	 * icon for a plain note to self, a notification block for a note carrying a notification, and
	 * otherwise done or waiting by isSend.
	 */
	private void bindMyMessage(MyMessage message, MessageViewHolder holder) {
		if (message.isFile() || message.isDirectory())
			bindFileMessage(message, holder);
		else 
			resetFileView(holder);
		holder.deviceNameContainer.setVisibility(View.GONE);
		holder.deviceName.setText("");
		holder.receiversIcon.setVisibility(View.GONE);
		holder.sendStatus.setVisibility(View.GONE);
		if (holder.myNotificationContainer != null) {
			holder.myNotificationContainer.setVisibility(View.GONE);
			holder.myNotificationAppName.setText("");
		}
		if (message.getReceiverName() == null) {
			// The ME filter code is turned into a string by concatenation so it can be compared
			// with the string device id.
			if (message.getDeviceId().equals(Constants.DeviceListFilter.ME.getCode() + "")) {
				holder.receiversIcon.setVisibility(View.GONE);
			} else {
				holder.deviceNameContainer.setVisibility(View.GONE);
				holder.deviceName.setText("");
				holder.receiversIcon.setVisibility(View.VISIBLE);
				holder.receiversIcon.setImageDrawable(multiReceiversIcon);
			}
		} else {
			holder.receiversIcon.setVisibility(View.GONE);
			holder.deviceNameContainer.setVisibility(View.VISIBLE);
			holder.deviceName.setText(message.getReceiverName());
		}
		if (message.getDeviceId().equals(Constants.DeviceListFilter.ME.getCode() + "")) {
			if (message.getMyNotification() == null) {
				holder.sendStatus.setImageDrawable(noteIcon);
				holder.sendStatus.setVisibility(View.VISIBLE);
			} else {
				holder.sendStatus.setVisibility(View.GONE);
				if (holder.myNotificationContainer != null) {
					holder.myNotificationIcon.setImageDrawable(notificationIcon);
					holder.myNotificationIconNoTint.setVisibility(View.GONE);
					holder.myNotificationIcon.setVisibility(View.VISIBLE);
					// The app icon replaces the generic tinted notification icon only on API 21
					// and later, and only when getApkIcon returns an icon.
					if (Build.VERSION.SDK_INT >= 21) {
						Drawable appIcon = AppUtils.getApkIcon(message.getMyNotification().getPackageName(), context);
						if (appIcon != null) {
							holder.myNotificationIconNoTint.setImageDrawable(appIcon);
							holder.myNotificationIcon.setVisibility(View.GONE);
							holder.myNotificationIconNoTint.setVisibility(View.VISIBLE);
						}
					}
					holder.myNotificationContainer.setVisibility(View.VISIBLE);
					holder.myNotificationAppName.setText(holder.message.getMyNotification().getAppName());
				}
			}
		} else {
			holder.sendStatus.setVisibility(View.VISIBLE);
			holder.sendStatus.setImageDrawable(message.isSend() ? doneIcon : waitingIcon);
		}
		// My messages never show the incoming notification block.
		if (holder.notificationContainer != null)
			holder.notificationContainer.setVisibility(View.GONE);
	}

	/**
	 * Shows the sender device name and shows the user-type icon only when DeviceManager reports
	 * that device as authorized. Notification messages get the app name and icon block, and other
	 * messages hide it and clear its text.
	 */
	private void bindOtherMessage(MyMessage message, MessageViewHolder holder) {
		if (message.isFile() || message.isDirectory())
			bindFileMessage(message, holder);
		else 
			resetFileView(holder);
		holder.deviceName.setText(message.getDeviceName());
		// Incoming rows show no send status, so any image left from a recycled My row is cleared.
		holder.sendStatus.setImageDrawable(null);
		if (DeviceManager.getInstance().isAuthorized(message.getDeviceId()))
			holder.userTypeIcon.setVisibility(View.VISIBLE);
		else
			holder.userTypeIcon.setVisibility(View.GONE);
		if (holder.notificationContainer != null) {
			if (message.isNotification()) {
				holder.notificationContainer.setVisibility(View.VISIBLE);
				// Incoming notification messages read their app name and package from
				// getMyNotification, just as own notifications do.
				holder.notificationAppName.setText(message.getMyNotification().getAppName());
				holder.notificationIconAlt.setImageDrawable(notificationIcon);
				holder.notificationIconNoTint.setVisibility(View.GONE);
				holder.notificationIconAlt.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= 21) {
					Drawable appIcon = AppUtils.getApkIcon(message.getMyNotification().getPackageName(), context);
					if (appIcon != null) {
						holder.notificationIconNoTint.setImageDrawable(appIcon);
						holder.notificationIconAlt.setVisibility(View.GONE);
						holder.notificationIconNoTint.setVisibility(View.VISIBLE);
					}
				}
			} else {
				holder.notificationContainer.setVisibility(View.GONE);
				holder.notificationAppName.setText("");
			}
		}
	}

	/**
	 * With access denied, both listeners are removed so the preview does nothing. Otherwise a tap
	 * opens the file with an ACTION_VIEW intent or opens the folder, but while a selection exists
	 * the same tap toggles this row instead, and a long press always toggles.
	 */
	private void setFileActions(final MessageViewHolder holder, final String path, final boolean isDirectory, boolean deniedAccess) {
		if (deniedAccess) {
			holder.fileImage.setOnClickListener(null);
			holder.fileImage.setOnLongClickListener(null);
		} else {
			holder.fileImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedMessages.size() == 0) {
						if (!isDirectory)
							AppUtils.openWithIntent(path, null, Intent.ACTION_VIEW, context);
						else
							AppUtils.openFolder(path, context);
					} else 
						holder.toggleSelection(holder, true);
				}
			});
			holder.fileImage.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					holder.toggleSelection(holder, true);
					return true;
				}
			});
		}
	}

	/**
	 * Used for text messages: the text view returns and the file block is hidden, so a recycled
	 * file row does not keep its preview or open action.
	 */
	private void resetFileView(MessageViewHolder holder) {
		holder.messageText.setVisibility(View.VISIBLE);
		holder.fileContainer.setVisibility(View.GONE);
		holder.fileImage.setOnClickListener(null);
	}
	
	/**
	 * The message text is taken as the file path. The label is whatever follows the last slash, so
	 * "/sdcard/Download/a.pdf" shows "a.pdf", and a path without a slash is shown whole.
	 */
	private void bindFileMessage(MyMessage message, MessageViewHolder holder) {
		String path = message.getText();
		holder.messageText.setVisibility(View.GONE);
		holder.fileContainer.setVisibility(View.VISIBLE);
		int index = path.lastIndexOf("/");
		if (index != -1)
			holder.filePath.setText(message.getText().substring(index + 1));
		else
			holder.filePath.setText(message.getText());
		
		if (Strings.isBlank(message.getSize())) {
			holder.fileSize.setVisibility(View.GONE);
			holder.fileSize.setText("");
		} else {
			holder.fileSize.setText(message.getSize());
			holder.fileSize.setVisibility(View.VISIBLE);
		}

		File file = new File(message.getText());
		// The preview's declared layout size becomes the target size for both the Picasso resize
		// and the thumbnail loader.
		int width = holder.fileImage.getLayoutParams().width;
		int height = holder.fileImage.getLayoutParams().height;
		
		// Pending Picasso work for this ImageView is cancelled before the row is refilled, so an
		// earlier row's image cannot arrive late into this one.
		Picasso.get().cancelRequest(holder.fileImage);
		holder.fileImage.setTag(null);
		// A path that no longer exists shows the missing-folder or missing-file icon and gets no
		// open actions.
		if (!file.exists()) {
			setFileActions(holder, path, false, true);
			holder.fileImage.setImageDrawable(message.isDirectory() ? folderMissingIcon : fileMissingIcon);
		} else {
			// Images load off the main thread and fit inside the preview box without being
			// enlarged, because onlyScaleDown keeps small images at their own size.
			if (message.isImage()) {
				RequestCreator imageRequest = Picasso.get().load(file);
				imageRequest.resize(width, height);
				imageRequest.centerInside();
				imageRequest.onlyScaleDown();
				imageRequest.into(holder.fileImage);
			} else if (message.isDirectory())
				holder.fileImage.setImageDrawable(folderIcon);
			else if (FileTypes.isPreviewable(file.getName()))
				ThumbnailLoader.load(file.getAbsolutePath(), holder.fileImage, width, height, context);
			else {
				// Only paths ending in ".apk" try to show the package icon, which is read from the
				// file once per path and then served from apkIconCache.
				if (!path.endsWith(".apk"))
					holder.fileImage.setImageDrawable(fileIcon);
				else {
					Drawable icon = apkIconCache.get(path);
					if (icon != null)
						holder.fileImage.setImageDrawable(icon);
					else {
						icon = AppUtils.getApkIconFromPath(path, context);
						if (icon != null) {
							holder.fileImage.setImageDrawable(icon);
							apkIconCache.put(path, icon);
						} else {
							holder.fileImage.setImageDrawable(fileIcon);
							apkIconCache.put(path, fileIcon);
						}
					}
				}
			}
			// Anything that is not a file is handled as a folder when opened.
			setFileActions(holder, path, !message.isFile(), false);
		}
	}

	/**
	 * Empties the selection and rebinds every row so all backgrounds return to their unselected
	 * colors. A failure is logged as a warning and not thrown.
	 */
	public void clearSelection() {
		synchronized(selectionLock) {
			try {
				selectedMessages.clear();
				notifyDataSetChanged();
			} catch (Throwable t) {
				Logger.logWarning(logTag, "resetSelectedMessage", t);
			}
		}
	}

	@Override
	public int getItemCount() {
		return messages.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Other and Poke messages map to type 1, and every other type, including My, maps to 2.
		// onCreateViewHolder relies on exactly these two values.
		return (messages.get(position).getType() == Constants.PokeKind.Other.getCode() || messages.get(position).getType() == Constants.PokeKind.Poke.getCode()) ? 1 : 2;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

}
