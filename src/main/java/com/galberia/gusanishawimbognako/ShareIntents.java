/*
 * Builds a plain-text ACTION_SEND intent that carries the app's name as its subject, for the
 * caller to start.
 */
package com.galberia.gusanishawimbognako;

import android.app.Activity;
import android.content.Intent;

/**
 * <p>
 * Builds the intents that share the app.
 * </p>
 */
final class ShareIntents {
  private ShareIntents() {
  }

  /**
   * <p>
   * Returns an intent that shares the app's name and the address of its store page.
   * </p>
   */
  static Intent createShareIntent(final Activity activity) {
    final String appName = activity.getString(R.string.app_name);
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, appName);
    // The store address is built from the package name at run time, so it always matches the
    // installed package id.
    intent.putExtra(Intent.EXTRA_TEXT,
      appName + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());

    return intent;
  }
}
