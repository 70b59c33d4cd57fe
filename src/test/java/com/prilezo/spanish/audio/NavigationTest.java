/*
 * Checks Up navigation. The launcher dashboard's toolbar has no navigation icon. Each class listed
 * in activity_000_classes, started directly, shows one, and a home click on it starts
 * Dashboard_000 with CLEAR_TOP and finishes the screen. A second test checks that ParentChecker
 * reports a screen name absent from the dashboard's parent list as unreachable.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: Up on every screen the dashboard lists, back to Dashboard_000; none on the root dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NavigationTest {

    @Test
    public void screensShowUpThatReturnsToTheDashboard() throws Exception {
        Activity dashboard = LauncherSupport.startLauncher();
        assertNull(((Toolbar) dashboard.findViewById(R.id.toolbar)).getNavigationIcon());

        // Screens are started by class name from the same string array the dashboard lists, so an
        // entry added there is covered without changing this test.
        for (String className : dashboard.getResources().getStringArray(R.array.activity_000_classes)) {
            Activity screen = LauncherSupport.start(new Intent().setClassName(dashboard, className));
            assertNotNull(className, ((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon());

            // clickMenuItem returns true only when the activity handled the home item, so a screen
            // that ignores Up fails here before the intent checks.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            // The screen must start the dashboard itself, not merely finish.
            assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void screenMissingFromTheParentListIsNotReachable() throws Exception {
        Dashboard_000 dashboard = (Dashboard_000) LauncherSupport.startLauncher();
        // "material" is a screen name that must be absent from the dashboard's parent list, so
        // isReachable must return false.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(dashboard, "material"));
    }
}
