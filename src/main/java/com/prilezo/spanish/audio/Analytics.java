/*
 * Records analytics events by writing the category, action and label to the Android log under the
 * Analytics tag.
 */
package com.prilezo.spanish.audio;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log, nothing is sent.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        // The parts are joined as passed, so a null label is logged as the text null.
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
