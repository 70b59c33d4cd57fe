package com.prilezo.spanish.audio;

/**
 * Receives a track's tags from MP3InfoTask or MP3UrlInfoTask, on the main thread.
 */
interface MetadataListener {
    /**
     * @param result The tags, or null if the track could not be read
     */
    void onMetadata(TrackMetadata result);
}
