/*
 * A smaller activity base that runs only the sequential permission flow. requestPermissionsDelayed
 * waits on a background thread, then on the UI thread stores the array and starts askPermissions,
 * which requests one ungranted permission at a time. Each result callback advances the index and
 * asks again. Unlike the fuller base activity it has no active check, so the flow continues in any
 * lifecycle state, and subclasses must implement onPermissionsGranted.
 */
package app.base;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.Logger;

public abstract class BasePermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    String[] permissions;
    private final String tag = BasePermissionActivity.class.getName();

    int permissionIndex = 0;

    /**
     * The request code is the array index. When no ungranted entry remains from permissionIndex
     * on, it logs completion and calls onPermissionsGranted.
     */
    final void askPermissions(){
        try {
            if (permissions == null) return;

            for (int i = permissionIndex; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this,permissions[i]) == PackageManager.PERMISSION_GRANTED){
                    continue;
                }
                permissionIndex = i;
                ActivityCompat.requestPermissions(this,new String[]{permissions[i]}, i);
                return;
            }
            Logger.logMessage(tag,"ask","finished");
            onPermissionsGranted();
        }catch (Throwable e){
            Logger.logError(tag,"askPermissions",e);
        }
    }

    /**
     * The parameter shadows the field; this returns the first ungranted entry, or null if there is
     * none.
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

    public void requestPermissionsDelayed(String[] permissions) {
        Thread t = new Thread(new PermissionTask(this, permissions));
        t.start();
    }

    protected abstract void onPermissionsGranted();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        if (permissions == null) return;
        permissionIndex ++;
        askPermissions();
    }

    class PermissionTask implements Runnable {

        final BasePermissionActivity activity;
        final String[] permissions;

        PermissionTask(BasePermissionActivity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        @Override
        public void run() {
            // Below API 23 nothing follows, so onPermissionsGranted is never reached from this
            // path.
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

            @Override
            public void run() {
               task.activity.permissionIndex = 0;
               task.activity.permissions = task.permissions;
               task.activity.askPermissions();
            }
        }

    }
}
