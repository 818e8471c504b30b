/*
 * Builds the per-app notification settings list inside an activity and writes every change
 * straight back through NotificationSettingsManager.setAppSetting. init looks up the views, builds
 * the spinner labels and loads the app settings list. When that list is non-empty, init also
 * creates the inflater and calls refreshList. init must therefore run before refreshList or
 * onFilterChanged, which rely on the fields it fills. refreshList clears the container and calls
 * addAppRow for each app whose name matches the filter text. addAppRow inflates one row and wires
 * its switch, two spinners and per-device checkboxes to the settings of that app's package.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.ScratchBuffers;
import app.util.Strings;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Device;
import net.telrovex.notification.NotificationSettingsManager;
import net.telrovex.utils.AppUtils;

public final class NotificationSettingsHelper {
    private final String tag=NotificationSettingsHelper.class.getName();

    private Activity activity;
    private AppCompatEditText filterText;
    /**
     * Labels for the view_type spinner; index 0 is the default entry, which is saved as null.
     */
    private String[] viewTypeOptions;
    /**
     * Labels for the view_in_messages_type spinner: index 0 default, 1 yes, 2 no; the chosen index
     * is saved as a string.
     */
    private String[] yesNoOptions;
    private ViewGroup settingsContainer;
    /**
     * Each map holds app_package, app_name and app_status, optional view_type and
     * view_in_messages_type index strings, and a Boolean per device keyed by the device id.
     */
    private ArrayList<HashMap<String,Object>> appSettings;
    /**
     * Only assigned in init when there is at least one app setting.
     */
    private LayoutInflater inflater;

    public NotificationSettingsHelper(Activity activity) {
        super();
        this.activity=activity;
    }

    /**
     * Rebuilds every row from scratch, so the visible rows always follow the current filter text
     * and the loaded list.
     */
    private void refreshList() {
        boolean filter;
        settingsContainer.removeAllViews();
        String filterValue=filterText.getText().toString();
        // Filtering is a case-insensitive substring match, because both sides are upper-cased; for
        // example "mail" becomes "MAIL" and matches "Gmail". A blank filter shows every app.
        if (filter=!Strings.isBlank(filterValue)) filterValue=filterValue.toUpperCase();
        for (int i=0; i<appSettings.size(); i++) {
            final String appName=(String)appSettings.get(i).get("app_name");
            if (!filter || appName.toUpperCase().contains(filterValue))
                addAppRow(appSettings.get(i),settingsContainer,inflater,viewTypeOptions);
        }
    }

    private void addAppRow(HashMap<String,Object> settings,ViewGroup container,LayoutInflater inflater,String[] options) {
        final String packageName=(String)settings.get("app_package");
        int appLayout=ResourceUtils.getLayoutId("notification_setting_row",activity);
        inflater.inflate(appLayout,container,true);
        // With attachToRoot true, inflate returns the container and not the new row, so the row is
        // taken as the container's last child.
        ViewGroup appView=(ViewGroup)container.getChildAt(container.getChildCount()-1);
        CardView bckView=appView.findViewById(ResourceUtils.getViewId("notificationInContainer",appView.getContext()));
        // Below API 21 the card's top margin is set to 0.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)bckView.getLayoutParams();
            params.topMargin=0;
        }
        final SwitchCompat appSwitch=appView.findViewById(ResourceUtils.getViewId("notificationSettingAppSwitch",appView.getContext()));
        appSwitch.setText((String)settings.get("app_name"));
        appSwitch.setChecked((Boolean)settings.get("app_status"));
        final Spinner settingType=appView.findViewById(ResourceUtils.getViewId("notificationSettingType",appView.getContext()));
        settingType.setAdapter(new ArrayAdapter(appView.getContext(),ResourceUtils.getLayoutId("notification_spinner_item",appView.getContext()),options));
        // view_type is stored as the spinner index in string form. If it is missing, the spinner
        // stays on position 0, and any exception from parsing or selecting is swallowed.
        try {
            String value=(String) settings.get("view_type");
            if (value!=null) settingType.setSelection(Integer.parseInt(value));
        } catch (Throwable t) {
        }
        settingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 (default) is saved as null and other positions as their index; for
                // example, choosing the fourth entry at position 3 saves "3".
                String value=position==0?null:""+position;
                NotificationSettingsManager.getInstance().setAppSetting(packageName,"view_type",value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final Spinner settingViewInMessagesType=appView.findViewById(ResourceUtils.getViewId("notificationSettingViewInMessagesType",appView.getContext()));
        settingViewInMessagesType.setAdapter(new ArrayAdapter(appView.getContext(),ResourceUtils.getLayoutId("notification_spinner_item",appView.getContext()),yesNoOptions));
        try {
            String value = (String) settings.get("view_in_messages_type");
            if (value != null) settingViewInMessagesType.setSelection(Integer.parseInt(value));
        } catch (Throwable t) {
        }
        settingViewInMessagesType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike view_type, position 0 is saved here as "0" rather than null.
                String value=""+position;
                NotificationSettingsManager.getInstance().setAppSetting(packageName,"view_in_messages_type",value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final FlexboxLayout settingDevices=appView.findViewById(ResourceUtils.getViewId("notificationSettingDevices",appView.getContext()));
        final LinearLayout viewTypeContainer=appView.findViewById(ResourceUtils.getViewId("notificationSettingViewTypeContainer",appView.getContext()));
        final LinearLayout viewInMessagesTypeContainer=appView.findViewById(ResourceUtils.getViewId("notificationSettingViewInMessagesTypeContainer",appView.getContext()));
        // Turning the app switch off hides its view type, messages type and device areas, and
        // saves app_status as a Boolean.
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int visibility=isChecked?View.VISIBLE:View.GONE;
                viewTypeContainer.setVisibility(visibility);
                viewInMessagesTypeContainer.setVisibility(visibility);
                settingDevices.setVisibility(visibility);
                NotificationSettingsManager.getInstance().setAppSetting(packageName,"app_status",isChecked);
            }
        });
        // Only the checked case is applied here, so an unchecked row keeps the visibility its
        // layout declares.
        if (appSwitch.isChecked()) {
            viewTypeContainer.setVisibility(View.VISIBLE);
            viewInMessagesTypeContainer.setVisibility(View.VISIBLE);
            settingDevices.setVisibility(View.VISIBLE);
        }
        // The authorized devices are read while holding the monitor of the shared primary scratch
        // buffer. This serializes the read with any other code that locks the same object.
        synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
            ArrayList<Device> devices=DeviceManager.getInstance().getAuthorizedDevices();
            for (int j=0; j<devices.size(); j++) {
                final Device device=devices.get(j);
                // Only devices that receive notifications get a checkbox in the row.
                if (device.isReceiveNotifications()) {
                    int deviceLayout=ResourceUtils.getLayoutId("notification_setting_device",activity);
                    inflater.inflate(deviceLayout, settingDevices, true);
                    // This uses the same last-child lookup as for the row, so the device layout's
                    // root view must be a CheckBox.
                    CheckBox deviceSwitch = (CheckBox) settingDevices.getChildAt(settingDevices.getChildCount() - 1);
                    deviceSwitch.setText(AppUtils.getDeviceName(device));
                    // A device with no stored entry counts as enabled; a stored Boolean under its
                    // id overrides that.
                    if (settings.get(device.getId())==null)
                        deviceSwitch.setChecked(true);
                    else
                        deviceSwitch.setChecked((Boolean) settings.get(device.getId()));
                    deviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The per-device choice is saved under the device id itself as the
                            // setting key.
                            NotificationSettingsManager.getInstance().setAppSetting(packageName,device.getId(),isChecked);
                        }
                    });
                }
            }
        }
    }

    /**
     * Triggered from the filter field's editor action set up in init.
     */
    public void onFilterChanged() {
        refreshList();
    }

    /**
     * Any failure during setup is logged and not rethrown, which can leave the screen only partly
     * initialized.
     */
    public void init() {
        try {
            final View filterContainer=activity.findViewById(ResourceUtils.getViewId("notificationInFilterContainer",activity));
            final View emptyView=activity.findViewById(ResourceUtils.getViewId("notificationsSettingsEmpty",activity));
            filterText=activity.findViewById(ResourceUtils.getViewId("notificationInFilterText",activity));
            viewTypeOptions=new String[] {
                ResourceUtils.getString("settings_notifications_view_type_default",activity),
                ResourceUtils.getString("settings_notifications_view_type_toast",activity),
                ResourceUtils.getString("settings_notifications_view_type_notification",activity),
                ResourceUtils.getString("settings_notifications_view_type_popup",activity),
            };
            yesNoOptions=new String[] {
                ResourceUtils.getString("settings_notifications_view_type_default",activity),
                ResourceUtils.getString("yes",activity),
                ResourceUtils.getString("no",activity)
            };
            settingsContainer=activity.findViewById(ResourceUtils.getViewId("notificationsSettingsContainer",activity));
            appSettings=NotificationSettingsManager.getInstance().getAppSettingsList();
            // With no settings, the empty view is shown and no rows are built; the filter listener
            // below is still attached in both cases.
            if (appSettings.size()>0) {
                filterContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                settingsContainer.setVisibility(View.VISIBLE);
                inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                refreshList();
            } else {
                filterContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean onEnter;

                    // When a key event is present, an IME Done action or an Enter key-down applies
                    // the filter. Without an event, only the Next action does. Returning true
                    // consumes the action.
                    if (event!=null) onEnter=actionId==EditorInfo.IME_ACTION_DONE ||
                            (event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN);
                    else onEnter=actionId==EditorInfo.IME_ACTION_NEXT;
                    if (onEnter) {
                        AppUtils.hideKeyboard(activity);
                        onFilterChanged();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Throwable t) {
            Logger.error(tag,"init",t);
        }
    }

}
