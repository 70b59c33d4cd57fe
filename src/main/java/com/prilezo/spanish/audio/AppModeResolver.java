/*
 * Reads theme values for the app's mode through ThemeUtils: the activity's theme id, the accent
 * colour, and the application label from the package manager.
 */
package com.prilezo.spanish.audio;

import android.app.Activity;
import android.content.Context;

/**
 * The app's mode (the theme an activity runs with), its default colour and its label.
 */
public final class AppModeResolver {

    private AppModeResolver() {
    }

    /** The style resource id of the theme the activity was started with. */
    public static int resolve(Activity activity) {
        // The lookup is keyed by the runtime class name, so each subclass gets its own entry.
        return ThemeUtils.getActivityThemeResId(activity, activity.getClass().getName());
    }

    /** The theme's accent colour. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label, what the app is called where a text names it (e.g. "listening to ...").
     * The colour argument doesn't change the label.
     */
    public static String getLabel(Context context, int defaultColor) {
        // The label is read from ApplicationInfo through the package manager on every call;
        // nothing is cached.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
