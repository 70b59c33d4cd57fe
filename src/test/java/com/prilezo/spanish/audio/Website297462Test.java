/*
 * Drives Website297462 under Robolectric. setUp builds and fully starts the activity, drains the
 * main looper so work posted during start-up has run, then takes the WebView and the WebViewClient
 * the activity installed on it. Tests call that client's callbacks directly, as a WebView would on
 * real page events. They read the outcome from Robolectric's records: the last loaded URL, the
 * reload and goBack counts, the next started Intent and the latest toast. Started Intents queue on
 * the ShadowActivity, so each getNextStartedActivity returns the one the preceding link produced.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 15, Website297462: the configured page, refresh, Back, and the links the dialer, mail and
 * maps take, the app's own links and the toasts when nothing takes a link. (Website297464Test
 * covers the paths the two screens share otherwise.)
 */
@RunWith(RobolectricTestRunner.class)
public class Website297462Test {

    private Website297462 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website297462.class).setup().get();
        // Runs what setup() posted to the main looper before the views and the client are read.
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void loadsTheConfiguredBundledPage() throws Exception {
        // Robolectric records the URL without reading the file, so the next line opens the asset
        // itself and throws if it is missing.
        assertEquals("file:///android_asset/Website297462/index.html", shadowWebView.getLastLoadedUrl());
        activity.getAssets().open("Website297462/index.html").close();
        assertEquals(activity.getString(R.string.Website297462_activity_title), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloads() {
        assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
        assertTrue(((ProgressBar) activity.refreshItem.getActionView()).isIndeterminate());
        // The spinner is expanded from onPageStarted until onPageFinished, so it shows only while
        // a page loads.
        client.onPageStarted(webView, "file:///android_asset/Website297462/index.html", null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, "file:///android_asset/Website297462/index.html");
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // clickMenuItem returns true once the activity handles the item. The count is exactly 1
        // because the first page came through loadUrl, not reload.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        shadowWebView.pushEntryToHistory("file:///android_asset/Website297462/index.html");
        shadowWebView.pushEntryToHistory("https://www.example.com/");
        // With two entries canGoBack is true, so the first Back calls goBack and keeps the
        // activity open. The count stays at 1 after the second press, which shows goBack is called
        // only while history remains; after that, Back finishes the activity.
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telMailtoAndGeoLinksGoToTheirApps() {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel://+34%20(910)%20000-001"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+34910000001", dial.getData().getSchemeSpecificPart());

        // mailto links go out unchanged, query included, as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com?subject=Hola"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com?subject=Hola", mail.getDataString());

        // Pages also write the opaque schemes as "scheme://": the map app gets "geo:" alone.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo://40.4153,-3.7089"));
        assertEquals("geo:40.4153,-3.7089", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the Intent. Each link must still return true and show its own toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+34910000001"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:40.4153,-3.7089"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenTheirScreenOrReportNothingThere() {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Contact22412"));
        assertEquals(Contact22412.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Website297464/more.html"));
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Website297464.class.getName(), page.getComponent().getClassName());
        assertEquals("/more.html", page.getStringExtra("com.prilezo.spanish.audio.NAVIGATION_PAGE"));

        // An unknown screen starts nothing but still returns true, and the toast quotes the whole
        // link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    private void pressBack() {
        // Sends the down-and-up pair a real Back key makes, so the test holds whichever of the two
        // events the activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
