/*
 * Robolectric tests that build the contact screen for each test and check what it shows, which
 * intents its taps and its menu item start, and the tint on its icons. Each test reads the live
 * views by id, so every expected value comes from the screen's own bundled strings and not from
 * anything the test passes in. setUp must finish and idle the main looper before any view is read.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16: the contact card from its strings (phone 2 is empty), its taps, Add contact and the
 * swatch on the icons.
 */
@RunWith(RobolectricTestRunner.class)
public class Contact22412Test {

    /**
     * Rebuilt by setUp for every test, so the clicks and started intents of one test never reach
     * another.
     */
    private Contact22412 activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // and its rows are filled before any assertion runs.
        activity = Robolectric.buildActivity(Contact22412.class).setup().get();
        // Runs whatever the activity posted to the main looper during startup, so views changed by
        // posted work are already in their final state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Casts to TextView, so it suits only ids of text views; any other view throws
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void showsTheFilledRowsAndHidesTheEmptyOne() {
        assertEquals("Madrid Spanish School", text(R.id.title));
        assertEquals(View.VISIBLE, view(R.id.phone1Layout).getVisibility());
        assertEquals("+34 910 000 001", text(R.id.phone1));
        assertEquals("Work", text(R.id.phone1Label));
        // Phone 2's string is empty, so its whole row is GONE rather than shown blank.
        assertEquals(View.GONE, view(R.id.phone2Layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.phone3Layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.phone4Layout).getVisibility());
        assertEquals("Reception", text(R.id.phone4Label));
        // Phone 1 is there, so the later rows keep their icons hidden.
        assertEquals(View.VISIBLE, view(R.id.phone1Icon).getVisibility());
        // INVISIBLE keeps the space of the icon, where GONE would remove it from the row.
        assertEquals(View.INVISIBLE, view(R.id.phone3Icon).getVisibility());
        assertEquals("info@example.com", text(R.id.email));
        assertEquals("https://www.example.com/", text(R.id.website));
        // The address is three lines joined with newline characters.
        assertEquals("Calle Mayor 1\n28013 Madrid\nSpain", text(R.id.addressText));
        assertTrue(text(R.id.description).startsWith("Lessons every weekday"));
        // Every section has content, so all four separators are shown.
        for (int separator : new int[] {R.id.phoneSeparator, R.id.emailSeparator, R.id.websiteSeparator, R.id.descriptionSeparator}) {
            assertEquals(View.VISIBLE, view(separator).getVisibility());
        }
    }

    @Test
    public void tapsDialMailBrowseAndMapTheCoordinates() {
        // The shadow queues every intent the activity starts, and getNextStartedActivity takes
        // them in order, so each click is checked before the next one is made.
        ShadowActivity shadow = shadowOf(activity);
        view(R.id.phone3Layout).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Phone 3 is tapped because phone 2 is hidden; the number, spaces included, is the
        // scheme-specific part of the dial URI.
        assertEquals("+34 600 000 003", dial.getData().getSchemeSpecificPart());

        view(R.id.emailLayout).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        view(R.id.websiteLayout).performClick();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/", web.getDataString());

        view(R.id.addressLayout).performClick();
        Intent map = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        // The geo URI puts the coordinates before the query and repeats them in q, followed by the
        // title in parentheses as the place label.
        assertEquals("40.4153,-3.7089?q=40.4153,-3.7089(Madrid Spanish School)", map.getData().getSchemeSpecificPart());
    }

    @Test
    public void websiteNoAppOpensShowsTheToast() {
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device with no browser; the test expects a toast
        // instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(R.id.websiteLayout).performClick();
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addContactFillsTheInsertIntent() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.add_contact));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Insert.ACTION, insert.getAction());
        // An Insert action on Contacts.CONTENT_URI asks for a new contact prefilled from the
        // extras.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Contact Us", insert.getStringExtra(Insert.NAME));
        assertEquals("Contact Us", insert.getStringExtra(Insert.COMPANY));
        // Phone 2 is empty: phones 1, 3 and 4 take the three slots in order.
        assertEquals("+34 910 000 001", insert.getStringExtra(Insert.PHONE));
        // Read with -1 as the default, so a missing type fails instead of matching a zero
        // constant.
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(Insert.PHONE_TYPE, -1));
        assertEquals("+34 600 000 003", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, -1));
        assertEquals("+34 910 000 004", insert.getStringExtra(Insert.TERTIARY_PHONE));
        // Reception is passed as a String label, not a Phone.TYPE constant; the insert extras take
        // either form.
        assertEquals("Reception", insert.getStringExtra(Insert.TERTIARY_PHONE_TYPE));
        assertEquals("info@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals("Calle Mayor 1\n28013 Madrid\nSpain", insert.getStringExtra(Insert.POSTAL));
    }

    @Test
    public void theSwatchTintsTheIcons() {
        // The expected filter is a SRC_IN filter of the default swatch colour;
        // PorterDuffColorFilter compares colour and mode, so equal settings make the filters
        // equal.
        PorterDuffColorFilter swatch = new PorterDuffColorFilter(SwatchColors.getDefaultSwatchColor(activity), PorterDuff.Mode.SRC_IN);
        for (int icon : new int[] {R.id.phone1Icon, R.id.phone4Icon, R.id.emailIcon, R.id.websiteIcon, R.id.addressIcon}) {
            assertEquals(swatch, ((ImageView) view(icon)).getColorFilter());
        }
    }
}
