/*
 * Binds a list of authorized Device objects to expandable card rows in a RecyclerView and turns
 * taps on each row into device actions. The constructor looks up drawables, strings and theme
 * colors by resource name once, and onBindViewHolder then sets every row's icon, status text,
 * action buttons, battery, disk and temperature panels from the Device's current state. Each view
 * holder keeps the Device it was last bound to, and its click listeners and popup menus read that
 * field when tapped. Actions start activities, call singleton controllers for alarms, clipboard,
 * calls and pokes, or store the row's expanded state in DeviceManager.
 */
package net.telrovex.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.FileBrowserLauncher;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.alarm.AlarmController;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.network.ConnectionManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;
import app.audiocall.AudioCallManager;
import app.audiocall.CallManager;
import app.base.AppContext;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.Strings;

/**
 * Uses a single view type and layout. The adapter itself keeps only the list and the cached
 * resources; per-row state lives in the Device objects and the holders.
 */
public final class DeviceAuthorizedAdapter extends RecyclerView.Adapter<DeviceAuthorizedAdapter.DeviceAuthorizedViewHolder> {
	
	/**
	 * Tag passed to Logger with each error caught in this adapter.
	 */
	private static final String TAG = "net.telrovex.device.b";
	
	/**
	 * Must be non-null, since getItemCount() reads its size directly and bind positions index
	 * straight into it.
	 */
	private List<Device> devices;
	/**
	 * Used to look up resources by name, to start activities and as the toast context. Dialogs and
	 * file browsing use AppContext's current activity instead.
	 */
	private Activity activity;
	/**
	 * Loaded once in the constructor and shared by every row, so binding never reloads a drawable.
	 */
	private Drawable androidDrawable;
	private Drawable pcDrawable;
	private String offlineText;
	private String onlineText;
	/**
	 * Two matching sets of seven battery icons, plain and charging, chosen by level in
	 * updateBatteryView.
	 */
	private Drawable batteryFullDrawable;
	private Drawable battery20Drawable;
	private Drawable battery30Drawable;
	private Drawable battery50Drawable;
	private Drawable battery60Drawable;
	private Drawable battery80Drawable;
	private Drawable battery90Drawable;
	private Drawable batteryChargingFullDrawable;
	private Drawable batteryCharging20Drawable;
	private Drawable batteryCharging30Drawable;
	private Drawable batteryCharging50Drawable;
	private Drawable batteryCharging60Drawable;
	private Drawable batteryCharging80Drawable;
	private Drawable batteryCharging90Drawable;
	/**
	 * Disk icons, picked in updateDiskView from the disk's name.
	 */
	private Drawable storageDrawable;
	private Drawable sdStorageDrawable;
	private Drawable harddiskDrawable;
	/**
	 * Shown beside the status text only for an online device whose IP is not site-local.
	 */
	private Drawable routerDrawable;
	/**
	 * ARGB colors read from theme attributes in the constructor and applied on each bind.
	 */
	private int onlineColor;
	private int offlineColor;
	private int listItemTextColor2;
	private int listItemTextColor3;
	/**
	 * Pixel margin added below the last card only; every other card gets zero.
	 */
	private int bottomMargin;

