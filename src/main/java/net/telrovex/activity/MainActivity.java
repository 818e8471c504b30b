package net.telrovex.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.base.AppContext;
import app.base.BaseActivity;
import app.ui.ResourceUtils;
import app.util.Logger;
import net.telrovex.autostart.AutoStarter;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;

/**
 * The launcher activity. It starts the app (AutoStarter) before any screen code runs, then hands
 * the screen to MainScreen, which is the AppContext handler while this activity is shown.
 */
public final class MainActivity extends BaseActivity {

    private static final int RECORD_PERMISSION_REQUEST = 1001;

    private final String logTag = MainActivity.class.getName();

    /**
     * True between onStart and onStop, when the screen can be seen.
     */
    public boolean inForeground = false;

    /**
     * True between onResume and onPause, when the screen has the user's input.
     */
    public boolean resumed = false;

    private MainScreen mainScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.getInstance().attachActivity(this);
        // The managers wait for their context and the screen reads the settings, so the start
        // sequence runs before the theme, the layout and the screen.
        AutoStarter.getInstance().initialize(this);
        MyLanguage.set(this);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("activity_main", this));

        mainScreen = new MainScreen();
        AppContext.getInstance().setHandler(mainScreen);
        handler = mainScreen;
        mainScreen.onCreate();

        requestPermissionsDelayed(getStartPermissions());
    }

    private String[] getStartPermissions() {
        List<String> permissions = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // received files are saved in the shared storage
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT <= 29) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        inForeground = true;
    }

    @Override
    protected void onResume() {
        // Another screen may have been attached meanwhile, so this one takes AppContext back.
        AppContext.getInstance().attachActivity(this);
        if (mainScreen != null) {
            AppContext.getInstance().setHandler(mainScreen);
        }
        super.onResume();
        resumed = true;
        inForeground = true;
        AutoStarter.getInstance().registerActivityReceiver(this);
    }

    @Override
    protected void onPause() {
        resumed = false;
        AutoStarter.getInstance().unregisterActivityReceiver(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        inForeground = false;
        super.onStop();
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    public boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestRecordPermission() {
        try {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST);
        } catch (Throwable e) {
            Logger.error(logTag, "requestRecordPermission", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        // The microphone request is outside the start permission walk, so it must not move it on.
        if (requestCode == RECORD_PERMISSION_REQUEST) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
    }
}
