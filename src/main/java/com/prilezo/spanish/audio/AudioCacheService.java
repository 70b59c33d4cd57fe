/*
 * Keeps one named audio cache map in memory as the current map and hands the slow work to other
 * services: a loader and a saver for map files, a file downloader for audio files, and an updater
 * that records downloads in map files that are not current. Each of these answers by local
 * broadcast, and four inner receivers handle the answers. The receivers are registered in onCreate
 * and removed in onDestroy, and they update the shared state before repeating results as
 * AudioCache broadcasts. That state is the current map and file name, the loading, saving and
 * pending file names, the pending download set and the active download counter. Requests arrive
 * through onStartCommand or through bound callers. download counts active transfers and keeps the
 * service in the foreground with a progress notification. When a receiver brings that count back
 * to zero, it starts a save if status changes are newer than the last save.
 */
package com.prilezo.spanish.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
  /**
   * Also the name of the SharedPreferences file that holds the not-found marks.
   */
  private static final String SERVICE_NAME = "AudioCacheService";

  /**
   * Passed as the accept header on every FileDownloader request made by download.
   */
  private static final String DOWNLOAD_ACCEPT_TYPES = "audio/*";

  /**
   * Told of every status change of the current map; the bound player screen sets it.
   */
  AudioCacheListener.StatusListener statusListener;
  /**
   * Set in onCreate; every broadcast this class sends or listens for goes through it, so none of
   * them leave the app process.
   */
  LocalBroadcastManager localBroadcastManager;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Name of the map file the loader is working on, or "" when idle; loader results for any other
   * name are ignored, and loadFile will not start a second load for this name.
   */
  private String loadingFilename;
  /**
   * Name of the map file being saved, or "" when idle; saver results for any other name are
   * ignored, and startSaving drops a second save of this name.
   */
  private String savingFilename;
  /**
   * When non-empty, the saver receiver loads this file once the running save ends, whether it
   * succeeded, was cancelled or failed, and then clears it.
   */
  private String pendingFilename = "";

  /**
   * Set on every map status change and on each accepted load or merge; compared with lastSaveTime
   * to decide whether the map has unsaved changes.
   */
  private long lastActivityTime;
  /**
   * Set only when the saver confirms the file being saved; after a cancelled or failed save,
   * isSaveNeeded keeps returning true.
   */
  private long lastSaveTime;

  /**
   * Static, so it outlives any one service instance; maps are put here by name so the loader and
   * saver, which receive only a file name, can be matched to a map object.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  /**
   * A null map removes the name's entry and a null or empty name is ignored, which keeps null keys
   * and values out of the ConcurrentHashMap, since it rejects them.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheRegistry != null) {
        if (map != null)
          cacheRegistry.put(filename, map);
        else
          cacheRegistry.remove(filename);
      }
    }
  }
  /**
   * Returns null for a null or empty name, before any map was registered, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry != null)
        map = cacheRegistry.get(filename);
    }
    return map;
  }

  /**
   * Prefix of the per-file preference key: for the file "lesson1.map" the key becomes
   * "notfound_lesson1.map".
   */
  private static final String PREF_NOTFOUND = "notfound";

  /**
   * The filename must not be null, because length() is called on it; an empty name returns false
   * without touching preferences.
   */
  static boolean isNotFound(Context context, String filename) {
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
        notFound = prefs.getBoolean(PREF_NOTFOUND + '_' + filename, false);
    }
    return notFound;
  }
  /**
   * apply() writes in the background, but the in-memory preferences already return true for this
   * key when isNotFound asks right after.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(PREF_NOTFOUND + '_' + filename, true);
          editor.apply();
        }
      }
    }
  }
  /**
   * True when a status change or load happened after the last confirmed save; for example,
   * activity at 7000 ms and a save at 6000 ms gives true.
   */
  private boolean isSaveNeeded() {
    return lastActivityTime > lastSaveTime;
  }
  /**
   * Used when downloads drain and in onDestroy, so the map is only written when it actually
   * changed.
   */
  private void saveCurrent() {
    if (isSaveNeeded()) {
      startSaving(currentFilename, currentMap);
    }
  }
  /**
   * The saver intent carries only the file name, so the map is first registered under that name,
   * where getMap can return it.
   */
  private void startSaving(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null) {
      // A save of the name already being saved is dropped, not queued; starting a different name
      // replaces savingFilename, so the saver receiver then ignores results for the earlier name.
      if (!filename.equals(savingFilename)) {
        Intent saverIntent = new Intent(AudioCacheService.this,
            AudioCacheSaver.class);
        registerMap(filename, map);
        saverIntent.putExtra("com.prilezo.spanish.audio.extra.FILENAME", filename);
        savingFilename = filename;
        // Started as a foreground service so it may run while the app is in the background on
        // Android O and later.
        ContextCompat.startForegroundService(this, saverIntent);
      }
    }
  }
  /**
   * Built once and reused; download and the PROGRESS handler only change its text and progress,
   * and the channel id "audio_cache" is the one onCreate creates.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory("service")
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }
  /**
   * URIs handed to FileDownloader whose end has not been reported yet; set back to null whenever
   * it empties, so a null set means no transfer is pending.
   */
  private Set<String> pendingDownloads;
  private void addPendingDownload(String uri) {
    if (pendingDownloads == null)
      pendingDownloads = new android.support.v4.util.ArraySet<String>();
    pendingDownloads.add(uri);
  }
  final boolean isPendingDownload(String uri) {
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }
  /**
   * Raised once per download call that is not already pending, and lowered when such a call ends
   * without a transfer or when a pending transfer finishes, is cancelled or fails; it is clamped
   * at zero and drives stopForeground.
   */
  private int activeDownloads;

  /**
   * Handles loader results and keeps loadingFilename in step; MERGE_AND_DELETE results come from
   * merge requests, and their failures never touch loadingFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        boolean processed = false;
        if (filename != null && filename.length() > 0) {
          // A side map file loaded only to be merged into the current map and then removed; it
          // must differ from the current file name.
          if (intent.getBooleanExtra("com.prilezo.spanish.audio.extra.MERGE_AND_DELETE", false)) {
            if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {
              AudioCacheMap loadedMap = getMap(filename);
              if (loadedMap != null) {
                if (loadedMap != null) {
                  // The side map is rewired to this service's listeners first, so changes made
                  // while merging reach this service's broadcasts.
                  loadedMap.deleteListener = deleteListener;
                  loadedMap.statusListener = mapStatusListener;
                  // The previous current map is merged into the loaded one, and the result becomes
                  // current under the unchanged currentFilename, so that name now refers to the
                  // merged map.
                  if (loadedMap != currentMap) {
                    if (currentMap != null)
                      loadedMap.merge(currentMap);
                  }
                  currentMap = loadedMap;
                  registerMap(currentFilename, currentMap);
                }

                // Resolved in the app's private files directory, the same place getFileStreamPath
                // uses for any name.
                File sideFile = getFileStreamPath(filename);
                String tempPath = sideFile.getAbsolutePath();
                if (sideFile != null && sideFile.exists()) {
                  // the merged file is removed; the result is not used
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                  }).execute(tempPath);
                }
                // Marked not found so isNotFound reports the side file as gone from now on.
                markNotFound(AudioCacheService.this, filename);
                // The side file's registry entry is dropped; the merged map stays reachable under
                // currentFilename through registerMap above.
                if (filename != null && filename.length() > 0) {
                  if (cacheRegistry != null)
                    cacheRegistry.remove(filename);
                }

                processed = true;
              }
            }
            // Only a completed merge counts as activity, which makes isSaveNeeded true so the
            // merged map gets saved, and is announced as LOADED under the side file's name.
            if (processed) {
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else {
            // A plain load is accepted only when its name is still the current file;
            // setCurrentFile with merge true merges the previous current map into the registered
            // one.
            if (filename.equals(currentFilename)) {
              setCurrentFile(filename, true);
              if (filename.equals(pendingFilename))
                pendingFilename = "";
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              // Cleared only after setCurrentFile, so any loadFile it makes for the same name is
              // skipped as already loading.
              loadingFilename = "";
            }
          }
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        if (intent.getBooleanExtra("com.prilezo.spanish.audio.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        if (!intent.getBooleanExtra("com.prilezo.spanish.audio.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }
  /**
   * Each saver outcome for the file being saved clears savingFilename before starting the pending
   * load, so that loadFile call is not blocked and the next save is not mistaken for the one just
   * ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prilezo.spanish.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Only a confirmed save moves lastSaveTime forward; with activity at 5000 ms and this
          // save at 6000 ms, isSaveNeeded stays false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }
  /**
   * Handles replies from AudioCacheUpdater, which records downloads in map files that are not
   * current; the KEY extra is the file URI and PATH its local path.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prilezo.spanish.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fileUri = intent.getStringExtra("com.prilezo.spanish.audio.extra.KEY");
        if (fileUri != null && fileUri.length() > 0) {
          String localPath = intent.getStringExtra("com.prilezo.spanish.audio.extra.PATH");
          if (intent.getBooleanExtra("com.prilezo.spanish.audio.extra.AUTOPLAY", false)) {
            // The autoplay intent is fired before bookkeeping; a cancelled PendingIntent is
            // ignored, so playback just does not start.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilezo.spanish.audio.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Only transfers this service counted lower activeDownloads; when it reaches zero, the
          // map is saved if changed and the foreground notification is removed.
          if (isPendingDownload(fileUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fileUri, localPath);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(fileUri, localPath);
          }
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("com.prilezo.spanish.audio.extra.KEY");
        if (fileUri != null && fileUri.length() > 0) {
          if (isPendingDownload(fileUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.prilezo.spanish.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra("com.prilezo.spanish.audio.extra.KEY");
        if (fileUri != null && fileUri.length() > 0) {
          if (isPendingDownload(fileUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * Handles FileDownloader progress; AUDIO_CACHE_FILENAME is the current file name that download
   * stored in the request, so a transfer started before the current file changed still matches
   * when its URI is in the new current map.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = false;
      if (filename != null && filename.equals(currentFilename))
        isCurrentFile = true;
      // Start of a transfer: the item is marked DOWNLOADING and tracked as pending, which also
      // covers transfers not started through download.
      if ("com.prilezo.spanish.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
        if (uri != null && uri.length() > 0 &&
            (isCurrentFile || currentMap.contains(uri))) {
          String localPath = intent.getStringExtra("com.prilezo.spanish.audio.extra.TO_PATH");
          currentMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(uri);
          broadcastDownloading(uri, localPath);
        }
      }
      if ("com.prilezo.spanish.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          // Marks the item available and DOWNLOADED in the current map before announcing it, so
          // listeners that read the map on DOWNLOADED see the new state.
          if (isCurrentFile || currentMap.contains(uri)) {
            String localPath = intent.getStringExtra("com.prilezo.spanish.audio.extra.TO_PATH");
            currentMap.setAvailable(uri, true);
            currentMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

            if (intent.getBooleanExtra("com.prilezo.spanish.audio.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(
                  "com.prilezo.spanish.audio.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Worked out before the URI leaves pendingDownloads, because afterwards
            // isPendingDownload would return false and the counter would never be lowered.
            boolean processed = isCurrentFile || isPendingDownload(uri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(uri, localPath);

            if (processed) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          // When the transfer was requested under another map file, AudioCacheUpdater is asked to
          // record it in that file; its SAVED reply reaches AudioCacheUpdaterReceiver.
          if (!isCurrentFile) {
            String localPath = intent.getStringExtra("com.prilezo.spanish.audio.extra.TO_PATH");
            if (filename != null && !filename.isEmpty() &&
                uri != null && !uri.isEmpty() &&
                localPath != null && !localPath.isEmpty()) {
              Intent addIntent = new Intent("com.prilezo.spanish.audio.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                addIntent.putExtras(intent.getExtras());
              addIntent.putExtra("com.prilezo.spanish.audio.extra.AUDIO_CACHE_FILENAME", filename);
              addIntent.putExtra("com.prilezo.spanish.audio.extra.KEY", uri);
              addIntent.putExtra("com.prilezo.spanish.audio.extra.PATH", localPath);

              ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
            }
          }
        }
      }
      else if ("com.prilezo.spanish.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || currentMap.contains(uri)) {
            long bytesRead = intent.getLongExtra("com.prilezo.spanish.audio.extra.PROGRESS_BYTES", 0);
            long contentLen = intent.getLongExtra("com.prilezo.spanish.audio.extra.TOTAL_BYTES", 0);
            String localPath = intent.getStringExtra("com.prilezo.spanish.audio.extra.TO_PATH");
            // The notification shows only the last path segment: "/files/audio/word.mp3" gives
            // "word.mp3"; backslashes are tried when no slash exists, and a path with neither is
            // shown whole.
            String pathName = "";
            if (localPath != null) {
              int fslash = localPath.lastIndexOf('/');
              if (fslash < 0) {
                fslash = localPath.lastIndexOf('\\');
              }
              if (fslash >= 0) {
                pathName = localPath.substring(fslash + 1);
              }
              else
                pathName = localPath;
            }
            Notification notification = getNotificationBuilder()
                .setContentText(pathName)
                .setProgress((int)contentLen, (int)bytesRead, false)
                .build();
            // Uses the same id that download passes to startForeground, so the foreground
            // notification is updated in place instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.prilezo.spanish.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || currentMap.contains(uri)) {
            currentMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
            if (isCurrentFile || isPendingDownload(uri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(uri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.prilezo.spanish.audio.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || currentMap.contains(uri)) {
            currentMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
            String errorMessage = intent.getStringExtra("com.prilezo.spanish.audio.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.prilezo.spanish.audio.extra.FILE", errorMessage);
              localBroadcastManager.sendBroadcast(errorIntent);
            }
            else
              broadcastError();
            if (isCurrentFile || isPendingDownload(uri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(uri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }
  /**
   * Sets up the notification channel, makes sure a usable current map exists, and registers the
   * four receivers, each only if it is not already registered.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; this one is low importance and hidden on the
    // lock screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // The field initializer has already made a map; this replaces only a missing or shared empty
    // map, then attaches the status listener.
    if (currentMap == null || currentMap == AudioCacheMap.emptyMap)
      currentMap = new AudioCacheMap(deleteListener);
    currentMap.statusListener = mapStatusListener;

    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.prilezo.spanish.audio.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.prilezo.spanish.audio.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.prilezo.spanish.audio.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.prilezo.spanish.audio.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    // Registering a receiver resets its file name to "", so no stale load or save name survives
    // into a new service instance.
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.prilezo.spanish.audio.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  /**
   * Reports deletions made through a map: success becomes a DELETED broadcast, failure an error
   * broadcast with a message naming the local path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fileUri, String localPath, boolean success) {
          if (success) {
            broadcastDeleted(fileUri, localPath);
          }
          else {
            broadcastErrorMessage(fileUri,
                getString(R.string.unable_to_delete_file, localPath));
          }
        }
      };
  /**
   * Receivers are removed first so no late result can change state during teardown; saveCurrent
   * must run before currentMap is cleared, since startSaving ignores a null map.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveCurrent();

    // Listeners are detached so the old map, which may stay in the static registry, no longer
    // calls into this destroyed service.
    if (currentMap != null) {
      currentMap.statusListener = null;
      currentMap.deleteListener = null;
    }
    currentMap = null;

    super.onDestroy();
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  /**
   * Each bind gets a new ServiceBinder around this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }
  /**
   * Returning true makes the system call onRebind when clients bind again after all have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
  /**
   * START and SET_ITEM only make sure the service is running; START_NOT_STICKY means the system
   * does not restart it after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if ("com.prilezo.spanish.audio.AudioCache.action.START".equals(action)) {
    }
    else if ("com.prilezo.spanish.audio.AudioCache.action.SAVE_CACHE".equals(action)) {
      String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to the current file when one is set.
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      // With ONLY_IF_CHANGED set, the save is skipped unless isSaveNeeded is true; without it, the
      // save always starts.
      if (!intent.getBooleanExtra("com.prilezo.spanish.audio.extra.ONLY_IF_CHANGED", false) || isSaveNeeded())
        saveCache(filename);
    }
    else if ("com.prilezo.spanish.audio.AudioCache.action.LOAD_CACHE".equals(action)) {
      String filename = intent.getStringExtra("com.prilezo.spanish.audio.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      loadFile(filename);
    }
    else if ("com.prilezo.spanish.audio.AudioCache.action.SET_ITEM".equals(action)) {
    }
    else if ("com.prilezo.spanish.audio.AudioCache.action.DOWNLOAD".equals(action)) {
      String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
      boolean overwriteIfExists = intent.getBooleanExtra("com.prilezo.spanish.audio.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.prilezo.spanish.audio.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilezo.spanish.audio.extra.AUTOPLAY_INTENT");
      download(uri, overwriteIfExists, autoplay, autoplayIntent);
    }
    else if ("com.prilezo.spanish.audio.AudioCache.action.DELETE".equals(action)) {
      String uri = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
      deleteCachedFile(uri);
    }
    return Service.START_NOT_STICKY;
  }
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Field initializers run before onCreate, so deleteListener, declared above, is already set
   * here; an empty currentFilename means no named file is open.
   */
  AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
  String currentFilename = "";

  /**
   * These accessors all check currentMap, which onDestroy sets to null, so calls after teardown
   * return defaults instead of failing.
   */
  public final void setItemAvailable(String fileUri, boolean ready) {
    if (currentMap != null)
      currentMap.setAvailable(fileUri, ready);
  }
  public final void setItemProgress(String fileUri, int progress) {
    if (currentMap != null)
      currentMap.setProgress(fileUri, progress);
  }
  /**
   * The path a cached file of the given name has in the current map's directory; "" with no map.
   */
  public final String getFilePath(String filename) {
    String path = "";
    if (currentMap != null)
      path = new File(currentMap.getDirectory(), filename).getAbsolutePath();
    return path;
  }
  public final String getLocalPath(String fileUri) {
    String path = "";
    if (currentMap != null)
      path = currentMap.getLocalPath(fileUri);
    return path;
  }
  public final boolean hasItem(String fileUri) {
    boolean has = false;
    if (currentMap != null)
      has = currentMap.contains(fileUri);
    return has;
  }
  public final boolean isCached(String fileUri) {
    boolean cached = false;
    if (currentMap != null)
      cached = currentMap.isCached(fileUri);
    return cached;
  }
  public final void setItemStatus(String fileUri, CacheItem.CacheStatus status) {
    if (currentMap != null)
      currentMap.setStatus(fileUri, status);
  }
  /**
   * Returns CacheItem.empty() when there is no map, never null.
   */
  public final CacheItem getItem(String fileUri) {
    CacheItem item;
    if (currentMap != null)
      item = currentMap.getItem(fileUri);
    else
      item = CacheItem.empty();
    return item;
  }
  /**
   * A registered map for the name becomes current, merged with the previous map when merge is
   * true; otherwise a fresh registered map becomes current and a load of the name is started.
   */
  final void setCurrentFile(String filename, boolean merge) {
    AudioCacheMap map = AudioCacheService.getMap(filename);
    if (map == null) {
      currentMap = new AudioCacheMap(deleteListener);
      currentMap.statusListener = mapStatusListener;
      registerMap(filename, currentMap);
      loadFile(filename);
    }
    else {
      map.deleteListener = deleteListener;
      map.statusListener = mapStatusListener;
      if (merge && currentMap != null) {
        if (map != currentMap)
          map.merge(currentMap);
      }
      // Swapped in after its listeners are set, so no status change from the new current map goes
      // unreported.
      currentMap = map;
    }
    currentFilename = filename;
  }
  /**
   * Ignores an empty name or the name already loading; the loader is started as a plain service,
   * and a pending load of the same name is cleared as it is now running.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFilename)) {
        Intent loaderIntent = new Intent(AudioCacheService.this,
            AudioCacheLoader.class);
        loaderIntent.putExtra("com.prilezo.spanish.audio.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        if (filename.equals(pendingFilename))
          pendingFilename = "";
      }
    }
  }
  /**
   * Saves the current map under the given name, which may differ from currentFilename.
   */
  final void saveCache(String filename) {
    startSaving(filename, currentMap);
  }
  /**
   * Closes the current file when it is filename: its map no longer reports to this service, and
   * an empty map with no file name takes its place until setCurrentFile names one. The closed map
   * stays registered, so a save started for it still finds it.
   */
  final void closeCache(String filename) {
    if (filename != null && filename.equals(currentFilename)) {
      if (currentMap != null) {
        currentMap.statusListener = null;
        currentMap.deleteListener = null;
      }
      currentMap = new AudioCacheMap(deleteListener);
      currentMap.statusListener = mapStatusListener;
      currentFilename = "";
    }
  }
  /**
   * Returns true when the URI is already pending, already cached on disk, or handed to
   * FileDownloader; returns false with no map, an empty URI, or no connectivity.
   */
  public final boolean download(String fileUri, boolean overwrite, boolean autoplay,
                   PendingIntent autoplayIntent) {
    boolean success = false;
    // A repeat request for a pending URI starts no second transfer and does not touch the counter.
    if (isPendingDownload(fileUri)) {
      success = true;
    }
    else {
      Notification notification =
          getNotificationBuilder()
          .setContentText("")
          .build();
      // The counter rises and the service enters the foreground before the cache and connectivity
      // checks, and falls again below when they end without a transfer.
      ++activeDownloads;
      startForeground(R.id.audio_download_notification, notification);
      if (currentMap != null) {
        if (fileUri != null && fileUri.length() > 0) {
          String path = "";
          // Example: overwrite false, URI cached and file present; the count goes 0 to 1, the item
          // becomes READY, ALREADY_IN_CACHE is sent, and the check below drops the count back to 0
          // and leaves the foreground.
          if (!overwrite) {
            if (currentMap.isCached(fileUri)) {
              path = currentMap.getLocalPath(fileUri);
              File tempFile = new File(path);
              if (tempFile.exists()) {
                currentMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fileUri, path);
                success = true;
              }
            }
          }
          if (!success) {
            // When ConnectivityChecker reports no network, nothing is queued and the item's status
            // is left unchanged.
            if (ConnectivityChecker.isAvailable()) {
              currentMap.setStatus(fileUri, CacheItem.CacheStatus.QUEUED);
              File cacheDir = new File(currentMap.getDirectory());
              if (cacheDir != null) {
                if (cacheDir != null)
                  cacheDir.mkdirs();

                // The local file name is stored in the map before getLocalPath is read below, so
                // TO_PATH points at the new name.
                String filename = currentMap.createFilename(fileUri);
                currentMap.setFilename(fileUri, filename);

                Intent fileDownloaderIntent = new Intent(AudioCacheService.this,
                    FileDownloader.class);
                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI",
                    fileUri);

                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.TO_PATH",
                    currentMap.getLocalPath(fileUri));
                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.ACCEPT_HEADER",
                    DOWNLOAD_ACCEPT_TYPES);
                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.AUTOPLAY", autoplay);
                // Tags the transfer with the file that is current now, which
                // FileDownloaderReceiver later compares against currentFilename.
                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (autoplayIntent != null)
                  fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.AUTOPLAY_INTENT", autoplayIntent);
                // FileDownloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cache check above is skipped.
                fileDownloaderIntent.putExtra("com.prilezo.spanish.audio.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra(
                    "com.prilezo.spanish.audio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(fileDownloaderIntent);
                // Added only after the downloader is started, so the check below leaves the count
                // raised for a real transfer.
                addPendingDownload(fileUri);
                success = true;
              }
            }
          }
        }
      }
      // Lowered again when no transfer was handed to FileDownloader.
      if (!isPendingDownload(fileUri)) {
        --activeDownloads;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          stopForeground(true);
        }
      }
    }
    return success;
  }
  /**
   * Plain download with no overwrite and no autoplay.
   */
  public final boolean requestDownload(String fileUri) {
    return download(fileUri, false, false, null);
  }
  /**
   * Returns true once a cached item is found with connectivity, even if the background delete
   * later fails; a cached item whose file is already missing is reset at once.
   */
  public final boolean deleteCachedFile(String fileUri) {
    boolean success = false;
    if (currentMap != null) {
      if (fileUri != null && fileUri.length() > 0) {
        if (ConnectivityChecker.isAvailable()) {
          if (currentMap.isCached(fileUri)) {
            // Declared final so the delete callback can read it after this method returns.
            final String localPath = currentMap.getLocalPath(fileUri);
            if (localPath != null && localPath.length() > 0) {
              File file = new File(localPath);
              if (file != null && file.exists()) {
                final AudioCacheMap map = currentMap;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public void onComplete(boolean success) {
                    if (success) {
                      // Runs after the delete task finishes, on the map the file was deleted from.
                      map.setAvailable(fileUri, false);
                      map.setStatus(fileUri, CacheItem.CacheStatus.READY);
                      broadcastDeleted(fileUri, localPath);
                    }
                    else {
                      broadcastErrorMessage(fileUri,
                          getString(R.string.unable_to_delete_file, localPath));
                    }
                  }
                }).execute(localPath);
              }
              else {
                currentMap.setAvailable(fileUri, false);
                currentMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
              }
            }
            success = true;
          }
        }
      }
    }
    return success;
  }

  /**
   * Sends the AudioCache ERROR broadcast with an empty FILE extra, meaning no particular file;
   * like every broadcast here it carries CATEGORY_DEFAULT, so only filters that list that category
   * receive it.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Carries both the failing URI and a readable message.
   */
  final void broadcastErrorMessage(String fileUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.prilezo.spanish.audio.extra.FILE", fileUri);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Announces a plain load under the current name, or a finished merge under the side file's name.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * The status travels as the enum constant's name, which CacheStatus.valueOf turns back into the
   * value.
   */
  private void broadcastStatusChange(String fileUri, CacheItem.CacheStatus status) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.STATUS", status.name());
    intent.putExtra("com.prilezo.spanish.audio.extra.FILE", fileUri);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Sent when download finds the file already cached, in place of a DOWNLOADED broadcast.
   */
  private void broadcastAlreadyInCache(String fileUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", fileUri);
    intent.putExtra("com.prilezo.spanish.audio.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  final void broadcastDownloaded(String fileUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", fileUri);
    intent.putExtra("com.prilezo.spanish.audio.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  private void broadcastDownloading(String fileUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", fileUri);
    intent.putExtra("com.prilezo.spanish.audio.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  final void broadcastDeleted(String fileUri, String localPath) {
    Intent intent = new Intent();
    intent.setAction("com.prilezo.spanish.audio.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", fileUri);
    intent.putExtra("com.prilezo.spanish.audio.extra.TO_PATH", localPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Every status change of the current map marks activity, so the next saveCurrent writes the map,
   * then goes out as a broadcast and to the bound screen's listener when one is set.
   */
  private AudioCacheListener.StatusListener mapStatusListener =
      new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fileUri, CacheItem.CacheStatus status) {
          lastActivityTime = System.currentTimeMillis();
          broadcastStatusChange(fileUri, status);
          if (statusListener != null)
            statusListener.onStatusChanged(fileUri, status);
        }
      };
}
