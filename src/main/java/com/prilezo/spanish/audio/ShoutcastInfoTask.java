/*
 * Fetches a live stream's status page in the background and turns it into a TrackInfo for the
 * callback. doInBackground builds the page URL from the stream URL, reads the whole body, takes
 * the text between the body tags and splits it into seven fields. Any failure returns null and
 * stores the reason in statusCode. onPostExecute then reads url and statusCode, reports any
 * failure, and always hands a TrackInfo to onAudioInfo.
 */
package com.prilezo.spanish.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Queries a live stream's server for its status page, 7.html on the stream's host and port, whose
 * body is one line: current listeners, stream status, peak listeners, max listeners, reported
 * listeners, bitrate and the song title. A failed query reports the stream URL with its status
 * code and then delivers TrackInfo.empty(), so the dialog still shows the item.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {
    /** The page could not be read: no connection, or the server answered with an error. */
    static final int STATUS_NOT_READ = -1;
    /** The page was read but holds no status line. */
    static final int STATUS_BAD_HTML = -3;

    /**
     * Used for both the connect and each read, so a silent server ends the task after at most 15
     * seconds per wait.
     */
    private static final int TIMEOUT_MS = 15000;

    private final AudioInfoRetriever.Callback callback;
    /**
     * Set in the background and read in onPostExecute; statusCode matters only when the result is
     * null.
     */
    private String url;
    private int statusCode;

    ShoutcastInfoTask(AudioInfoRetriever.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is used, so execute must be given at least one.
        url = urls[0];
        String html;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends its status page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one char, so decoding can't fail on any bytes the
                // server sends.
                html = out.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed stream URL also lands here, since MalformedURLException is an
            // IOException.
            statusCode = STATUS_NOT_READ;
            return null;
        }

        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        String[] fields = (start >= 0 && end >= 0) ?
                          html.substring(start + "<body>".length(), end).split(",", 7) : new String[0];
        try {
            // Fewer than seven fields, or a number that won't parse, ends in STATUS_BAD_HTML.
            if (fields.length == 7) {
                return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                     Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                                     fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // Falls through to the bad-page status.
        }
        statusCode = STATUS_BAD_HTML;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (result == null) {
            callback.onError(url, statusCode);
            // The shared empty instance, which the screen recognises by identity.
            result = TrackInfo.empty();
        }
        callback.onAudioInfo(result);
    }
}
