/*
 * Sets up the dashboard base activity as the launcher: showsAd returns true and hasActionBarHidden
 * returns false.
 */
package com.galberia.gusanishawimbognako;

/**
 * <p>
 * The launcher: the dashboard with its content ad and its action bar shown.
 * </p>
 */
public class Dashboard extends DashboardActivity {
  @Override
  protected boolean showsAd() {
    return true;
  }

  @Override
  protected boolean hasActionBarHidden() {
    return false;
  }
}
