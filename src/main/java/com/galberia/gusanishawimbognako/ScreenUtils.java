/*
 * Reads screen facts from the context's current resources, so the results follow the configuration
 * in effect at the time of the call.
 */
package com.galberia.gusanishawimbognako;

import android.content.Context;
import android.content.res.Configuration;

/**
 * <p>
 * Facts about the screen of the device.
 * </p>
 */
final class ScreenUtils {
  private ScreenUtils() {
  }

  /**
   * <p>Returns whether the screen layout is large or bigger.</p>
   */
  static boolean isLargeScreen(final Context context) {
    // The mask keeps only the size bits of screenLayout. Those values rise from small to xlarge,
    // so >= LARGE matches both large and xlarge.
    final int size =
      context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * <p>Returns the width of the display in pixels.</p>
   */
  static int getScreenWidth(final Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
