/*
 * The returned array's length sets how many entries DashboardAdapter shows.
 */
package com.prilezo.spanish.audio;

import android.content.Context;

/**
 * Gives the class names of the screens a dashboard lists, one per entry.
 */
public interface ClassNamesProvider {

    String[] getClassNamesArray(Context context);
}
