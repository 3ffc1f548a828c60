package com.galberia.gusanishawimbognako;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 * A grid layout manager that lays out a specified number of columns. The number of rows depends on
 * the data.
 * </p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * A weak reference, so the manager does not keep the view alive. It is reset to an empty
   * reference on detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  /**
   * The default count: the last value passed to setSpanCount, and the starting count for each
   * recalculation. Recalculated counts go to the base class only, so they never become the default.
   */
  protected int spanCount;

  /**
   * <p>
   * A listener for layout changes for a recycler view. Refreshes the spans when the recycler view
   * has a width.
   * </p>
   */
  protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    /**
     * <p>
     * Creates a new listener for the given recycler view that can then be passed as a listener for
     * the {@link
     * ViewTreeObserver}
     * of the recycler view.
     * </p>
     */
    public SpanRefreshListener(final RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first, so it runs only once per registration. Below API 16
      // only the older method name exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // If the width is still 0, calculateSpanCount registers a fresh listener.
      ColumnGridLayoutManager.super.setSpanCount(
        calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
    }
  }

  /**
   * <p>A grid layout manager that lays out a specified number of columns.</p>
   */
  public ColumnGridLayoutManager(final Context context, final int spanCount) {
    super(context, spanCount);
  }

  /**
   * <p>Calculates the number of columns for recycler views.</p>
   */
  protected final int calculateSpanCount(final int defaultSpanCount) {
    // defaultSpanCount must be positive, since the screen width is divided by it.
    final RecyclerView recyclerView = this.recyclerViewRef.get();

    if (recyclerView == null) {
      return defaultSpanCount;
    }

    int measuredWidth = recyclerView.getWidth();

    // The width is 0 before the first layout. The default is returned now and recalculated once
    // the view has a width.
    if (measuredWidth == 0) {
      final ViewTreeObserver observer = recyclerView.getViewTreeObserver();

      observer.addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));

      return defaultSpanCount;
    }

    final Context context = recyclerView.getContext();

    if (ScreenUtils.isLargeScreen(context)) {
      measuredWidth = recyclerView.getWidth();
      final int screenWidth = ScreenUtils.getScreenWidth(context);
      final int preferredColumnWidth = screenWidth / defaultSpanCount;
      final int columnCountDeltaRange = 10;
      int candidateCount;
      int columnCount = defaultSpanCount;
      int columnWidth;
      int preferredToActualDelta;
      int bestFitDelta = Integer.MAX_VALUE;
      int oldDelta = Integer.MAX_VALUE;

      // Tries the counts defaultSpanCount to defaultSpanCount + 8 and stops once the delta starts
      // growing. Example: default 3, screen 1200, width 1600, preferred width 400: count 3 gives
      // 533 (delta 133), 4 gives 400 (delta 0), 5 gives 320 (delta 80), so 4 is returned.
      for (int i = 0; i < columnCountDeltaRange - 1; i++) {
        candidateCount = defaultSpanCount + i;
        columnWidth = measuredWidth / candidateCount;
        preferredToActualDelta = Math.abs(columnWidth - preferredColumnWidth);

        if (preferredToActualDelta < bestFitDelta) {
          bestFitDelta = preferredToActualDelta;
          columnCount = candidateCount;
        } else if (preferredToActualDelta > oldDelta) {
          return columnCount;
        }

        oldDelta = preferredToActualDelta;
      }

      return columnCount;
    } else {
      return defaultSpanCount;
    }
  }

  @Override
  public void onAttachedToWindow(final RecyclerView view) {
    super.onAttachedToWindow(view);
    // The reference is set before calculating, otherwise calculateSpanCount would return the
    // default.
    this.recyclerViewRef = new WeakReference<RecyclerView>(view);
    super.setSpanCount(this.calculateSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(final RecyclerView view,
    final RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);
    // Keeps the default in step with the count that callers set.
    this.spanCount = spanCount;
  }
}
