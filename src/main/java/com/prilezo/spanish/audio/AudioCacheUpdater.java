/*
 * IntentService that marks one entry as downloaded in a given cache file and writes the file back,
 * reporting through AudioCacheLoader.reply. It takes AudioCacheService's registered map when there
 * is one and falls back to AudioCacheLoader.read. It uses AudioCacheSaver's write and
 * notification.
 */
package com.prilezo.spanish.audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: the
 * entry KEY of the map of AUDIO_CACHE_FILENAME (the registered map, else the one read from the
 * file, else a new one) gets the file at PATH, is marked downloaded with status DOWNLOADED, and
 * the map is written back to the file. The result is broadcast as SAVED, ERROR, or CANCELLED for a
 * request reached after the service was destroyed, each with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). AudioCacheService starts it with startForegroundService, so it goes
 * to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A separate id keeps this notification apart from the saver's.
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action returns without a broadcast, so only SET_DOWNLOADED requests get a reply.
    if (!"com.prilezo.spanish.audio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.prilezo.spanish.audio.extra.KEY");
    String path = intent.getStringExtra("com.prilezo.spanish.audio.extra.PATH");
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    }
    else {
      try {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // A missing file starts an empty map, so the first download recorded for a cache file
        // creates the file. A corrupt file reaches the outer catch and gives ERROR.
        if (map == null) {
          try {
            map = AudioCacheLoader.read(this, filename);
          }
          catch (FileNotFoundException e) {
            map = new AudioCacheMap(null);
          }
        }
        // Only the file's name is kept, and getLocalPath later joins it to getDirectory. For
        // example, PATH .../files/audio/5f2c_ch1.mp3 stores 5f2c_ch1.mp3, so the file must lie in
        // that directory.
        map.setFilename(key, new File(path).getName());
        map.setAvailable(key, true);
        // setStatus also notifies the map's statusListener on a change; a map read from the file
        // has no listener.
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        // Written even when the map is the registered one, so the file matches that map at once.
        AudioCacheSaver.write(this, filename, map);
        result = "SAVED";
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    AudioCacheLoader.reply(this, "AudioCacheUpdater", result, intent);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }
}
