package net.telrovex.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.base.AppContext;
import app.ui.ResourceUtils;
import net.telrovex.theme.ThemeUtils;

/**
 * Contact picker opened from a device's SMS tab with the extra deviceId. It is the root activity
 * while open, so incoming contact lists and row taps reach its controller.
 */
public final class ContactSelectActivity extends AppCompatActivity {

    private ContactSelectController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_contact_select", this));
        AppContext.getInstance().setRootActivity(this);
        controller = new ContactSelectController();
        controller.start(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            controller.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ContactSelectController getController() {
        return controller;
    }
}