	/**
	 * The list is kept by reference, not copied, so changes the caller makes to it are seen by getItemCount()
	 * and onBindViewHolder().
	 */
	public DeviceAuthorizedAdapter(List<Device> devices, Activity activity) {
		this.devices = devices;
		this.activity = activity;
		// Every id in the constructor is found by name through ResourceUtils, so these names must
		// match resources that exist in the app.
		androidDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("device_android", this.activity));
    	pcDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("device_pc", this.activity));
    	offlineText = ResourceUtils.getString("offline", this.activity);
    	onlineText = ResourceUtils.getString("online", this.activity);
    	batteryFullDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_full", this.activity));
		battery20Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_20", this.activity));
		battery30Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_30", this.activity));
		battery50Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_50", this.activity));
		battery60Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_60", this.activity));
		battery80Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_80", this.activity));
		battery90Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_90", this.activity));
		batteryChargingFullDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_full", this.activity));
		batteryCharging20Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_20", this.activity));
		batteryCharging30Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_30", this.activity));
		batteryCharging50Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_50", this.activity));
		batteryCharging60Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_60", this.activity));
		batteryCharging80Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_80", this.activity));
		batteryCharging90Drawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("battery_charging_90", this.activity));
		storageDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("storage", this.activity));
		sdStorageDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("sd_storage", this.activity));
		harddiskDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("harddisk", this.activity));
		routerDrawable = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("network_router_small", this.activity));
		// One TypedValue is reused; each resolveAttribute call overwrites it, so its data is
		// copied into a field right after each call. With resolveRefs true, an attribute that
		// points at a color resource is followed to the color itself.
		TypedValue typedValue = new TypedValue();
	    Resources.Theme theme = this.activity.getTheme();
	    theme.resolveAttribute(ResourceUtils.getAttrId("deviceOnline", this.activity), typedValue, true);
	    onlineColor = typedValue.data;
	    theme.resolveAttribute(ResourceUtils.getAttrId("deviceOffline", this.activity), typedValue, true);
	    offlineColor = typedValue.data;
	    theme.resolveAttribute(ResourceUtils.getAttrId("listItemTextColor2", this.activity), typedValue, true);
	    listItemTextColor2 = typedValue.data;
	    theme.resolveAttribute(ResourceUtils.getAttrId("listItemTextColor3", this.activity), typedValue, true);
	    listItemTextColor3 = typedValue.data;
	    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
	    // Converts 8 units at the 160 dpi baseline into pixels using the screen's horizontal
	    // physical dpi rather than the density bucket: xdpi 320 gives 320 / 160 * 8 = 16 px, and
	    // xdpi 400 gives 20 px.
	    bottomMargin = Math.round((float)displayMetrics.xdpi / (float)DisplayMetrics.DENSITY_DEFAULT * 8);
	}
	
	@Override
	public int getItemCount() {
		// Reads the live size of the shared list on every call.
		return devices.size();
	}

	@Override
	public void onBindViewHolder(DeviceAuthorizedViewHolder deviceViewHolder, int position) {
		// Holders are recycled, so every branch below sets each view it touches explicitly.
		// Otherwise state left over from the previously bound device would remain visible.
		Device toolBox = devices.get(position);
		// Stored for the holder's listeners, which read it when tapped rather than when they were
		// wired.
		deviceViewHolder.device = toolBox;
		// extra space below the last card only
		int bottom = position == devices.size() -1 ? bottomMargin : 0;
		// Changes the card's existing layout params in place. A card recycled away from the last
		// position therefore gets its margin reset to zero here.
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)deviceViewHolder.card.getLayoutParams();
		params.bottomMargin = bottom;
		// The icon depends only on the device id, checked by DeviceUtils; its circle color is set
		// below from the online state.
		if (DeviceUtils.isAndroidDevice(toolBox.getId()))
			deviceViewHolder.statusIcon.setImageDrawable(androidDrawable);
		else
			deviceViewHolder.statusIcon.setImageDrawable(pcDrawable);
		if (toolBox.isOnline()) {
			deviceViewHolder.statusIcon.setCircleBackgroundColor(onlineColor);
			// A blank IP shows the plain online text and no connection icon.
			if (Strings.isBlank(toolBox.getIp())) {
				deviceViewHolder.statusText.setText(onlineText);
				deviceViewHolder.connectionTypeIcon.setVisibility(View.GONE);
			} else {
				String statusText = toolBox.getIp();
				// For an IP that isn't site-local, the port is appended only while
				// ConnectionManager reports no live connection; port 5000 gives the IP followed by
				// " : 5000". The router icon then marks the connection, while a site-local IP is
				// shown alone with no icon.
				if (!NetworkUtils.isSiteLocalAddress(toolBox.getIp())) {
					if (!ConnectionManager.getInstance().isDeviceConnected(toolBox.getId()))
						statusText += " : " + toolBox.getPort();
					deviceViewHolder.connectionTypeIcon.setVisibility(View.VISIBLE);
					deviceViewHolder.connectionTypeIcon.setImageDrawable(routerDrawable);
				} else
					deviceViewHolder.connectionTypeIcon.setVisibility(View.GONE);
				deviceViewHolder.statusText.setText(statusText);
			}
			deviceViewHolder.statusText.setTextColor(listItemTextColor2);
			// The clipboard button stays hidden online as well as offline; clipboard sends are
			// reached through the popup menus.
			deviceViewHolder.sendFileButton.setVisibility(View.VISIBLE);
			deviceViewHolder.sendClipboardButton.setVisibility(View.GONE);
			// Each call button depends on both the device id and its app version number, as judged
			// by DeviceUtils.
			if (DeviceUtils.supportsVoiceCall(toolBox.getId(), toolBox.getAppVersionNumber()))
				deviceViewHolder.audioCallButton.setVisibility(View.VISIBLE);
			else
				deviceViewHolder.audioCallButton.setVisibility(View.GONE);
			if (DeviceUtils.supportsVideoCall(toolBox.getId(), toolBox.getAppVersionNumber()))
				deviceViewHolder.videoCallButton.setVisibility(View.VISIBLE);
			else
				deviceViewHolder.videoCallButton.setVisibility(View.GONE);
			// Unsupported remote control uses INVISIBLE, which keeps the button's space in the
			// row. The offline branch uses GONE, which removes that space.
			if (DeviceUtils.supportsRemoteControl(toolBox))
				deviceViewHolder.rcButton.setVisibility(View.VISIBLE);
			else
				deviceViewHolder.rcButton.setVisibility(View.INVISIBLE);
			deviceViewHolder.infoPanel.setVisibility(View.VISIBLE);
		} else {
			// Offline rows hide every action button, the info panel and the connection icon, and
			// show the offline text in the third list text color.
			deviceViewHolder.statusIcon.setCircleBackgroundColor(offlineColor);
			deviceViewHolder.statusText.setText(offlineText);
			deviceViewHolder.statusText.setTextColor(listItemTextColor3);
			deviceViewHolder.sendFileButton.setVisibility(View.GONE);
			deviceViewHolder.sendClipboardButton.setVisibility(View.GONE);
			deviceViewHolder.rcButton.setVisibility(View.GONE);
			deviceViewHolder.infoPanel.setVisibility(View.GONE);
			deviceViewHolder.connectionTypeIcon.setVisibility(View.GONE);
			deviceViewHolder.audioCallButton.setVisibility(View.GONE);
			deviceViewHolder.videoCallButton.setVisibility(View.GONE);
		}
		// AppUtils.getDeviceName supplies the label; the poke toast uses the same name.
		deviceViewHolder.nameText.setText(AppUtils.getDeviceName(toolBox));
		// Collapsed rows hide the actions, the dots and the status and show only the expand arrow,
		// while expanded rows show the reverse. The arrow listeners in the holder set these same
		// four views directly on tap.
		if (!toolBox.isShowActions()) {
			deviceViewHolder.actionsPanel.setVisibility(View.GONE);
			deviceViewHolder.dotsIcon.setVisibility(View.GONE);
			deviceViewHolder.arrowDownIcon.setVisibility(View.VISIBLE);
			deviceViewHolder.statusContainer.setVisibility(View.GONE);
		} else {
			deviceViewHolder.actionsPanel.setVisibility(View.VISIBLE);
			deviceViewHolder.dotsIcon.setVisibility(View.VISIBLE);
			deviceViewHolder.arrowDownIcon.setVisibility(View.GONE);
			deviceViewHolder.statusContainer.setVisibility(View.VISIBLE);
		}
		// These run for offline rows too, and each one hides its own panel when the reading is
		// missing.
		updateBatteryView(toolBox, deviceViewHolder);
		updateDisksView(toolBox, deviceViewHolder);
		updateTemperatureView(toolBox, deviceViewHolder);
		// Below API 21 the card's top margin is forced to zero, after the bottom margin was
		// already set above.
		if (Build.VERSION.SDK_INT < 21)
			((RecyclerView.LayoutParams)deviceViewHolder.card.getLayoutParams()).topMargin = 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns the base value, so every row shares one view type and one holder layout.
		return super.getItemViewType(position);
	}

	@Override
	public DeviceAuthorizedViewHolder onCreateViewHolder(ViewGroup deviceViewGroup, int viewType) {
		// Inflates with attachToRoot false because RecyclerView adds the view itself; the layout
		// id is found by name.
		View view = LayoutInflater.from(deviceViewGroup.getContext()).inflate(ResourceUtils.getLayoutId("devices_authorized", activity), deviceViewGroup, false);
         return new DeviceAuthorizedViewHolder(view);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}
	
	/**
	 * Passes the device id and, when showSettings is true, an extra naming the settings tab. Both
	 * menu listeners pass true, while taps on the name, icon and status pass false.
	 */
	private void openDeviceDetails(Device toolBox, boolean showSettings) {
		Intent intent = new Intent(activity, DeviceActivity.class);
		intent.putExtra("deviceId", toolBox.getId());
		if (showSettings)
			intent.putExtra("show_tab_key", "show_tab_settings");
		activity.startActivity(intent);
	}
	
	/**
	 * Starts the remote-control screen with only the device id. The button and the menu entry that
	 * call this are shown only when DeviceUtils reports support.
	 */
	private void openRemoteControl(Device toolBox) {
		Intent intent = new Intent(activity, RemoteControlActivity.class);
		intent.putExtra("deviceId", toolBox.getId());
		activity.startActivity(intent);
	}
	
	/**
	 * Acts only for an online device and does nothing otherwise, with no toast. The toast appears
	 * before the alarm is handed to AlarmController.
	 */
	private void sendAlarm(Device toolBox) {
		if (toolBox.isOnline()) {
			ToastUtils.showLongToast(ResourceUtils.getString("alarm_sent", activity), activity);
			AlarmController.getInstance().sendAlarm(toolBox, null);
		}
	}
	
	/**
	 * Sends through ClipboardController's public path, or shows the clipboard offline toast.
	 */
	private void sendClipboard(Device toolBox) {
		if (toolBox.isOnline())
			ClipboardController.getInstance().sendPublic(toolBox, activity);
		else
			ToastUtils.showLongToast(ResourceUtils.getString("clipboard_send_offline", activity), activity);
	}
	
	/**
	 * The file browser opens from AppContext's current activity, not the adapter's. The edited
	 * name is preferred and falls back to the device name when blank.
	 */
	private void sendFile(Device toolBox) {
		if (toolBox.isOnline()) {
			Activity sourceActivity = AppContext.getInstance().getActivity();
			String deviceName = toolBox.getEditedName();
			if (Strings.isBlank(deviceName))
				deviceName = toolBox.getName();
			FileBrowserLauncher.openFileBrowser(toolBox.getId(), deviceName, sourceActivity);
		} else
			ToastUtils.showLongToast(ResourceUtils.getString("device_send_file_offline", activity), activity);
	}
	
	/**
	 * Unlike the other actions, this one does not check online state. AppContext's handler must be
	 * a MainScreen or null, because the cast throws ClassCastException for any other type; when it
	 * or its messages content is null, nothing happens.
	 */
	private void sendMessage(Device toolBox) {
		Activity sourceActivity = AppContext.getInstance().getActivity();
		MainScreen msgHandler = (MainScreen)AppContext.getInstance().getHandler();
		if (msgHandler != null && msgHandler.getMessagesContent() != null)
			msgHandler.getMessagesContent().onDeviceSelected(toolBox, true, sourceActivity);
	}
	
	/**
	 * The toast puts the device's display name in quotes, followed by the delivered text, and
	 * appears before DeviceManager sends the poke.
	 */
	private void poke(Device toolBox) {
		if (toolBox.isOnline()) {
			ToastUtils.showShortToast("\"" + AppUtils.getDeviceName(toolBox) + "\" " + ResourceUtils.getString("poke_delivered", activity), activity);
			DeviceManager.getInstance().sendPoke(toolBox);
		} else
			ToastUtils.showLongToast(ResourceUtils.getString("device_poke_offline", activity), activity);
	}
	
	/**
	 * Same as sendClipboard but uses ClipboardController's private path.
	 */
	private void sendPrivateClipboard(Device toolBox) {
		if (toolBox.isOnline())
			ClipboardController.getInstance().sendPrivate(toolBox, activity);
		else
			ToastUtils.showLongToast(ResourceUtils.getString("clipboard_send_offline", activity), activity);
	}

    /**
     * Looks up every child view once by resource name and wires listeners that all read the device
     * field at click time, so a recycled holder acts on whichever device it was last bound to.
     */
    class DeviceAuthorizedViewHolder extends RecyclerView.ViewHolder {
    	/**
    	 * Null until the first bind, and every listener dereferences it.
    	 */
    	Device device;
    	CircleImageView statusIcon;
    	TextView statusText;
    	TextView nameText;
    	ImageButton rcButton;
    	ImageButton sendFileButton;
    	View actionsPanel;
    	ImageView dotsIcon;
    	ImageView arrowDownIcon;
    	ImageView arrowUpIcon;
    	ImageButton sendMessageButton;
    	CardView card;
    	ImageButton sendClipboardButton;
    	ViewGroup infoPanel;
    	ViewGroup batteryPanel;
    	ImageView batteryIcon;
    	TextView batteryText;
    	ViewGroup disk1Panel;
    	ImageView disk1Icon;
    	TextView disk1Text;
    	ViewGroup disk2Panel;
    	ImageView disk2Icon;
    	TextView disk2Text;
    	ViewGroup disk3Panel;
    	ImageView disk3Icon;
    	TextView disk3Text;
    	ViewGroup disk4Panel;
    	ImageView disk4Icon;
    	TextView disk4Text;
    	ViewGroup disk5Panel;
    	ImageView disk5Icon;
    	TextView disk5Text;
    	ViewGroup disk6Panel;
    	ImageView disk6Icon;
    	TextView disk6Text;
    	ViewGroup temperaturePanel;
    	TextView temperatureText;
    	ImageView connectionTypeIcon;
    	ImageButton audioCallButton;
    	ViewGroup statusContainer;
    	ImageButton videoCallButton;
    	
        DeviceAuthorizedViewHolder(View view) {
        	super(view);
        	// If a lookup returns null or a cast fails, the first use throws and the Throwable is
        	// logged. Every field and listener after that point then stays unset.
        	try {
        		statusIcon = (CircleImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedStatus", activity));
        		statusText = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedStatusString", activity));
	    		nameText = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedName", activity));
	    		rcButton = (ImageButton)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedRC", activity));
	    		sendFileButton = (ImageButton)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedSendFile", activity));
	    		actionsPanel = (View)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedActionsPanel", activity));
	    		arrowDownIcon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedArrowDown", activity));
	    		arrowUpIcon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedArrowUp", activity));
	    		sendMessageButton = (ImageButton)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedSendMessage", activity));
	    		card = (CardView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedCard", activity));
	    		dotsIcon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDots", activity));
	    		sendClipboardButton = (ImageButton)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedSendClipboard", activity));
	    		infoPanel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedInfoPanel", activity));
	    		batteryPanel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryPanel", activity));
	    		batteryIcon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryIcon", activity));
	    		batteryText = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedBatteryText", activity));
	    		disk1Panel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk1Panel", activity));
	    		disk1Icon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk1Icon", activity));
	    		disk1Text = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk1Text", activity));
	    		disk2Panel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk2Panel", activity));
	    		disk2Icon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk2Icon", activity));
	    		disk2Text = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk2Text", activity));
	    		disk3Panel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk3Panel", activity));
	    		disk3Icon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk3Icon", activity));
	    		disk3Text = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk3Text", activity));
	    		disk4Panel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk4Panel", activity));
	    		disk4Icon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk4Icon", activity));
	    		disk4Text = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk4Text", activity));
	    		disk5Panel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk5Panel", activity));
	    		disk5Icon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk5Icon", activity));
	    		disk5Text = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk5Text", activity));
	    		disk6Panel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk6Panel", activity));
	    		disk6Icon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk6Icon", activity));
	    		disk6Text = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedDisk6Text", activity));
	    		temperaturePanel = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedTemperaturePanel", activity));
	    		temperatureText = (TextView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedTemperatureText", activity));
	    		connectionTypeIcon = (ImageView)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedConnectionType", activity));
	    		audioCallButton = (ImageButton)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedAudioCall", activity));
	    		statusContainer = (ViewGroup)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedStatusContainer", activity));
	    		videoCallButton = (ImageButton)view.findViewById(ResourceUtils.getViewId("deviceAuthorizedVideoCall", activity));
	    		
	    		// The dots icon opens the short menu built by showAuthorizedActionsMenu.
	    		dotsIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showAuthorizedActionsMenu(view, device);
					}
				});
	    		
	    		rcButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				openRemoteControl(device);
	    			}
	    		});
	    		
	    		sendFileButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				sendFile(device);
	    			}
	    		});
	    		
	    		// Opens the file-type menu for an online device and shows the send-file offline
	    		// toast otherwise. Returning true consumes the long press so no click follows.
	    		sendFileButton.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
		    			if (device.isOnline())
		    				showSendFileMenu(view, device);
		    			else
							ToastUtils.showLongToast(ResourceUtils.getString("device_send_file_offline", activity), activity);
		    			return true;
					}
				});
	    		
	    		sendMessageButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						sendMessage(device);
					}
				});
	    		
	    		// Expands the row and records the choice with DeviceManager by device id. onBindViewHolder()
	    		// rebuilds the same state from isShowActions() on the next bind.
	    		arrowDownIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
			    		actionsPanel.setVisibility(View.VISIBLE);
			    		dotsIcon.setVisibility(View.VISIBLE);
			    		arrowDownIcon.setVisibility(View.GONE);
			    		statusContainer.setVisibility(View.VISIBLE);
						DeviceManager.getInstance().setShowActions(device.getId(), true);
					}
				});
	    		
	    		// Collapses the row and records false, the reverse of the expand listener.
	    		arrowUpIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
			    		actionsPanel.setVisibility(View.GONE);
			    		dotsIcon.setVisibility(View.GONE);
			    		arrowDownIcon.setVisibility(View.VISIBLE);
			    		statusContainer.setVisibility(View.GONE);
						DeviceManager.getInstance().setShowActions(device.getId(), false);
					}
				});
	    		
	    		nameText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						openDeviceDetails(device, false);
					}
				});
	    		
	    		// Opens the full action menu from showAuthorizedMenu for online and offline
	    		// devices alike; entries that need a connection are hidden inside that method.
	    		nameText.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (device.isOnline())
							;
						showAuthorizedMenu(view, device);
						return true;
					}
				});
	    		
	    		// Icon, name and status text all open the device screen without the settings tab.
	    		statusIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						openDeviceDetails(device, false);
					}
				});
	    		
	    		statusText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						openDeviceDetails(device, false);
					}
				});
	    		
	    		sendClipboardButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				sendClipboard(device);
	    			}
	    		});
	    		
	    		// Both call buttons go through the busy check in startVoiceCall and
	    		// startVideoCall.
	    		audioCallButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startVoiceCall(device);
					}
				});
	    		
				videoCallButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startVideoCall(device);
					}
				});
			} catch (Throwable e) {
        		// The holder is still returned and used after a logged failure, with whatever
        		// fields were set before it.
        		Logger.logErrorWithContext(TAG, "onStartCommand", view.getContext(), e);
        	}
        }
    }
    
    /**
     * Handles the full menu shown by showAuthorizedMenu. Ids are looked up by name on each click
     * and compared in order; an unmatched item returns false so the click is not consumed.
     */
    class AuthorizedActionsMenuListener implements PopupMenu.OnMenuItemClickListener {
    	
    	/**
    	 * Fixed when the menu opens, so rebinding the row later doesn't change which device the
    	 * open menu acts on.
    	 */
    	private Device device;
    	
    	public AuthorizedActionsMenuListener(Device device) {
    		this.device = device;
    	}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == ResourceUtils.getViewId("menuActionVoiceCall", activity))
				startVoiceCall(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionVideoCall", activity))
				startVideoCall(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionMessage", activity))
				sendMessage(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionFiles", activity))
				sendFile(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionClipboard", activity))
				sendClipboard(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionPrivateClipboard", activity))
				sendPrivateClipboard(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionRemoteControl", activity))
				openRemoteControl(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionPoke", activity))
				poke(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionAlarm", activity))
				sendAlarm(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionDevice", activity))
				openDeviceDetails(device, true);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionRemoveFromAuthorized", activity))
				removeAuthorizedDevice(device);
			else
				return false;
			return true;
		}
    }
    
    /**
     * Maps the chosen item to a type key and starts FilesActivity for that device. An unknown item
     * returns false before any intent is built.
     */
    class SendFileMenuListener implements PopupMenu.OnMenuItemClickListener {
    	
    	private Device device;
    	
    	public SendFileMenuListener(Device device) {
    		this.device = device;
    	}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
        	String type = null;
            if(item.getItemId() == ResourceUtils.getViewId("menuActionSendPhoto", activity))
            	type = "photo";
            else if(item.getItemId() == ResourceUtils.getViewId("menuActionSendMusic", activity))
            	type = "music";
            else if(item.getItemId() == ResourceUtils.getViewId("menuActionSendMovie", activity))
            	type = "video";
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendDocument", activity))
            	type = "document";
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendDownloads", activity))
            	type = "downloads";
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendApk", activity))
            	type = "apps";
            else
            	return false;
	        // Extras are type, deviceId and deviceName, with the name falling back from the edited
	        // name to the device name as in sendFile.
	        Intent intent = new Intent(activity, FilesActivity.class);
	    	intent.putExtra("type", type);
	    	intent.putExtra("deviceId", device.getId());
	    	String deviceName = device.getEditedName();
	    	if (Strings.isBlank(deviceName))
	    		deviceName = device.getName();
	    	intent.putExtra("deviceName", deviceName);
	    	activity.startActivity(intent);
	    	return true;
		}
    }
    
    /**
     * Handles the short menu from showAuthorizedActionsMenu: device settings, removal, poke, alarm
     * and both clipboard sends, each reaching the same private action methods as the full menu.
     */
    class AuthorizedMenuListener implements PopupMenu.OnMenuItemClickListener {
    	
    	private Device device;
    	
    	public AuthorizedMenuListener(Device device) {
    		this.device = device;
    	}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == ResourceUtils.getViewId("menuActionDevice", activity))
				openDeviceDetails(device, true);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionRemoveFromAuthorized", activity))
				removeAuthorizedDevice(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionPoke", activity))
				poke(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionAlarm", activity))
				sendAlarm(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionClipboard", activity))
				sendClipboard(device);
			else if (item.getItemId() == ResourceUtils.getViewId("menuActionPrivateClipboard", activity))
				sendPrivateClipboard(device);
			else
				return false;
			return true;
		}
    }
    
    /**
     * RestrictedApi is suppressed because MenuBuilder and MenuPopupHelper are marked as
     * library-internal in appcompat.
     */
    @SuppressLint("RestrictedApi") 
    private void showAuthorizedMenu(View view, Device toolBox) {
    	PopupMenu uiMenu = new PopupMenu(activity, view);
    	uiMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("device_authorized_actions_menu", activity), uiMenu.getMenu());
    	uiMenu.setOnMenuItemClickListener(new AuthorizedActionsMenuListener(toolBox));
    	// The cast holds because the menu a PopupMenu creates is a MenuBuilder.
    	MenuPopupHelper popup = new MenuPopupHelper(activity, (MenuBuilder) uiMenu.getMenu(), view);
        popup.setForceShowIcon(true);
        // Each item's visibility follows the device's state, matching the buttons shown in onBindViewHolder().
        // Message, device details and removal stay visible even offline.
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionVoiceCall", activity)).setVisible(toolBox.isOnline() && DeviceUtils.supportsVoiceCall(toolBox.getId(), toolBox.getAppVersionNumber()));
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionVideoCall", activity)).setVisible(toolBox.isOnline() && DeviceUtils.supportsVideoCall(toolBox.getId(), toolBox.getAppVersionNumber()));
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionMessage", activity)).setVisible(true);
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionFiles", activity)).setVisible(toolBox.isOnline());
        // The public clipboard entry needs text in ClipboardController's public buffer. The
        // private entry also needs its last text and the internal clipboard setting to be on.
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionClipboard", activity)).setVisible(toolBox.isOnline() && !Strings.isBlank(ClipboardController.getInstance().getPublicClipboardText()));
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionPrivateClipboard", activity)).setVisible(toolBox.isOnline() && !Strings.isBlank(ClipboardController.getInstance().getLastText())  && SettingsManager2.getInstance().getSettings().isClipboardEnableInternal());
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionRemoteControl", activity)).setVisible(toolBox.isOnline() && DeviceUtils.supportsRemoteControl(toolBox));
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionPoke", activity)).setVisible(toolBox.isOnline());
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionAlarm", activity)).setVisible(toolBox.isOnline());
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionDevice", activity)).setVisible(true);
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionRemoveFromAuthorized", activity)).setVisible(true);
        // Visibility is set after the helper is built but before show(); this works because the
        // helper and the PopupMenu share the same MenuBuilder.
        popup.show();
    }

    @SuppressLint("RestrictedApi") 
    private void showAuthorizedActionsMenu(View view, Device toolBox) {
    	PopupMenu uiMenu = new PopupMenu(activity, view);
    	uiMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("device_authorized_menu", activity), uiMenu.getMenu());
        uiMenu.setOnMenuItemClickListener(new AuthorizedMenuListener(toolBox));
    	MenuPopupHelper popup = new MenuPopupHelper(activity, (MenuBuilder) uiMenu.getMenu(), view);
    	popup.setForceShowIcon(true);
        // Read once so all four items below use the same online state.
        boolean isOnline = toolBox.isOnline();
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionAlarm", activity)).setVisible(isOnline);
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionPoke", activity)).setVisible(isOnline);
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionClipboard", activity)).setVisible(isOnline && !Strings.isBlank(ClipboardController.getInstance().getPublicClipboardText()));
        uiMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionPrivateClipboard", activity)).setVisible(isOnline && !Strings.isBlank(ClipboardController.getInstance().getLastText()) && SettingsManager2.getInstance().getSettings().isClipboardEnableInternal());
        popup.show();
    }
    
    @SuppressLint("RestrictedApi")
	private void showSendFileMenu(View view, Device toolBox) {
    	PopupMenu uiMenu = new PopupMenu(activity, view);
		uiMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("device_send_file_menu", activity), uiMenu.getMenu());
        uiMenu.setOnMenuItemClickListener(new SendFileMenuListener(toolBox));
    	MenuPopupHelper popup = new MenuPopupHelper(activity, (MenuBuilder) uiMenu.getMenu(), view);
    	popup.setForceShowIcon(true);
        popup.show();
    }
    
    /**
     * Refused while AudioCallManager is in a call or CallManager is running. The refusal toast
     * uses the main-thread variant.
     */
    private void startVideoCall(Device toolBox) {
    	if (!AudioCallManager.getInstance().isInCall() && !CallManager.getInstance().isRunning())
        	CallManager.getInstance().openVideoCallActivity(toolBox);
        else
    		ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("audio_call_is_in_call", activity),activity);
    }
    
    /**
     * Same busy check as startVideoCall, but starts an outgoing audio call through
     * AudioCallManager.
     */
    private void startVoiceCall(Device toolBox) {
    	if (!AudioCallManager.getInstance().isInCall() && !CallManager.getInstance().isRunning())
    		AudioCallManager.getInstance().startOutgoingCall(toolBox);
    	else
    		ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("audio_call_is_in_call", activity),activity);
    }
    
    /**
     * A level below 1 hides the panel, so a level of 0 shows nothing. The text rounds the level,
     * so 84.6 shows "85%".
     */
    private void updateBatteryView(Device toolBox, DeviceAuthorizedViewHolder deviceViewHolder) {
    	if (toolBox.getBatteryLevel() < 1)
    		deviceViewHolder.batteryPanel.setVisibility(View.GONE);
    	else {
    		deviceViewHolder.batteryPanel.setVisibility(View.VISIBLE);
    		deviceViewHolder.batteryText.setText(String.valueOf(Math.round(toolBox.getBatteryLevel())) + "%");
    		// Thresholds are strict. 100 gives the full icon; above 90 gives the 90 icon, above 80
    		// the 80 icon, above 60 the 60 icon, above 50 the 50 icon and above 30 the 30 icon.
    		// Everything else gives the 20 icon, so 85 gives battery80Drawable and exactly 30
    		// gives battery20Drawable.
    		if (!toolBox.isBatteryCharging()) {
    			if (toolBox.getBatteryLevel() == 100)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryFullDrawable);
    			else if (toolBox.getBatteryLevel() > 90)
    				deviceViewHolder.batteryIcon.setImageDrawable(battery90Drawable);
    			else if (toolBox.getBatteryLevel() > 80)
    				deviceViewHolder.batteryIcon.setImageDrawable(battery80Drawable);
    			else if (toolBox.getBatteryLevel() > 60)
    				deviceViewHolder.batteryIcon.setImageDrawable(battery60Drawable);
    			else if (toolBox.getBatteryLevel() > 50)
    				deviceViewHolder.batteryIcon.setImageDrawable(battery50Drawable);
    			else if (toolBox.getBatteryLevel() > 30)
    				deviceViewHolder.batteryIcon.setImageDrawable(battery30Drawable);
    			else
    				deviceViewHolder.batteryIcon.setImageDrawable(battery20Drawable);
    		} else {
    			// The same thresholds pick from the charging set.
    			if (toolBox.getBatteryLevel() == 100)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryChargingFullDrawable);
    			else if (toolBox.getBatteryLevel() > 90)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryCharging90Drawable);
    			else if (toolBox.getBatteryLevel() > 80)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryCharging80Drawable);
    			else if (toolBox.getBatteryLevel() > 60)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryCharging60Drawable);
    			else if (toolBox.getBatteryLevel() > 50)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryCharging50Drawable);
    			else if (toolBox.getBatteryLevel() > 30)
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryCharging30Drawable);
    			else
    				deviceViewHolder.batteryIcon.setImageDrawable(batteryCharging20Drawable);
    		}
    	}
    }
    
    /**
     * A temperature of -1 hides the panel. Any Throwable is logged under TAG, so a failure here
     * leaves the rest of the bind intact.
     */
    private void updateTemperatureView(Device toolBox, DeviceAuthorizedViewHolder deviceViewHolder) {
    	try {
	    	if (toolBox.getTemperature() == -1) {
	    		deviceViewHolder.temperaturePanel.setVisibility(View.GONE);
	    		return;
	    	}
	    	deviceViewHolder.temperaturePanel.setVisibility(View.VISIBLE);
			String text;
			// Unit 0 gives rounded Celsius, so 36.6 shows "37°C". Any other unit value is
			// converted through AppUtils.toFahrenheit before rounding.
			if (SettingsManager2.getInstance().getSettings().getTemperatureUnit() == 0)
				text = String.valueOf(Math.round(toolBox.getTemperature())) + "°C";
			else
				text = String.valueOf(Math.round(AppUtils.toFahrenheit(toolBox.getTemperature()))) + "°F";
	    	deviceViewHolder.temperatureText.setText(text);
    	} catch (Throwable e) {
    		Logger.logError(TAG, "setTemperature", e);
    	}
    }
    
    /**
     * Shows one panel for each entry of getDisksName(), up to six, and hides the panels past the
     * count; a shown panel may still hide itself in updateDiskView. With three disks, panels 1 to
     * 3 take indexes 0 to 2, panels 4 and 5 are hidden in the branch, and panel 6 at the end.
     */
    private void updateDisksView(Device toolBox, DeviceAuthorizedViewHolder deviceViewHolder) {
    	// A null or empty list hides panels 1 to 5 here and then falls through to hide panel 6
    	// below.
    	if (toolBox.getDisksName() == null || toolBox.getDisksName().isEmpty()) {
    		deviceViewHolder.disk1Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk2Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk3Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk4Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk5Panel.setVisibility(View.GONE);
    	} else if (toolBox.getDisksName().size() == 1) {
    		updateDiskView(toolBox, deviceViewHolder.disk1Panel, deviceViewHolder.disk1Icon, deviceViewHolder.disk1Text, 0);
    		deviceViewHolder.disk2Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk3Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk4Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk5Panel.setVisibility(View.GONE);
    	} else if (toolBox.getDisksName().size() == 2) {
    		updateDiskView(toolBox, deviceViewHolder.disk1Panel, deviceViewHolder.disk1Icon, deviceViewHolder.disk1Text, 0);
    		updateDiskView(toolBox, deviceViewHolder.disk2Panel, deviceViewHolder.disk2Icon, deviceViewHolder.disk2Text, 1);
    		deviceViewHolder.disk3Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk4Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk5Panel.setVisibility(View.GONE);
    	} else if (toolBox.getDisksName().size() == 3) {
    		updateDiskView(toolBox, deviceViewHolder.disk1Panel, deviceViewHolder.disk1Icon, deviceViewHolder.disk1Text, 0);
    		updateDiskView(toolBox, deviceViewHolder.disk2Panel, deviceViewHolder.disk2Icon, deviceViewHolder.disk2Text, 1);
    		updateDiskView(toolBox, deviceViewHolder.disk3Panel, deviceViewHolder.disk3Icon, deviceViewHolder.disk3Text, 2);
    		deviceViewHolder.disk4Panel.setVisibility(View.GONE);
    		deviceViewHolder.disk5Panel.setVisibility(View.GONE);
    	} else if (toolBox.getDisksName().size() == 4) {
    		updateDiskView(toolBox, deviceViewHolder.disk1Panel, deviceViewHolder.disk1Icon, deviceViewHolder.disk1Text, 0);
    		updateDiskView(toolBox, deviceViewHolder.disk2Panel, deviceViewHolder.disk2Icon, deviceViewHolder.disk2Text, 1);
    		updateDiskView(toolBox, deviceViewHolder.disk3Panel, deviceViewHolder.disk3Icon, deviceViewHolder.disk3Text, 2);
    		updateDiskView(toolBox, deviceViewHolder.disk4Panel, deviceViewHolder.disk4Icon, deviceViewHolder.disk4Text, 3);
    		deviceViewHolder.disk5Panel.setVisibility(View.GONE);
    	} else if (toolBox.getDisksName().size() == 5) {
    		updateDiskView(toolBox, deviceViewHolder.disk1Panel, deviceViewHolder.disk1Icon, deviceViewHolder.disk1Text, 0);
    		updateDiskView(toolBox, deviceViewHolder.disk2Panel, deviceViewHolder.disk2Icon, deviceViewHolder.disk2Text, 1);
    		updateDiskView(toolBox, deviceViewHolder.disk3Panel, deviceViewHolder.disk3Icon, deviceViewHolder.disk3Text, 2);
    		updateDiskView(toolBox, deviceViewHolder.disk4Panel, deviceViewHolder.disk4Icon, deviceViewHolder.disk4Text, 3);
    		updateDiskView(toolBox, deviceViewHolder.disk5Panel, deviceViewHolder.disk5Icon, deviceViewHolder.disk5Text, 4);
    	} else {
    		// Entries past the sixth are not shown.
    		if (toolBox.getDisksName().size() >= 6) {
	    		updateDiskView(toolBox, deviceViewHolder.disk1Panel, deviceViewHolder.disk1Icon, deviceViewHolder.disk1Text, 0);
	    		updateDiskView(toolBox, deviceViewHolder.disk2Panel, deviceViewHolder.disk2Icon, deviceViewHolder.disk2Text, 1);
	    		updateDiskView(toolBox, deviceViewHolder.disk3Panel, deviceViewHolder.disk3Icon, deviceViewHolder.disk3Text, 2);
	    		updateDiskView(toolBox, deviceViewHolder.disk4Panel, deviceViewHolder.disk4Icon, deviceViewHolder.disk4Text, 3);
	    		updateDiskView(toolBox, deviceViewHolder.disk5Panel, deviceViewHolder.disk5Icon, deviceViewHolder.disk5Text, 4);
	    		updateDiskView(toolBox, deviceViewHolder.disk6Panel, deviceViewHolder.disk6Icon, deviceViewHolder.disk6Text, 5);
    		}
    		// With six or more disks, all panels are filled, and this return skips the hide below
    		// so the sixth stays visible.
    		return;
    	}
    	// Reached from every branch except six or more, including the empty one.
    	deviceViewHolder.disk6Panel.setVisibility(View.GONE);
   	}
    
    /**
     * getDisksName() and getDisksFill() are read as matching lists, so index must be valid in both
     * or get() throws IndexOutOfBoundsException. A fill of -1 hides the panel. Name "INT" with
     * fill 40 shows "40%" with the storage icon, and a name such as "D" with fill 75 shows "D 75%"
     * with the hard-disk icon.
     */
    private void updateDiskView(Device toolBox, ViewGroup diskPanel, ImageView diskIcon, TextView diskText, int index) {
    	if (toolBox.getDisksFill().get(index) == -1) {
    		diskPanel.setVisibility(View.GONE);
    		return;
    	}
		diskPanel.setVisibility(View.VISIBLE);
		String diskName = toolBox.getDisksName().get(index);
		// The two recognized names show only the percentage, and the icon tells them apart.
		if ("INT".equals(diskName) || "SDC".equals(diskName)) {
    		diskText.setText(String.valueOf(toolBox.getDisksFill().get(index)) + "%");
    		if ("INT".equals(diskName))
    			diskIcon.setImageDrawable(storageDrawable);
    		else if ("SDC".equals(diskName))
    			diskIcon.setImageDrawable(sdStorageDrawable);
    		else 
    			return;
    	} else {
    		diskText.setText(diskName + " " + String.valueOf(toolBox.getDisksFill().get(index)) + "%");
    		diskIcon.setImageDrawable(harddiskDrawable);
    	}
    }
    
    /**
     * The local activity, AppContext's current one, owns the dialog and shadows the field, while
     * the title and message strings still come from the adapter's activity. Any Throwable while
     * building or showing the dialog is dropped, and then no dialog appears.
     */
    private void removeAuthorizedDevice(Device toolBox) {
    	try {
			Activity activity = AppContext.getInstance().getActivity();
			// With no current activity, nothing is shown and the device stays authorized.
			if (activity != null) {
				new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
		        .setTitle(ResourceUtils.getString("device_unauthorize_device_title", this.activity))
				.setMessage(ResourceUtils.getString("device_unauthorize_device_question", this.activity))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// removeAuthorized runs only after the positive button; the negative
				    	// button just lets the dialog close.
				    	DeviceManager.getInstance().removeAuthorized(toolBox);
				    }
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
			}
		} catch (Throwable e) {}
    }
}
