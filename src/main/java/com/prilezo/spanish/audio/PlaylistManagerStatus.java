/*
 * Lists the stages of loading, expanding and saving a playlist, each followed by outcomes for
 * success, error and cancellation.
 */
package com.prilezo.spanish.audio;

/**
 * What Audio66752_PlaylistManager is doing or last did; kept by name in its shared preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a playlist young enough to use. */
    FRESH,
    /** Found a playlist file older than the allowed age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
