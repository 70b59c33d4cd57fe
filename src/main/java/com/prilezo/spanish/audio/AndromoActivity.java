/*
 * Shared base for the app's screens. onCreate has the subclass set its layout through the abstract
 * hook, which ends in setContentView(int); it then colours the status bar and installs the
 * toolbar, with Up enabled for detail or reachable screens. onPostCreate reads the toolbar theme's
 * text colour for onToolbarSwatchReady and posts delayedAdLoad to the decor view, and onDestroy
 * removes it again. onStart logs a View event. Up stores this screen's index in the parent list in
 * NavigationState and then restarts Dashboard_000.
 */
package com.prilezo.spanish.audio;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Base of every screen. The subclass gives its layout through the setContentView() hook; when
 * isToolbarEnabled() holds, the toolbar (R.id.toolbar) becomes the support action bar. A layout
 * that holds no toolbar of its own gets the theme's app_bar_layout placed above it. Up is shown
 * when isParentReachable() holds and leads back to Dashboard_000.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The support action bar, or null when the screen has no toolbar. */
    protected Toolbar toolbar;

    /** Shared element transitions can be used to open other screens (API 21 and up). */
    protected boolean transitionsEnabled;

    /**
     * Kept in a field so that onDestroy can remove the same instance that onPostCreate posted;
     * removing a new Runnable would cancel nothing.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen always has a parent to go Up to. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names listed by the parent dashboard (activity_000_classes). */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the subclass colours the window itself; otherwise the status bar takes the
     * theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known (after onCreate): swatch is the toolbar colour
     * (the theme's colorPrimary) and actionBarColor the colour of the toolbar's text.
     */
    protected void onToolbarSwatchReady(int swatch, int actionBarColor) {
    }

    /** Called once the first frame is laid out; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById call below, because the toolbar exists only once the
        // layout is set.
        setContentView();
        // Below API 21 this is always false, so those versions never use shared element
        // transitions.
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The same test guards Up in onOptionsItemSelected, so the arrow and its handling
                // always agree.
                boolean up = isDetailActivity() || isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(up);
                actionBar.setHomeButtonEnabled(up);
            }
        }
    }

    /**
     * Inflates the layout; with the toolbar enabled and no toolbar in the layout, the theme's
     * app_bar_layout is put above it in a vertical LinearLayout.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent so it can be searched for a toolbar before deciding where it
        // goes. The root's layout parameters are therefore not applied.
        View content = LayoutInflater.from(this).inflate(layoutResID, null, false);
        // A result of 0 is taken as no app bar layout, and the content is then set as it is.
        int appBarLayout = ThemeUtils.getThemeResId(this, R.attr.app_bar_layout);
        if (!isToolbarEnabled() || content.findViewById(R.id.toolbar) != null || appBarLayout == 0) {
            setContentView(content);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Inflated straight into root, so the app bar comes first in the vertical order, above the
        // content.
        LayoutInflater.from(this).inflate(appBarLayout, root, true);
        // A height of 0 with weight 1 lets the content fill whatever height the app bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The same colour that onCreateOptionsMenu tints icons with: the primary text colour of
        // the toolbar theme.
        int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, toolbarTheme));
        onToolbarSwatchReady(SwatchColors.getDefaultSwatchColor(this), textColor);
        // Posting to the decor view defers the ad load until after the first layout pass, out of
        // the creation path.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so coming back to this screen from another one counts as a new
        // view.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before destruction so that a pending ad load never runs on a destroyed screen.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        // Also sets the activity title, so the title is kept even when there is no action bar.
        setTitle(resId);
    }

    /**
     * Finishes an options menu that the subclass inflated with inflater: with tintIcons, every
     * item icon takes the toolbar's text colour so that it shows on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate keeps the tint from changing a drawable that other users of the
                    // resource share; wrap lets DrawableCompat tint it on older APIs.
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    // The tinted wrapper replaces the item's icon; tinting alone would leave the
                    // original drawable showing.
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the dashboard, which then scrolls to this screen's entry.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            // For example, 2 when this class is the third entry. The result is -1 when the class
            // is not listed, and then no position is stored.
            int position = Arrays.asList(getParentClassNamesArray()).indexOf(getClass().getName());
            if (position >= 0) {
                // Static fields, so the values outlast this screen after finish().
                NavigationState.restorePending = true;
                NavigationState.restorePosition = position;
            }
            startActivity(Dashboard_000.createIntent(this));
            // Finishing keeps this screen from staying on the back stack behind the new dashboard.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen can go Up to its parent dashboard: it can when the dashboard
     * lists the screen's class (getParentClassNamesArray, i.e. activity_000_classes). Every
     * dashboard of this app has the "material" style, the only one there is.
     */
    public static class ParentChecker {

        /**
         * The style argument is not read, so only the list decides. A null list means the screen
         * is not reachable.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parentClassNames = activity.getParentClassNamesArray();
            return parentClassNames != null
                    && Arrays.asList(parentClassNames).contains(activity.getClass().getName());
        }
    }
}
