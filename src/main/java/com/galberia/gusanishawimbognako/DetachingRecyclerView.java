package com.galberia.gusanishawimbognako;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * <p>
 * A recycler view that detaches the adapter when being detached from the window.
 * </p>
 */
public class DetachingRecyclerView extends RecyclerView {
  /**
   * <p>
   * Creates a view.
   * </p>
   */
  public DetachingRecyclerView(final Context context) {
    super(context);
  }

  /**
   * <p>
   * Creates a view.
   * </p>
   */
  public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * <p>
   * Creates a view.
   * </p>
   */
  public DetachingRecyclerView(final Context context, final AttributeSet attrs,
    final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Drops the adapter on detach, and true removes and recycles the current item views. After
    // reattaching, the view shows nothing until an adapter is set again.
    this.swapAdapter(null, true);
  }
}
