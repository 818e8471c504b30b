package net.telrovex.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.util.Logger;
import net.telrovex.phone.PhonePermissions;
import net.telrovex.theme.ThemeUtils;

/**
 * The screen of one trusted device, opened with the extras deviceId and (optionally)
 * show_tab_key. DeviceTabsController builds its tabs; the activity is AppContext's temp activity
 * while open, so incoming SMS lists and messages reach it.
 */
public final class DeviceActivity extends AppCompatActivity {

    private static final int PHONE_PERMISSIONS_REQUEST = 2001;

    private final String logTag = DeviceActivity.class.getName();

    /**
     * The SMS tab, when the device has one, takes part in the tab actions.
     */
    public boolean smsEnabled = true;

    private DeviceTabsController tabsController;

    private final ViewState viewState = new ViewState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_device", this));
        AppContext.getInstance().setTempActivity(this);
        tabsController = new DeviceTabsController();
        tabsController.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getInstance().setTempActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tabsController.exitActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        tabsController.exitActivity();
    }

    public DeviceTabsController getTabsController() {
        return tabsController;
    }

    public ViewState getViewState() {
        return viewState;
    }

    /**
     * Asks for the SMS, contacts and call permissions this phone needs to share them with the
     * device. When all are granted already, the settings tab is told at once.
     */
    public void requestPhonePermissions() {
        try {
            List<String> missing = new ArrayList<String>();
            String[] permissions = PhonePermissions.getPermissions();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permissions[i]);
                }
            }
            if (missing.isEmpty()) {
                onPhonePermissionsResult();
            } else {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PHONE_PERMISSIONS_REQUEST);
            }
        } catch (Throwable t) {
            Logger.error(logTag, "requestPhonePermissions", t);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHONE_PERMISSIONS_REQUEST) {
            onPhonePermissionsResult();
        }
    }

    /**
     * Without the SMS permissions the settings tab turns sending phone and SMS off again.
     */
    private void onPhonePermissionsResult() {
        boolean granted = PhonePermissions.refresh(this);
        if (tabsController != null && tabsController.getSettingsTab() != null) {
            tabsController.getSettingsTab().onSendPhoneSmsChanged(granted);
        }
    }

    /**
     * What the screen's tabs read when they are built: the number a contact pick left for the
     * SMS tab.
     */
    public final class ViewState {

        /**
         * Returns the pending number once; null when there is none.
         */
        public String getSmsPhoneNumber() {
            return tabsController != null ? tabsController.consumePendingText() : null;
        }
    }
}
