/*
 * STAND-IN (stubs/): small replacement of the maker's helper library class
 * net.droidopoulos.web.ViewUtils, which is not to be had. Only getPixels, as its callers use it:
 * density-independent pixels to pixels of the device's screen.
 */
package net.droidopoulos.web;

import android.content.res.Resources;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static int getPixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
