package net.telrovex.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.files.ContainerStorage;
import app.ui.ResourceUtils;
import net.telrovex.activity.SettingActivity;
import net.telrovex.testing.AppTest;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen opened from the drawer, with what its tests share. */
public abstract class SettingScreen extends AppTest {

    protected ActivityController<SettingActivity> screen;
    protected SettingActivity settings;

    @Before
    public void openSettings() {
        // the drawer's "Settings" item
        activity.getMainScreen().handleAction(null, "action_settings");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(SettingActivity.class, opened).setup();
        settings = screen.get();
    }

    protected <T extends View> T view(String name) {
        return settings.findViewById(ResourceUtils.getViewId(name, settings));
    }

    /** The settings as stored by the manager, read back from its storage. */
    protected static Setting saved() {
        Context context = ReflectionHelpers.getField(SettingsManager2.getInstance(), "context");
        return (Setting) ContainerStorage.load("settings", null, context);
    }

    protected void touchAndPick(String spinnerName, int position) {
        Spinner spinner = view(spinnerName);
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle(200);
    }

    protected static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the folder picker and picks the entry named name (a folder: then OK; a file: itself). */
    protected static void pick(String name, boolean folder) {
        waitUntil("the picker opens", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && listIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listIn(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                if (folder) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return;
            }
        }
        throw new AssertionError("the picker lists no " + name);
    }
}
