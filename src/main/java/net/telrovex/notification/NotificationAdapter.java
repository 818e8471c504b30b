package net.telrovex.notification;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.files.TaggedFile;
import app.ui.ResourceUtils;
import app.util.Logger;

import java.io.File;
import java.util.List;

/**
 * Rows of the outgoing-notifications tab: one installed app each (a TaggedFile whose tag is the
 * app name and whose label is the package), with a switch that turns forwarding of that app's
 * notifications to other devices on or off (NotificationDispatcher, keyed by package).
 */
public final class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.AppViewHolder> {

    private final String logTag = NotificationAdapter.class.getName();

    private List<File> items;
    private final Activity activity;

    public NotificationAdapter(List<File> items, Activity activity) {
        super();
        this.items = items;
        this.activity = activity;
    }

    public void setItems(List<File> items) {
        this.items = items;
    }

    class AppViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package of the app the row shows; reassigned on every bind, so the listener made once
         * per holder acts on the current app.
         */
        String packageName;
        ImageView icon;
        TextView name;
        TextView packageView;
        SwitchCompat enabled;
        /**
         * Set while bind changes the switch, so that only the user's changes are saved.
         */
        boolean binding;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ResourceUtils.getViewId("notificationAppIcon", activity));
            name = itemView.findViewById(ResourceUtils.getViewId("notificationAppName", activity));
            packageView = itemView.findViewById(ResourceUtils.getViewId("notificationAppPackage", activity));
            enabled = itemView.findViewById(ResourceUtils.getViewId("notificationAppSwitch", activity));
            enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!binding && packageName != null) {
                        NotificationDispatcher.getInstance().setNotificationEnabled(packageName, isChecked);
                    }
                }
            });
            // A tap anywhere on the row toggles the switch.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enabled.toggle();
                }
            });
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("notification_app_row", activity), parent, false);
        return new AppViewHolder(row);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        TaggedFile app = (TaggedFile) items.get(position);
        holder.packageName = app.getLabel();
        holder.name.setText(app.getTag());
        if (holder.packageView != null) {
            holder.packageView.setText(app.getLabel());
        }
        Drawable appIcon = null;
        try {
            appIcon = activity.getPackageManager().getApplicationIcon(app.getLabel());
        } catch (Throwable e) {
            Logger.error(logTag, "onBindViewHolder", e);
        }
        holder.icon.setImageDrawable(appIcon);
        holder.binding = true;
        holder.enabled.setChecked(NotificationDispatcher.getInstance().isNotificationEnabled(app.getLabel()));
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
