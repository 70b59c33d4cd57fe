/*
 * Holds, for each track URI, a cache entry with its status, downloaded flag, progress and local
 * file name. Readers go through getItem, which never returns null, and setters go through
 * obtainItem, which stores a new entry on first use. Local names come from createFilename and are
 * resolved under getDirectory. merge combines maps, and the cache loader and saver copy items in
 * and out directly.
 */
package com.prilezo.spanish.audio;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. Downloaded files live in one directory
 * on external storage. Entries are created on first write; reads of an absent URI see
 * CacheItem.empty(). The map is read and written from the main thread, AsyncTasks and the worker
 * services, so the entries are held in a ConcurrentHashMap.
 */
public class AudioCacheMap {
  /**
   * Told of the deletion of an entry's file, with the entry's URI, the file's path and whether the
   * file is gone. The map only carries it for its owner; no method here deletes files.
   */
  public interface DeleteListener {
    void onDeleted(String fileUri, String localPath, boolean success);
  }

  /**
   * A map with no entries for callers that have none of their own; nothing writes to it.
   */
  public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

  DeleteListener deleteListener;
  /**
   * Told of every status change made through setStatus.
   */
  AudioCacheListener.StatusListener statusListener;
  /**
   * Package-private so that AudioCacheLoader and AudioCacheSaver can copy entries.
   * ConcurrentHashMap accepts neither null keys nor null values.
   */
  final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public boolean contains(String fileUri) {
    // The null check is needed because ConcurrentHashMap.containsKey throws on a null key.
    return fileUri != null && items.containsKey(fileUri);
  }

  /**
   * True when the entry is marked as downloaded; the file itself is not looked at.
   */
  public boolean isCached(String fileUri) {
    // An unknown URI reads the flag of the entry that CacheItem.empty() returns.
    return getItem(fileUri).downloaded;
  }

  public CacheItem getItem(String fileUri) {
    CacheItem item = null;
    // A null URI skips the lookup, since ConcurrentHashMap.get throws on null.
    if (fileUri != null)
      item = items.get(fileUri);
    // Never returns null, so callers can read fields without checking.
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.CacheStatus getStatus(String fileUri) {
    return getItem(fileUri).status;
  }

  /**
   * Only a real change is passed on to statusListener.
   */
  public void setStatus(String fileUri, CacheItem.CacheStatus status) {
    // The entry is created first, so setting a status for an unknown URI adds that URI to the map.
    CacheItem item = obtainItem(fileUri);
    if (item.status != status) {
      item.status = status;
      // Copied to a local so that the field cannot change between the null check and the call.
      AudioCacheListener.StatusListener listener = statusListener;
      if (listener != null)
        listener.onStatusChanged(fileUri, status);
    }
  }

  public void setAvailable(String fileUri, boolean available) {
    // Like setStatus, this and the two setters below add the entry when it is absent, but they
    // notify no one.
    obtainItem(fileUri).downloaded = available;
  }

  public void setProgress(String fileUri, int progress) {
    obtainItem(fileUri).progress = progress;
  }

  public void setFilename(String fileUri, String filename) {
    obtainItem(fileUri).filename = filename;
  }

  /**
   * The local name for a URI: the hash of the whole URI, so that equal last segments of different
   * URIs stay apart, then the last path segment, which keeps the file's extension.
   * "http://host/a/ch1.mp3" gives something like "5f2c1a9b_ch1.mp3".
   */
  public String createFilename(String fileUri) {
    String segment = Uri.parse(fileUri).getLastPathSegment();
    if (segment == null || segment.length() == 0)
      segment = "audio";
    // hashCode can be negative; toHexString then prints the two's complement digits, so no minus
    // sign enters the name.
    return Integer.toHexString(fileUri.hashCode()) + "_" + segment;
  }

  /**
   * The full path of the entry's file, or "" when the entry has no file name.
   */
  public String getLocalPath(String fileUri) {
    String filename = getItem(fileUri).filename;
    // The entry counts as having no file until setFilename has stored a non-empty name.
    if (filename == null || filename.length() == 0)
      return "";
    return new File(getDirectory(), filename).getAbsolutePath();
  }

  /**
   * The app's own directory on external storage, which needs no storage permission from API 19.
   */
  public String getDirectory() {
    // Rebuilt from the external storage root on each call. The path ends in
    // Android/data/com.prilezo.spanish.audio/files/audio.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
  }

  /**
   * Copies the other map's entries into this one; where both hold a URI, the other map's entry
   * wins.
   */
  public void merge(AudioCacheMap other) {
    // The entry objects are shared, not copied, so later changes to an entry through either map
    // show in both.
    items.putAll(other.items);
  }

  private CacheItem obtainItem(String fileUri) {
    // Unlike getItem, there is no null check here: a null URI throws NullPointerException from the
    // ConcurrentHashMap.
    CacheItem item = items.get(fileUri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(fileUri, item);
    }
    return item;
  }
}
