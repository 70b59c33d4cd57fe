/*
 * Extracts artist, album and year from an asset track in the background and delivers them, or null
 * on failure, to a MetadataListener on the main thread; readTags is shared with MP3UrlInfoTask.
 */
package com.prilezo.spanish.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags from its AssetFileDescriptor, which it closes when done.
 */
final class MP3InfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    MP3InfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's stretch of the APK.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read.
            return null;
        } finally {
            try {
                // Released and closed in every outcome, so the task owns the descriptor it is
                // given.
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing left to do with them.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onMetadata(result);
    }

    /**
     * The artist, album and year of the retriever's data source.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the track lacks, so any field may be null.
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                 retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                 retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
