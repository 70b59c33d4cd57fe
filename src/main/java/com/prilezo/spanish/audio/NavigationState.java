/*
 * Process-wide statics, so the position outlives a recreated dashboard but not the end of the
 * process.
 */
package com.prilezo.spanish.audio;

/**
 * The dashboard position to scroll to when the dashboard shows again: set when Up leaves a screen
 * for its dashboard, cleared when the dashboard opens a screen or has scrolled there.
 */
public final class NavigationState {

    static boolean restorePending;
    static int restorePosition;

    private NavigationState() {
    }
}
