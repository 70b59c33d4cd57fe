/*
 * Starts the launcher through LauncherSupport and checks the dashboard screen: its toolbar title,
 * one row with a title and an image for each entry of the titles array, the share item wrapping a
 * SEND intent in a chooser, and row clicks that start the class named at the same index of the
 * classes array with a scene transition. The titles and classes arrays are read side by side, so
 * they must keep the same length and order.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 and 2: the launcher's dashboard, and its entries opening their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardTest {

    @Test
    public void launcherShowsDashboardWithTitledEntriesImagesAndShare() throws Exception {
        Activity dashboard = LauncherSupport.startLauncher();
        assertTrue(dashboard instanceof Dashboard_000);
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), toolbar.getTitle().toString());

        RecyclerView recycler = LauncherSupport.awaitDashboardImages(dashboard);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // Fixed at four, so a new dashboard entry means changing this count too.
        assertEquals(4, titles.length);
        // getChildCount counts only rows that are laid out, so all four must fit on the 360×640 dp
        // screen set in @Config.
        assertEquals(4, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition returns null for a row not laid out, so this loop
            // also needs every row on screen.
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
            assertNotNull(((ImageView) holder.itemView.findViewById(R.id.item_image)).getDrawable());
        }

        ShadowActivity shadow = shadowOf(dashboard);
        assertTrue(shadow.clickMenuItem(R.id.share));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(dashboard.getString(R.string.dashboard_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clickOpensTheScreenAtThatIndexAndPastTheEndDoesNothing() throws Exception {
        Dashboard_000 dashboard = (Dashboard_000) LauncherSupport.startLauncher();
        RecyclerView recycler = LauncherSupport.awaitDashboardImages(dashboard);
        String[] classNames = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The options check in the loop expects transitions to be on for this screen.
        assertTrue(dashboard.transitionsEnabled);
        for (int i = 0; i < classNames.length; i++) {
            recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            // IntentForResult holds the options Bundle passed with the intent, which the
            // transition check reads.
            ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
            assertEquals(classNames[i], started.intent.getComponent().getClassName());
            // Each screen gets its entry's title through EXTRA_TITLE.
            assertEquals(titles[i], started.intent.getStringExtra(Intent.EXTRA_TITLE));
            // Shared element transition: the options carry the scene transition.
            assertNotNull(started.options);
        }
        // Position equal to the array length is one past the last entry; the click must start
        // nothing rather than throw.
        dashboard.onItemClick(null, classNames.length, classNames.length, null);
        assertNull(shadowOf(dashboard).getNextStartedActivityForResult());
    }
}
