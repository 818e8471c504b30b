/*
 * Binds devices into cards that show an icon, a status line and a name, with an expandable panel
 * of poke, send file, send message and clipboard actions. Each Device carries a showActions flag
 * that the arrows and menu handlers set and onBindViewHolder reads, so a row keeps its expanded
 * state across rebinds. Banned devices hide those actions and keep only the dots menu. The dots
 * menu offers authorize, block or unblock through UnauthorizedMenuListener, while long presses
 * open a send-file menu whose SendFileMenuListener starts FilesActivity. Authorizing asks for
 * confirmation in a dialog, then calls DeviceManager.authorize and opens DeviceActivity.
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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.FileBrowserLauncher;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;

public final class UnauthorizedDeviceAdapter extends RecyclerView.Adapter<UnauthorizedDeviceAdapter.UnauthorizedDeviceViewHolder> {
    /**
     * Tag passed to Logger by the dialog and menu handlers.
     */
    private final String TAG = UnauthorizedDeviceAdapter.class.getName();
    private List<Device> devices;
    private Activity activity;
    private Drawable pcIcon;
    private Drawable androidIcon;
    private Drawable blockedIcon;
    private String onlineText;
    private String offlineText;
    private String blockedText;
    private int secondaryTextColor;
    private int tertiaryTextColor;
    private int bottomMargin;
    private int offlineColor;
    private int onlineColor;

    public UnauthorizedDeviceAdapter(final List<Device> devices, Activity activity) {
        this.devices = devices;
        this.activity = activity;
        // Icons and strings are loaded once and shared by every card.
        androidIcon = activity.getResources().getDrawable(ResourceUtils.getDrawableId("device_android", this.activity));
        pcIcon = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("device_pc", this.activity));
        blockedIcon = this.activity.getResources().getDrawable(ResourceUtils.getDrawableId("block_white", this.activity));
        offlineText = ResourceUtils.getString("offline", this.activity);
        onlineText = ResourceUtils.getString("online", this.activity);
        blockedText = ResourceUtils.getString("blocked", this.activity);
        // The single TypedValue is overwritten by each resolveAttribute call, so each color is
        // read out right after its own call.
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = this.activity.getTheme();
        theme.resolveAttribute(ResourceUtils.getAttrId("deviceOnline", this.activity), typedValue, true);
        onlineColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("deviceOffline", this.activity), typedValue, true);
        offlineColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("listItemTextColor2", this.activity), typedValue, true);
        secondaryTextColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("listItemTextColor3", this.activity), typedValue, true);
        tertiaryTextColor = typedValue.data;
        // At 320 dpi horizontally the margin is Math.round(320 / 160 * 8) = 16 pixels, applied
        // only below the last card.
        float densityDpi = this.activity.getResources().getDisplayMetrics().xdpi;
        final int AUTHORIZED_DEVICE_MARGIN = Math.round((densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 8f);
        bottomMargin = AUTHORIZED_DEVICE_MARGIN;
    }

    @Override
    public int getItemViewType(final int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final UnauthorizedDeviceViewHolder holder, final int i) {
        final Device item = devices.get(i);
        // The click listeners created in the holder read this field when clicked, so rebinding
        // also retargets them to the new device.
        holder.device = item;
        ((RecyclerView.LayoutParams) holder.card.getLayoutParams()).bottomMargin = i == devices.size() - 1 ? bottomMargin : 0;
        // Banned rows hide the poke, file and message buttons, the panel and the expand arrow.
        // They keep the dots menu, so Unblock stays reachable.
        if (item.isBanned()) {
            // Clearing the flag keeps the stored state in line with the hidden panel; unblocking
            // sets it back to true.
            item.setShowActions(false);
            holder.pokeButton.setVisibility(View.GONE);
            holder.sendFileButton.setVisibility(View.GONE);
            holder.sendMessageButton.setVisibility(View.GONE);
            holder.statusIcon.setImageDrawable(blockedIcon);
            holder.actionsPanel.setVisibility(View.GONE);
            holder.dotsButton.setVisibility(View.VISIBLE);
            holder.arrowDown.setVisibility(View.GONE);
        }
        else {
            holder.pokeButton.setVisibility(View.VISIBLE);
            holder.sendFileButton.setVisibility(View.VISIBLE);
            holder.sendMessageButton.setVisibility(View.VISIBLE);
            holder.actionsPanel.setVisibility(View.VISIBLE);
            // Ids shorter than 32 characters get the Android icon and the rest get the PC icon.
            if (item.getId().length() < 32) {
                holder.statusIcon.setImageDrawable(androidIcon);
            }
            else {
                holder.statusIcon.setImageDrawable(pcIcon);
            }
            // Collapsed rows show only the down arrow; expanded rows show the panel and the dots
            // button instead.
            if (!item.isShowActions()) {
                holder.actionsPanel.setVisibility(View.GONE);
                holder.dotsButton.setVisibility(View.GONE);
                holder.arrowDown.setVisibility(View.VISIBLE);
            }
            else {
                holder.actionsPanel.setVisibility(View.VISIBLE);
                holder.dotsButton.setVisibility(View.VISIBLE);
                holder.arrowDown.setVisibility(View.GONE);
            }
        }
        if (item.isOnline()) {
            holder.statusIcon.setCircleBackgroundColor(onlineColor);
            String statusString = Strings.isBlank(item.getIp()) ? onlineText : item.getIp();
            if (item.isBanned()) {
                statusString = blockedText + " " + statusString;
            }
            holder.statusText.setText(statusString);
            holder.statusText.setTextColor(secondaryTextColor);
        }
        else {
            holder.statusIcon.setCircleBackgroundColor(offlineColor);
            holder.statusText.setText(offlineText);
            holder.statusText.setTextColor(tertiaryTextColor);
        }
        holder.nameText.setText(AppUtils.getDeviceDisplayName(item));
        // Below Lollipop the card's top margin is forced to zero.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((RecyclerView.LayoutParams) holder.card.getLayoutParams()).topMargin = 0;
        }
    }

    @Override
    public UnauthorizedDeviceViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        // Inflates with the parent's context but looks up the layout id through the adapter's
        // activity. The adapter is handed to the holder for its menu and authorize calls.
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(ResourceUtils.getLayoutId("devices_unauthorized", activity), viewGroup, false);
        return new UnauthorizedDeviceViewHolder(itemView, this);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Shows a yes/no dialog on whatever activity AppContext reports as current, and does nothing
     * if there is none; the title and message still come from the adapter's own activity. On yes
     * it calls DeviceManager.authorize, then opens DeviceActivity for the device and calls
     * selectDevicesTab on the MainScreen held by AppContext.
     */
    private void authorizeDevice(final Device device) {
        try {
            final Activity currentActivity = AppContext.getInstance().getActivity();
            if (currentActivity != null) {
                new AlertDialog.Builder(currentActivity, ThemeUtils.getDialogTheme(currentActivity))
                        .setTitle(ResourceUtils.getString("device_authorize_device_title", activity))
                        .setMessage(ResourceUtils.getString("device_authorize_device_question", activity))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A failure in authorize is logged, and the navigation below
                                // still runs.
                                try {
                                    DeviceManager.getInstance().authorize(device);
                                }
                                catch (final Throwable dontCare) {
                                    Logger.logError(TAG, "authorizeDevice", dontCare);
                                }
                                // The new thread only posts a runnable to currentActivity's UI
                                // thread, so the activity start and tab call run there after this
                                // click handler returns; a failure to start the thread is logged.
                                try {
                                    final Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // DeviceActivity receives the device id and
                                                    // show_tab_key set to show_tab_settings_on_add.
                                                    final Intent deviceActivityIntent = new Intent(currentActivity, DeviceActivity.class);
                                                    deviceActivityIntent.putExtra("deviceId", device.getId());
                                                    deviceActivityIntent.putExtra("show_tab_key", "show_tab_settings_on_add");
                                                    currentActivity.startActivity(deviceActivityIntent);
                                                    ((MainScreen) AppContext.getInstance().getHandler()).selectDevicesTab();
                                                }
                                            });
                                        }
                                    });
                                    thread.start();
                                }
                                catch (final Throwable t) {
                                    Logger.logError(TAG, "authorizeDevice", t);
                                }
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Declining closes the dialog without any change.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
        catch (final Throwable t) {
        }
    }

    /**
     * Builds the send-file popup from device_send_file_menu and shows it through MenuPopupHelper
     * with forced icons; that is a restricted AppCompat API, hence the lint suppression.
     * SendFileMenuListener handles the choice for this device.
     */
    @SuppressLint("RestrictedApi")
    private void showSendFileMenu(final View anchorView, final Device device) {
        final PopupMenu popupMenu = new PopupMenu(activity, anchorView);
        popupMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("device_send_file_menu", activity), popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new SendFileMenuListener(device));
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), anchorView);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Uses the same popup setup as showSendFileMenu, but for device_unauthorized_menu. Visibility
     * follows the ban state: a banned device shows only menuActionUnblock, and any other shows
     * menuActionAddToAuthorized and menuActionBlock. So exactly one of Block and Unblock is ever
     * offered.
     */
    @SuppressLint("RestrictedApi")
    private void showUnauthorizedMenu(final View view, final Device device) {
        final PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("device_unauthorized_menu", activity), popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new UnauthorizedMenuListener(device));
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        if (device.isBanned()) {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionAddToAuthorized", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionBlock", activity)).setVisible(false);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionUnblock", activity)).setVisible(true);
        }
        else {
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionAddToAuthorized", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionBlock", activity)).setVisible(true);
            popupMenu.getMenu().findItem(ResourceUtils.getViewId("menuActionUnblock", activity)).setVisible(false);
        }
        menuHelper.show();
    }

    /**
     * View references for one card; device is set on each bind and read by every listener at click
     * time.
     */
    public class UnauthorizedDeviceViewHolder extends RecyclerView.ViewHolder {
        ImageButton sendFileButton;
        ImageButton pokeButton;
        CircleImageView statusIcon;
        TextView statusText;
        TextView nameText;
        View actionsPanel;
        ImageView arrowDown;
        ImageView arrowUp;
        ImageButton sendMessageButton;
        CardView card;
        Device device;
        ImageView dotsButton;
        ImageView sendClipboardButton;

        /**
         * Finds views by id name through the outer activity and wires the listeners once. Each
         * listener reads the holder's current device when clicked, so no rewiring is needed on
         * rebind.
         */
        UnauthorizedDeviceViewHolder(final View itemView, final UnauthorizedDeviceAdapter adapter) {
            super(itemView);
            statusIcon = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedStatus", activity));
            statusText = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedStatusString", activity));
            nameText = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedName", activity));
            pokeButton = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedPoke", activity));
            sendFileButton = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedSendFile", activity));
            actionsPanel = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedActionsPanel", activity));
            arrowDown = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedArrowDown", activity));
            arrowUp = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedArrowUp", activity));
            sendMessageButton = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedSendMessage", activity));
            card = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedCard", activity));
            final ViewGroup container = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedContainer", activity));
            dotsButton = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedDots", activity));
            sendClipboardButton = itemView.findViewById(ResourceUtils.getViewId("deviceUnauthorizedSendClipboard", activity));
            // Opens the authorize/block/unblock menu anchored at the dots button.
            dotsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.showUnauthorizedMenu(view, device);
                }
            });
            // The delivered toast is shown before DeviceManager.sendPoke is called, so it appears
            // even if the send then throws.
            pokeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtils.showShortToast("\"" + AppUtils.getDeviceDisplayName(device) + "\" " + ResourceUtils.getString("poke_delivered", activity), activity);
                    DeviceManager.getInstance().sendPoke(device);
                }
            });
            // Opens the file browser for this device on AppContext's current activity, naming it
            // by the edited name unless that name is blank.
            sendFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity activity = AppContext.getInstance().getActivity();
                    final String deviceName2 = Strings.isBlank(device.getEditedName()) ? device.getName() : device.getEditedName();
                    FileBrowserLauncher.openFileBrowser(device.getId(), deviceName2, activity);
                }
            });
            // A long press opens the send-file type menu instead and consumes the event.
            sendFileButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    adapter.showSendFileMenu(view, device);
                    return true;
                }
            });
            // Hands the device to the main screen's messages content, with false as the second
            // argument, only when both exist; otherwise the tap does nothing.
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity activity = AppContext.getInstance().getActivity();
                    final MainScreen mainScreen = (MainScreen) AppContext.getInstance().getHandler();
                    if (mainScreen != null && mainScreen.getMessagesContent() != null) {
                        mainScreen.getMessagesContent().onDeviceSelected(device, false, activity);
                    }
                }
            });
            // Expands the row in place and records showActions, so the next bind keeps it
            // expanded.
            arrowDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionsPanel.setVisibility(View.VISIBLE);
                    dotsButton.setVisibility(View.VISIBLE);
                    arrowDown.setVisibility(View.GONE);
                    device.setShowActions(true);
                }
            });
            // Collapses the row in place and records the flag, so the next bind keeps it
            // collapsed.
            arrowUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionsPanel.setVisibility(View.GONE);
                    dotsButton.setVisibility(View.GONE);
                    arrowDown.setVisibility(View.VISIBLE);
                    device.setShowActions(false);
                }
            });
            // Tapping the name starts the authorize confirmation.
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.authorizeDevice(device);
                }
            });
            // A long press on the name opens the same send-file menu as the file button.
            nameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    adapter.showSendFileMenu(view, device);
                    return true;
                }
            });
            // Calls ClipboardController.sendPublic for this device with the adapter's activity.
            sendClipboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardController.getInstance().sendPublic(device, getOuter().activity);
                }
            });
        }

        /**
         * Returns the enclosing adapter, which the clipboard listener uses to reach its activity.
         */
        final UnauthorizedDeviceAdapter getOuter() {
            return UnauthorizedDeviceAdapter.this;
        }
    }

    /**
     * Handles the unauthorized-device menu for the device it was built with, matching item ids by
     * name through the adapter's activity.
     */
    class UnauthorizedMenuListener implements PopupMenu.OnMenuItemClickListener {
        private Device device;

        public UnauthorizedMenuListener(final Device device) {
            this.device = device;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (item.getItemId() == ResourceUtils.getViewId("menuActionAddToAuthorized", activity)) {
                authorizeDevice(device);
            }
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionBlock", activity)) {
                // The local flags are set before DeviceManager.ban. If ban throws, the error is
                // logged, the refresh is skipped, and the Device keeps its new flags.
                try {
                    // not show panel after refresh
                    device.setShowActions(false);
                    device.setBanned(true);
                    DeviceManager.getInstance().ban(device);
                    // Rebinding applies the banned layout built in onBindViewHolder.
                    notifyDataSetChanged();
                }
                catch (final Throwable t) {
                    Logger.logError(TAG, "onMenuItemClick", t);
                }
            }
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionUnblock", activity)) {
                // Unblocking restores the expanded state and calls DeviceManager.unban with the
                // id; errors are logged the same way.
                try {
                    // show panel after refresh
                    device.setShowActions(true);
                    device.setBanned(false);
                    DeviceManager.getInstance().unban(device.getId());
                    notifyDataSetChanged();
                }
                catch (final Throwable t) {
                    Logger.logError(TAG, "onMenuItemClick", t);
                }
            }
            else {
                // Unknown items return false, so the event is not consumed; every handled item
                // returns true below.
                return false;
            }
            return true;
        }
    }

    /**
     * Maps the chosen send-file item to a type string and opens FilesActivity for the device it
     * was built with.
     */
    class SendFileMenuListener implements PopupMenu.OnMenuItemClickListener {
        private Device device;

        public SendFileMenuListener(final Device device) {
            this.device = device;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // Items are checked in the order photo, music, video, document and downloads; any
            // other item returns false without starting anything.
            String type = null;
            if (item.getItemId() == ResourceUtils.getViewId("menuActionSendPhoto", activity)) {
                type = "photo";
            }
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendMusic", activity)) {
                type = "music";
            }
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendMovie", activity)) {
                type = "video";
            }
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendDocument", activity)) {
                type = "document";
            }
            else if (item.getItemId() == ResourceUtils.getViewId("menuActionSendDownloads", activity)) {
                type = "downloads";
            }
            else {
                return false;
            }
            // FilesActivity receives type, deviceId and deviceName. deviceName is the edited name,
            // or the plain name when Strings.isBlank reports the edited one blank.
            final Intent intent = new Intent(activity, FilesActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("deviceId", device.getId());
            final String deviceName2 = Strings.isBlank(device.getEditedName()) ? device.getName() : device.getEditedName();
            intent.putExtra("deviceName", deviceName2);
            activity.startActivity(intent);
            return true;
        }
    }
}
