package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import net.telrovex.theme.ThemeUtils;

/**
 * Adds a remote device by exchanging connection IDs, opened from the main menu. The screen is run
 * by AddRemoteDeviceController.
 */
public final class AddRemoteDeviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_add_remote_device", this));
        new AddRemoteDeviceController().start(this);
    }
}
