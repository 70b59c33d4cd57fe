/*
 * Static checks of the active network's state; both are false when there is no application, no
 * ConnectivityManager or no active network.
 */
package com.prilezo.spanish.audio;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's ConnectivityManager about the active network. Its callers have no Context at
 * hand, so it asks through CurrentApplication.
 */
final class ConnectivityChecker {
  private ConnectivityChecker() {
  }

  /**
   * Whether connectivity is possible on the active network (NetworkInfo.isAvailable), even if
   * not yet established.
   */
  static boolean isAvailable() {
    NetworkInfo info = getActiveNetworkInfo();
    // A network can be available but not yet connected, as while it is still connecting, so this
    // can be true where isNetworkAvailable is false.
    return info != null && info.isAvailable();
  }

  /**
   * Whether the active network is connected.
   */
  static boolean isNetworkAvailable() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  private static NetworkInfo getActiveNetworkInfo() {
    Application application = CurrentApplication.get();
    if (application == null)
      return null;
    ConnectivityManager manager =
        (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null here makes both checks false.
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }
}
