/*
 * Keeps one process-wide instance that stores a Context from the first init call.
 * openVideoCallActivity passes that context to AppUtils.startActivity together with
 * VideoCallActivity, so init must run before it.
 */
package app.audiocall;

import android.content.Context;

import app.util.Logger;

import net.telrovex.activity.VideoCallActivity;
import net.telrovex.device.Device;
import net.telrovex.utils.AppUtils;

public final class CallManager {

    private final String TAG=CallManager.class.getName();
    private final static CallManager INSTANCE=new CallManager();
    private boolean initialized=false;
    private final StringBuilder lock=new StringBuilder(0);
    private Context context;
    private boolean running=false;

    private CallManager() {
    }

    public static CallManager getInstance() {
        return INSTANCE;
    } // getInstance

    /**
     * Double-checked under lock: only the first call stores its context, and later calls are
     * ignored.
     */
    public void init(Context context) {
        if (!initialized)
            synchronized (lock) {
                if (!initialized) {
                    this.context=context;
                    initialized=true;
                }
            }
    } // init

    public boolean isRunning() {
        return running;
    } // isRunning

    public void openVideoCallActivity(Device device) {
        Logger.logInfo(TAG,"openActivity","start");
        AppUtils.startActivity(VideoCallActivity.class, context);
    } // openVideoCallActivity

} // CallManager
