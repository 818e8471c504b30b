package net.telrovex.theme;

import android.content.Context;
import android.content.res.Configuration;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.UiUtils;
import net.telrovex.activity.LicenseManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;

/**
 * The app's themes: their ids (saved in Setting.theme), their primary colours, and the styles
 * and dialog themes they stand for.
 */
public final class ThemeUtils {

    private static final String logTag = ThemeUtils.class.getName();

    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";
    public static final String THEME_BLACK = "black";

    /**
     * Theme ids in the order the settings spinner lists them; primaryColors is parallel to it.
     */
    public static final String[] ids = {THEME_LIGHT, THEME_DARK, THEME_BLACK};
    public static final int[] primaryColors = {0xFF1565C0, 0xFF37474F, 0xFF000000};

    /**
     * Style names (res/values/styles_start.xml) parallel to ids.
     */
    private static final String[] styles = {"AppTheme", "AppThemeDark", "AppThemeBlack"};

    private ThemeUtils() {
    }

    /**
     * Only the black theme is sold.
     */
    public static boolean isPaidTheme(String themeId) {
        return THEME_BLACK.equals(themeId);
    }

    /**
     * The paid themes and following the device's dark mode are for licensed installs only.
     */
    public static boolean isPro(Context context) {
        return LicenseManager.isLicensed(context);
    }

    /**
     * The theme id in use: the saved one, or dark when following the device's dark mode and the
     * device is in dark mode. An unknown or missing id gives the first theme.
     */
    public static String getThemeId(Context context) {
        String themeId = ids[0];
        Setting setting = SettingsManager2.getInstance().getSettings();
        if (setting != null) {
            if (setting.isFollowDeviceDarkTheme() && isDeviceInDarkMode(context)) {
                themeId = THEME_DARK;
            } else if (setting.getTheme() != null) {
                for (String id : ids) {
                    if (id.equals(setting.getTheme())) {
                        themeId = id;
                    }
                }
            }
        }
        return themeId;
    }

    private static boolean isDeviceInDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDark(Context context) {
        return !THEME_LIGHT.equals(getThemeId(context));
    }

    /**
     * The style resource of the theme in use.
     */
    public static int getThemeResId(Context context) {
        String themeId = getThemeId(context);
        int style = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(themeId)) {
                style = ResourceUtils.getStyleId(styles[i], context);
            }
        }
        if (style == 0) {
            style = ResourceUtils.getStyleId(styles[0], context);
        }
        return style;
    }

    /**
     * Sets the theme in use on the context; an activity must call it before setContentView.
     */
    public static void applyTheme(Context context) {
        try {
            int style = getThemeResId(context);
            if (style != 0) {
                context.setTheme(style);
            }
        } catch (Throwable e) {
            Logger.error(logTag, "applyTheme", e);
        }
    }

    /**
     * Sets the theme in use on the application context, which services and notifications use.
     */
    public static void apply(Context context) {
        applyTheme(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * The AlertDialog theme matching the theme in use.
     */
    public static int getDialogTheme(Context context) {
        return UiUtils.getAlertDialogTheme(isDark(context));
    }
}
