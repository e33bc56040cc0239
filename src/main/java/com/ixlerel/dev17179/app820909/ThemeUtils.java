package com.ixlerel.dev17179.app820909;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Static helpers for theme and screen values used by the screens and controls.
 */
public final class ThemeUtils {

    /**
     * Whether grids may change their column count to follow the width of their view.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return true;
    }

    /**
     * The width in px that a grid's minimum column count is sized for: the display's shorter
     * side, as a phone held upright.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The colour a colour attribute of the context's theme holds, such as colorPrimary.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource a theme attribute refers to, such as toolbar_theme's style; 0 when unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapWithTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context themed) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The colour dimmed by the theme's disabledAlpha, for controls that are off.
     */
    public static int getInactiveColor(Context themed, int color) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
    }
}
