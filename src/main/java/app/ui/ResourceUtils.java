/*
 * Looks up resource identifiers at run time by name and type within the app's own package, so code
 * can refer to views, layouts, strings and drawables without compile-time R constants.
 * getIdentifier returns 0 when no resource matches, and callers receive that 0 unchanged.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ResourceUtils {

    public static int getAttrId(String attrId, Context context) {
        return context.getResources().getIdentifier(attrId,"attr",context.getPackageName());
    } // getAttrId

    public static int getViewId(String viewId, Context context) {
        return context.getResources().getIdentifier(viewId,"id",context.getPackageName());
    } // getViewId

    public static int getLayoutId(String layoutId, Context context) {
        return context.getResources().getIdentifier(layoutId,"layout",context.getPackageName());
    } // getLayoutId

    public static int getMenuId(String menuId, Context context) {
        return context.getResources().getIdentifier(menuId,"menu",context.getPackageName());
    } // getMenuId

    public static String getString(String id, Context context) {
        int stringId=context.getResources().getIdentifier(id,"string",context.getPackageName());
        // With an unknown name, stringId is 0 and getString throws Resources.NotFoundException.
        return context.getResources().getString(stringId);
    } // getString

    public static int getRawId(String rawId, Context context) {
        return context.getResources().getIdentifier(rawId,"raw",context.getPackageName());
    } // getRawId

    public static int getStyleId(String styleId, Context context) {
        return context.getResources().getIdentifier(styleId,"style",context.getPackageName());
    } // getStyleId

    public static int getDrawableId(String drawableId, Context context) {
        return context.getResources().getIdentifier(drawableId,"drawable",context.getPackageName());
    } // getDrawableId

    public static String getThemeAttrValue(String attrName, Context context) {
        TypedValue typedValue=new TypedValue();
        Resources.Theme theme=context.getTheme();
        int attrId=ResourceUtils.getAttrId(attrName,context);
        // resolveRefs set to true follows references to the final value, which coerceToString then
        // renders as text; for example, a color becomes its hex form.
        theme.resolveAttribute(attrId,typedValue,true);
        return typedValue.coerceToString().toString();
    } // getThemeAttrValue

} // ResourceUtils
