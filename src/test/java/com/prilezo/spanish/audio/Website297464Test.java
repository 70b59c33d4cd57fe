/*
 * Drives Website297464 under Robolectric through start(). start() builds the activity from a given
 * Intent, so a test can pass the NAVIGATION_PAGE extra, then drains the main looper and picks up
 * the WebView and its client. Tests invoke the client's shouldOverrideUrlLoading, the download
 * listener and the chrome client's geolocation prompt directly. They then read the started
 * Intents, the toasts and the last loaded URL from Robolectric's shadows. The blank-page test
 * depends on call order, since the client remembers the last link it handled between calls.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 15, Website297464: its page and NAVIGATION_PAGE, the sms, market and YouTube links, web
 * links, the replay after about:blank, downloads and geolocation. (Website297462Test covers
 * refresh, Back, tel, mailto, geo and the app's own links.)
 */
@RunWith(RobolectricTestRunner.class)
public class Website297464Test {

    private Website297464 activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Every test calls this first, and the fields stay null until it does.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(Website297464.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * With no extras, the activity opens its default index.html.
     */
    private void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), Website297464.class));
    }

    @Test
    public void loadsTheConfiguredBundledPage() throws Exception {
        start();
        assertEquals("file:///android_asset/Website297464/index.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("Website297464/index.html").close();
    }

    @Test
    public void navigationPageLoadsThatPageOfTheFolder() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), Website297464.class)
                .putExtra("com.prilezo.spanish.audio.NAVIGATION_PAGE", "/more.html"));
        assertEquals("file:///android_asset/Website297464/more.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("Website297464/more.html").close();
    }

    @Test
    public void smsMarketAndYoutubeLinksGoToTheirApps() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms://+34600000003"));
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+34600000003", sms.getDataString());

        // market links pass unchanged as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.prilezo.spanish.audio"));
        Intent market = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.prilezo.spanish.audio", market.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "vnd.youtube://Xy12AbCdEfG"));
        assertEquals("vnd.youtube:Xy12AbCdEfG", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void smsNoAppTakesShowsTheToast() {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When no app resolves smsto, the generic no_app_found_to_open_url toast shows, not a
        // scheme-specific message like the ones tel, mailto and geo get.
        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:+34600000003"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksStayInTheWebView() {
        start();
        // Returning false lets the WebView load the https link itself, and no Intent goes out.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/lessons"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBlankPageReplaysTheLastAppLinkAndReloadsOtherPages() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        // about:blank right after an andromo link starts that screen a second time, so the client
        // keeps the last link it handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Contact22412"));
        assertEquals(Contact22412.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Contact22412.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Once an https link has passed, about:blank starts nothing and instead loads that web URL
        // again through loadUrl, which ShadowWebView records.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadsAreHandedToAViewer() {
        start();
        // The arguments are URL, user agent, content disposition, mimetype and length. The Intent
        // carries the URL as its data and the mimetype as its type.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.example.com/verbs.pdf",
                "agent", "attachment", "application/pdf", 1024L);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/verbs.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void geolocationIsRefusedWhileDisabled() {
        start();
        // The array slots let the anonymous callback hand its three arguments back to the test.
        final Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        // The prompt is answered at once with the same origin, allow false and retain false, so
        // the refusal is not kept for later prompts.
        assertEquals("https://www.example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }
}
