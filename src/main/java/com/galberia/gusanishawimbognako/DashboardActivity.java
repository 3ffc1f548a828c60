/*
 * Runs the app's main screen on top of a recycler activity. On creation it either hides the action
 * bar or works out this screen's position among the activity names, then loads a content ad if the
 * subclass asks for one. The options menu adds a share item next to the inflated dashboard menu,
 * and other selections go to OptionsMenuHandler before the base class. Subclasses choose ad
 * display and action bar hiding through the two abstract methods.
 */
package com.galberia.gusanishawimbognako;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * <p>
 * Implements the dashboard, i.e. the main activity, of the app.
 * </p>
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView headerImage;

    /**
     * Position of this activity's class in getActivityNames(); stays -1 when the action bar is
     * hidden or no name matches.
     */
    int navIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasActionBarHidden()) {
            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // assign navigation index if needed
            if (navIndex == -1) {
                // Each candidate is the package name plus '.' plus an entry, e.g. entry "Foo" in
                // package p gives "p.Foo"; the loop stops at the first entry equal to the runtime
                // class name, so a subclass is matched by its own name.
                final String[] activitiesArray = getActivityNames();
                final String activityClassName = getClass().getName();
                final String activityClassBaseName = getPackageName() + '.';
                String className;
                int index = -1;

                for (int i = 0, n = activitiesArray.length; i < n; ++i) {
                    className = activityClassBaseName + activitiesArray[i];

                    if (activityClassName.equals(className)) {
                        index = i;

                        break;
                    }
                }

                navIndex = index;
            }
        }

        if (showsAd()) {
            final LinearLayout adLayout =
                findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, adLayout);
        }

        // Runs on every creation, whether or not an ad was loaded above.
        AdManager.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code rather than inflated, with its icon set here; it shows
        // in the action bar when there is room.
        MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
          case R.id.share:
            startActivity(ShareIntents.createShareIntent(this));

            return true;
          default:
                // The base class sees an item only when OptionsMenuHandler returns false for it.
                return OptionsMenuHandler.handleOptionsItemSelected(this, item) ||
                    super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * <p>
     * Returns whether to show a content ad.
     * </p>
     */
    protected abstract boolean showsAd();

    /**
     * <p>
     * Returns whether to hide the action bar.
     * </p>
     */
    protected abstract boolean hasActionBarHidden();
}
