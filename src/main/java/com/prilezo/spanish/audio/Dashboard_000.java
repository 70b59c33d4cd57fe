/*
 * Shows the root dashboard, a grid of items whose target activity class names and titles come from
 * the parallel string arrays activity_000_classes and activity_000_titles. Its overrides answer
 * the base activity's layout, decoration, background, ad and analytics queries with fixed values.
 * A tap goes from the item holder through the position-based onItemClick to ActivityLauncher,
 * which opens the item's activity. When transitions are on, the tapped title, the toolbar and the
 * system bar backgrounds are passed as shared elements. Each launch clears the pending restore
 * state in NavigationState.
 */
package com.prilezo.spanish.audio;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.prilezo.spanish.audio.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickHandler<DashboardItemBinding>, ClassNamesProvider{
  private static final boolean rootDashboard = true;

  /**
   * FLAG_ACTIVITY_CLEAR_TOP makes a launch reuse an existing instance in the task and finish every
   * activity above it, so returning to this dashboard unwinds the screens opened from it.
   */
  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, Dashboard_000.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  /**
   * Static, so one instance is created lazily on the first getItemBindingUtils call and shared by
   * every instance of this activity in the process.
   */
  private static DashboardItemBindingUtils itemBindingUtils;
  private boolean wasInitialized = false;
  private boolean isFirstLaunch = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private void unbindDrawables(View view) {
    if (view != null) {
      if (view.getBackground() != null) {
        view.getBackground().setCallback(null);
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          unbindDrawables(group.getChildAt(i));
        }
        group.removeAllViews();
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Dashboard_000_activity_title);
  }

  /**
   * Portrait and the minimum both allow 4 spans and landscape allows 5, with a minimum span size
   * of 180.
   */
  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 4;
  }
  @Override
  protected int getLayoutMinSpans() {
    return 4;
  }
  @Override
  protected int getLayoutMaxSpansLandscape() {
    return 5;
  }
  @Override
  protected float getLayoutMaxSpanSize() {
    return 0;
  }
  @Override
  protected float getLayoutMinSpanSize() {
    return 180;
  }
  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }
  @Override
  protected int getDecorationType() {
    return 1;
  }
  @Override
  protected float getDecorationSize() {
    return 4;
  }
  @Override
  protected int getLayoutStyle() {
    return 0;
  }

  @Override
  protected boolean isShareActionEnabled() {
    return true;
  }

  @Override
  protected boolean isHiddenActivity() {
    return false;
  }

  @Override
  protected boolean isRootDashboard() {
    return rootDashboard;
  }

  @Override
  protected boolean isParentReachable() {
    // rootDashboard is true, so this always returns false and the && skips parentChecker.
    return !isRootDashboard() && parentChecker.isReachable(this, "material");
  }

  @Override
  protected DashboardAdapter createAdapter() {
    return new DashboardAdapter(Dashboard_000.this, this, "16:9");
  }

  @Override
  public String[] getClassNamesArray(Context context) {
    // Same array as getParentClassNamesArray, but read through the caller's context instead of
    // this activity's resources.
    return context.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Dashboard";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Dashboard_000_activity_title);
  }

  @Override
  protected int getBackgroundImageDrawableId() {
    return 0;
  }

  @Override
  protected boolean getBackgroundImageEnabled() {
    return false;
  }

  @Override
  protected boolean getShowAdsOnDashboard() {
    return false;
  }

  public Class<DashboardItemBinding> getItemBindingClass() {
    return DashboardItemBinding.class;
  }

  public DashboardItemBinding getBinding(ViewDataBinding binding) {
    // Throws ClassCastException if the binding is not a DashboardItemBinding.
    return DashboardItemBinding.class.cast(binding);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.material_dashboard_vertical_main);
  }

  @Override
  public ItemBindingUtils getItemBindingUtils() {
    if (itemBindingUtils == null) {
      itemBindingUtils = new DashboardItemBindingUtils();
    }
    return itemBindingUtils;
  }

  @Override
  public void onItemClick(View view, ItemViewHolder<DashboardItemBinding> anItemHolder) {
    // Passes on the holder's current adapter position and stable item id so the handler below can
    // work without the holder.
    onItemClick(view, anItemHolder.getAdapterPosition(), anItemHolder.getItemId(), anItemHolder.binding);
  }

  public void onItemClick(View view, int itemPosition, long itemId, ViewDataBinding binding) {
    // titles and classNames are indexed by the same position, so titles needs at least as many
    // entries as classNames or the launch throws ArrayIndexOutOfBoundsException.
    final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
    final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    // A tap past the class list is ignored; with 5 class names, position 5 returns without
    // launching anything.
    if (itemPosition >= classNames.length) return;
    if (transitionsEnabled) {
      final String className = classNames[itemPosition];
      // Resolves the target activity's theme and reads its app bar layout, so the title can be
      // matched to the transition name that screen uses.
      final int layout = ThemeUtils.resolveResourceId(ThemeUtils.resolveActivityTheme(this, className), R.attr.app_bar_layout);
      final boolean hasCollapsingAppBar = layout == R.layout.collapsing_app_bar_with_image || layout == R.layout.collapsing_app_bar_no_image;

      DashboardItemBinding itemBinding = (DashboardItemBinding) binding;

      if (itemBinding.itemRoot != null) {
        // Adding the item id keeps the transition name unique per item, e.g. item_root_42 for id
        // 42.
        ViewCompat.setTransitionName(itemBinding.itemRoot, ("item_root_" + itemId));
      }
      // The status and navigation bar backgrounds join as shared elements under the platform's own
      // transition names.
      final View statusBackground = findViewById(android.R.id.statusBarBackground);
      final View navBackground = findViewById(android.R.id.navigationBarBackground);
      final List<Pair<View, String>> sharedElementList = new ArrayList<>(8);
      if (itemBinding.itemTitle != null) {
        ViewCompat.setTransitionName(itemBinding.itemTitle, ("item_title_" + itemId));
        // A collapsing app bar layout, with or without an image, takes the title as
        // "collapsing_toolbar"; every other layout takes it as "toolbar".
        sharedElementList.add(Pair.create((View) itemBinding.itemTitle, hasCollapsingAppBar ? "collapsing_toolbar" : "toolbar"));
      }
      sharedElementList.add(Pair.create(statusBackground, "android:status:background"));
      sharedElementList.add(Pair.create(navBackground, "android:navigation:background"));
      sharedElementList.add(Pair.create((View) toolbar, "toolbar"));
      final Pair<View, String>[] sharedElements = sharedElementList.toArray(new Pair[sharedElementList.size()]);
      ActivityLauncher.launch(this, classNames[itemPosition], titles[itemPosition], sharedElements);
      // Both branches clear the pending restore and reset its position to 0 after launching.
      NavigationState.restorePending = false;
      NavigationState.restorePosition = 0;
    } else {
      // Without transitions no shared elements are passed, only an empty array.
      ActivityLauncher.launch(this, classNames[itemPosition], titles[itemPosition], new Pair[0]);
      NavigationState.restorePending = false;
      NavigationState.restorePosition = 0;
    }
  }
}
