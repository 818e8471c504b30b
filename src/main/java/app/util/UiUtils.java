/*
 * Static Android helpers for views and windows: dp-to-pixel conversion, alert dialog theme choice,
 * screen size and orientation, and status bar tinting. Two timed effects each start a background
 * thread that posts a change to the UI thread, sleeps, and then posts the reverse change.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import app.ui.ResourceUtils;

public final class UiUtils
{
    public static void animateAlpha(float targetAlpha, long duration, View view)
    {
        // view.animate() returns the view's reusable animator, so clearing the listener drops one
        // left by an earlier animation.
        view.animate().alpha(targetAlpha).setDuration(duration).setListener(null);
    }

    public static int dpToPixels(int dp, Context context)
    {
        // Density is horizontal dpi over 160: at 320 xdpi it is 2, so 10 dp gives 20 px;
        // Math.round rounds halves up.
        float density = context.getResources().getDisplayMetrics().xdpi / 160.0f;
        return Math.round(dp * density);
    }

    public static int getAlertDialogTheme(boolean dark)
    {
        // Lollipop and later get the Material alert themes, earlier releases the Holo constants;
        // dark selects the dark variant.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                ((dark) ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert) :
                ((dark) ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
    }

    public static int getScreenHeight(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills pixel metrics for the default display, which reflect the current orientation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static boolean isLandscape(Activity activity)
    {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void tintStatusBar(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = activity.getWindow();
            // setStatusBarColor takes effect only when the translucent flag is cleared and system
            // bar background drawing is enabled.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's colorPrimary attribute with references followed, so data holds
            // the final color value.
            activity.getTheme().resolveAttribute(ResourceUtils.getAttrId("colorPrimary", activity), typedValue, true);
            int color = typedValue.data;
            window.setStatusBarColor(color);
        }
    }

    public static void flashBackground(final View view, final Activity activity)
    {
        // Sleeping on a worker thread keeps the UI thread free; each view change is posted with
        // runOnUiThread because views are touched only on that thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setBackgroundColor(Color.GREEN);
                    }
                });

                // An interrupted sleep is ignored and the clearing post still runs, so the view
                // ends transparent rather than at its earlier background.
                try
                {
                    Thread.sleep(100L);
                }
                catch (Throwable t)
                {
                    // ignored
                }

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }).start();
    }

    /**
     * Dims the view to 0.54 alpha for delay milliseconds, then sets full opacity instead of
     * restoring the alpha it had before.
     */
    public static void pulseAlpha(final View view, final long delay, final Activity activity)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setAlpha(0.54f);
                    }
                });

                // An interrupted sleep is ignored, so the view is still restored to full opacity.
                try
                {
                    Thread.sleep(delay);
                }
                catch (Throwable t)
                {
                    // ignored
                }

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setAlpha(1.0f);
                    }
                });
            }
        }).start();
    }
}
