/*
 * IntentService that loads one cache file on its worker thread. onHandleIntent reads the file with
 * read, registers the map unless the service was destroyed meanwhile, and reports the outcome
 * through reply. AudioCacheSaver and AudioCacheUpdater use read and reply too, so all three share
 * one file format and one broadcast naming scheme.
 */
package com.prilezo.spanish.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map of the app-private cache file named by FILENAME, registers it with
 * AudioCacheService.registerMap and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR, and a load still running when the service is destroyed CANCELLED. Each
 * broadcast carries the request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
    String result;
    try {
      AudioCacheMap map = read(this, filename);
      // Checked after the read, so a map that is read during shutdown is dropped rather than
      // registered.
      if (cancelled) {
        result = "CANCELLED";
      }
      else {
        AudioCacheService.registerMap(filename, map);
        result = "LOADED";
      }
    }
    catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    }
    catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
    }
    // Exactly one broadcast is sent for every request, whatever the result.
    AudioCacheLoader.reply(this, "AudioCacheLoader", result, intent);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /**
   * Reads a map that AudioCacheSaver.write wrote to the app-private file filename. The map has no
   * listeners. A missing file throws FileNotFoundException; a corrupt one IOException or
   * ClassNotFoundException.
   */
  @SuppressWarnings("unchecked")
  static AudioCacheMap read(Context context, String filename)
      throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
    try {
      // The map is built with no DeleteListener, and the entries are copied into its own
      // ConcurrentHashMap.
      AudioCacheMap map = new AudioCacheMap(null);
      // The cast is unchecked because the file holds the HashMap that AudioCacheSaver.write
      // serialised.
      map.items.putAll((Map<String, CacheItem>) in.readObject());
      return map;
    }
    finally {
      // Closing in finally releases the file even when readObject throws.
      in.close();
    }
  }

  /**
   * Broadcasts the result of a request to one of the cache's worker services as
   * "SERVICE.broadcast.RESULT", with the request's extras.
   */
  static void reply(Context context, String service, String result, Intent request) {
    // For example, service AudioCacheLoader with result LOADED gives the action
    // com.prilezo.spanish.audio.AudioCacheLoader.broadcast.LOADED.
    Intent broadcast = new Intent("com.prilezo.spanish.audio." + service + ".broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras are copied so receivers can tell which file or key the result belongs
    // to.
    broadcast.putExtras(request);
    // Sent through LocalBroadcastManager, so only receivers in this process get it.
    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }
}
