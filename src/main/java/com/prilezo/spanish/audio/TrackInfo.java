/*
 * An immutable record of a live stream's listener counts, status, bitrate and current title, with
 * one shared instance meaning "no info".
 */
package com.prilezo.spanish.audio;

/**
 * A live stream's status as the stream server reports it in its 7.html page. empty() stands for
 * "no stream info": Audio66752 compares against it by identity and then shows the title only.
 */
final class TrackInfo {
    /**
     * A single instance, so identity checks against empty() work; a separately built all-zero
     * TrackInfo would not match.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int reportedListeners;
    final int bitrate;
    /**
     * Read through getNowPlaying; the other fields are read directly.
     */
    private final String nowPlaying;

    TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int reportedListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.reportedListeners = reportedListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the server is playing, "" if it names none.
     */
    String getNowPlaying() {
        return nowPlaying;
    }
}
