/*
 * Gives screens ad hooks to call; both methods return at once and have no effect.
 */
package com.prilezo.spanish.audio;

/**
 * Stand-in for the ad network: the app shows no ads, so loading and refreshing do nothing.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load() {
    }

    public static void refresh() {
    }
}
