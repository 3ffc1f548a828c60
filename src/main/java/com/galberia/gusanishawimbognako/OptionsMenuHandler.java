/*
 * Handles options-menu selections in one place. It claims no item and always returns false, so
 * callers fall back to their own handling.
 */
package com.galberia.gusanishawimbognako;

import android.app.Activity;
import android.view.MenuItem;

/**
 * <p>
 * Handles the items of the options menu resources. The dashboard's menu resource holds no items
 * of its own, so no item is handled here.
 * </p>
 */
final class OptionsMenuHandler {
  private OptionsMenuHandler() {
  }

  /**
   * <p>Returns whether the given item was handled.</p>
   */
  static boolean handleOptionsItemSelected(final Activity activity, final MenuItem item) {
    return false;
  }
}
