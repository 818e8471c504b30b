package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import net.telrovex.theme.ThemeUtils;

/**
 * The remote control screen: touch pad, keyboard and remote panel for a desktop peer, opened from
 * the drawer and from a device (extra deviceId). RemoteControlController drives it.
 */
public final class RemoteControlActivity extends AppCompatActivity {

    private final RemoteControlController controller = new RemoteControlController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_remote_control", this));
        controller.start(this);
    }

    @Override
    protected void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // back first closes the power actions panel
        if (!controller.isGestureActive()) {
            super.onBackPressed();
        }
    }
}
