package net.telrovex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.util.Strings;
import net.telrovex.setting.SettingsManager2;

/**
 * The languages the settings screen offers (code and name at the same position) and applying
 * the chosen one to a context. The app's strings exist in English only; a language the user did
 * not choose leaves the device's own.
 */
public final class MyLanguage {

    public static final String[] code = {"en"};
    public static final String[] name = {"English"};

    private MyLanguage() {
    }

    public static void set(Context context) {
        if (context == null) {
            return;
        }
        String language = SettingsManager2.getInstance().getSetting().getLanguage();
        if (!SettingsManager2.getInstance().getSetting().isLanguageSetByUser() || Strings.isBlank(language)) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
