/*
 * Static helpers for reading attributes from a context's theme, from an activity's manifest theme,
 * or from a theme overlay. getThemeTextColors returns a two-entry array, and getPrimaryColor and
 * getSecondaryColor pick their colours out of it. Every TypedArray is recycled once its values
 * have been read.
 */
package com.prilezo.spanish.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads resources and colours from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that attr names in theme, or 0 when the theme doesn't set it. */
    public static int resolveResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the returned id is the final resource rather than
        // another attribute.
        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The theme that the activity className is started with: its own theme from the manifest, or
     * the application's.
     */
    public static Resources.Theme resolveActivityTheme(Context context, String className) {
        Resources.Theme theme = context.getResources().newTheme();
        // The second argument, true, lets the activity's style override any values already set in
        // the new theme.
        theme.applyStyle(getActivityThemeResId(context, className), true);
        return theme;
    }

    /** The style resource id of the theme that the activity className is started with. */
    static int getActivityThemeResId(Context context, String className) {
        try {
            // getThemeResource gives the activity's own theme, or the application's when the
            // activity sets none.
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest falls back to the application theme.
            return context.getApplicationInfo().theme;
        }
    }

    /** The resource id that attr names in the context's theme, or 0. */
    public static int getThemeResId(Context context, int attr) {
        return resolveResourceId(context.getTheme(), attr);
    }

    /**
     * The primary and secondary text colours (entries null when unset) of the theme overlay
     * themeResId laid over the context's theme.
     */
    public static ColorStateList[] getThemeTextColors(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // An unset colour comes back as null, which is what getSecondaryColor checks for.
        ColorStateList[] colors = {a.getColorStateList(0), a.getColorStateList(1)};
        // The TypedArray must be recycled after use, so the colours are copied out first.
        a.recycle();
        return colors;
    }

    /**
     * textColors[0] must not be null, because this method has no fallback.
     */
    public static int getPrimaryColor(ColorStateList[] textColors) {
        return textColors[0].getDefaultColor();
    }

    /** The secondary text colour, or primaryColor when the theme has none. */
    public static int getSecondaryColor(ColorStateList[] textColors, int primaryColor) {
        return textColors[1] != null ? textColors[1].getDefaultColor() : primaryColor;
    }

    /** The colour that attr names in the context's theme. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Gives 0 when the theme doesn't set attr.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
