/*
 * A serializable cache entry for one URI, whose file presence, status and progress change as the
 * track is downloaded and played.
 */
package com.prilezo.spanish.audio;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the local file name a URI is downloaded to, whether that file is
 * there, what is being done with the track, and the playback position kept for it.
 */
public class CacheItem implements Serializable {
  /**
   * A fixed id, so changing the class's members does not by itself make earlier serialized entries
   * unreadable.
   */
  private static final long serialVersionUID = 1L;

  public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED,
    CANCELLED,
    ERROR
  }

  public boolean downloaded;
  /**
   * Name of the file in the map's directory; empty until a download is started.
   */
  public String filename = "";
  public CacheStatus status = CacheStatus.NONE;
  public int progress;

  /**
   * A new item that is not downloaded, has no file name and has status NONE.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
