/*
 * Builds a two-column grid of the app's screens from a string array resource, and starts a screen
 * when its entry is tapped. onCreate sets the layout, a ColumnGridLayoutManager and an
 * ActivityAdapter fed by getActivityNames, which a subclass may override to list other names. For
 * each position, the adapter turns the name into a ComponentName under the app's package. It shows
 * that component's manifest label, or the raw name if the lookup fails, and starts the same
 * ComponentName through an explicit Intent on tap.
 */
package com.galberia.gusanishawimbognako;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * <p>
 * An activity that shows the app's screens, listed in getActivityNames(), as a grid of entries. A
 * tap on an entry starts that screen.
 * </p>
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recycler_activity);

    final RecyclerView recyclerView = findViewById(R.id.recycler_view);
    // The second argument, 2, is the column count given to ColumnGridLayoutManager.
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    recyclerView.setAdapter(new ActivityAdapter(getActivityNames()));
  }

  /**
   * <p>
   * Returns the class names, relative to the package, of the screens that this activity lists.
   * </p>
   */
  protected String[] getActivityNames() {
    return getResources().getStringArray(R.array.dashboard_activities);
  }

  /**
   * <p>
   * Shows one entry per activity name, labelled with that activity's label from the manifest.
   * </p>
   */
  private final class ActivityAdapter extends RecyclerView.Adapter<ActivityViewHolder> {
    private final String[] activityNames;

    ActivityAdapter(final String[] activityNames) {
      this.activityNames = activityNames;
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      return new ActivityViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(final ActivityViewHolder holder, final int position) {
      // Each name is joined to the package with a dot, so entry "a.B" in package p gives component
      // p.a.B; an entry that already holds the full class name would get the package twice.
      final ComponentName componentName =
        new ComponentName(getPackageName(), getPackageName() + '.' + activityNames[position]);
      final PackageManager packageManager = getPackageManager();
      // The raw array entry is the fallback label, kept when the component is not found and
      // NameNotFoundException is caught below.
      CharSequence label = activityNames[position];

      try {
        label = packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager);
      } catch (final PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      holder.textView.setText(label);
      // The listener is set on every bind because holders are recycled, and a reused holder must
      // start the component of its new position, not its old one.
      holder.itemView.setOnClickListener(
        view -> startActivity(new Intent().setComponent(componentName)));
    }

    @Override
    public int getItemCount() {
      // The count follows the array held since construction, so the grid shows exactly one entry
      // per name, duplicates included.
      return activityNames.length;
    }
  }

  private static final class ActivityViewHolder extends RecyclerView.ViewHolder {
    final TextView textView;

    ActivityViewHolder(final View itemView) {
      super(itemView);
      textView = itemView.findViewById(android.R.id.text1);
    }
  }
}
