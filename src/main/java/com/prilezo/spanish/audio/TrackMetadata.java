/*
 * Holds the artist, album and year of one track.
 */
package com.prilezo.spanish.audio;

/**
 * A track's tags; a tag the file lacks is null.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
