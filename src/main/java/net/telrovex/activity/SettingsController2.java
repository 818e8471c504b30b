/*
 * Binds a settings screen's views to the shared Setting object held by SettingsManager2, and turns
 * each user change into a stored value. bind(Activity) looks up every view by resource name
 * through ResourceUtils, fills it from the stored setting, and then attaches a listener that
 * writes the change back and usually saves it at once. Several listeners also act on other
 * components: the hotspot, the network scanner, the keep-alive service, the clipboard overlay
 * window and activity aliases that can be enabled or disabled. Language, theme and dark-theme
 * changes finish the activities held by AppContext and recreate this one. enableHotspot and
 * disableHotspot may be called from any thread, but they do nothing until bind has stored the
 * activity.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import net.telrovex.clipboard.ClipboardController;
import net.telrovex.contact.ContactResolver;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.network.ConnectionServer;
import net.telrovex.network.HotspotManager;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.MyTheme;
import net.telrovex.theme.ThemeAdapter;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.utils.MyLanguage;

public final class SettingsController2 {
    /**
     * Tag passed to Logger for the errors caught in enableHotspot, disableHotspot and the
     * messages-from-all listener; it holds the fully qualified class name.
     */
    private final String logTag = SettingsController2.class.getName();
    private View settingsLayout;
    private EditText deviceNameText;
    private EditText hotspotNameText;
    private SwitchCompat hotspotHiddenSwitch;
    private SwitchCompat visibleFromAuthorizedSwitch;
    private SwitchCompat visibleFromUnauthorizedSwitch;
    private SwitchCompat followDeviceDarkThemeSwitch;
    private SwitchCompat ignoreDefaultDeviceSwitch;
    private SwitchCompat soundNotificationsSwitch;
    private SwitchCompat notificationsSwitch;
    private SwitchCompat notificationsFromNoneSwitch;
    private SwitchCompat notificationsToAllSwitch;
    private SwitchCompat soundPokesSwitch;
    private SwitchCompat soundMessagesSwitch;
    private SwitchCompat soundFilesSwitch;
    private SwitchCompat pokesAuthorizedSwitch;
    private SwitchCompat pokesUnauthorizedSwitch;
    private SwitchCompat messagesToAllSwitch;
    private SwitchCompat messagesFromAllSwitch;
    private SwitchCompat autoDeleteMissingFilesSwitch;
    private SwitchCompat filesFromAllSwitch;
    private SwitchCompat saveFilesByTypeSwitch;
    private SwitchCompat clipboardPromptSendAuthorizedSwitch;
    private SwitchCompat clipboardPromptSendUnauthorizedSwitch;
    private SwitchCompat clipboardAlwaysRejectUnauthorizedSwitch;
    private SwitchCompat clipboardAutoClosePopupSwitch;
    private SwitchCompat clipboardEnableInternalSwitch;
    private SwitchCompat clipboardSystemAlertWindowSwitch;
    private SwitchCompat clipboardUseOnlyInternalSwitch;
    private SwitchCompat keepAliveNotificationSwitch;
    private SwitchCompat keepAliveForegroundSwitch;
    /**
     * Reached from other threads through enableHotspot and disableHotspot, which post their
     * changes to the UI thread rather than touching the switch directly.
     */
    private SwitchCompat wifiHotspotSwitch;
    /**
     * Assigned at the start of bind and used by every listener, dialog and helper below; while it
     * is still null, enableHotspot and disableHotspot skip their work.
     */
    private Activity activity;
    private EditText directInternetPortText;
    /**
     * Looked up in bind and always set to GONE there, so the phone number field inside it is never
     * shown.
     */
    private ViewGroup phoneNumberContainer;
    private EditText phoneNumberText;
    private SwitchCompat hideFileBrowserIconSwitch;
    private SwitchCompat hideTabTitleSwitch;
    private SwitchCompat startOnBootSwitch;
    private RadioGroup temperatureUnitGroup;
    private SwitchCompat notificationsShowInMessagesSwitch;
    private SwitchCompat notificationsMyShowInMessagesSwitch;
    private Spinner receivedNotificationsSpinner;

    private Spinner languageSpinner;

    /**
     * Rebuilt on every bind in the same order as ThemeUtils.ids, so a spinner position is also an
     * index into this list and into ThemeUtils.primaryColors.
     */
    private List<MyTheme> themes;
    private Spinner themeSpinner;

    /**
     * Renders the themes list in themeSpinner; it is created with the spinner id and the theme id
     * stored when bind ran.
     */
    private ThemeAdapter themeAdapter;

    /**
     * Hidden by bind on every API level, while the switch inside it is still bound to its setting.
     */
    private ViewGroup clipboardSystemAlertWindowContainer;

    private TextView defaultFolderPathText;
    private TextView defaultFolderPhotoPathText;
    private TextView defaultFolderVideoPathText;
    private TextView defaultFolderAudioPathText;
    private TextView defaultFolderDocumentPathText;

    private TextView appVersionText;
    private TextView copyrightText;

    /**
     * Visible only from API 23, where the internal clipboard copy and paste activities can be
     * enabled.
     */
    private ViewGroup clipboardEnableInternalContainer;

    /**
     * Assigned each time updateClipboardInternalVisibility runs rather than in the main body of
     * bind.
     */
    private ViewGroup clipboardUseOnlyInternalContainer;

    /**
     * Shown only on API levels above 28, that is, API 29 and later.
     */
    private ViewGroup followDeviceDarkThemeContainer;

    /**
     * Holds the hotspot data rows, shown only below API 24.
     */
    private ViewGroup wifiHotspotDataContainer;


    private SwitchCompat hotspotOpenSwitch;
    private ViewGroup hotspotPassphraseRow;
    private EditText hotspotPassphraseText;
    private  SwitchCompat hotspotOpenAndroidSettingsSwitch;

    /**
     * Shows an info dialog whose message is the string resource named by infoMessage, with an
     * empty title and the info icon. The positive button, labelled from the read_more resource,
     * opens a help page in the browser, while the negative button only closes the dialog. Callers
     * pass resource names, such as the overlay-permission warnings used by the notifications
     * spinner and the clipboard window switch.
     */
    private void showInfoDialog(String infoMessage) {
        // The dialog theme comes from ThemeUtils, so the dialog follows the app's current light or
        // dark theme instead of the platform default.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity)).setTitle("")
                .setMessage(ResourceUtils.getString(infoMessage, activity)).setPositiveButton(ResourceUtils.getString(
                                "read_more", activity),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any failure while opening the page is caught and dropped, so a
                                // tap on the button cannot crash the settings screen.
                                try {
                                    AppUtils.openUrl("http://product.example/faq.html?18",
                                            activity);
                                } catch (Throwable ex) {

                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.show();
    }

    /**
     * Replaces any listener on wifiHotspotSwitch with one that calls HotspotManager.enable or
     * disable for each change. The call runs on a new thread each time, so the UI thread does not
     * wait for the hotspot to change state. enableHotspot and disableHotspot use this after a
     * silent change to give the switch a listener again.
     */
    private void setHotspotToggleListener() {
        wifiHotspotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                (new Thread() {
                    @Override public void run() {
                        if (isChecked) {
                            HotspotManager.enable(activity);
                        } else {
                            HotspotManager.disable(activity);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * One instance serves as both the touch listener and the item-selected listener of
     * languageSpinner, so the flag set in onTouch is the same one read in onItemSelected.
     */
    private class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

        // Only selections made by the user touching the spinner are applied
        boolean spinnerTouched = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selection made by setSelection in bind is reported with the flag still false and
            // is ignored. A touch sets the flag and this branch clears it again, so each touch
            // applies at most one selection.
            if (spinnerTouched) {
                spinnerTouched = false;
                // The language code and the user flag are written to the shared Setting and saved
                // together before any activity is finished or recreated.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                // Position indexes MyLanguage.code, the same order as the MyLanguage.name array
                // that fills the adapter; for example, position 2 stores code[2].
                mySetting.setLanguage(MyLanguage.code[position]);
                mySetting.setLanguageSetByUser(true);
                settingsManager.save();
                // The locale goes to the main activity's application context and device names are
                // rebuilt while that activity still exists, before finishSettingsActivities
                // finishes it. With no main activity registered in AppContext, both steps are
                // skipped.
                if (AppContext.getInstance().getActivity() != null) {
                    MyLanguage.set(AppContext.getInstance().getActivity().getApplicationContext());
                    DeviceManager.getInstance().refreshDeviceNames();
                }
                finishSettingsActivities();
                // The locale is then set on this activity and it recreates itself, so its views
                // are inflated again with strings in the newly chosen language.
                MyLanguage.set(activity);
                activity.recreate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            spinnerTouched = true;
            // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
            // as usual after the flag is set.
            return false;
        }
    }

    /**
     * Touch-gated listener for themeSpinner. Free themes are applied at once, while paid ones are
     * applied only when ThemeUtils.isPro reports the pro version; otherwise a purchase dialog is
     * offered and the stored theme stays as it was.
     */
    private class ThemeSpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

        // Only selections made by the user touching the spinner are applied
        boolean spinnerTouched = false;

        /**
         * Saves the theme id. Then the other activities are finished, device names refreshed and
         * the theme applied to the application context before this activity recreates itself with
         * the new theme.
         */
        private void applyTheme(MyTheme selectedTheme) {
            SettingsManager2 settingsManager = SettingsManager2.getInstance();
            settingsManager.getSetting().setTheme(selectedTheme.getId());
            // The id is saved before ThemeUtils.apply and recreate run, so both of those steps
            // already find the new theme id in the setting.
            settingsManager.save();

            finishSettingsActivities();
            DeviceManager.getInstance().refreshDeviceNames();
            ThemeUtils.apply(activity.getApplicationContext());
            activity.recreate();
        }

        /**
         * Offers three choices: the buy button opens the store listing through a market link, the
         * negative button does nothing beyond closing, and the preview button opens a web page
         * that shows the theme.
         */
        private void showBuyBlackThemeDialog() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                    .setTitle(ResourceUtils.getString("settings_buy_black_theme_title", activity)).setMessage(ResourceUtils.getString(
                                    "settings_buy_black_theme_text", activity))
                    .setPositiveButton(ResourceUtils.getString(
                                    "settings_buy_black_theme_button_buy", activity),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Uri uri = Uri.parse(
                                                "market://details?id=net.telrovex.pro");
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                uri);

                                        // The intent is started only when some installed activity
                                        // resolves the market link; with none, the tap does
                                        // nothing instead of raising ActivityNotFoundException.
                                        if (activity.getPackageManager()
                                                .queryIntentActivities(intent, 0)
                                                .size() > 0) {
                                            activity.startActivity(intent);
                                        }
                                    } catch (Throwable ex) {

                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setNeutralButton(
                            ResourceUtils.getString("settings_buy_black_theme_button_preview",
                                    activity), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openUrl("http://product.example/themes.html#bt",
                                            activity);
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_info);
            dialogBuilder.show();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (spinnerTouched) {
                spinnerTouched = false;
                // The position maps straight into themes, which bind built in ThemeUtils.ids
                // order, so index 0 is the first id.
                MyTheme selectedTheme = themes.get(position);

                // Example: choosing a paid theme without pro shows the purchase dialog and leaves
                // the saved theme unchanged, whereas a free theme is applied whatever the pro
                // state is.
                if (ThemeUtils.isPaidTheme(selectedTheme.getId())) {
                    if (ThemeUtils.isPro(activity)) {
                        applyTheme(selectedTheme);
                    } else {
                        showBuyBlackThemeDialog();
                    }
                } else {
                    applyTheme(selectedTheme);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            spinnerTouched = true;
            // As in the language listener, returning false keeps the spinner's normal touch
            // handling so its dropdown still opens.
            return false;
        }
    }

    /**
     * Unchecks wifiHotspotSwitch from any thread by posting the change to the UI thread. With
     * noListeners true the listener is removed first, so only the switch changes and no hotspot
     * call runs, and setHotspotToggleListener then installs a fresh listener. With false, the
     * listener already on the switch runs whenever the state actually changes, just as for a user
     * toggle; unchecking an already unchecked switch runs nothing.
     */
    public void disableHotspot(final boolean noListeners) {
        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped while the switch has not been looked up yet, which is the case
                        // until bind reaches it.
                        if (wifiHotspotSwitch != null) {
                            if (noListeners) wifiHotspotSwitch.setOnCheckedChangeListener(null);
                            wifiHotspotSwitch.setChecked(false);
                            if (noListeners) setHotspotToggleListener();
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            // Only errors from posting the runnable are logged here; the runnable itself runs
            // later on the UI thread, outside this try block.
            Logger.error(logTag, "disableHotspot", ex);
        }
    }

    /**
     * Mirror of disableHotspot that checks the switch instead. The same noListeners rule decides
     * whether a hotspot listener reacts to the change; for example, enableHotspot(true) on an
     * unchecked switch only shows it as on.
     */
    public void enableHotspot(final boolean noListeners) {
        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (wifiHotspotSwitch != null) {
                            if (noListeners) wifiHotspotSwitch.setOnCheckedChangeListener(null);
                            wifiHotspotSwitch.setChecked(true);
                            if (noListeners) setHotspotToggleListener();
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            Logger.error(logTag, "enableHotspot", ex);
        }
    }

    /**
     * Needs an activity whose layout holds every view id looked up below, since each findViewById
     * result is used without a null check. Each switch and text field gets its stored value before
     * its listener is attached, so filling it in does not save anything. The order matters in a
     * few places: updateClipboardInternalVisibility and updateKeepAliveNotificationVisibility run
     * only after the views they read are assigned.
     */
    public void bind(final Activity a) {
        activity = a;
        settingsLayout = activity.findViewById(ResourceUtils.getViewId(
                "settingsLayout", activity));
        // If the root layout is focusable, focus moves to it here, so no text field below holds
        // focus when the screen first opens.
        settingsLayout.requestFocus();

        // Used only for the initial values; every listener fetches the current Setting again when
        // it runs, instead of relying on this one.
        final Setting mySetting = SettingsManager2.getInstance().getSetting();

        deviceNameText = (EditText) activity.findViewById(ResourceUtils.getViewId(
                "deviceNameText",
                activity));
        // The name field shows the device record kept by DeviceManager2, which is stored apart
        // from Setting.
        MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();
        deviceNameText.setText(myDevice.getName());
        deviceNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke: the trimmed text becomes the device name and is saved
                // unless it is blank, so clearing the field keeps the last non-blank name.
                // Example: typing "Desk " stores "Desk", and deleting every character afterwards
                // stores nothing more.
                MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();
                String deviceName = deviceNameText.getText().toString().trim();

                if (!Strings.isBlank(deviceName)) {
                    myDevice.setName(deviceName);
                    DeviceManager2.getInstance().save();

                    // After saving, the drawer's device name is refreshed when AppContext holds a
                    // handler, which is cast to MainScreen for this.
                    MainScreen mainScreen
                            = (MainScreen) AppContext.getInstance().getHandler();
                    if (mainScreen != null) mainScreen.getDrawerModel().refreshDeviceName();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phoneNumberContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("phoneNumberContainer",
                activity));

        // The phone number row stays hidden whatever the check returns
        DeviceUtils.isPro();
        phoneNumberContainer.setVisibility(View.GONE);

        phoneNumberText = (EditText) activity.findViewById(ResourceUtils.getViewId("phoneNumberText",
                activity));
        phoneNumberText.setText(mySetting.getPhoneNumber());
        phoneNumberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change, including an emptied field, is trimmed, passed through
                // ContactResolver.normalizePhoneNumber and saved, even though the row holding the
                // field is hidden.
                Setting mySetting = SettingsManager2.getInstance().getSetting();
                String phone = phoneNumberText.getText().toString().trim();

                if (phone != null) {
                    mySetting.setPhoneNumber(ContactResolver.normalizePhoneNumber(phone));
                    SettingsManager2.getInstance().save();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        directInternetPortText = (EditText) activity.findViewById(ResourceUtils.getViewId("directInternetPortText",
                activity));

        // The stored int is shown through string concatenation; for example, 8080 becomes the text
        // "8080".
        directInternetPortText.setText("" + mySetting.getDirectInternetConnectionPort());

        directInternetPortText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that fails to parse, such as "80a" or an empty field, leaves port at 0, and
                // 0 is replaced with the port ConnectionServer currently reports. Example: "9000"
                // stores 9000, while clearing the field stores the server's current port.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = SettingsManager2.getInstance().getSetting();

                int port = 0;

                try {
                    port = Integer.parseInt(directInternetPortText.getText().toString().trim());
                } catch (Throwable ex) {

                }

                if (port == 0) {
                    port = ConnectionServer.getInstance().getPort();
                }

                mySetting.setDirectInternetConnectionPort(port);
                settingsManager.save();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        visibleFromAuthorizedSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                "visibleFromAuthorized",
                activity));
        visibleFromAuthorizedSwitch.setChecked(mySetting.isVisibleFromAuthorized());
        visibleFromAuthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning visibility on saves first and then starts NetworkScanner; turning it off
                // only saves and leaves the scanner as it is.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setVisibleFromAuthorized(isChecked);
                settingsManager.save();

                if (isChecked) {
                    NetworkScanner.getInstance().start();
                }
            }
        });

        visibleFromUnauthorizedSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "visibleFromUnauthorized",
                activity));
        visibleFromUnauthorizedSwitch.setChecked(mySetting.isVisibleFromUnauthorized());
        visibleFromUnauthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the authorized switch: save, then start the scanner only when
                // switched on.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setVisibleFromUnauthorized(isChecked);
                settingsManager.save();

                if (isChecked) {
                    NetworkScanner.getInstance().start();
                }
            }
        });

        ignoreDefaultDeviceSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("ignoreDefaultDevice",
                activity));
        ignoreDefaultDeviceSwitch.setChecked(mySetting.isIgnoreDefaultDevice());
        ignoreDefaultDeviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This and the following sound, poke, auto-delete and files switches each write
                // one boolean to Setting and save it, with no other effect.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setIgnoreDefaultDevice(isChecked);
                settingsManager.save();
            }
        });

        soundNotificationsSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("soundNotifications",
                activity));
        soundNotificationsSwitch.setChecked(mySetting.isSoundNotifications());
        soundNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setSoundNotifications(isChecked);
                settingsManager.save();
            }
        });

        soundPokesSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("soundPokes",
                activity));
        soundPokesSwitch.setChecked(mySetting.isSoundPokes());
        soundPokesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setSoundPokes(isChecked);
                settingsManager.save();
            }
        });

        soundMessagesSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("soundMessages",
                activity));
        soundMessagesSwitch.setChecked(mySetting.isSoundMessages());
        soundMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setSoundMessages(isChecked);
                settingsManager.save();
            }
        });

        soundFilesSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("soundFiles",
                activity));
        soundFilesSwitch.setChecked(mySetting.isSoundFiles());
        soundFilesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setSoundFiles(isChecked);
                settingsManager.save();
            }
        });

        pokesAuthorizedSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("pokesAuthorized",
                activity));
        pokesAuthorizedSwitch.setChecked(mySetting.isPokesAuthorized());
        pokesAuthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setPokesAuthorized(isChecked);
                settingsManager.save();
            }
        });

        pokesUnauthorizedSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("pokesUnauthorized",
                activity));
        pokesUnauthorizedSwitch.setChecked(mySetting.isPokesUnauthorized());
        pokesUnauthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setPokesUnauthorized(isChecked);
                settingsManager.save();
            }
        });

        messagesToAllSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("messagesToAllSwitch",
                activity));
        messagesToAllSwitch.setChecked(mySetting.isMessagesToAll());
        messagesToAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setMessagesToAll(isChecked);
                settingsManager.save();
                // Visible devices are updated after the save, with the new switch state passed
                // along.
                DeviceManager.getInstance().updateVisibleDevices(isChecked);
            }
        });

        messagesFromAllSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("messagesFromAllSwitch",
                activity));
        messagesFromAllSwitch.setChecked(mySetting.isMessagesFromAll());
        messagesFromAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setMessagesFromAll(isChecked);
                settingsManager.save();
                // Only enabling triggers sendMeMessages; a failure there is logged and the setting
                // stays saved as on.
                if (isChecked) {
                    try {
                        DeviceManager.getInstance().sendMeMessages();
                    } catch (Throwable ex) {
                        Logger.error(logTag,
                                "init",
                                ex);
                    }
                }
            }
        });

        autoDeleteMissingFilesSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("messagesAutoDeleteMissingFiles",
                activity));
        autoDeleteMissingFilesSwitch.setChecked(mySetting.isAutoDeleteMissingFiles());
        autoDeleteMissingFilesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setAutoDeleteMissingFiles(isChecked);
                settingsManager.save();
            }
        });

        filesFromAllSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("filesFromAllSwitch", activity));
        filesFromAllSwitch.setChecked(mySetting.isFilesFromAll());
        filesFromAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setFilesFromAll(isChecked);
                settingsManager.save();
            }
        });

        notificationsSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("notifications",
                activity));
        notificationsSwitch.setChecked(mySetting.isNotifications());
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Like the two notification switches after it, this only stores the boolean and
                // saves it.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setNotifications(isChecked);
                settingsManager.save();
            }
        });

        notificationsFromNoneSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("notificationsFormNoneSwitch",
                activity));
        notificationsFromNoneSwitch.setChecked(mySetting.isNotificationsFromNone());
        notificationsFromNoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setNotificationsFromNone(
                        isChecked);
                settingsManager.save();
            }
        });

        notificationsToAllSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("notificationsToAllSwitch",
                activity));
        notificationsToAllSwitch.setChecked(mySetting.isNotificationsToAll());
        notificationsToAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setNotificationsToAll(isChecked);
                settingsManager.save();
            }
        });

        notificationsShowInMessagesSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("notificationsShowInMessages",
                activity));
        notificationsShowInMessagesSwitch.setChecked(mySetting.isNotificationsShowInMessages());
        notificationsShowInMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();

                // Pro gate: without pro the stored value is forced to false and the switch
                // unchecked, and the pro dialog appears only when the user tried to turn it on.
                // CompoundButton does not call its listener from a nested setChecked while it is
                // already notifying, so unchecking here does not re-enter this method. The setting
                // is saved in every case.
                if (!DeviceUtils.isPro()) {
                    mySetting.setNotificationsShowInMessages(false);
                    notificationsShowInMessagesSwitch.setChecked(false);

                    if (isChecked) {
                        AppUtils.showProDialog(activity);
                    }
                } else {
                    mySetting.setNotificationsShowInMessages(isChecked);
                }

                settingsManager.save();
            }
        });

        notificationsMyShowInMessagesSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                "notificationsMyShowInMessages", activity));

        notificationsMyShowInMessagesSwitch.setChecked(mySetting.isNotificationsMyShowInMessages());
        notificationsMyShowInMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();

                // Same pro gate as the previous switch, applied to the
                // notificationsMyShowInMessages setting.
                if (!DeviceUtils.isPro()) {
                    mySetting.setNotificationsMyShowInMessages(false);
                    notificationsMyShowInMessagesSwitch.setChecked(false);

                    if (isChecked) {
                        AppUtils.showProDialog(activity);
                    }
                } else {
                    mySetting.setNotificationsMyShowInMessages(isChecked);
                }

                settingsManager.save();
            }
        });

        wifiHotspotDataContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("wifiHotspotDataContainer",
                activity));

        // The hotspot data rows are visible only below API 24 and hidden from API 24 on.
        if (Build.VERSION.SDK_INT < 24) {
            wifiHotspotDataContainer.setVisibility(View.VISIBLE);
        } else {
            wifiHotspotDataContainer.setVisibility(View.GONE);
        }

        wifiHotspotSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("wifiHotspotSwitch",
                activity));
        wifiHotspotSwitch.setChecked(HotspotManager.isEnabled(activity));
        wifiHotspotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Permission is checked on the UI thread; with it, the hotspot call runs on a new
                // thread, using the API 26 variants from API 26 on. Example: on API 28, switching
                // on calls HotspotManager.enableApi26.
                if (HotspotManager.hasPermission(activity)) {
                    (new Thread() {
                        @Override
                        public void run() {
                            if (isChecked) {
                                if (Build.VERSION.SDK_INT >= 26) {
                                    HotspotManager.enableApi26(activity);
                                } else {
                                    HotspotManager.enable(activity);
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= 26) {
                                    HotspotManager.disableApi26(activity);
                                } else {
                                    HotspotManager.disable(activity);
                                }
                            }
                        }
                    }).start();
                } else {
                    // Without permission the switch is put back and permission is requested. The
                    // nested setChecked does not call this listener again, because CompoundButton
                    // skips listeners while it is already notifying.
                    wifiHotspotSwitch.setChecked(!isChecked);
                    HotspotManager.requestPermission(activity);
                }
            }
        });

        hotspotNameText = (EditText) activity.findViewById(ResourceUtils.getViewId("wifiHotspotName",
                activity));
        hotspotNameText.setText(mySetting.getHotspotName());
        hotspotNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                String networkName = hotspotNameText.getText().toString().trim();

                // An empty trimmed name shows a long toast and keeps the stored name; any other
                // name cancels that toast and is saved on each keystroke.
                if (networkName.length() == 0) {
                    ToastUtils.showLongToastWithGravity(ResourceUtils.getString(
                            "settings_hotspot_name_invalid", activity),
                            activity,
                            true);
                } else {
                    ToastUtils.cancelToast();
                    mySetting.setHotspotName(networkName);
                    settingsManager.save();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        hotspotPassphraseRow = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("wifiHotspotPassphraseRow",
                activity));

        hotspotPassphraseText = (EditText) activity.findViewById(ResourceUtils.getViewId("wifiHotspotPassphrase",
                activity));
        hotspotPassphraseText.setText(mySetting.getHotspotPassphrase());
        hotspotPassphraseText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                String networkPassphrase = hotspotPassphraseText.getText().toString().trim();

                // The trimmed length must lie from 8 to 63, the WPA passphrase range. For example,
                // "abc" shows the warning toast and keeps the stored passphrase, while "abcdefgh"
                // is saved and cancels any toast.
                if (networkPassphrase.length() >= 8 && networkPassphrase.length() <= 63) {
                    ToastUtils.cancelToast();
                    mySetting.setHotspotPassphrase(networkPassphrase);
                    settingsManager.save();
                } else {
                    ToastUtils.showLongToastWithGravity(ResourceUtils.getString(
                            "settings_hotspot_passphrase_invalid",
                            activity),
                            activity,
                            true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        hotspotOpenSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("wifiHotspotOpenSwitch",
                activity));
        hotspotOpenSwitch.setChecked(mySetting.isOpen());
        // The passphrase row is hidden while the hotspot is open, both here at bind time and on
        // each toggle below.
        hotspotPassphraseRow.setVisibility(mySetting.isOpen() ? View.GONE : View.VISIBLE);
        hotspotOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting =  settingsManager.getSetting();
                // The open flag is saved before the passphrase row's visibility is switched to
                // match it.
                mySetting.setOpen(isChecked);
                settingsManager.save();

                hotspotPassphraseRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        hotspotHiddenSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("wifiHotspotHiddenSwitch",
                activity));
        hotspotHiddenSwitch.setChecked(mySetting.isHiddenHotspot());
        hotspotHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting =  settingsManager.getSetting();
                // Stores only the hidden-hotspot flag; it does not touch a running hotspot.
                mySetting.setHiddenHotspot(isChecked);
                settingsManager.save();
            }
        });

        // True below API 24 and false from API 24 on; the container of the Android hotspot
        // settings switch is made visible only when it is false.
        boolean openAndroidOreoOnly = true;

        if (Build.VERSION.SDK_INT < 24) {
            openAndroidOreoOnly = true;
        } else {
            openAndroidOreoOnly = false;
        }


        hotspotOpenAndroidSettingsSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "wifiHotspotOpenAndroidSettings",
                activity));

        hotspotOpenAndroidSettingsSwitch.setChecked(mySetting.isOpenAndroidHotspotSettings());

        if (!openAndroidOreoOnly) {
            activity.findViewById(ResourceUtils.getViewId("wifiHotspotOpenAndroidSettingsContainer",
                    activity)).setVisibility(View.VISIBLE);
        }

        hotspotOpenAndroidSettingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                // Only stores the flag; nothing in this listener opens the system hotspot
                // settings.
                mySetting.setOpenAndroidHotspotSettings(isChecked);
                settingsManager.save();
            }
        });

        receivedNotificationsSpinner = (Spinner) activity.findViewById(ResourceUtils.getViewId("receivedNotificationsType",
                activity));
        // The order fixes the stored type numbers: 0 is toast, 1 is notification and 2 is popup.
        String[] notificationsTypes = new String[] {ResourceUtils.getString("settings_notifications_view_type_toast",
                activity),
                ResourceUtils.getString("settings_notifications_view_type_notification",
                        activity),
                ResourceUtils.getString("settings_notifications_view_type_popup",
                        activity)};
        ArrayAdapter<String> notificationsTypeAdapter
                = new ArrayAdapter<String>(activity,
                ResourceUtils.getLayoutId(
                        "setting_spinner_item",
                        activity), notificationsTypes);
        receivedNotificationsSpinner.setAdapter(notificationsTypeAdapter);

        // The stored type is used directly as the spinner position.
        receivedNotificationsSpinner.setSelection(mySetting.getReceivedNotificationsType());
        receivedNotificationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No touch guard here: the spinner's own report of its initial selection also runs
                // this, saving the stored type again. With type 2 stored and no overlay
                // permission, the warning dialog therefore appears when the screen opens.
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                mySetting.setReceivedNotificationsType(position);
                settingsManager.save();

                // Position 2 is the popup type
                if (position == 2) {
                    // The popup choice stays saved either way; the dialog only warns that overlay
                    // drawing is not permitted.
                    if (!AppUtils.canDrawOverlays(activity)) {
                        showInfoDialog("popup_notification_permission_warn");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        appVersionText = (TextView) activity.findViewById(ResourceUtils.getViewId("appVersion",
                activity));
        // Shows the version name reported by DeviceUtils; the field has no listener.
        appVersionText.setText(DeviceUtils.getVersionName(activity));

        copyrightText = (TextView) activity.findViewById(ResourceUtils.getViewId("copyright",
                activity));
        copyrightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openUrl("http://product.example",
                        activity);
            }
        });

        defaultFolderPathText = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderPath",
                activity));
        defaultFolderPhotoPathText = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderPhotoPath",
                activity));
        defaultFolderVideoPathText = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderVideoPath",
                activity));
        defaultFolderAudioPathText = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderAudioPath",
                activity));
        defaultFolderDocumentPathText = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderDocumentPath",
                activity));

        // The default folder paths are only displayed; no listener in this class changes them.
        defaultFolderPathText.setText(mySetting.getDefaultFolderPath());
        defaultFolderPhotoPathText.setText(mySetting.getDefaultFolderPhotoPath());
        defaultFolderVideoPathText.setText(mySetting.getDefaultFolderVideoPath());
        defaultFolderAudioPathText.setText(mySetting.getDefaultFolderAudioPath());
        defaultFolderDocumentPathText.setText(mySetting.getDefaultFolderDocumentPath());

        saveFilesByTypeSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("saveFilesByType",
                activity));
        saveFilesByTypeSwitch.setChecked(mySetting.isSaveFilesByType());
        final View saveFilesByTypeContainer = activity.findViewById(ResourceUtils.getViewId(
                "saveFilesByTypeContainer", activity));

        // The per-type folder rows are visible only while saving by type is on, both here and on
        // each toggle below.
        if (mySetting.isSaveFilesByType()) {
            saveFilesByTypeContainer.setVisibility(View.VISIBLE);
        } else {
            saveFilesByTypeContainer.setVisibility(View.GONE);
        }

        saveFilesByTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setSaveFilesByType(isChecked);

                // Visibility is switched before the save; both follow isChecked.
                if (isChecked) {
                    saveFilesByTypeContainer.setVisibility(View.VISIBLE);
                } else {
                    saveFilesByTypeContainer.setVisibility(View.GONE);
                }

                settingsManager.save();
            }
        });

        languageSpinner = (Spinner) activity.findViewById(ResourceUtils.getViewId("language",
                activity));
        ArrayAdapter<String> languageSpinnerAdapter = new ArrayAdapter<String>(activity,
                ResourceUtils.getLayoutId("setting_spinner_item",
                        activity), MyLanguage.name);
        languageSpinner.setAdapter(languageSpinnerAdapter);

        // Selects the first language whose code equals the stored one; if none matches, the
        // spinner stays on position 0.
        for (int i = 0; i < MyLanguage.code.length; i++) {
            if (MyLanguage.code[i].equals(mySetting.getLanguage())) {
                languageSpinner.setSelection(i);

                break;
            }
        }
        // One listener object is registered for both touch and selection so that both callbacks
        // share its spinnerTouched flag.
        LanguageSpinnerListener listener = new LanguageSpinnerListener();
        languageSpinner.setOnTouchListener(listener);
        languageSpinner.setOnItemSelectedListener(listener);


        int themeSpinnerId = ResourceUtils.getViewId("themeSpinner", activity);

        themeSpinner = (Spinner) activity.findViewById(themeSpinnerId);

        themes = new ArrayList<MyTheme>();
        String currentTheme = SettingsManager2.getInstance().getSetting().getTheme();
        // Stays 0 when the stored id matches no entry. Example: if the stored id equals
        // ThemeUtils.ids[3], position 3 is selected.
        int currentThemeIndex = 0;
        MyTheme theme;

        // ThemeUtils.ids and ThemeUtils.primaryColors are read with the same index, so
        // primaryColors needs at least as many entries as ids.
        for (int i = 0; i < ThemeUtils.ids.length; i++) {
            theme = new MyTheme();
            themes.add(theme);

            theme.setId(ThemeUtils.ids[i]);
            theme.setPrimaryColor(ThemeUtils.primaryColors[i]);

            if (ThemeUtils.ids[i].equals(currentTheme)) {
                currentThemeIndex = i;
            }
        }

        themeAdapter = new ThemeAdapter(themes,
                themeSpinnerId,
                SettingsManager2.getInstance().getSetting().getTheme(),
                activity);
        themeSpinner.setAdapter(themeAdapter);

        // Set before the listener is attached; the spinner's callback for this initial selection
        // then finds spinnerTouched false and is ignored.
        themeSpinner.setSelection(currentThemeIndex);

        ThemeSpinnerListener themeSpinnerListener = new ThemeSpinnerListener();

        themeSpinner.setOnTouchListener(themeSpinnerListener);
        themeSpinner.setOnItemSelectedListener(themeSpinnerListener);


        clipboardPromptSendAuthorizedSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "clipboardPromptSendAuthorized",
                activity));
        // The switches in this group store the WithoutPrompt flags as named, so a checked switch
        // stores true for sending without a prompt.
        clipboardPromptSendAuthorizedSwitch.setChecked(mySetting.isClipboardWithoutPromptAuthorized());
        clipboardPromptSendAuthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setClipboardWithoutPromptAuthorized(isChecked);
                settingsManager.save();

            }
        });

        clipboardPromptSendUnauthorizedSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "clipboardPromptSendUnauthorized",
                activity));
        clipboardPromptSendUnauthorizedSwitch.setChecked(mySetting.isClipboardWithoutPromptUnauthorized());
        clipboardPromptSendUnauthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setClipboardWithoutPromptUnauthorized(isChecked);
                settingsManager.save();

            }
        });

        clipboardAlwaysRejectUnauthorizedSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "clipboardAlwaysRejectUnauthorized",
                activity));
        // Only stores the reject flag and saves it; other code reads it when a clipboard arrives.
        clipboardAlwaysRejectUnauthorizedSwitch.setChecked(mySetting.isClipboardAlwaysRejectUnauthorized());
        clipboardAlwaysRejectUnauthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setClipboardAlwaysRejectUnauthorized(isChecked);
                settingsManager.save();

            }
        });

        clipboardSystemAlertWindowContainer
                 = (ViewGroup) activity.findViewById(ResourceUtils.getViewId(
                         "clipboardSystemAlertWindowContainer", activity));
        clipboardSystemAlertWindowContainer.setVisibility(View.GONE);

        clipboardSystemAlertWindowSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "clipboardSystemAlertWindow",
                activity));
        clipboardSystemAlertWindowSwitch.setChecked(mySetting.isClipboardSystemAlertWindow());
        clipboardSystemAlertWindowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                mySetting.setClipboardSystemAlertWindow(isChecked);
                settingsManager.save();
                // Turning on saves true first; without overlay permission the switch is turned
                // back off, false is saved and a warning dialog is shown. With permission the
                // keep-in-foreground window is shown, and turning the switch off hides it.
                if (isChecked) {
                    if (!AppUtils.canDrawOverlays(activity)) {
                        clipboardSystemAlertWindowSwitch.setChecked(false);
                        mySetting.setClipboardSystemAlertWindow(false);
                        settingsManager.save();
                        showInfoDialog("system_alert_window_permission_warn");
                    } else {
                        ClipboardController.getInstance().showKeepInForegroundWindow(activity.getApplicationContext());
                    }
                } else {
                    ClipboardController.getInstance().hideKeepInForegroundWindow(activity.getApplicationContext());
                }
            }
        });

        keepAliveNotificationSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "keepAliveNotification",
                activity));
        keepAliveNotificationSwitch.setChecked(mySetting.isKeepAliveNotification());
        keepAliveNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                mySetting.setKeepAliveNotification(isChecked);
                settingsManager.save();
                // Visibility is refreshed right after the save because
                // updateKeepAliveNotificationVisibility reads the saved notification flag.
                updateKeepAliveNotificationVisibility();

                // The service action follows the new state: on sends keep_alive_show; off with
                // foreground set sends keep_alive_foreground_close; off otherwise sends
                // keep_alive_close.
                KeepAliveService.doIt(isChecked ? "keep_alive_show"
                                : mySetting.isKeepAliveForeground() ? "keep_alive_foreground_close"
                                : "keep_alive_close",
                        activity);
            }
        });

        keepAliveForegroundSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("keepAliveForeground",
                activity));
        keepAliveForegroundSwitch.setChecked(mySetting.isKeepAliveForeground());
        keepAliveForegroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();
                mySetting.setKeepAliveForeground(isChecked);
                settingsManager.save();

                // Enabling sends close and then show; disabling sends foreground_close. If the
                // keep-alive notification is on, show is sent once more at the end. Example:
                // enabling with the notification on sends close, show, show.
                if (isChecked) {
                    KeepAliveService.doIt("keep_alive_close", activity);
                    KeepAliveService.doIt("keep_alive_show", activity);
                } else {

                    KeepAliveService.doIt("keep_alive_foreground_close", activity);
                }

                if (mySetting.isKeepAliveNotification()) {
                    KeepAliveService.doIt("keep_alive_show", activity);
                }
            }
        });

        hideTabTitleSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("hideTabTitle",
                activity));
        hideTabTitleSwitch.setChecked(mySetting.isHideTabTitle());
        // A click listener runs only on user clicks, not on setChecked. CompoundButton toggles
        // itself before calling onClick, so isChecked already reads the new state.
        hideTabTitleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();

                mySetting.setHideTabTitle(((SwitchCompat) v).isChecked());
                settingsManager.save();

                // Other activities held by AppContext are finished after the save; no recreate
                // follows here, unlike the language and theme changes.
                finishSettingsActivities();
            }
        });

        hideFileBrowserIconSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("hideFileBrowserIcon",
                activity));
        hideFileBrowserIconSwitch.setChecked(mySetting.isHideFileBrowserIcon());
        hideFileBrowserIconSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                Setting mySetting = settingsManager.getSetting();

                mySetting.setHideFileBrowserIcon(((SwitchCompat) v).isChecked());
                settingsManager.save();

                // The file browser alias component is disabled while the icon is hidden and
                // enabled otherwise, following the value just saved.
                if (mySetting.isHideFileBrowserIcon()) {
                    AppUtils.disableComponent("net.telrovex.activity.FileBrowserActivityAlias",
                            activity);
                } else {
                    AppUtils.enableComponent("net.telrovex.activity.FileBrowserActivityAlias",
                            activity);
                }
            }
        });

        temperatureUnitGroup = (RadioGroup) activity.findViewById(ResourceUtils.getViewId("temperatureUnit",
                activity));

        // Temperature unit: 0 is Celsius, 1 is Fahrenheit
        if (SettingsManager2.getInstance().getSetting().getTemperatureUnit() == 0) {
            temperatureUnitGroup.check(ResourceUtils.getViewId("temperatureCelsius", activity));
        } else {
            temperatureUnitGroup.check(ResourceUtils.getViewId("temperatureFahrenheit", activity));
        }

        temperatureUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                // Any checked id other than the Celsius button's stores 1.
                settingsManager.getSetting().setTemperatureUnit(
                        (checkedId == ResourceUtils.getViewId("temperatureCelsius",
                                activity))
                                ? 0 : 1);
                settingsManager.save();
            }
        });

        startOnBootSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId("startOnBoot",
                activity));
        startOnBootSwitch.setChecked(SettingsManager2.getInstance().getSetting().isStartOnBoot());

        startOnBootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                // Only stores the flag; the switch does not register or start anything itself.
                settingsManager.getSetting().setStartOnBoot(isChecked);
                settingsManager.save();
            }
        });

        clipboardEnableInternalContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId(
                "clipboardEnableInternalContainer", activity));

        // The internal clipboard row is offered only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            clipboardEnableInternalContainer.setVisibility(View.VISIBLE);
        } else {
            clipboardEnableInternalContainer.setVisibility(View.GONE);
        }

        clipboardEnableInternalSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                "clipboardEnableInternal", activity));
        clipboardEnableInternalSwitch.setChecked(mySetting.isClipboardEnableInternal());
        clipboardEnableInternalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setClipboardEnableInternal(isChecked);
                settingsManager.save();

                // The copy and paste activities are enabled or disabled only on API 23 and later,
                // matching the row's visibility; the setting itself is saved on any API level.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (isChecked) {
                        AppUtils.enableComponent(
                                "net.telrovex.activity.MyClipboardCopyActivity",
                                activity);
                        AppUtils.enableComponent(
                                "net.telrovex.activity.MyClipboardPasteActivity",
                                activity);
                    } else {
                        AppUtils.disableComponent(
                                "net.telrovex.activity.MyClipboardCopyActivity",
                                activity);
                        AppUtils.disableComponent(
                                "net.telrovex.activity.MyClipboardPasteActivity",
                                activity);
                    }
                }

                // The dependent use-only-internal row is refreshed after every toggle, since it
                // depends on the flag just saved.
                updateClipboardInternalVisibility();
            }
        });

        // Also run once here so the dependent row reflects the stored value when the screen opens.
        updateClipboardInternalVisibility();

        clipboardUseOnlyInternalSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "clipboardUseOnlyInternal",
                activity));
        clipboardUseOnlyInternalSwitch.setChecked(mySetting.isClipboardUseOnlyInternal());
        clipboardUseOnlyInternalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                settingsManager.getSetting().setClipboardUseOnlyInternal(isChecked);
                settingsManager.save();
            }
        });

        clipboardAutoClosePopupSwitch
                = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                        "clipboardAutoClosePopup",
                activity));
        clipboardAutoClosePopupSwitch.setChecked(mySetting.isAutoCloseClipPopup());
        clipboardAutoClosePopupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager2 settingsManager = SettingsManager2.getInstance();
                // Only stores the auto-close flag for the clipboard popup and saves it.
                settingsManager.getSetting().setAutoCloseClipPopup(isChecked);
                settingsManager.save();
            }
        });

        followDeviceDarkThemeContainer
                = (ViewGroup) activity.findViewById(ResourceUtils.getViewId(
                        "followDeviceDarkThemeContainer", activity));

        // Shown only above API 28, so from API 29 on.
        if (Build.VERSION.SDK_INT > 28) {
            followDeviceDarkThemeContainer.setVisibility(View.VISIBLE);
        } else {
            followDeviceDarkThemeContainer.setVisibility(View.GONE);
        }

        followDeviceDarkThemeSwitch = (SwitchCompat) activity.findViewById(ResourceUtils.getViewId(
                "followDeviceDarkTheme", activity));
        followDeviceDarkThemeSwitch.setChecked(mySetting.isFollowDeviceDarkTheme());
        followDeviceDarkThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on without pro reverts the switch, shows the pro dialog and skips the
                // save; the nested setChecked does not re-enter because of CompoundButton's guard.
                // Any saved change finishes the AppContext activities, refreshes device names,
                // reapplies the theme and recreates this activity, the same steps applyTheme uses.
                boolean save = true;

                if (isChecked) {
                    if (!ThemeUtils.isPro(activity)) {
                        followDeviceDarkThemeSwitch.setChecked(false);
                        AppUtils.showProDialog(activity);
                        save = false;
                    }
                }

                if (save) {
                    SettingsManager2 settingsManager = SettingsManager2.getInstance();
                    settingsManager.getSetting().setFollowDeviceDarkTheme(isChecked);
                    settingsManager.save();

                    finishSettingsActivities();
                    DeviceManager.getInstance().refreshDeviceNames();
                    ThemeUtils.apply(activity.getApplicationContext());
                    activity.recreate();
                }
            }
        });

        activity.findViewById(ResourceUtils.getViewId("directInternetHelp", activity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help link opens a web page about direct connections in the browser.
                AppUtils.openUrl("http://product.example/connect.html", activity);
            }
        });

        // Runs last because it reads keepAliveForegroundSwitch, which must already be assigned
        // above.
        updateKeepAliveNotificationVisibility();
    }

    /**
     * Finishes whichever of AppContext's temporary and main activities are set; either may be
     * null, and a null one is skipped.
     */
    private void finishSettingsActivities() {
        if (AppContext.getInstance().getTempActivity() != null) {
            AppContext.getInstance().getTempActivity().finish();
        }

        if (AppContext.getInstance().getActivity() != null) {
            AppContext.getInstance().getActivity().finish();
        }
    }

    /**
     * Looks the container up afresh on each call, so it does not rely on earlier assignment, and
     * shows it only when the internal clipboard is enabled and the API level is 23 or higher.
     */
    private void updateClipboardInternalVisibility() {
        clipboardUseOnlyInternalContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId(
                "clipboardUseOnlyInternalContainer", activity));

        if (SettingsManager2.getInstance().getSetting().isClipboardEnableInternal() && Build.VERSION.SDK_INT >= 23) {
            clipboardUseOnlyInternalContainer.setVisibility(View.VISIBLE);
        } else {
            clipboardUseOnlyInternalContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The foreground option is visible only on API 26 and later while the keep-alive notification
     * setting is on; for example, on API 30 with the notification off it is gone.
     */
    private void updateKeepAliveNotificationVisibility() {
        keepAliveForegroundSwitch.setVisibility((Build.VERSION.SDK_INT >= 26
                && SettingsManager2.getInstance().getSetting().isKeepAliveNotification()) ? View.VISIBLE : View.GONE);
    }
}
