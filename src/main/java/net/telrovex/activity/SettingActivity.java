package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;

/**
 * The app-wide settings screen, opened from the drawer and restarted by a restore, a theme or a
 * language change. SettingsController binds its buttons and hands the controls to
 * SettingsController2.
 */
public final class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved language and theme apply before the layout is inflated.
        MyLanguage.set(this);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_settings", this));
        SettingsController.getInstance().init(this);
    }
}
