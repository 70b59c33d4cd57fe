/*
 * Holds only the Callback interface, and its private constructor prevents instances. A query ends
 * either in onAudioInfo with a result or in onError with the failed URL and its status.
 */
package com.prilezo.spanish.audio;

/**
 * Owner of the callback through which ShoutcastInfoTask hands on a live stream's info.
 */
final class AudioInfoRetriever {
    private AudioInfoRetriever() {
    }

    interface Callback {
        /**
         * @param result The stream's info, or TrackInfo.empty() when none could be had
         */
        void onAudioInfo(TrackInfo result);

        /**
         * @param url        The URL whose query failed
         * @param statusCode ShoutcastInfoTask.STATUS_NOT_READ or STATUS_BAD_HTML
         */
        void onError(String url, int statusCode);
    }
}
