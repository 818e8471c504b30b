/*
 * Binds a list of devices into selectable list or grid rows for choosing share targets. The
 * current selection lives in one string of comma-wrapped device ids. onBindViewHolder reads that
 * string to color each row. The row click handlers in the view holder rewrite it, pass the new
 * value to ShareController.updateShareTitle and rebind every row. Icons and theme colors are
 * resolved once in the constructor and shared by all rows.
 */
package net.telrovex.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.util.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.telrovex.activity.ShareController;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

public final class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectAdapter.DeviceViewHolder> {
    private static final String TAG = "net.telrovex.device.a";
    /**
     * Read only in onCreateViewHolder, to pick which layout to inflate.
     */
    private int layoutType = 1; // 1 list, 2 grid
    private List<Device> data;
    /**
     * Lookups always search for ',id,', so the string must start and end with a comma; that way id
     * 'a1' cannot match inside ',xa1,'.
     */
    private String selectedKeys; // comma-wrapped device ids, e.g. ",id1,id2,"
    private ShareController listener;
    private Context context;
    private Drawable pcIcon;
    private Drawable androidIcon;
    private Drawable trustedIcon;
    private Drawable trustedOnlineIcon;
    private Drawable temporaryIcon;
    private Drawable allIcon;
    private Drawable allOnlineIcon;
    private int listItemBgColor;
    private int messageListBgColor;
    private int accentColor;
    private int textColor;
    private int selectedTextColor;
    private int onlineColor;
    private int offlineColor;
    private int bottomMargin;

