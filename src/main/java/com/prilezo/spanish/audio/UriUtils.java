/*
 * Helpers that sort a link as internal, web or other, and that shape URIs and text for the dialer
 * and for messages.
 */
package com.prilezo.spanish.audio;

import android.net.Uri;

/**
 * Small helpers the website screens use to sort the links a page opens and to show them in
 * messages.
 */
public class UriUtils {

    /**
     * Longest text trimForDisplay leaves whole; longer text is cut and ends with an ellipsis.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    /**
     * True for the app's own links ("andromo" scheme), which name a screen of this app.
     */
    public static boolean isInternalLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * True for the URIs the WebView shows itself: web pages and the bundled file pages.
     */
    public static boolean shouldStayInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // Schemes are compared exactly, so an upper-case scheme falls outside unless fixUp has
        // lowercased it first.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /**
     * Turns a tel link as pages write it ("tel://+34 910-000-001") into one the dialer takes:
     * the number alone, without the slashes and the spacing and punctuation between its digits.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return Uri.fromParts("tel", number.replaceAll("[\\s\\-.()/]", ""), null);
    }

    /**
     * Shortens text for a toast: at most MAX_DISPLAY_LENGTH characters, the cut marked with "…".
     */
    public static String trimForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Keeps 39 characters and adds one ellipsis, so a 50-character text becomes exactly 40.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The URI as a reader should see it in a message, with its escapes decoded.
     */
    public static String getDisplayString(Uri uri) {
        // Decoding is for display only; the decoded text may not parse back to the same URI.
        return Uri.decode(uri.toString());
    }
}
