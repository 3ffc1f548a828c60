/*
 * Checks the Dashboard activity and ColumnGridLayoutManager under Robolectric. The list shows two
 * screens, and a tap starts the matching player. Share sends a text ending in this package's id. A
 * large screen fits the column count to the width while a normal one keeps the default. Removing
 * the list clears its adapter. JUnit makes a new instance per test, so each test gets its own
 * visible activity.
 */
package com.galberia.gusanishawimbognako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  /**
   * visible() attaches the window, so the list is measured and laid out and has child rows to
   * count.
   */
  private final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();

  @Test
  public void listsTheScreensAndATapStartsIt() {
    final RecyclerView list = dashboard.findViewById(R.id.recycler_view);
    // Each row is itself a TextView, as the casts require, and the rows come in adapter order.
    assertEquals(2, list.getChildCount());
    assertEquals("Songs", ((TextView) list.getChildAt(0)).getText().toString());
    assertEquals("More Songs", ((TextView) list.getChildAt(1)).getText().toString());

    // Robolectric records the started intent instead of launching it, so the next line can read it
    // back.
    list.getChildAt(1).performClick();

    assertEquals(Audioplayer_1581297842_c1111bfe61.class.getName(),
      shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void shareSendsTheStoreAddress() {
    assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));

    final Intent intent = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    // Only the tail is checked: "?id=" followed by this app's package name.
    assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + dashboard.getPackageName()));
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
  public void largeScreenFitsColumnsToTheWidth() {
    assertEquals(4, spanCountAtWidth(1600));
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
  public void normalScreenKeepsTheDefaultColumns() {
    assertEquals(3, spanCountAtWidth(1600));
  }

  private static int spanCountAtWidth(final int width) {
    final RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
    final ColumnGridLayoutManager manager =
      new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
    view.setLayoutManager(manager);
    // Layout comes first, so the view already has its width when the manager reads it on attach.
    view.layout(0, 0, width, 100);
    manager.onAttachedToWindow(view);
    // Attached again, as a reused view is: the count is worked out from the same default.
    manager.onAttachedToWindow(view);
    return manager.getSpanCount();
  }

  @Test
  public void detachingDropsTheAdapter() {
    final RecyclerView list = dashboard.findViewById(R.id.recycler_view);
    ((ViewGroup) list.getParent()).removeView(list);

    // Removing the list from its parent detaches it from the window, and the activity is expected
    // to clear the adapter then.
    assertNull(list.getAdapter());
  }
}
