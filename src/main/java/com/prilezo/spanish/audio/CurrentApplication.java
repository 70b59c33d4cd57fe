/*
 * Looks up the process's Application by reflection, so static helpers can reach system services.
 */
package com.prilezo.spanish.audio;

import android.app.Application;

/**
 * The application of this process, for code that has no Context at hand (ConnectivityChecker,
 * Playlist.PlaylistExpander), taken from ActivityThread.currentApplication(), a hidden API.
 */
final class CurrentApplication {
  private CurrentApplication() {
  }

  /**
   * The application, or null when there is none yet or the lookup fails.
   */
  static Application get() {
    try {
      return (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    }
    catch (Exception e) {
      // Any failure, including a missing class or method, yields null rather than an exception.
      return null;
    }
  }
}