    public DeviceSelectAdapter(final List<Device> data,
                               final String selectedKeys,
                               final ShareController listener,
                               final int layoutType,
                               final Context context) {
        this.data = data;
        this.listener = listener;
        this.context = context;
        this.selectedKeys = selectedKeys;
        this.layoutType = layoutType;
        // Each drawable is loaded once here, and the same instance is set on every row that needs
        // it.
        androidIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("device_android", context));
        pcIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("device_pc", context));
        trustedIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("devices_trusted", context));
        trustedOnlineIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("devices_trusted_online", context));
        temporaryIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("devices_temporary", context));
        allOnlineIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("devices_all_online", context));
        allIcon = context.getResources().getDrawable(ResourceUtils.getDrawableId("devices_all", context));
        // One TypedValue is reused for every attribute, so each color is copied out of
        // typedValue.data before the next resolveAttribute call overwrites it.
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(ResourceUtils.getAttrId("listItemBG", context), typedValue, true);
        listItemBgColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("messageListBG", context), typedValue, true);
        messageListBgColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("colorAccent", context), typedValue, true);
        accentColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("colorPrimary", context), typedValue, true);
        theme.resolveAttribute(ResourceUtils.getAttrId("textColor", context), typedValue, true);
        textColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("tabSelectedTextColor", context), typedValue, true);
        selectedTextColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("deviceOnline", context), typedValue, true);
        onlineColor = typedValue.data;
        theme.resolveAttribute(ResourceUtils.getAttrId("deviceOffline", context), typedValue, true);
        offlineColor = typedValue.data;
        // The margin scales 8 by the horizontal dpi over DisplayMetrics.DENSITY_DEFAULT (160): at
        // 320 dpi it is Math.round(2 * 8) = 16 pixels.
        final float densityDpi = context.getResources().getDisplayMetrics().xdpi;
        final int AUTHORIZED_DEVICE_MARGIN = Math.round((densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 8f);
        bottomMargin = AUTHORIZED_DEVICE_MARGIN;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int i) {
        final Device item = data.get(i);
        // Wrapping the id in commas matches the selectedKeys format, so only a whole id counts as
        // selected.
        final String key = "," + item.getId() + ",";
        holder.device = item;
        holder.nameView.setText(AppUtils.getDeviceDisplayName(item));
        // Rows without a deviceCard view skip margins. Among carded rows only the last gets
        // bottomMargin; the others are reset to zero because they may be reusing a former last
        // row.
        if (holder.card != null) {
            ((RecyclerView.LayoutParams) holder.card.getLayoutParams()).bottomMargin = i == data.size() - 1 ? bottomMargin : 0;
        }
        // Selected rows get the accent background and the selected text color, whatever their
        // layout.
        if (selectedKeys.contains(key)) {
            holder.container.setBackgroundColor(accentColor);
            holder.nameView.setTextColor(selectedTextColor);
        }
        else {
            // Unselected rows use the list item background when they have a card and the message
            // list background otherwise.
            if (holder.card != null) {
                holder.container.setBackgroundColor(listItemBgColor);
            }
            else {
                holder.container.setBackgroundColor(messageListBgColor);
            }
            holder.nameView.setTextColor(textColor);
        }
        // Ids shorter than five characters use the plain icon view. Longer ids use the circle
        // view, whose background shows online or offline. The unused view is hidden on every bind
        // because the holder may be recycled.
        if (item.getId().length() < 5) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.circleIconView.setVisibility(View.GONE);
            bindIcon(holder.iconView, item);
        }
        else {
            holder.iconView.setVisibility(View.GONE);
            holder.circleIconView.setVisibility(View.VISIBLE);
            bindIcon(holder.circleIconView, item);
            if (item.isOnline()) {
                holder.circleIconView.setCircleBackgroundColor(onlineColor);
            }
            else {
                holder.circleIconView.setCircleBackgroundColor(offlineColor);
            }
        }
        // On API levels below Lollipop the card's top margin is forced to zero.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (holder.card != null) {
                ((RecyclerView.LayoutParams) holder.card.getLayoutParams()).topMargin = 0;
            }
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = null;
        // Layout type 1 inflates the list row and 2 the grid row; both feed the same view holder.
        if (layoutType == 1) {
            layoutView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("devices_for_share", context), parent, false);
        }
        else if (layoutType == 2) {
            layoutView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("devices_for_share_grid", context), parent, false);
        }
        return new DeviceViewHolder(layoutView, context);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Compares the device id with the string form of each DeviceListFilter code in turn and sets
     * the icon for the first match. An id that matches none gets the Android icon when it is
     * shorter than 32 characters and the PC icon otherwise.
     */
    private void bindIcon(final ImageView iconView, final Device device) {
        if (String.valueOf(Constants.DeviceListFilter.AUTH.getCode()).equals(device.getId())) {
            iconView.setImageDrawable(trustedIcon);
        }
        else if (String.valueOf(Constants.DeviceListFilter.AUTH_ONLINE.getCode()).equals(device.getId())) {
            iconView.setImageDrawable(trustedOnlineIcon);
        }
        else if (String.valueOf(Constants.DeviceListFilter.NOT_AUTH.getCode()).equals(device.getId())) {
            iconView.setImageDrawable(temporaryIcon);
        }
        else if (String.valueOf(Constants.DeviceListFilter.ALL.getCode()).equals(device.getId())) {
            iconView.setImageDrawable(allOnlineIcon);
        }
        else if (String.valueOf(Constants.DeviceListFilter.ONLINE.getCode()).equals(device.getId())) {
            iconView.setImageDrawable(allIcon);
        }
        else {
            iconView.setImageDrawable(device.getId().length() < 32 ? androidIcon : pcIcon);
        }
    }

    /**
     * Holds one row's views and the device it currently shows; binding sets device, and the click
     * handlers read it at click time.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        CircleImageView circleIconView;
        ImageView iconView;
        TextView nameView;
        View container;
        Device device;
        CardView card;

        DeviceViewHolder(final View itemView, final Context context) {
            super(itemView);
            // A failed lookup or listener setup is logged with the item view's context instead of
            // being thrown, so the holder is still created.
            try {
                nameView = itemView.findViewById(ResourceUtils.getViewId("deviceName", context));
                container = itemView.findViewById(ResourceUtils.getViewId("deviceContainer", context));
                card = itemView.findViewById(ResourceUtils.getViewId("deviceCard", context));
                iconView = itemView.findViewById(ResourceUtils.getViewId("deviceImg", context));
                circleIconView = itemView.findViewById(ResourceUtils.getViewId("deviceImgCircle", context));
                // A tap adds this row's device to the selection or removes it.
                container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleSelection();
                    }
                });
                // A long press replaces the selection with this row's device alone, or clears it,
                // and consumes the event by returning true.
                container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        selectOnly();
                        return true;
                    }
                });
            }
            catch (final Throwable e) {
                Logger.logErrorWithContext(TAG, "constructor", itemView.getContext(), e);
            }
        }

        /**
         * Toggles membership by working on 'id,'. With selectedKeys ',a,b,', toggling b replaces
         * ',b,' with ',' to give ',a,'. Toggling c appends 'c,' to give ',a,b,c,', which relies on
         * the string already ending in a comma.
         */
        public void toggleSelection() {
            final String key = device.getId() + ",";
            if (selectedKeys.contains("," + key)) {
                selectedKeys = StringReplacer.replaceAll(selectedKeys, "," + key, ",");
            }
            else {
                selectedKeys = selectedKeys + key;
            }
            // An empty selection string is reset to a lone comma, so later appends keep the
            // leading comma.
            if (selectedKeys.length() == 0) {
                selectedKeys = ",";
            }
            // The listener receives the full comma-wrapped string after every change.
            listener.updateShareTitle(selectedKeys);
            // All rows are rebound because the highlight is computed in onBindViewHolder, not set
            // here.
            notifyDataSetChanged();
        }

        /**
         * If the device is already selected, the whole selection is cleared, other ids included:
         * with ',a,b,', a long press on a gives ',' while one on c gives ',c,'.
         */
        public void selectOnly() {
            final String key = device.getId() + ",";
            if (selectedKeys.contains("," + key)) {
                selectedKeys = ",";
            }
            else {
                selectedKeys = "," + key;
            }
            listener.updateShareTitle(selectedKeys);
            notifyDataSetChanged();
        }
    }
}
