/*
 * Shows toasts and snackbars. The static lastToast remembers the most recent toast, so while
 * cancelPrevious is true each new toast first cancels the previous one instead of queueing behind
 * it.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public final class ToastUtils {

    private static Toast lastToast;
    public static boolean cancelPrevious=true;

    public static void showSnackbar(final String text, final int duration, final String viewId, Activity activity) {
        // A positive duration is in milliseconds: the snackbar becomes indefinite, gets a close
        // action and is dismissed by a background thread after that delay, so 3000 closes it after
        // about three seconds. Zero and negative values pass through as Snackbar constants (0 is
        // LENGTH_LONG, -1 is LENGTH_SHORT, -2 is LENGTH_INDEFINITE).
        int duration2=duration > 0 ? Snackbar.LENGTH_INDEFINITE : duration;
        View rootView=activity.findViewById(ResourceUtils.getViewId(viewId,activity));
        final Snackbar snackbar=Snackbar.make(rootView,text,duration2);
        TextView textView=snackbar.getView().findViewById(ResourceUtils.getViewId("snackbar_text",activity));
        if (textView!=null)
            textView.setSingleLine(false);
        if (duration==Snackbar.LENGTH_INDEFINITE || duration>0)
            snackbar.setAction(ResourceUtils.getString("close",activity),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        if (duration>0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An interrupted sleep still goes on to dismiss the snackbar.
                    try {Thread.sleep(duration); } catch (Throwable e) {};
                    snackbar.dismiss();
                }
            }).start();
        snackbar.show();
    } // showSnackbar

    public static void showShortToast(String text, final Context context) {
        showShortToastWithGravity(text,context,false);
    } // showShortToast

    public static void showShortToastWithGravity(String text, final Context context, boolean top) {
        if (cancelPrevious)
            cancelToast();
        // Toast.makeText needs a Looper on the calling thread. From a background thread, use
        // showLongToastOnMainThread instead.
        Toast toast=Toast.makeText(context,text,Toast.LENGTH_SHORT);
        if (top)
            toast.setGravity(Gravity.TOP,0,0);
        toast.show();
        lastToast=toast;
    } // showShortToastWithGravity

    public static void showLongToast(String text, final Context context) {
        showLongToastWithGravity(text,context,false);
    } // showLongToast

    public static void showLongToastWithGravity(String text, final Context context, boolean top) {
        if (cancelPrevious)
            cancelToast();
        Toast toast=Toast.makeText(context,text,Toast.LENGTH_LONG);
        if (top)
            toast.setGravity(Gravity.TOP,0,0);
        toast.show();
        lastToast=toast;
    } // showLongToastWithGravity

    public static void showLongToastOnMainThread(final String text, final Context context) {
        // Posting to the main looper makes this callable from any thread. The toast is created and
        // lastToast is set only when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancelPrevious)
                    cancelToast();
                Toast toast=Toast.makeText(context,text,Toast.LENGTH_LONG);
                toast.show();
                lastToast=toast;
            } // run
        });
    } // showLongToastOnMainThread

    public static void cancelToast() {
        // Any exception from cancelling is swallowed so that the next toast is still shown.
        try {
            if (lastToast!=null)
                lastToast.cancel();
        } catch (Throwable e) {
            // ignore
        }
    } // cancelToast

} // ToastUtils
