/*
 * Base for the app's activities. It forwards lifecycle, menu and key events to the ActivityHooks
 * registered in AppContext, wrapping most calls so that an exception is logged instead of
 * propagating, and it runs a sequential permission flow. That flow starts in
 * requestPermissionsDelayed, which after a pause on a background thread stores pendingPermissions
 * on the UI thread. askPermissions then requests one missing permission at a time, and
 * onRequestPermissionsResult resumes it. The active flag is set true in onResume and false in
 * onStop, finish and onDestroy, and it halts the flow while the screen is not in front.
 */
package app.base;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;

public abstract class BaseActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * askPermissions reads this to stop asking once the activity has stopped; onPause leaves it
     * true.
     */
    public boolean active = true;
    protected ActivityHooks handler;
    private final String tag = getClass().getName();
    private boolean exitPrompted = false;
    private androidx.core.view.GestureDetectorCompat touchListener;

    /**
     * The permissions to walk through and the position reached so far; PermissionResumeTask
     * replaces both together before a new walk starts.
     */
    String[] pendingPermissions;
    int permissionIndex = 0;

    /**
     * Requests the first ungranted permission from permissionIndex onward, one per dialog, using
     * its array index as the request code. For example, with {A, B, C} where A is granted, it
     * skips A, stores 1, asks for B and returns; the result callback later moves the index to 2
     * and calls this again. When the loop runs off the end, onPermissionsGranted is called, but
     * only if the activity is still active.
     */
    final void askPermissions(){
        try {
            if (pendingPermissions == null) return;

            for (int i = permissionIndex; i < pendingPermissions.length && active; i++) {
                if (ContextCompat.checkSelfPermission(this,pendingPermissions[i]) == PackageManager.PERMISSION_GRANTED){
                    continue;
                }
                permissionIndex = i;
                ActivityCompat.requestPermissions(this,new String[]{pendingPermissions[i]}, i);
                return;
            }
            if (active) onPermissionsGranted();
        }catch (Throwable e){
            Logger.logError(tag,"askPermissions",e);
        }
    }

    /**
     * Looks the banner up in the activity held by AppContext, not necessarily this instance, using
     * the view id name bannerBoxLayout.
     */
    private ViewGroup getBannerBox(){
        ViewGroup box = AppContext.getInstance().getActivity().findViewById(
                ResourceUtils.getViewId("bannerBoxLayout",AppContext.getInstance().getActivity()));
        return box;
    }

    /**
     * Returns the first entry that is not currently granted, or null for a null or empty array or
     * when every entry is granted.
     */
    public String findDeniedPermission(String[] permissions) {
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return permissions[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns at once; the requests happen later on the UI thread through PermissionTask.
     */
    protected void requestPermissionsDelayed(String[] permissions) {
        Thread t = new Thread(new PermissionTask(this, permissions));
        t.start();
    }

    protected void onPermissionsGranted() {
        // Override this
    }

    public void closeBannerBox(View view) {
        try {
            ViewGroup box = getBannerBox();
            if (box != null) box.setVisibility(View.GONE);
        }catch (Throwable e){
            Logger.logError(tag,"closeBannerBox",e);
        }
    }

    /**
     * Without a gesture detector, dispatch is unchanged. With one, the views still get the event
     * first, the detector then sees every event, and the event is always reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (touchListener == null) {
                return super.dispatchTouchEvent(ev);
            }else {
                super.dispatchTouchEvent(ev);
                touchListener.onTouchEvent(ev);
                return true;
            }
        }catch (Throwable e){
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void finish() {
        try {
            active = false;
            ActivityHooks hooks = AppContext.getInstance().getHandler();
            if (hooks != null) {
                hooks.onDestroy();
                ToastUtils.cancelToast();
            }
        } catch (Throwable e) {
            Logger.logError(tag, "finish", e);
        }
        super.finish();
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * The options menu is shown only when hooks are registered, and they fill it through
     * inflateMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppContext.getInstance().getHandler()!=null) {
            AppContext.getInstance().getHandler().inflateMenu(menu);
            return true;
        }else{
            return false;
        }
    }

    protected void onDestroy() {
        try {
            active = false;
            ActivityHooks hooks = AppContext.getInstance().getHandler();
            if (hooks != null) {
                hooks.onDestroy();
                ToastUtils.cancelToast();
            }
        } catch (Throwable e) {
            Logger.logError(tag, "onDestroy", e);
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are handled in this order: the hooks first, then closing a visible banner,
        // then the exit prompt; any step that acts consumes the press.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (AppContext.getInstance()!=null) {
                if (AppContext.getInstance().getHandler() != null) {
                    if (AppContext.getInstance().getHandler().onKeyDown(keyCode, event)) {
                        return true;
                    }
                }
            }
            ViewGroup box = getBannerBox();
            if (box != null && box.getVisibility() == View.VISIBLE) {
                closeBannerBox(null);
                return true;
            }
            // On the first press the notice is shown and the flag is set; a background thread
            // sleeps 3500 ms and then clears it, after which the next press counts as a first
            // press again.
            if (!exitPrompted) {
                // a second back press within this window exits
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3500L);
                        } catch (Throwable localThrowable) {
                        }
                        exitPrompted = false;
                    }
                }).start();
                ToastUtils.showLongToast(ResourceUtils.getString("notification_exit",AppContext.getInstance().getActivity()),AppContext.getInstance().getActivity());
                exitPrompted = true;
                return true;
            }
        }else if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                handler.onSettingsClick(AppContext.getInstance().getActivity().findViewById(ResourceUtils.getViewId("settingsButton", AppContext.getInstance().getActivity())), "settingsButton");
            } catch (Throwable e) {
                return super.onKeyDown(keyCode, event);
            }
        }
        ToastUtils.cancelToast();
        return super.onKeyDown(keyCode,event);
    }

    /**
     * With no hooks registered, the null dereference is caught and logged, and the click is
     * reported as unhandled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        try {
            return AppContext.getInstance().getHandler().onMenuItemClick(item);
        }catch (Throwable e){
            Logger.logError(tag,"onMenuItemClick",e);
            return false;
        }
    }

    /**
     * Hooks get the first chance; if they return false, the default handling runs.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem){
       try {
           if (AppContext.getInstance().getHandler()!=null) {
               if (AppContext.getInstance().getHandler().onOptionsItemSelected(menuItem)) return true;
           }
           return super.onOptionsItemSelected(menuItem);
       }catch (Throwable e){
           Logger.logError(tag,"onOptionsItemSelected",e);
           return false;
       }
    }

    protected void onPause() {
        try {
            ActivityHooks hooks = AppContext.getInstance().getHandler();
            if (hooks != null) {
                hooks.onPause();
            }
        } catch (Throwable e) {
            Logger.logError(tag, "onPause", e);
        }
        super.onPause();
    }

    /**
     * Advances past the permission just asked whatever the grant result, so onPermissionsGranted
     * is reached once every entry has been asked or was already granted, including denied ones.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        if (permissions == null) return;
        permissionIndex ++;
        askPermissions();
    }

    protected void onResume() {

        try {
            active = true;
            ActivityHooks hooks = AppContext.getInstance().getHandler();
            if (hooks != null) {
                hooks.onResume();
            }
        } catch (Throwable e) {
            Logger.logError(tag, "onResume", e);
        }
        super.onResume();
    }

    protected void onStop() {

        try {
            active = false;
            ActivityHooks hooks = AppContext.getInstance().getHandler();
            if (hooks != null) {
                hooks.onStop();
                ToastUtils.cancelToast();
            }
        } catch (Throwable e) {
            Logger.logError(tag, "onStop", e);
        }
        super.onStop();
    }

    /**
     * Runs on a background thread: it waits 2000 ms, then continues on the UI thread. On API
     * levels below 23 it does nothing, so no request is made.
     */
    class PermissionTask implements Runnable {

        final BaseActivity activity;
        final String[] permissions;

        PermissionTask(BaseActivity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    Thread.sleep(2000);
                } catch (Throwable t) {
                }
                activity.runOnUiThread(new PermissionResumeTask(this));
            }
        }

        class PermissionResumeTask implements Runnable {

            final PermissionTask task;

            PermissionResumeTask(PermissionTask task) {
                this.task = task;
            }

            /**
             * Resets the walk to index 0 with the new array before asking, so each delayed request
             * starts from the beginning.
             */
            @Override
            public void run() {
               task.activity.permissionIndex = 0;
               task.activity.pendingPermissions = task.permissions;
               task.activity.askPermissions();
            }
        }

    }
}
