/*
 * Opens a screen of the app by class name and passes the title as EXTRA_TITLE. Only the shared
 * element pairs whose views exist become scene transition options, so callers can pass pairs for
 * bars the window may lack.
 */
package com.prilezo.spanish.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a screen by its class name, with its title, and with shared element transitions for
 * the given views.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Pairs whose view is missing (a window without a status or navigation bar background) are
     * left out; with no pair left the screen starts without a transition.
     */
    public static void launch(Activity activity, String className, String title, Pair<View, String>[] sharedElements) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // Sized to the input. An empty input array leaves the list empty, and then no options are
        // built.
        List<Pair<View, String>> present = new ArrayList<>(sharedElements.length);
        for (Pair<View, String> pair : sharedElements) {
            if (pair.first != null) {
                present.add(pair);
            }
        }
        // A null options bundle makes startActivity use the default animation.
        Bundle options = null;
        if (!present.isEmpty()) {
            @SuppressWarnings("unchecked")
            Pair<View, String>[] pairs = present.toArray(new Pair[present.size()]);
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs).toBundle();
        }
        ActivityCompat.startActivity(activity, intent, options);
    }
}
