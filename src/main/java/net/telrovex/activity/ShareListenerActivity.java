package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ResourceUtils;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.theme.ThemeUtils;

/**
 * Share target of other apps (SEND and SEND_MULTIPLE of any type): the user picks the devices and
 * shared text goes as a message, shared files as file sends. The screen is run by ShareController.
 */
public final class ShareListenerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A share can open this screen while the app is not running: the managers must be up
        // before the device list is read.
        AutoStarter.getInstance().initialize(this);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_share_listener", this));
        new ShareController().start(this);
    }
}
