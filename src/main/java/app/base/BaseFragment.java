/*
 * Base for fragments whose layout is chosen by name. onCreateView inflates the layout named by
 * getLayoutName, then schedules onDelayedInit to run about 100 ms later on the UI thread, after
 * the view has been returned. Buttons wired through bindClickListener report clicks by their
 * resource id name. Failures at each step are logged rather than thrown.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ui.ResourceUtils;
import app.util.Logger;

public abstract class BaseFragment extends Fragment {

    private final String tag = getClass().getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null if the layout lookup or inflation fails, in which case the fragment has no
        // view.
        View v = null;
        try {
            int layoutId = ResourceUtils.getLayoutId(getLayoutName(),getActivity());
            v = inflater.inflate(layoutId, container, false);
            startDelayedInit();
        }catch (Throwable e){
            Logger.logError(tag,"onCreateView",e);
        }
        return v;
    }

    protected abstract void onButtonClick(View v, String name);
    protected abstract String getLayoutName();
    protected abstract void onDelayedInit();

    protected void bindClickListener(View v){
        if (v != null) v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                try {
                    // A view with the id settingsButton arrives with the name settingsButton. A
                    // view without an id makes the name lookup throw, which is logged and the
                    // click ignored.
                    onButtonClick(p1, p1.getResources().getResourceEntryName(p1.getId()));
                } catch (Throwable e) {
                    Logger.logError(tag, "setOnButtonClick", e);
                }
            }
        });
    }

    private void startDelayedInit(){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (Throwable ex1) {
                    }
                    // If the fragment has no activity by then, getActivity returns null and the
                    // call throws, so onDelayedInit is skipped after logging.
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onDelayedInit();
                                } catch (Throwable e) {
                                    Logger.logError(tag, "init", e);
                                }
                            }
                        });
                    } catch (Throwable ex) {
                        Logger.logError(tag, "init", ex);
                    }
                }
            }).start();
        } catch (Throwable e) {
            Logger.logError(tag, "init", e);
        }
    }

}
