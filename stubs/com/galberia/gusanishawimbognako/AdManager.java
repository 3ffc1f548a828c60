package com.galberia.gusanishawimbognako;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, so the ad
 * layout stays empty.
 */
final class AdManager {
  private AdManager() {
  }

  static void loadAd(final Activity activity, final LinearLayout adLayout) {
  }

  static void initialize() {
  }
}
