package net.telrovex.setting;

import android.content.Context;

import app.files.ContainerStorage;
import app.util.Logger;

/**
 * The one settings manager (the callers of the older names SettingsManager and SettingManager were pointed here):
 * holds the Setting and the Preference, reads them in load and writes both in save, through
 * ContainerStorage under "settings" and "preferences". Until load has run, getSetting and
 * getPreference give the defaults.
 */
public final class SettingsManager2 {

    private static final String TAG = SettingsManager2.class.getName();
    private static final String SETTINGS_NAME = "settings";
    private static final String PREFERENCES_NAME = "preferences";

    private static final SettingsManager2 instance = new SettingsManager2();

    private Context context;
    private Setting setting = new Setting();
    private Preference preference = new Preference();

    private SettingsManager2() {
    }

    public static SettingsManager2 getInstance() {
        return instance;
    }

    public synchronized void load(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            Setting savedSetting = (Setting) ContainerStorage.load(SETTINGS_NAME, null, this.context);
            if (savedSetting != null) {
                setting = savedSetting;
            }
            Preference savedPreference = (Preference) ContainerStorage.load(PREFERENCES_NAME, null, this.context);
            if (savedPreference != null) {
                preference = savedPreference;
            }
        } catch (Throwable t) {
            Logger.error(TAG, "load", t);
        }
    }

    public synchronized void save() {
        if (context == null) {
            return;
        }
        ContainerStorage.save(setting, SETTINGS_NAME, null, context);
        ContainerStorage.save(preference, PREFERENCES_NAME, null, context);
    }

    public Setting getSetting() {
        return setting;
    }

    public Setting getSettings() {
        return setting;
    }

    public Preference getPreference() {
        return preference;
    }
}
