/*
 * Turns links into intents: the web, sms, tel, mail and geo helpers hand off to other apps, and
 * open() starts the screen of this app that an andromo link names. Except for openUrl, a missing
 * target app shows a toast through start() instead of throwing.
 */
package com.prilezo.spanish.audio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands links on to the apps that open them (browser, dialer, mail, maps, messaging) and starts
 * the screens the app's own links name.
 */
public class ExternalLinkOpener {

    /**
     * Opens the URL in the app that views it, usually the browser. Throws
     * ActivityNotFoundException when no app takes it; the callers report that.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent for an sms or smsto link. The callers pass the link's scheme as the action; both
     * go to the messaging app as ACTION_SENDTO.
     */
    public static Intent createIntent(Uri uri, String action) {
        if ("sms".equals(action) || "smsto".equals(action)) {
            // Any other action, such as ACTION_VIEW, passes through unchanged.
            action = Intent.ACTION_SENDTO;
        }
        return new Intent(action, uri);
    }

    /**
     * Starts the screen of this app that an "andromo" link names: "andromo://Contact22412" opens
     * that screen, "andromo://Website297464/more.html" opens the website screen on that page of
     * its bundled folder (the NAVIGATION_PAGE extra). Returns false when the link names no screen
     * of this app.
     */
    public static boolean open(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.equals("")) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        try {
            // Throws when the app declares no such activity, so an unknown screen returns false
            // instead of making startActivity crash.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String page = uri.getPath();
        // An empty path or a bare "/" names no page; any other path is passed with its leading
        // slash, as "/more.html".
        if (page != null && page.length() > 1) {
            intent.putExtra("com.prilezo.spanish.audio.NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens the dialer with the number filled in; a toast says so when there is no dialer.
     */
    public static void dialPhone(Context context, String number) {
        // fromParts encodes the number, so characters such as # stay part of it.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), R.string.dialer_not_available);
    }

    /**
     * Opens a new mail to the address with the subject and text given.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        // The address goes into the mailto URI as given, without encoding.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent, R.string.no_email_clients_configured);
    }

    /**
     * Shows "latitude,longitude" on a map, the pin labelled with the title.
     */
    public static void showCoordinatesOnMap(Context context, String coordinates, String title) {
        // Strips all whitespace: "45.25, 19.84" becomes "45.25,19.84".
        String latLng = coordinates.replaceAll("\\s", "");
        // The query repeats the coordinates with the title in parentheses, which map apps show as
        // the pin's label; the whole query is percent-encoded.
        Uri uri = Uri.parse("geo:" + latLng + "?q=" + Uri.encode(latLng + "(" + title + ")"));
        start(context, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    /**
     * Shows the map app's search for the address. A geo query on an address takes no label, so
     * the title is not shown.
     */
    public static void showAddressOnMap(Context context, String address, String title) {
        // The coordinates 0,0 with a q query make the map app search for the address rather than
        // show a point.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        start(context, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    private static void start(Context context, Intent intent, int errorMessage) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // errorMessage is a string resource id.
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
