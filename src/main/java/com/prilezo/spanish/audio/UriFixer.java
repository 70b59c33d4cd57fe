package com.prilezo.spanish.audio;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Fixes up the links a page hands on, so that the intent built from them finds its app.
 */
public class UriFixer {

    /**
     * Schemes whose apps read everything after the colon ("tel:+34...", "mailto:a@b",
     * "geo:40.4,-3.7", "vnd.youtube:ID"): pages often write them as "scheme://...", which those
     * apps would misread. market keeps its "market://details?id=..." form.
     */
    private static final List<String> OPAQUE_SCHEMES = Arrays.asList("tel", "sms", "smsto", "mailto", "geo", "vnd.youtube");

    /**
     * Returns a URI an intent can open: a link without a scheme becomes an http link, the scheme
     * is lowercased (intent filters match schemes case-sensitively), and "scheme://" is cut to
     * "scheme:" for the OPAQUE_SCHEMES.
     */
    public static Uri fixUp(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        // Lowercases the scheme, so "TEL" becomes "tel" before the list lookup.
        uri = uri.normalizeScheme();
        String scheme = uri.getScheme();
        String part = uri.getEncodedSchemeSpecificPart();
        if (OPAQUE_SCHEMES.contains(scheme) && part.startsWith("//")) {
            // The fragment isn't part of the scheme-specific part, so it is added back explicitly.
            String fragment = uri.getEncodedFragment();
            return Uri.parse(scheme + ":" + part.substring(2) + (fragment == null ? "" : "#" + fragment));
        }
        return uri;
    }

    /**
     * The same fix-up as fixUp(uri). The website screens pass a number with each scheme (5432,
     * 5418, 5383); nothing in them says what it stands for, so it is accepted and not used.
     */
    public static Uri fixUp(Uri uri, int number) {
        return fixUp(uri);
    }
}
