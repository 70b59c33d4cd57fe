/*
 * Reads the tags of a track given by URL or path in the background, using readTags from
 * MP3InfoTask, and passes them, or null when reading fails, to the listener.
 */
package com.prilezo.spanish.audio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL (a web address or a file path).
 */
final class MP3UrlInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    MP3UrlInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that also takes web addresses.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return MP3InfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Not a track the retriever can read.
            return null;
        } finally {
            try {
                // Released whether or not reading succeeded.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // Runs on the main thread after doInBackground; result is null when the retriever failed.
        listener.onMetadata(result);
    }
}
