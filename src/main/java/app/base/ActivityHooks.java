/*
 * Defines the callbacks a screen controller supplies to the base activity, which forwards
 * lifecycle, menu and key events to the instance registered in AppContext. Every method is a no-op
 * or returns false except the abstract menu-item handler and onSettingsClick.
 */
package app.base;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.util.LocalException;

public abstract class ActivityHooks {

    private final String tag = getClass().getName();

    public ActivityHooks() {

    }

    public void onCreate() {

    }

    public void inflateMenu(Menu menu) {

    }

    public abstract boolean onMenuItemClick(MenuItem item);

    public void onDestroy() {

    }

    public void onPause() {

    }

    protected void onResume() {

    }

    public void onStop() {

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The menu key reaches this through the base activity, which catches the exception thrown by
     * this default and falls back to normal key handling.
     */
    public void onSettingsClick(View v, String buttonName) {
        throw new LocalException("you have to override this method");
    }

}
