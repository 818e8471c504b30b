/*
 * Shows a remote device's battery, disk and temperature readings and offers buttons that send
 * power, volume and media commands to it. onDelayedInit takes the Device from the hosting
 * DeviceActivity's tabs controller, looks up every view by name through ResourceUtils, attaches
 * the button handlers, and then decides which panels to show. Long presses on the power buttons
 * and taps handled in onButtonClick both end in sendRemoteControl, which sends a
 * RemoteControlMessage to the device's IP and port. The fields filled in onDelayedInit are read by
 * every later method, so it must run before any click or show method.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.files.FileTypes;
import app.protocol.messages.RemoteControlMessage;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.UiUtils;

import net.telrovex.device.Device;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

public final class DeviceInfoFragment extends BaseFragment {

    private final String logTag = DeviceInfoFragment.class.getName();

    /**
     * Set once in onDelayedInit from the tabs controller; every display and send method reads it.
     */
    private Device device;
    private View shutdownButton, sleepButton, hibernateButton, restartButton, lockButton, volumeDownButton,
            volumeOffButton, volumeUpButton, playButton, skipPreviousButton, skipNextButton;
    private ViewGroup batteryContainer, temperatureContainer;
    /**
     * Loaded once so that showDisk can reuse them for every disk slot instead of loading a
     * drawable per disk.
     */
    private Drawable storageIcon, sdStorageIcon, hardDiskIcon;

    @Override
    protected String getLayoutName() {
        return "activity_device_fragment_info";
    }

    @Override
    protected void onButtonClick(View button, String viewName) {
        // With no view given, the view is found by its name so that sendRemoteControl still has a
        // view to flash as feedback.
        if (button == null)
            button = getActivity().findViewById(ResourceUtils.getViewId(viewName, getActivity()));
        Constants.SystemCommand cmd;
        // Only the six volume and media names map to a command here; power actions come from
        // long-click listeners, and any other name returns without sending anything.
        if ("actionVolumeDown".equals(viewName)) {
            cmd = Constants.SystemCommand.VolumeDown;
        } else if ("actionVolumeUp".equals(viewName)) {
            cmd = Constants.SystemCommand.VolumeUp;
        } else if ("actionVolumeOff".equals(viewName)) {
            cmd = Constants.SystemCommand.VolumeOff;
        } else if ("actionPlay".equals(viewName)) {
            cmd = Constants.SystemCommand.PlayPause;
        } else if ("actionSkipPrevious".equals(viewName)) {
            cmd = Constants.SystemCommand.SkipPrev;
        } else if ("actionSkipNext".equals(viewName)) {
            cmd = Constants.SystemCommand.SkipNext;
        } else {
            return;
        }
        // For example, tapping actionVolumeUp sends the VolumeUp code and passes that button along
        // for the flash.
        sendRemoteControl(cmd.getCode(), button);
    }

    @Override
    public void onDelayedInit() {
        // The cast requires the fragment to be hosted by a DeviceActivity; the tabs controller
        // supplies the Device that every other method uses.
        device = ((DeviceActivity) getActivity()).getTabsController().getDevice();

        shutdownButton = getActivity().findViewById(ResourceUtils.getViewId("actionShutdown", getActivity()));
        // Power commands need a long press, so a single tap cannot shut down, sleep, hibernate,
        // restart or lock the device; returning true consumes the press.
        shutdownButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(final View view) {
                sendRemoteControl(Constants.SystemCommand.Shutdown.getCode(), view);
                return true;
            }
        });
        sleepButton = getActivity().findViewById(ResourceUtils.getViewId("actionSleep", getActivity()));
        sleepButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(final View view) {
                sendRemoteControl(Constants.SystemCommand.Sleep.getCode(), view);
                return true;
            }
        });
        hibernateButton = getActivity().findViewById(ResourceUtils.getViewId("actionHibernate", getActivity()));
        hibernateButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(final View view) {
                sendRemoteControl(Constants.SystemCommand.Hibernate.getCode(), view);
                return true;
            }
        });
        restartButton = getActivity().findViewById(ResourceUtils.getViewId("actionRestart", getActivity()));
        restartButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(final View view) {
                sendRemoteControl(Constants.SystemCommand.Restart.getCode(), view);
                return true;
            }
        });
        lockButton = getActivity().findViewById(ResourceUtils.getViewId("actionLock", getActivity()));
        lockButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(final View view) {
                sendRemoteControl(Constants.SystemCommand.Lock.getCode(), view);
                return true;
            }
        });
        // These six buttons are handled by view name in onButtonClick rather than by separate
        // listeners.
        volumeDownButton = getActivity().findViewById(ResourceUtils.getViewId("actionVolumeDown", getActivity()));
        bindClickListener(volumeDownButton);
        volumeOffButton = getActivity().findViewById(ResourceUtils.getViewId("actionVolumeOff", getActivity()));
        bindClickListener(volumeOffButton);
        volumeUpButton = getActivity().findViewById(ResourceUtils.getViewId("actionVolumeUp", getActivity()));
        bindClickListener(volumeUpButton);
        playButton = getActivity().findViewById(ResourceUtils.getViewId("actionPlay", getActivity()));
        bindClickListener(playButton);
        skipPreviousButton = getActivity().findViewById(ResourceUtils.getViewId("actionSkipPrevious", getActivity()));
        bindClickListener(skipPreviousButton);
        skipNextButton = getActivity().findViewById(ResourceUtils.getViewId("actionSkipNext", getActivity()));
        bindClickListener(skipNextButton);
        batteryContainer = (ViewGroup) getActivity().findViewById(ResourceUtils.getViewId("batteryContainer", getActivity()));
        temperatureContainer = (ViewGroup) getActivity().findViewById(ResourceUtils.getViewId("temperatureContainer", getActivity()));

        storageIcon = getActivity().getResources().getDrawable(ResourceUtils.getDrawableId("storage", getActivity()));
        sdStorageIcon = getActivity().getResources().getDrawable(ResourceUtils.getDrawableId("sd_storage", getActivity()));
        hardDiskIcon = getActivity().getResources().getDrawable(ResourceUtils.getDrawableId("harddisk", getActivity()));

        // Actions appear only when the device accepts remote control: devices that use the full
        // remote-control screen get one button that opens RemoteControlActivity with the device
        // id, and the others get the inline actions panel.
        if (device.isEnabledToReceiveRemoteControl()) {
            if (!DeviceUtils.usesRemoteControlScreen(device)) {
                showActionsPanel();
            } else {
                final View rcButtonView = getActivity().findViewById(ResourceUtils.getViewId("remoteControl", getActivity()));
                rcButtonView.setVisibility(View.VISIBLE);
                rcButtonView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), RemoteControlActivity.class);
                        i.putExtra("deviceId", device.getId());
                        getActivity().startActivity(i);
                    }
                });
            }
        }

        // The whole info panel is hidden only when all three readings are missing: battery below
        // 1, no disk names and temperature below 1. Otherwise each show method checks its own
        // reading, so battery 0 with temperature 40 shows the temperature but no battery.
        if ((device.getBatteryLevel() < 1)
                && ((device.getDisksName() == null) || device.getDisksName().isEmpty()) && (device.getTemperature() < 1)) {
            getActivity().findViewById(ResourceUtils.getViewId("infoPanel", getActivity())).setVisibility(View.GONE);
        } else {
            showBattery();
            showDisks();
            showTemperature();
        }

        // Registration comes last, so the tabs controller receives this tab only after its device
        // and views are set.
        registerWithActivity();
    }

    private void registerWithActivity() {
        DeviceTabsController controller = ((DeviceActivity) getActivity()).getTabsController();
        if (controller != null)
            controller.setInfoTab(this);
    }

    private void showBattery() {
        // Thresholds are strict, so levels on a boundary fall to the lower icon: 100 gives full,
        // 95 gives 90, 90 gives 80, 31 gives 30, and 30 or less gives 20.
        if (device.getBatteryLevel() > 0) {
            batteryContainer.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) getActivity().findViewById(ResourceUtils.getViewId("batteryIcon", getActivity()));
            Resources r = getActivity().getResources();
            int drawableId = 0;
            if (!device.isBatteryCharging()) {
                if (device.getBatteryLevel() == 100) {
                    drawableId = ResourceUtils.getDrawableId("battery_full", getActivity());
                } else if (device.getBatteryLevel() > 90) {
                    drawableId = ResourceUtils.getDrawableId("battery_90", getActivity());
                } else if (device.getBatteryLevel() > 80) {
                    drawableId = ResourceUtils.getDrawableId("battery_80", getActivity());
                } else if (device.getBatteryLevel() > 60) {
                    drawableId = ResourceUtils.getDrawableId("battery_60", getActivity());
                } else if (device.getBatteryLevel() > 50) {
                    drawableId = ResourceUtils.getDrawableId("battery_50", getActivity());
                } else if (device.getBatteryLevel() > 30) {
                    drawableId = ResourceUtils.getDrawableId("battery_30", getActivity());
                } else {
                    drawableId = ResourceUtils.getDrawableId("battery_20", getActivity());
                }
            } else {
                // The charging branch uses the same thresholds with the charging icon set.
                if (device.getBatteryLevel() == 100) {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_full", getActivity());
                } else if (device.getBatteryLevel() > 90) {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_90", getActivity());
                } else if (device.getBatteryLevel() > 80) {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_80", getActivity());
                } else if (device.getBatteryLevel() > 60) {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_60", getActivity());
                } else if (device.getBatteryLevel() > 50) {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_50", getActivity());
                } else if (device.getBatteryLevel() > 30) {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_30", getActivity());
                } else {
                    drawableId = ResourceUtils.getDrawableId("battery_charging_20", getActivity());
                }
            }
            icon.setImageDrawable(r.getDrawable(drawableId));
            TextView level = (TextView) getActivity().findViewById(ResourceUtils.getViewId("batteryLevel", getActivity()));
            // The level is rounded to a whole percent, so a reading of 87.6 is shown as 88%.
            level.setText(Math.round(device.getBatteryLevel()) + "%");
        }
    }

    private void showDisks() {
        // With no disk names nothing is shown, and the disk slots keep their layout visibility.
        if ((device.getDisksName() == null) || device.getDisksName().isEmpty())
            return;
        // The layout has slots for at most six disks
        for (int i = 0; (i < device.getDisksName().size()) && (i != 6); i++) {
            // A disk with a fill of 0 or less is skipped, so its slot is not made visible; list
            // position i fills the views numbered i + 1.
            if (device.getDisksFill().get(i) > 0) {
                // A failure for one disk, such as the fill or free-size list being shorter than
                // the name list, is only logged, so the remaining disks are still shown.
                try {
                    showDisk(i + 1, device.getDisksName().get(i), device.getDisksFill().get(i), device.getDisksFreeSize().get(i));
                } catch (Throwable e) {
                    Logger.logDetails(logTag, "setDisks", getContext(), "i=" + i, "i=" + i + ", device.getDisksName().get(i)=" + device.getDisksName().get(i));
                }
            }
        }
    }

    /**
     * index is 1-based and picks the views named disk<index>Container, Icon, Name, FreeSpaceSize
     * and FreeSpaceLevel; fill is the percentage used and size is the free size.
     */
    private void showDisk(int index, String name, int fill, long size) {
        ViewGroup dContainer = (ViewGroup) getActivity().findViewById(ResourceUtils.getViewId("disk" + index + "Container", getActivity()));
        ImageView dIcon = (ImageView) getActivity().findViewById(ResourceUtils.getViewId("disk" + index + "Icon", getActivity()));
        TextView dName = (TextView) getActivity().findViewById(ResourceUtils.getViewId("disk" + index + "Name", getActivity()));
        TextView dSize = (TextView) getActivity().findViewById(ResourceUtils.getViewId("disk" + index + "FreeSpaceSize", getActivity()));
        TextView dLevel = (TextView) getActivity().findViewById(ResourceUtils.getViewId("disk" + index + "FreeSpaceLevel", getActivity()));

        dContainer.setVisibility(View.VISIBLE);
        // The names INT and SDC get their own icons and hide the name label; any other name gets
        // the hard disk icon and shows the name as text.
        if ("INT".equals(name)) {
            dIcon.setImageDrawable(storageIcon);
            dName.setVisibility(View.GONE);
        } else if ("SDC".equals(name)) {
            dIcon.setImageDrawable(sdStorageIcon);
            dName.setVisibility(View.GONE);
        } else {
            dIcon.setImageDrawable(hardDiskIcon);
            dName.setText(name);
        }

        dSize.setText(FileTypes.formatSize(size));
        // The free percentage is the complement of fill, so a fill of 72 shows 28%.
        dLevel.setText((100 - fill) + "%");
    }

    private void showTemperature() {
        // A temperature unit setting of 0 shows Celsius; any other value converts through
        // AppUtils, so 40 °C is shown as 104°F.
        if (device.getTemperature() > 0) {
            temperatureContainer.setVisibility(View.VISIBLE);
            TextView temperature = (TextView) getActivity().findViewById(ResourceUtils.getViewId("temperature", getActivity()));
            if (SettingsManager2.getInstance().getSettings().getTemperatureUnit() == 0) {
                temperature.setText(Math.round((device.getTemperature())) + "°C");
            } else {
                temperature.setText(Math.round(AppUtils.celsiusToFahrenheit(device.getTemperature())) + "°F");
            }
        }
    }

    /**
     * The view flashes before the permission check, so the user gets feedback even when the
     * command is refused. The command is sent when the app is unlocked as a whole or this device
     * id is unlocked; otherwise the not-allowed message is posted to the UI thread. Any failure is
     * logged instead of reaching the click handler.
     */
    private void sendRemoteControl(final int code, final View view) {
        try {
            UiUtils.flashBackground(view, getActivity());
            if (DeviceUtils.isUnlocked() || DeviceUtils.isDeviceUnlocked(device.getId())) {
                AppUtils.sendBytes(new RemoteControlMessage(code, device.getId(), getActivity().getApplicationContext()).toBytes(), device.getId(), device.getIp(),
                        device.getPort());
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.showNotAllowedMessage(getActivity());
                    }
                });
            }
        } catch (Throwable e) {
            Logger.logException(logTag, "sendRemoteControl", e);
        }
    }

    /**
     * Volume buttons are shown whenever the panel is shown. Sleep and hibernate support shows all
     * three power buttons, while power support alone shows only shutdown. With neither, the method
     * returns early, so lock stays hidden and restart, play and skip are not made visible.
     */
    private void showActionsPanel() {
        getActivity().findViewById(ResourceUtils.getViewId("actionsPanel", getActivity())).setVisibility(View.VISIBLE);
        getActivity().findViewById(ResourceUtils.getViewId("actionsSeparator", getActivity())).setVisibility(View.VISIBLE);
        volumeDownButton.setVisibility(View.VISIBLE);
        volumeOffButton.setVisibility(View.VISIBLE);
        volumeUpButton.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.GONE);
        if (DeviceUtils.supportsSleepAndHibernate(device.getId())) {
            shutdownButton.setVisibility(View.VISIBLE);
            sleepButton.setVisibility(View.VISIBLE);
            hibernateButton.setVisibility(View.VISIBLE);
        } else if (DeviceUtils.supportsPowerActions(device.getId())) {
            shutdownButton.setVisibility(View.VISIBLE);
            sleepButton.setVisibility(View.GONE);
            hibernateButton.setVisibility(View.GONE);
        } else {
            return;
        }
        restartButton.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        skipPreviousButton.setVisibility(View.VISIBLE);
        skipNextButton.setVisibility(View.VISIBLE);
    }

}
