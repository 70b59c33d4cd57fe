/*
 * IntentService that saves one registered cache map. onStartCommand puts the service in the
 * foreground before each request is queued, and onHandleIntent writes the map on the worker thread
 * and reports through AudioCacheLoader.reply. AudioCacheUpdater uses write and buildNotification
 * as well.
 */
package com.prilezo.spanish.audio;

import android.app.Notification;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that app-private
 * file and broadcasts SAVED; with no map registered, or a failed write, ERROR; a save reached after
 * the service was destroyed, CANCELLED. Each broadcast carries the request's extras.
 * AudioCacheService starts it with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs for every start request before it reaches the worker queue, so each start made with
    // startForegroundService is matched by startForeground.
    startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
    // ERROR stays in place when no map is registered under the name or when the write fails.
    String result = "ERROR";
    AudioCacheMap map = AudioCacheService.getMap(filename);
    // Checked before the file is touched, so no write starts once the service is destroyed.
    if (cancelled) {
      result = "CANCELLED";
    }
    else if (map != null) {
      try {
        write(this, filename, map);
        result = "SAVED";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    AudioCacheLoader.reply(this, "AudioCacheSaver", result, intent);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /**
   * Writes the map's entries to the app-private file filename, replacing it.
   */
  static void write(Context context, String filename, AudioCacheMap map) throws IOException {
    ObjectOutputStream out =
        new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
    try {
      // Copied into a plain HashMap so the file holds a snapshot of the entries at that moment;
      // AudioCacheLoader.read casts it back to a Map.
      out.writeObject(new HashMap<String, CacheItem>(map.items));
    }
    finally {
      // Closing also flushes the stream, and a failure there surfaces as an IOException as well.
      out.close();
    }
  }

  /**
   * The foreground notification of the saver and the updater, on AudioCacheService's
   * "audio_cache" channel.
   */
  static Notification buildNotification(Context context) {
    // setOnlyAlertOnce keeps repeated starts from alerting again, and setShowWhen(false) hides the
    // timestamp.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }
}
