/*
 * Answers whether the device has an active, connected network, using a context stored by
 * setContext. setContext must run before isConnected.
 */
package com.galberia.gusanishawimbognako;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * <p>
 * Tells whether a network is connected.
 * </p>
 */
final class NetworkChecker {
  private static Context context;

  private NetworkChecker() {
  }

  static void setContext(final Context newContext) {
    // Keeps the application context, which lives as long as the process, rather than the caller's
    // context.
    context = newContext.getApplicationContext();
  }

  static boolean isConnected() {
    final ConnectivityManager connectivityManager =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

    // With no active network the result is null, which counts as not connected.
    return (networkInfo != null) && networkInfo.isConnected();
  }
}
