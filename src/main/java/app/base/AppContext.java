/*
 * Holds one process-wide instance with the current activity, the registered ActivityHooks and two
 * more activity references, which other code reads through getInstance. It keeps no history, so
 * each setter replaces the previous value.
 */
package app.base;

import android.app.Activity;

import app.util.Logger;

public final class AppContext {

    private static final AppContext instance = new AppContext();

    private Activity activity;
    private ActivityHooks handler;
    private Activity tempActivity;
    private Activity rootActivity;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityHooks getHandler() {
        return handler;
    }

    public Activity getTempActivity() {
        return tempActivity;
    }

    public Activity getRootActivity() {
        return rootActivity;
    }

    /**
     * Besides storing the activity, this names the logger after the application's label string, so
     * the activity's resources must already be usable.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        Logger.setAppName(activity.getString(activity.getApplicationInfo().labelRes));
    }

    public void setHandler(ActivityHooks handler) {
        this.handler = handler;
    }

    public void setTempActivity(Activity tempActivity) {
        this.tempActivity = tempActivity;
    }

    public void setRootActivity(Activity rootActivity) {
        this.rootActivity = rootActivity;
    }
}
