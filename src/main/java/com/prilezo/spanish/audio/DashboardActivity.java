/*
 * Builds the dashboard grid once in onCreate from the subclass's hooks: getColumnCount() picks the
 * columns from the screen width and orientation, an optional decoration gives even gaps, and the
 * adapter comes from createAdapter(). onResume reads NavigationState to scroll back to the entry
 * the user left, and the options menu adds a share chooser when sharing is enabled.
 */
package com.prilezo.spanish.audio;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A dashboard: a grid of entries (R.id.recycler), the adapter from createAdapter(), laid out by
 * the subclass's span, span-size and decoration hooks, with a share action in the toolbar when
 * isShareActionEnabled() holds.
 */
public abstract class DashboardActivity extends AndromoActivity {

    private RecyclerView recyclerView;

    /** The most columns in portrait and in landscape. */
    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** The fixed number of columns when the grid doesn't follow the natural span size. */
    protected abstract int getLayoutMinSpans();

    /** The widest a column may be, in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /** The narrowest a column may be, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** True: as many columns as fit the screen width at the span sizes; false: getLayoutMinSpans(). */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** 1: a gap of getDecorationSize() dp between and around the entries; 0: none. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getLayoutStyle();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract DashboardAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The column count is computed once here, from the configuration the activity was created
        // with.
        recyclerView.setLayoutManager(new GridLayoutManager(this, getColumnCount()));
        if (getDecorationType() == 1) {
            // Half the gap goes on each side of every entry and as padding around the list, so
            // neighbours and edges both get a full gap: 8dp at density 2 is 16px, half is 8px,
            // giving 8+8 between entries, or padding 8 plus offset 8 at an edge.
            final int half = Math.round(dpToPx(getDecorationSize()) / 2);
            recyclerView.setPadding(half, half, half, half);
            // Lets entries scroll through the padding instead of being cut off at its edge.
            recyclerView.setClipToPadding(false);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        if (getBackgroundImageEnabled()) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }
        // Set after the layout manager and decoration, so the first layout already uses them.
        recyclerView.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdLoader.load();
        }
    }

    /**
     * Columns: as many as fit at the smallest span size, more if they would pass the largest, at
     * least one, at most the orientation's maximum.
     */
    private int getColumnCount() {
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int columns = getLayoutMinSpans();
        if (getLayoutMatchNaturalSpanSize()) {
            float widthDp = config.screenWidthDp;
            // Truncates: 360dp wide at a 150dp minimum gives 2 columns.
            columns = (int) (widthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                // Enough columns that none is wider than the maximum: 360dp at 160dp gives
                // ceil(2.25) = 3, which wins over 2.
                columns = Math.max(columns, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
            }
        }
        // Clamps to 1..maxSpans: a minimum span wider than the screen gives 0, raised to 1, and 3
        // columns with a maximum of 2 give 2.
        return Math.max(1, Math.min(columns, maxSpans));
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** Back from a screen by Up, the grid scrolls to that screen's entry. */
    @Override
    protected void onResume() {
        super.onResume();
        if (NavigationState.restorePending) {
            // Cleared after use, so a later resume from any other screen doesn't scroll again.
            recyclerView.scrollToPosition(NavigationState.restorePosition);
            NavigationState.restorePending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            // The share item is only inflated here, so R.id.share reaches onOptionsItemSelected
            // only when sharing is enabled.
            getMenuInflater().inflate(R.menu.dashboard_options_menu, menu);
        }
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** Share sends the app's share text to an app the user picks. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.dashboard_share_text));
            // The chooser asks every time which app gets the text, even if the user has set a
            // default.
            startActivity(Intent.createChooser(send, getString(R.string.dashboard_share_title)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
