/*
 * Groups the cache's listener types. StatusListener receives the changes that
 * AudioCacheMap.setStatus passes on.
 */
package com.prilezo.spanish.audio;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheListener {
  /**
   * Told each time an entry's status changes, with the entry's URI and its new status.
   */
  interface StatusListener {
    void onStatusChanged(String fileUri, CacheItem.CacheStatus status);
  }
}
