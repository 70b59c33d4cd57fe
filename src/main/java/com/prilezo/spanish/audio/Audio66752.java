/*
 * Runs an audio player screen: it shows a playlist of tracks, plays them through a bound
 * AudioService and tracks each track's download state through a bound AudioCacheService. The
 * playlist is either built at once from string-array resources in onCreate or sent later by the
 * playlist manager service, whose broadcasts PlaylistManagerReceiver handles. Both paths end in
 * refreshPlaylistAdapter, which restores the scroll position, starts a CacheSyncTask pass and runs
 * any scheduled autoplay. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so playback changes reach the controls through
 * AudioServiceReceiver and a one-second polling runnable. Setting a track as ringtone,
 * notification or alarm sound goes through a write-settings step and a storage-permission step,
 * and the request is kept in pendingRequestCode and pendingItemPosition between them.
 */
package com.prilezo.spanish.audio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Main activity for the audio player.
 * </p>
 *
 */
public class Audio66752 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemPlayListener,
        PlaylistAdapter.OnCreateItemMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult resumes a pending sound request only when it sees this value.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Name of the SharedPreferences file that stores the repeat and shuffle modes through
     * getPrefs. It is separate from the activity-private getPreferences store that holds the list
     * scroll position and player state.
     */
    private static final String SHARED_PREFS_NAME = "com.prilezo.spanish.audio.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File the playlist manager loads from, expands into and saves to. The same name goes into the
     * load, expand and save intents and into the load intent nested in createPlayIntent, so all of
     * them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio66752_playlist.json";
    /**
     * Cache file that cacheConnection makes the cache service's current file when it binds.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Separate cache file which, when it exists and is not already current, is merged into the
     * current cache and then deleted on bind.
     */
    private static final String STREAMING_CACHE_FILENAME = "Audio66752_cache.dat";

    /**
     * Ids of the managed dialogs, passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Group ids for the playlist-row context menu. Each entry's item id is the row position, and
     * onContextItemSelected switches on the group to pick the action. onCreateItemMenu adds only
     * the ringtone, notification, alarm, share and track-info groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CONTINUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean sEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection. It is null until the first bind completes and again
     * after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Listener installed on the cache service so rows repaint when a cache status changes; cleared
     * on disconnect and in onStop.
     */
    private CacheObserver cacheObserver;
    private TextView trackTitleView;
    /**
     * -1 means not yet fetched; onCreate fills it once from AppModeResolver. It is used as the
     * colour argument when looking up the app label for share text.
     */
    int defaultAccentColor = -1;
    /**
     * Pending sound request, kept across the write-settings screen and the permission dialog. A
     * code of 1, 2 or 3 means ringtone, notification or alarm, and -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Tint used for active controls and for the shuffle and repeat icons in their on state;
     * recalculated by applyToolbarTheme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint used for the shuffle and repeat icons in their off state; recalculated by
     * applyToolbarTheme.
     */
    private int secondaryColor = -536870913;
    /**
     * Phase of the paused-time blink; each run of the blinker flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Background pass that brings each playlist item's cache entry into line with the files on
     * storage and with what the player service is doing. It returns whether any entry changed so
     * onPostExecute can repaint the list. startCacheSync sets the activity field before execute,
     * and the task reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio66752 activity;

        /**
         * All cache writes happen here off the main thread. With no cache service or no playlist
         * the pass does nothing and reports no change.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Get whether external storage is available.
                boolean externalStorageAvailable = false;
                // These two strings are the values of Environment.MEDIA_MOUNTED and
                // MEDIA_MOUNTED_READ_ONLY. Read-only storage counts as available because the pass
                // only checks whether files exist.
                String state = Environment.getExternalStorageState();
                if ("mounted".equals(state) || "mounted_ro".equals(state)) {
                    externalStorageAvailable = true;
                }
                // Get whether network is available.
                boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();
                // With a bound service the pass also reconciles playing, streaming and paused
                // statuses; without one it only checks files.
                if (activity.audioService != null) {
                    // Indicates whether playlist is current playlist in service.
                    boolean playlistIsInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist the current item is empty, so no row
                    // matches it and any stale PLAYING or STREAMING entry on this list is reset
                    // below.
                    AudioItem currentItem;
                    if (playlistIsInService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each time round, so onStop's cancel ends the
                    // pass at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // Determine whether cache item matches item that's playing/paused.
                        boolean currentItemMatchesItemPlaying = false;
                        // Items are matched by normalized URI, ignoring case. Two URIs that differ
                        // only in letter case count as the playing track, and a null URI on either
                        // side never matches.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            currentItemMatchesItemPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));
                        }
                        // Only items that already have a cache entry are reconciled here. The
                        // block below may still write a status for the playing item even when it
                        // had no entry.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A downloaded flag is kept only while storage is available and the
                            // file exists; otherwise the entry is marked unavailable. Example:
                            // with the card unmounted, every downloaded entry on the list is
                            // flipped to unavailable in one pass.
                            if (cacheItem.downloaded) {
                                if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setItemAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Status is DOWNLOADED but the flag is off: the flag is restored
                                // if the file is there, or the status drops to NONE if it is not.
                                // Both outcomes count as a change.
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            // Queued items start downloading only when the network is up and the
                            // track is downloadable and not a live stream. Starting a download
                            // does not count as a change.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                // Not deleted and queued for download. Start download.
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    (!playlistIsInService || !currentItemMatchesItemPlaying)) {
                                // This CacheItem is marked as playing but AudioService isn't playing this
                                // item, so it's an old cache item.
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                // A PLAYING or STREAMING status left on a track that the service
                                // is not on is reset to STOPPED.
                                changed = true;
                            }
                        }
                        // The service decides the status of the row it is on: playing and
                        // streaming gives STREAMING, playing otherwise gives PLAYING, paused gives
                        // PAUSED. Neither playing nor paused leaves the entry untouched through
                        // continue.
                        if (playlistIsInService && currentItemMatchesItemPlaying) {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // With no bound service only file presence is checked. Entries whose file
                    // state already agrees skip through continue and do not count as changes.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemAvailable(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // If CacheService is null but the playlist isn't, then we're just starting up so we're
                // not quite ready to synchronize yet.
            }
            // The result is handed to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Repaints only when the pass finished, something changed and the list view exists, so
            // a cancelled pass never touches the UI.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False for a null or empty filename or when the cache service is unbound; otherwise the
     * service resolves the name to a path and the file's existence is checked.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Runs a CacheSyncTask once both the playlist and the cache service are there, unless a pass
     * is still running.
     */
    private void startCacheSync() {
        // Runs a new pass only when none exists or the last one has FINISHED, so a PENDING or
        // RUNNING task blocks a second one. onStop cancels the task and nulls the field, so the
        // next start can create a fresh one.
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Builds share text for a track. With a title, the album, artist and year that are set are
     * added in parentheses in that order. Example: title "Song", artist "Ann", no album, year
     * "1999" gives "Song (Ann, 1999)". When isUrl() reports true the URI is appended after a
     * space. With no title the URI alone is used, and a null item leaves the text empty. The
     * result is always wrapped in the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String track = "";
        if (item != null) {
            String artist = "";
            String album = "";
            String year = "";
            if (item.title != null && item.title.length() > 0) {
                track = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean artistDefined = (artist != null && artist.length() > 0);
                boolean albumDefined = (album != null && album.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // set, so a bare title gets no empty "()".
                if (artistDefined || albumDefined || yearDefined) {
                    track += " (";
                    if (albumDefined) {
                        track += album;
                        if (artistDefined) {
                            track += ", " + artist;
                        }
                        if (yearDefined) {
                            track += ", " + year;
                        }
                    } else if (artistDefined) {
                        track += artist;
                        if (yearDefined) {
                            track += ", " + year;
                        }
                    } else if (yearDefined) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                // Without a title, metadata fields are ignored even if present, and only a
                // non-empty URI is used.
                if (item.uri != null && item.uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, track));
    }

    /**
     * Reports no voice capability only when a TelephonyManager exists and says PHONE_TYPE_NONE; a
     * missing manager counts as capable. Ringtone menu entries and setItemAsSound both rely on
     * this check.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telmgr == null || telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Used on Android M and later when WRITE_SETTINGS is not granted. It stores the pending pair
     * before asking. OK opens this app's system write-settings page, and onActivityResult resumes
     * from there; Cancel, the negative button or dismissing the dialog clears the pair so a later
     * result does nothing.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the settings page for this app's own
                                    // package, so it has to match the application id.
                                    intent.setData(Uri.parse("package:com.prilezo.spanish.audio"));
                                    startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                }
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * requestCode is 1, 2 or 3 for ringtone, notification or alarm. position is the playlist
     * position of the chosen item, which is the context-menu item id, and is passed on as the
     * index of setItemAsSound. The same requestCode doubles as the permission request code, so the
     * cases in onRequestPermissionsResult must use the same numbers.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        // Storage permission is needed before a sound can be set. The already-granted path
        // continues straight to setItemAsSound below.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks first. Its OK button requests the permission with
                // pendingRequestCode, read when the button is tapped, so the code reaching
                // onRequestPermissionsResult is the one stored on entry.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Audio66752.this,
                                                    new String[] {
                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                                    pendingRequestCode);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                            pendingRequestCode = -1;
                                            pendingItemPosition = -1;
                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
            // The pending pair is left set here, because onRequestPermissionsResult reads
            // pendingItemPosition and then clears both.
            return;
        }
        // Permission already granted.
        switch (requestCode) {
            // Each code maps to the RingtoneManager type that setItemAsSound passes on; any other
            // code does nothing.
            case 1: {
                    // Ringtone.
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: {
                    // Notification Sound.
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: {
                    // Alarm Sound.
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                }
        }
        // On the direct path the request is finished here, so the pair is cleared so that no later
        // callback replays it.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Checks in order: primary storage mounted writable (read-only is rejected), a playlist
     * exists, the index is valid and has an item, the item is not a live stream, and a ringtone
     * needs a voice-capable device. Each failure shows a toast and stops. Only then does
     * SetRingtoneService get the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType) {
        // Only MEDIA_MOUNTED passes; a read-only card fails here because a file must be written.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // External storage is required to write mp3 file. Without it we can't set the
            // ringtone.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isIndexValid(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                // A live stream has no file to copy, so it is refused for every sound type.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone check comes after the live-stream check, so a live stream on a
                // device with no voice capability shows the live-stream message.
                if (!isVoiceCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // We're good. Start the service.
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The extras carry the item, the folder used to find its file, and the sound type.
                // The service's outcome comes back as a RINGTONE_SET or ERROR broadcast to
                // SetRingtoneReceiver.
                intent.putExtra("com.prilezo.spanish.audio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.prilezo.spanish.audio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works out the two tints and applies them to the music controls. An accent of WHITE means the
     * toolbar theme's text colour becomes the primary tint when the theme attribute exists;
     * otherwise the primary keeps its previous value. Any other accent becomes the primary
     * directly. onCreate calls this with WHITE and onToolbarSwatchReady calls it again with the
     * swatch colour.
     */
    private void applyToolbarTheme(int accentColor) {
        // Get colors.
        if (accentColor == Color.WHITE) {
            // The theme id is 0 when the attribute is not set, and the primary is then left
            // unchanged.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, toolbarTheme));
            }
        } else {
            primaryColor = accentColor;
        }
        // The secondary tint defaults to the primary and is replaced by a theme-derived value only
        // when the toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColors(this, toolbarTheme),
                    primaryColor);
        }

        // Play, pause, prev, next and both time labels and the title get the primary tint, while
        // the shuffle and repeat indicators get the secondary. updateShuffleIcon and
        // updateRepeatIcon later switch an indicator to primary when its mode is on.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It looks
     * the seek bar up again each call because onStop nulls it. When the service is unbound or on
     * another playlist, the controls reset to an idle state showing no_track and the list
     * repaints.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Inactive means no service or the service is on another playlist; see
            // isPlaybackActive.
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinking();
                // playlistView is assigned in onCreate before any path that reaches here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The seek bar is enabled as soon as playback is active, but it gets a range and
                // position only once a track is loaded; before that it sits at 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // an error message or text set by a broadcast stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(
                                    R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    // The service reports -1 when it has no position; both -1 values are shown as
                    // 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    String trackTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        trackTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(trackTime);

                    // Polling starts only while playing; progressRunnable keeps reposting itself
                    // each second until the service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every refresh. It reacts only to user drags,
                // because setProgress calls from code report fromUser as false and cannot loop
                // back into a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // When the service is on another playlist the drag only moves the
                            // label and does not seek.
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The pause button shows only while the service is playing this playlist; see
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index to the
     * activity's private preferences. refreshPlaylistAdapter reads listIndex back, so the list
     * reopens at the same row after a refresh.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            // Save list scroll position.
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, and this is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before expandPlaylist
                    // starts the manager service.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called whenever the playlist object changes. It creates the adapter the first time and swaps
     * the playlist into it later, restores the saved scroll row, starts a cache pass, then runs
     * any scheduled autoplay. Autoplay needs the service to be bound; without it the flags are
     * left set for playerConnection to act on when it connects.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter gets this activity as context and as both the play listener and the row-menu
        // listener.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Get list scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row defaults to 0 when nothing was stored.
            int index = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
        // Started here because a new playlist means new rows whose cache entries may be out of
        // date; startCacheSync waits if the cache service is not bound yet.
        startCacheSync();
        // We'll consider playlist to be playing if it is loaded in AudioService and it is playing.
        boolean playlistIsInService = false;
        if (playlist != null && audioService != null) {
            // A track index from the launch intent takes priority over startPlaybackOnLoad.
            if (autoPlayTrack >= 0) {
                // Playback starts only if the service is stopped, or paused on another playlist,
                // so a track of this playlist that is already paused is not restarted. Both flags
                // are cleared either way, so a request is attempted only once.
                playlistIsInService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autostart was scheduled. Start playback of specified track.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsInService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackOnLoad = false;
            } else if (startPlaybackOnLoad) {
                playlistIsInService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as above, but it starts from the first track.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsInService)) {
                    playTrack(0);
                }
                startPlaybackOnLoad = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return (getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE));
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf either returns a constant or
     * throws IllegalArgumentException for a name that is not one. The fallback chain below is
     * reached only if getPrefs returns null, and it then prefers the playlist's mode, then the
     * service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * Same scheme as getRepeatModeSetting, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    /**
     * Asks the playlist manager to rebuild the playlist. It stores a seed playlist carrying the
     * base path, the persisted modes and this activity's class name in the manager's static slot,
     * then passes the resource array ids, the file name and the save-after-expanding flag. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both hide the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prilezo.spanish.audio.Audio66752.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio66752_PlaylistManager.class);

        // Create initial playlist to pass to playlist manager.
        Playlist.Builder builder = new Playlist.Builder(this);
        // onCreate uses the same literal. switchPlaylists compares basePath field by field, so the
        // two must stay identical for the two builds to compare equal.
        builder.basePath = "Audio66752/playlist_483020_492409_66752";
        builder.updateType = Playlist.UpdateType.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.activityClassName = getClass().getName();

        // The seed goes through the manager's static current-playlist slot rather than the intent,
        // so it has to be set before startService.
        Audio66752_PlaylistManager.setCurrentPlaylist(
                builder.build());

        // The four arrays must line up index by index, with entry i describing track i; onCreate
        // passes the same four arrays to setTracks.
        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio66752_track_files);

        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio66752_track_titles);

        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio66752_track_descriptions);

        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio66752_track_types);

        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylistToFile itself.
        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the refresh menu item does not exist yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        showRefreshProgress();
    }

    private static String getAnalyticsEventName() {
        String name = "Audio";
        // Example: "Audio" lowercased and suffixed gives "audio_event".
        name = name.toLowerCase() + "_event";
        return (name);
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, updates the icon,
     * persists the mode and shows an optional toast. Switching to SEQUENTIAL reshuffles nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // The activity's list is reshuffled first so its order can be copied to the service
            // below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }
        // The service's playlist can be a different object from this activity's, so it is updated
        // separately.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean customOrder = false;
                // Check for custom shuffle order.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The order is copied when its size matches the service's item count or
                        // the service has no items, so both lists play the same order. Example: 10
                        // entries against 10 service items are copied, while 10 against 12 fall
                        // through to an independent service shuffle. The copy is a new list, so a
                        // later reshuffle of one list does not reorder the other.
                        if (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // It's a good shuffle order. Copy it.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            customOrder = true;
                        }
                    }
                }
                // No usable order to copy: the service shuffles on its own.
                if (!customOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The persisted name is what getShuffleModeSetting and onPrepareOptionsMenu read
                // back later.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, persists the mode
     * and shows an optional toast. Options-menu callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is set through its setter, while the playlist field is set directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The persisted name is what getRepeatModeSetting and the repeat-button cycle in
                // onClick read back.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * When the refresh item exists it is handled at once and the flag is cleared. Otherwise
     * startProgressWhenActionReady records the request and onCreateOptionsMenu calls this again
     * once the item exists. The flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears startProgressWhenActionReady, so a request made before the menu existed is
     * not replayed later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Posts the blinker's runnable once after the blinker's interval. The running flag keeps
     * repeated calls, such as several Paused broadcasts, from queuing more than one post.
     */
    private void startTimeBlinking() {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; in that case running keeps its value.
     */
    private void stopTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            // Removes any queued blink so the label stops toggling.
            timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
            timeBlinker.running = false;
            // Leaves the label visible, because the stop can come while the blink phase has it
            // hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and time label after a stop. It looks the seek bar up if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores the current playlist in the manager's static slot, then asks the manager to save it
     * to PLAYLIST_FILENAME. The resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.prilezo.spanish.audio.Audio66752.PlaylistManager.action.SAVE",
                                   null, this, Audio66752_PlaylistManager.class);
        intent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Must be set before startService so the manager saves this playlist rather than an older
        // one.
        Audio66752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Track whose info is being fetched, or null. It is saved in onSaveInstanceState and read back
     * in onCreate, and the recreated progress dialog's onPrepareDialog starts the fetch again from
     * it.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * Fetch in progress. The progress dialog's cancel and onDestroy cancel it, and the fetch
     * callbacks clear it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Called from the stream query's callback (Audio66752_StreamInfoCallback) and for a stream
     * whose query failed before. The pending request is forgotten first so onSaveInstanceState
     * no longer stores it.
     * The dialog work is posted to handler, which runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The fetch has finished, so the task and the pending item are dropped on the calling
        // thread before the UI work is queued.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() { public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    // TrackInfo.empty() is compared by reference, so only that exact object or
                    // null takes the no-metadata branch.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = shoutcastInfo;
                    } else {
                        // The platform line separator is used for every break in the dialog text.
                        String newLine = System.getProperty("line.separator");
                        // The now-playing text goes under the title after a blank line. Example:
                        // title "Radio" with now playing "Song" shows "Radio", an empty line, then
                        // "Song".
                        trackTitle = (trackInfo.getNowPlaying().length() > 0) ?
                                     item.title + newLine + newLine + trackInfo.getNowPlaying() :
                                     item.title;
                        // A non-zero stream status is shown as online and zero as offline. The
                        // lines that follow give the listener counts, the peak, the maximum and
                        // the bitrate, and every line except the last ends with a line separator.
                        shoutcastInfo += getString((trackInfo.streamStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                new Object[] { trackInfo.currentListeners, trackInfo.reportedListeners }) +
                                newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                new Object[] { trackInfo.peakListeners }) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                new Object[] { trackInfo.maxListeners }) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                new Object[] { trackInfo.bitrate });
                        trackShoutcast = shoutcastInfo;
                    }
                    // Stream results carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the fields only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on isNewHtml for the item's URI.
                    Analytics.trackEvent("Audio", "Show Track Info", (isNewHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html"));
                } });
        }
    }

    /**
     * The track-info callbacks (Audio66752_MetadataCallback, Audio66752_TrackInfoFallback) call
     * these three in place of the steps showTrackInfo takes itself. This one drops the
     * previously shown track's values.
     */
    void clearTrackInfo() {
        // All six dialog fields are nulled, so onPrepareDialog hides every section until new
        // values arrive.
        trackTitle = null;
        trackArtist = null;
        trackAlbum = null;
        trackYear = null;
        trackShoutcast = null;
        trackDescription = null;
    }

    /**
     * A fresh dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called once the values are filled in: the fetch that gave them is over, so its task and
     * pending item are forgotten and onSaveInstanceState no longer stores the item.
     */
    void populateTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved and restored with the instance state,
     * and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Dialog field values. Any null or empty one has its heading, underline and text hidden by
     * onPrepareDialog, and all of them are saved and restored across recreation.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * True only for a non-null URL that differs from lastBadHtml; null always gives false.
     * onPrepareDialog uses it to skip querying a stream whose URL equals lastBadHtml and to show
     * empty info at once instead.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Reuses one Toast object, so repeated shuffle or repeat taps replace the text on screen
     * instead of queuing a toast for each tap. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons call the same listener, which tells them apart by
     * the which argument, and back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog newDialog = dialogBuilder.create();
        newDialog.show();
    }

    /**
     * Before Android M write-settings access is granted at install, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    /**
     * Active means a bound service holds a playlist that isSamePlaylist matches to this one; it
     * does not require playing. Receivers, seeking, prev/next and the pause button all check it so
     * they ignore another screen's playback.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Row-play callback from the adapter. Negative positions are ignored; anything else plays that
     * index and logs a Play event.
     */
    @Override
    public final void onItemPlay(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio66752");
    }

    /**
     * Returns the localized name used in the set-as-sound toasts.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                    soundTypeName = getString(R.string.ringtone);
                }
                break;
            case RingtoneManager.TYPE_ALARM: {
                    soundTypeName = getString(R.string.alarm_sound);
                }
                break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                    soundTypeName = getString(R.string.notification_sound);
                }
                break;
            // Unsupported types throw instead of returning an empty name.
            default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
        }
        return (soundTypeName);
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id,
     * which is how onContextItemSelected finds the track again. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isIndexValid(position)) {
            // 1st level.
            AudioItem item = playlist.getItem(position);
            // The track-info entry needs a real item; without one a generic header is shown and
            // only the sound and share entries may follow.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(
                        MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a voice-capable device, because setItemAsSound would refuse it
            // anyway.
            if (ringtoneAllowed && isVoiceCapable()) {

                menu.add(
                        MENU_GROUP_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {

                menu.add(
                        MENU_GROUP_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {

                menu.add(
                        MENU_GROUP_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {

                menu.add(
                        MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row-menu choice by group, with the row position as the item id. Most branches
     * return true even when they did nothing; an id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        String trackLabel = "";

        int id = item.getItemId();
        // An id of -1 carries no row position, so the item is left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Each feature group checks its allow flag again, so a disabled feature does nothing even
        // if its entry exists.
        switch (item.getGroupId()) {

            case MENU_GROUP_RINGTONE: {
                if (!ringtoneAllowed) {
                    break;
                }
                // On M and later, WRITE_SETTINGS is needed before the storage-permission step. The
                // codes 1, 2 and 3 here must match the cases in setAsSoundWithPermission and
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!canWriteSettings()) {
                        // Prompt for write settings.
                        requestWriteSettings(1, id);
                    } else {
                        // Have write settings.
                        setAsSoundWithPermission(1, id);
                    }
                } else {
                    setAsSoundWithPermission(1, id);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (!notificationSoundAllowed) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!canWriteSettings()) {
                        // Prompt for write settings.
                        requestWriteSettings(2, id);
                    } else {
                        // Have write settings.
                        setAsSoundWithPermission(2, id);
                    }
                } else {
                    setAsSoundWithPermission(2, id);
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (!alarmSoundAllowed) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!canWriteSettings()) {
                        // Prompt for write settings.
                        requestWriteSettings(3, id);
                    } else {
                        // Have write settings.
                        setAsSoundWithPermission(3, id);
                    }
                } else {
                    setAsSoundWithPermission(3, id);
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                if (!shareAllowed) {
                    break;
                }
                // Sharing happens only when the row's item exists; a missing item or playlist
                // shows an error toast instead.
                boolean haveTrackItem = false;
                if (playlist != null) {
                    AudioItem tmpAudioItem = playlist.getItem(id);
                    if (tmpAudioItem != null) {
                        haveTrackItem = true;
                        trackLabel = buildTrackLabel(tmpAudioItem);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (trackLabel.length() == 0) {
                    trackLabel =
                        getString(R.string.listening_to, AppModeResolver.getLabel(this, defaultAccentColor));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                if (haveTrackItem) {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                    startActivity(shareIntent);
                }

                break;
            }

            // Pause and stop act only when this playlist is in the service and the row is its
            // current track, so other rows cannot interrupt playback.
            case MENU_GROUP_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // First check that we are at least in service if not playing.
                boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (inService) {
                    // We're in service. Check that this position is the current track.
                    boolean isCurrentTrack = playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        // Resetting startPosition and clearing autostart first keeps the service
                        // from resuming by itself after the command.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        // Pause playback.
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // First check that we are at least in service if not playing.
                boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (inService) {
                    // We're in service. Check that this position is the current track.
                    boolean isCurrentTrack = playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        // Stop playback.
                        startService(intent);
                    }
                }
                break;
            }

            // Rewinds a track. For the service's current track it seeks to 0 and also clears the
            // cached progress; for any other row only the cached progress is cleared, which needs
            // the cache service. The list repaints when anything was reset.
            case MENU_GROUP_REPLAY: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean progressReset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // This is the current track in service, so rewind it.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        // Mark cache item position as 0.
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                    progressReset = true;
                } else if (audioCacheService != null) {
                    // Mark cache item position as 0.
                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Only downloadable, non-live items qualify. A bound cache service is called directly;
            // otherwise the request is sent by intent, so it still goes through while the service
            // is unbound.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        // Queue download on AudioCacheService.
                        audioCacheService.requestDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.prilezo.spanish.audio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", audioItem.uri);
                        // AUTOPLAY false: download only, without starting playback when it
                        // finishes.
                        intent.putExtra("com.prilezo.spanish.audio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            // Cancels only entries in QUEUED or DOWNLOADING status. The cancel intent goes to
            // FileDownloader through the cache service's context and carries the URI, the current
            // time and the cache file name.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.currentMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = audioCacheService.currentMap.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.prilezo.spanish.audio.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", uri);
                                intent.putExtra("com.prilezo.spanish.audio.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.prilezo.spanish.audio.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Downloads the track and plays it once the file is ready, through a PendingIntent for
            // AudioService that the cache service fires. Example: row 4 produces a play intent
            // whose TRACK_INDEX is 4.
            case MENU_GROUP_PLAY_DOWNLOADED: {
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    // With flags 0, two PendingIntents whose Intents match apart from extras and
                    // whose request codes match are the same PendingIntent and keep the first
                    // one's extras, so each call takes a fresh code from
                    // RequestCodeGenerator.next().
                    int intentCode = RequestCodeGenerator.next();
                    PendingIntent autoplayIntent = Audio66752.createPlayIntent(this,
                            intentCode,
                            playlist,
                            id,
                            audioItem.title);
                    // A null PendingIntent means the service cannot be started; the branch then
                    // returns true after the toast and skips the analytics event.
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            // Queue download on AudioCacheService.
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.prilezo.spanish.audio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prilezo.spanish.audio.extra.AUTOPLAY", true);
                            intent.putExtra("com.prilezo.spanish.audio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio66752");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return (true);
                    }
                }
                break;
            }

            // Deleting uses the bound service directly or falls back to a DELETE intent; the
            // item's URI identifies the cached file either way.
            case MENU_GROUP_DELETE: {
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.prilezo.spanish.audio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }

            // Play and continue both call playTrack, which hands the service this playlist and
            // starts the row.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_CONTINUE: {
                // Start playback.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio66752");
                break;
            }

            // Only remembers the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_PROGRESS reads pendingTrackInfoItem and starts the fetch.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            default: {
                    return super.onContextItemSelected(item);
                }
        }

        return true;
    }

    /**
     * Shows the shuffle state through its tint: primary when on, secondary when off. SHUFFLE only
     * changes the tint and keeps the drawable, while the other cases also reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                        shuffleIndicator.setImageDrawable(getResources()
                                                          .getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(secondaryColor,
                                                        PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case SHUFFLE: {
                        shuffleIndicator.setColorFilter(primaryColor,
                                                        PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default: {
                        shuffleIndicator.setImageDrawable(getResources()
                                                          .getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(secondaryColor,
                                                        PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. Both repeating modes end with the primary
     * tint and OFF uses the secondary tint, matching the shuffle icon's scheme.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                        repeatIndicator.setImageDrawable(getResources()
                                                         .getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(secondaryColor,
                                                       PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ONE_TRACK: {
                        repeatIndicator.setImageDrawable(getResources()
                                                         .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatIndicator.setColorFilter(primaryColor,
                                                       PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS: {
                        repeatIndicator.setImageDrawable(getResources()
                                                         .getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        repeatIndicator.setColorFilter(primaryColor,
                                                       PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default: {
                        repeatIndicator.setImageDrawable(getResources()
                                                         .getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(secondaryColor,
                                                       PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when show is true and this
     * playlist is in the service; otherwise play shows. Missing buttons are looked up again
     * lazily.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = (show && isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved across
     * recreation, onPrepareDialog fills the dialog only while it is set, and onCreate uses it to
     * skip the cached playlist.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes through the playlist manager. It decides whether onStop saves the
     * playlist and whether onRestart refreshes ads, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent, or -1. It is consumed once by refreshPlaylistAdapter or
     * playerConnection, whichever finds both the playlist and the service first.
     */
    private int autoPlayTrack = -1;
    private boolean startPlaybackOnLoad;
    private boolean retainingInstance;
    /**
     * Layout manager of the playlist list; used to save and restore the scroll row.
     */
    protected LinearLayoutManager playlistLayoutManager;
    protected RecyclerView playlistView;
    /**
     * Refresh action, or null before the menu exists or when the menu has no refresh entry. The
     * refresh spinner is shown and hidden by expanding and collapsing its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request made before the refresh item existed; onCreateOptionsMenu replays it, and it
     * is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh entry; set for manager-based playlists.
     */
    private boolean needRefreshAction;
    /**
     * This screen's playlist. It is replaced by lists from the manager and, in playerConnection,
     * by the service's own instance when the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * URL checked by isNewHtml; a stream whose URL equals it is not queried again. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Sets up the controls and the list, restores track-info and menu state from a saved bundle,
     * reads the launch extras on a fresh start, then picks the playlist source. A manager-based
     * playlist is requested asynchronously with a LOAD intent, while a resource playlist is built
     * and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio66752_activity_title);

        // The control bar is inflated from a ViewStub before the buttons are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of assigning
            // one to it.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                // Error - hide stub.
                stub.setVisibility(View.GONE);
            }
        }

        // Get views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton;
        ImageButton nextButton;
        ImageButton shuffleIndicator;
        ImageButton repeatIndicator;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // use a RecyclerView.LinearLayoutManager
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Fetched only once per instance; the -1 sentinel marks it as unset.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppModeResolver.getDefaultColor(this);
        }
        // Set when the track-info dialog was showing or a track-info fetch was pending before
        // recreation; it forces a fresh playlist load below.
        boolean trackInfoReplacedActivity = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            trackInfoReplacedActivity = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            // A pending fetch counts as showing track info even if the dialog itself was not yet
            // up.
            if (pendingTrackInfoItem != null) {
                trackInfoReplacedActivity = true;
            }
            trackTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            // The restored status text goes straight to the title view so it shows before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE);
        }
        // Get any run parameters. A recreated activity's launch intent was acted on already.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The default of -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        startPlaybackOnLoad = false;

        // When the manager is already loading, as after a rotation mid-load, no new request is
        // sent; the flags come from the saved bundle, or are computed afresh without one.
        if (!Audio66752_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 makes the manager ignore any cached copy. The other value allows
                // one up to DateUtils.DAY_IN_MILLIS old, which is 86,400,000 ms.
                long maxAge;
                // Skip the cached playlist when track info was showing.
                if (showingTrackInfo || trackInfoReplacedActivity) {
                    // Don't look for cached playlist.
                    maxAge = 0;
                } else {
                    // Allow cached list up to one day old.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                Intent playlistLoadIntent = new Intent("com.prilezo.spanish.audio.Audio66752.PlaylistManager.action.LOAD",
                                                       null,
                                                       this,
                                                       Audio66752_PlaylistManager.class);
                playlistLoadIntent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                playlistLoadIntent.putExtra("com.prilezo.spanish.audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(playlistLoadIntent);
            } else {
                // Load the playlist from resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same base path literal as expandPlaylist.
                builder.basePath = "Audio66752/playlist_483020_492409_66752";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio66752_track_files),
                          resources.getStringArray(R.array.Audio66752_track_titles),
                          resources.getStringArray(R.array.Audio66752_track_descriptions),
                          resources.getStringArray(R.array.Audio66752_track_types));
                builder.updateType = Playlist.UpdateType.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.activityClassName = getClass().getName();
                // Built with the persisted shuffle and repeat modes so the icons and the service
                // agree with the stored settings.
                playlist = builder.build();
                // The service may not be bound yet; refreshPlaylistAdapter defers autoplay to
                // playerConnection in that case.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the spinner again, or records the request until the
            // menu exists.
            if (Audio66752_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // WHITE makes applyToolbarTheme take colours from the toolbar theme until
        // onToolbarSwatchReady supplies the swatch colour.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Starts the deferred ad load when the superclass signals it.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    /**
     * The view is looked up lazily and cached; nothing happens when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Lazy lookup, as for the total-time label; stopTimeBlinking also needs this view to have been
     * found.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so updatePlaybackUi's no_track check
        // and the saved instance state see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Views cached after a lazy lookup; onStop drops seekBar and trackTitleView so they are looked
     * up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Makes index the playlist's current track and, when the service is bound and the adapter's
     * playlist has that item, hands the service this playlist and sends a play command for the
     * index. Without a service only the index changes.
     */
    private void playTrack(int index) {
        // Set the playlist's current track.
        if (playlist != null) {
            // The current index is set first, so the list highlights the row even if playback
            // cannot start.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // The item is read from the adapter's playlist; a null item stops the launch.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        // Launch Service
        if (audioItem != null && audioService != null) {
            // Set AudioService's playlist.
            audioService.setPlaylist(playlist);
            // Resetting startPosition and clearing autostart before the play command makes the
            // track start from 0 under this explicit command.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulled so the next setTrackTitle looks the view up again after the track changes.
            trackTitleView = null;
            // An unbound service is bound with the same play intent; its connection callback
            // refreshes the UI, otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds a service PendingIntent that plays trackIndex of the given playlist. It carries the
     * playlist id when there is a playlist, the manager's action prefix, the title when it is
     * non-empty, and a nested PendingIntent wrapping the manager's load intent for
     * PLAYLIST_FILENAME.
     */
    private static PendingIntent createPlayIntent(
        Context context,
        int intentCode,
        Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.prilezo.spanish.audio.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", trackIndex);
        // Player type 0 matches the value that onStart and onClick send.
        playIntent.putExtra("com.prilezo.spanish.audio.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.prilezo.spanish.audio.extra.PLAYLIST_ID",
                                playlist.id);
        }
        playIntent.putExtra("com.prilezo.spanish.audio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio66752_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            playIntent.putExtra("com.prilezo.spanish.audio.extra.TITLE", title);
        }
        // The nested intent gets its own request code from RequestCodeGenerator.next() rather than
        // intentCode.
        Intent loadIntent = Audio66752_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("com.prilezo.spanish.audio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(context,
                                    RequestCodeGenerator.next(),
                                    loadIntent, 0));
        // Flags 0: if a matching PendingIntent already exists it is returned with its original
        // extras.
        return PendingIntent.getService(context,
                                        intentCode,
                                        playIntent, 0);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio66752_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, it moves on to the storage-permission step; if access is still missing, the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set; a cancelled dialog or an earlier result leaves -1 and
                // nothing resumes.
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 are the ones passed by setAsSoundWithPermission, and pendingItemPosition holds
     * the item position. An empty grantResults, as when the request is interrupted, counts as denied.
     * The pending pair is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Saves the track-info state, the refresh flags and the status text. The pending item is
     * written only when one exists, and the scroll is read live from the dialog only while it is
     * showing, so onCreate otherwise restores a scroll of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(SAVED_INSTANCE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated as well as saved, so onPrepareDialog uses the current
                // scroll if the dialog is prepared again in this instance.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Records that the activity is retaining state across a configuration change before deferring
     * to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs. Track info inflates its layout into trackInfoView for
     * onPrepareDialog to fill, and its OK button or cancel clears showingTrackInfo. Progress is
     * indeterminate, and cancelling it drops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                    android.support.v7.app.AlertDialog.Builder builder;
                    // Inflated with no parent because the AlertDialog supplies the container.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                break;

            case DIALOG_PROGRESS: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    String message = getString(R.string.getting_track_info);
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling cancels the fetch, forgets the item and removes the
                            // dialog, so the next showDialog creates and prepares a fresh one.
                            // When no task is running, the dialog closes and the item is kept.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
        }

        // Ids this activity does not handle go to the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    /**
     * Runs each time a managed dialog is shown and again when the dialog is recreated after a
     * configuration change. For track info it fills the view; for progress it starts the fetch for
     * pendingTrackInfoItem or, without one, posts a toast callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                    // Fields are filled only while showingTrackInfo is set; otherwise the view
                    // keeps whatever it showed before.
                    if (showingTrackInfo) {
                        if (trackInfoView != null) {
                            TextView tt = (TextView) trackInfoView.findViewById(R.id.title_text);
                            if (tt != null) {
                                // An empty title falls back to track_has_no_title instead of
                                // leaving a blank line.
                                tt.setText((trackTitle != null && trackTitle.length() > 0) ?
                                           trackTitle : getString(R.string.track_has_no_title));
                            }

                            View underline;
                            View heading;
                            TextView tv;
                            heading = trackInfoView.findViewById(R.id.artist_heading);
                            underline = trackInfoView.findViewById(R.id.artist_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            // Artist, album, year, stream info and description each follow one
                            // rule: heading, underline and text are shown together when the value
                            // is non-empty and hidden together otherwise, so a value never appears
                            // without its heading.
                            if (trackArtist != null && trackArtist.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.VISIBLE);
                                }
                                if (tv != null) {
                                    tv.setText(trackArtist);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.GONE);
                                }
                                if (tv != null) {
                                    tv.setVisibility(View.GONE);
                                }
                            }

                            heading = trackInfoView.findViewById(R.id.album_heading);
                            underline = trackInfoView.findViewById(R.id.album_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (trackAlbum != null && trackAlbum.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.VISIBLE);
                                }
                                if (tv != null) {
                                    tv.setText(trackAlbum);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.GONE);
                                }
                                if (tv != null) {
                                    tv.setVisibility(View.GONE);
                                }
                            }

                            heading = trackInfoView.findViewById(R.id.year_heading);
                            underline = trackInfoView.findViewById(R.id.year_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (trackYear != null && trackYear.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.VISIBLE);
                                }
                                if (tv != null) {
                                    tv.setText(trackYear);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.GONE);
                                }
                                if (tv != null) {
                                    tv.setVisibility(View.GONE);
                                }
                            }

                            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            underline = trackInfoView.findViewById(R.id.shoutcast_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.VISIBLE);
                                }
                                if (tv != null) {
                                    tv.setText(trackShoutcast);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.GONE);
                                }
                                if (tv != null) {
                                    tv.setVisibility(View.GONE);
                                }
                            }

                            heading = trackInfoView.findViewById(R.id.description_heading);
                            underline = trackInfoView.findViewById(R.id.description_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                            // Only this section restores the scroll. With no description the saved
                            // scroll is not reapplied.
                            if (trackDescription != null && trackDescription.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.VISIBLE);
                                }
                                if (tv != null) {
                                    tv.setText(trackDescription);
                                    tv.setVisibility(View.VISIBLE);
                                    // Restore the saved scroll position.
                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // ScrollView clamps scrollTo to its content height, so the
                                        // scroll is posted to run after layout has measured the
                                        // text.
                                        scrollView.post(new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (underline != null) {
                                    underline.setVisibility(View.GONE);
                                }
                                if (tv != null) {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;

            // Starts the fetch that suits the track: stream info for a live stream, asset metadata
            // for a bundled file, URL metadata for anything else. Each fetch reports through a
            // callback that finishes with showTrackInfo or the populate methods.
            case DIALOG_PROGRESS: {
                    // Copied to a final local because the callbacks capture it.
                    final AudioItem item = pendingTrackInfoItem;
                    if (item != null) {
                        if (item.trackType.isLiveStream()) {
                            // A URL equal to lastBadHtml is not queried again; the dialog opens
                            // with empty stream info at once.
                            if (isNewHtml(item.uri)) {
                                pendingTrackInfoItem = item;
                                ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio66752_StreamInfoCallback(this, item));
                                trackInfoTask = task;
                                task.execute(new String[] { item.uri });
                            } else {
                                // TrackInfo.empty() takes the no-metadata branch in showTrackInfo,
                                // which shows only the title and description.
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        } else {
                            // For local tracks.
                            pendingTrackInfoItem = item;
                            MetadataListener listener = new Audio66752_MetadataCallback(this, item);
                            // Bundled assets are parsed from an asset file descriptor; anything
                            // else is fetched by URI.
                            if (item.isAsset()) {
                                MP3InfoTask task = new MP3InfoTask(listener);
                                trackInfoTask = task;
                                try {
                                    // A non-empty playlist folder is prefixed to the asset path.
                                    // Example: folder "tracks" and uri "a.mp3" open
                                    // "tracks/a.mp3"; an empty or null folder opens "a.mp3".
                                    String path = item.uri;
                                    String folder = playlist.folder;
                                    if (folder != null && !"".equals(folder)) {
                                        path = folder + "/" + item.uri;
                                    }
                                    // Start parsing in background.
                                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                                } catch (IOException e) {
                                    // openFd failed, so the fetch is dropped and the fallback
                                    // callback is posted to show whatever the item carries.
                                    e.printStackTrace();
                                    // Oops. Empty the task.
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Audio66752_TrackInfoFallback(this, item));
                                    }
                                }
                            } else {
                                // Grab the track metadata from its location.
                                MP3UrlInfoTask task = new MP3UrlInfoTask(listener);
                                trackInfoTask = task;
                                // Parsing runs in the background; the callback hears the result.
                                task.execute(new String[] { item.uri });
                            }
                        }
                    } else {
                        // With no pending item, for example after the fetch was cancelled, the
                        // progress dialog is closed and a toast says there is no track info.
                        if (handler != null) {
                            // Posted to the main-thread handler so it runs after prepare returns.
                            handler.post(new Audio66752_NoTrackInfoToast(this));
                        }
                        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    }
                }
                break;
        }
    }

    /**
     * serviceBindRequested marks a bind in flight, so onStart and playTrack do not bind twice
     * before onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Connection to AudioService. On connect it refreshes the controls, adopts or supplies the
     * playlist, runs any pending autoplay and sets the mode icons; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service; get() supplies the instance
            // the activity talks to directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // UI first: isPlaybackActive now compares against the real service, so the controls
            // show its state even before the playlist step.
            updatePlaybackUi();
            // A service paused on this playlist starts the time blink straight away, since no
            // Paused broadcast will come for a pause that happened earlier.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTimeBlinking();
                }
            }
            Playlist servicePlaylist;
            // See if playlist is loaded. If so, update cache and set it as the AudioService's
            // playlist if it is current.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is left alone, so the activity
                // keeps its own list and nothing plays from it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // AudioService has a playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the playlists match, the activity switches to the service's
                        // instance, so the index and state changes both sides make are visible to
                        // each.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // AudioService playlist is empty. Set our current playlist.
                    audioService.setPlaylist(playlist);
                    // An empty service gets this screen's playlist but does not start playing.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // The same autoplay rules as refreshPlaylistAdapter apply, but here the track
                // plays even if the service was paused on this playlist.
                if (autoPlayTrack >= 0) {
                    // Autostart was scheduled. Start playback of specified track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            // Icons come from the persisted settings, not from the service's playlist modes.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at CACHE_FILENAME, merges
     * the extra cache file when one exists, installs the row-repaint listener and starts a cache
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cached instance is what CacheSyncTask and the context-menu actions call
            // directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Switch the cache service over to this activity's cache file.
            if (CACHE_FILENAME.length() > 0) {
                // The service has a map open: it is switched only when the open file is not
                // already CACHE_FILENAME.
                if (audioCacheService.currentMap != null) {
                    if (!CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                        // The open map has no file name yet, so it is switched with the flag set
                        // to true; the meaning of that flag rests with setCurrentFile.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(CACHE_FILENAME, true);
                        } else {
                            // A map open on another named file is saved and closed before
                            // switching, so its entries are written to disk first.
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    // No map open yet: the service just opens CACHE_FILENAME.
                    audioCacheService.setCurrentFile(CACHE_FILENAME, false);
                }
            }
            // Merge the per-activity cache file into the shared one.
            if (STREAMING_CACHE_FILENAME.length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, STREAMING_CACHE_FILENAME)
                    && !STREAMING_CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.prilezo.spanish.audio.extra.FILENAME", STREAMING_CACHE_FILENAME);
                intent.putExtra("com.prilezo.spanish.audio.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Repaint the rows on each cache status change while bound, and bring the rows' cache
            // entries in step now that the service is here.
            cacheObserver = new CacheObserver(playlistView);
            // The listener is attached to the service's statusListener field; onStop clears it so
            // the service stops calling into this stopped activity's list.
            audioCacheService.statusListener = cacheObserver;
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service's listener field still points to the observer until onStop clears it.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Ads are refreshed on return only for manager-based playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Current or last cache pass; startCacheSync checks its status, and onStop cancels it and
     * clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Binds both services once, registers the three local receivers, and refreshes the controls in
     * case the service is already playing. Every step is guarded, so an onStart without a matching
     * onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is still in flight as well as once bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.prilezo.spanish.audio.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            // Player type 0, the same value used by createPlayIntent and onClick.
            intent.putExtra("com.prilezo.spanish.audio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind is retried on the next
            // start; the service object itself arrives later in cacheConnection.
            cacheServiceBound = bindService(new Intent("com.prilezo.spanish.audio.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent; onStop unregisters them and nulls
        // the fields so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prilezo.spanish.audio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prilezo.spanish.audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prilezo.spanish.audio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prilezo.spanish.audio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prilezo.spanish.audio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prilezo.spanish.audio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // In case service is currently playing, set audio controls correctly.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: it saves a manager-based playlist, cancels the cache pass,
     * unbinds both services, unregisters the receivers, drops the cached views and hides the
     * refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable && !Audio66752_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelled so a pass does not run against a cache service that is being unbound; its loop
        // sees the cancel at the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens even when the bind is only requested, so the pending connection is
        // released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            if (audioCacheService != null) {
                // The listener is cleared before unbinding so the cache service does not repaint
                // this stopped activity's list.
                audioCacheService.statusListener = null;
            }
            cacheObserver = null;
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so onStart and the setters look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears a pending spinner request, so it is not replayed when the menu is rebuilt.
        hideRefreshProgress();
    }

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each must be written and read under the
     * same name.
     */
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
    private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extras read in onCreate on a fresh start only.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches: the ringtone, notification and alarm entries are off and sharing is on.
     * onCreateItemMenu hides disabled entries, and onContextItemSelected ignores them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Delegates the parent-reachability check to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }


    /**
     * When true, the share item stays in the toolbar with its icon; when false it is removed from
     * the menu.
     */
    private boolean showShareAction = true;

    /**
     * Single reused toast for showToast.
     */
    private Toast toast = null;

    /**
     * Handles the control-bar buttons. Play hands the service this playlist at its current index;
     * the transport buttons forward to the service only while this playlist is in it, and
     * otherwise move the local index; shuffle toggles; repeat cycles.
     */
    @Override
    public void onClick(View v) {
        int id;
        // Clicks with no view are ignored.
        if (v == null) {
            return;
        }
        id = v.getId();
        // Play does not check isPlaybackActive, so it takes over a service that was on another
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Set AudioService's playlist.
                audioService.setPlaylist(playlist);
                // startPosition 0 starts the chosen track from its beginning.
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is told to play index 0.
                intent.putExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.prilezo.spanish.audio.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio66752");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                // Pause playback.
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                // Stop playback.
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous track.
            if (isPlaybackActive()) {
                // Active playback moves through the service; otherwise only the playlist's index
                // moves and the list repaints, so the highlighted row changes without playing
                // anything.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next track.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL marks the step as user-initiated when the playlist decides the next
                    // index.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to
            // OFF, each with its own toast. Example: from OFF one tap gives ONE_TRACK with the
            // repeating_current_song toast.
            switch (repeatMode) {
                case OFF: {
                    String toastText =
                        getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      toastText);
                    }
                    break;
                case ONE_TRACK: {
                    String toastText =
                        getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      toastText);
                    }
                    break;
                case ALL_TRACKS: {
                    String toastText =
                        getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    }
                    break;
            }
        }
    }

    /**
     * Cancels any track-info fetch so its callback does not act after the activity is gone, then
     * drops the pending item and the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu items that match the persisted modes each time the menu is about to show,
     * so the menu always reflects the stored settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SubMenu subMenu;
        MenuItem item;
        // Get shuffle mode.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int itemId = (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Get repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // OFF and any unlisted mode check the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                            itemId = R.id.repeat_mode_single;
                        }
                        break;
                    case ALL_TRACKS: {
                            itemId = R.id.repeat_mode_all;
                        }
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, keeps share in the toolbar or removes it, and keeps the refresh item only
     * when needed. Once refreshMenuItem exists, a spinner request made earlier is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for manager-based playlists, as set by needRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The refresh item is only now available, so a spinner request made before the menu
            // existed is honoured here.
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            // Cleared so showRefreshProgress and hideRefreshProgress do not touch an item that is
            // no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles menu items. Refresh saves the scroll and player state, then asks the manager to
     * expand. The shuffle entries leave handled false, so they are also passed to the superclass;
     * the repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // savePlaybackState runs first, so the expanded list reopens at the row that was on
        // screen.
        if (id == R.id.refresh) {
            handled = true;
            // Save Locations
            savePlaybackState();
            // Expand Playlist
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio66752");
            Analytics.trackEvent("Audio", "Refresh", null);
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a no_current_track toast.
            Toast.makeText(Audio66752.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            // Set playlist modes.
        } else if (id == R.id.shuffle_mode_on) {
            // Turn on shuffle switch.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            // Turn off shuffle switch.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries count as handled only when a playlist exists; otherwise they go
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text when a track is loaded,
            // otherwise from the playlist's current item. With neither it falls back to the app
            // label from AppModeResolver.
            String trackLabel = "";
            Intent shareIntent = null;
            // Loaded track: a title that is empty or reads no_track is skipped, and URL items add
            // their URI. Example: now playing "Track A" on a URL item gives the listening_to text
            // for "Track A", a space, then the URI.
            if (audioService != null && audioService.isTrackLoaded()) {

                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && (audioTitle.length() > 0)
                        && !audioTitle.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, audioTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += currentItem.uri;
                }
            } else {
                // Without a loaded track, the playlist's current item gives the label when the
                // index is not -1.
                if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(audioItem);
                }
            }
            if (trackLabel.length() == 0) {

                trackLabel =
                    getString(R.string.listening_to, AppModeResolver.getLabel(this, defaultAccentColor));
            }
            // Unlike the row-menu share, this always sends, using the fallback label when needed.
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
            startActivity(shareIntent);

            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio66752.this, audioService.getClass()));
            }
            handled = true;
        }

        // Items not handled here go to the superclass, and false is returned only if it does not
        // handle them either.
        if (handled) {
            return (true);
        }
        if (super.onOptionsItemSelected(item)) {
            return (true);
        }

        return false;
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's list with the persisted modes applied, re-sync the service and redraw. A failed
     * load starts an expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it reflects whether the service was
                // on the old list. It stays true when a bound service has no playlist at all.
                boolean inService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    inService = false;
                }
                // Modes are read before the swap and applied to the new list, so a freshly loaded
                // file never overrides the user's stored settings.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio66752_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager passes its result through its static current-playlist slot
                    // rather than the broadcast.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // switchPlaylists carries the service's current track over to the new list
                    // before the adapter shows it.
                    switchPlaylists(playlist);
                    refreshPlaylistAdapter();
                    // Set shuffle and repeat icons.
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // Save current playlist to file for next time.
                    savePlaylistToFile();

                    // If playlist is current in service, refresh service with it to bring it up to date.
                    if (inService) {
                        // The service gets the updated object when it was on this playlist, and
                        // startPosition 0 keeps it from applying an old start offset.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are redrawn and the blink restarted when the service is paused on
                    // the new list.
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Can't get the playlist from cache or file. Expand it.
                expandPlaylist();
            } else if ("com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is needed because the
                // expand intent asked the manager to save.
                boolean inService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    inService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio66752_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    switchPlaylists(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // If playlist is current in service, refresh service with it to bring it up to date.
                    if (inService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshProgress();
            } else if (!"com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistManagerStatus constant; only ERROR_EXPANDING needs
                // action, hiding the spinner left by expandPlaylist.
                String statusString = intent.getStringExtra("com.prilezo.spanish.audio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                                hideRefreshProgress();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the player service's local broadcasts and updates the controls. Every message is
     * ignored unless this playlist is in the service, so another screen's playback does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                // Ignore messages from other playback engines.
                return;
            }
            // STATE_CHANGED maps each player state to the controls, then repaints the list so row
            // states follow.
            if ("com.prilezo.spanish.audio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prilezo.spanish.audio.extra.STATE");
                intent.getIntExtra("com.prilezo.spanish.audio.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant, or valueOf throws.
                AudioService.State newState = AudioService.State.valueOf(state);
                switch (newState) {
                    // Preparing: the title is taken from the service, pause shows, and the
                    // position resets ahead of the new track.
                    case Preparing: {
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;
                    // Stopped: the title is blanked unless it already reads no_track, so the
                    // no_track text stays visible.
                    case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Paused: play shows and the time label starts blinking until playback resumes
                    // or stops.
                    case Paused: {
                            updatePlayPauseButtons(false);
                            startTimeBlinking();
                        }
                        break;
                    // Playing: a full refresh reloads the duration and restarts polling; the blink
                    // stops.
                    case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                        }
                        break;
                    default: {
                        }
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prilezo.spanish.audio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates arrive by broadcast as well as from the polling runnable; both
                // write the seek bar and the label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.prilezo.spanish.audio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String currentTime = TimeFormatter.format(seekPos);
                    setCurrentTime(currentTime);
                }
            } else if ("com.prilezo.spanish.audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.prilezo.spanish.audio.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track. A non-empty title sent while the
                // service is stopped is blanked unless the label already reads no_track. Example:
                // stopped, label "Song", new text "Next" gives an empty title.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.prilezo.spanish.audio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.prilezo.spanish.audio.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with the message; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.prilezo.spanish.audio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, keeping its current track where
     * possible. Both callers set playlist to newPlaylist first, so the field comparison asks
     * whether the new list equals the one the service holds. A list the service's isSamePlaylist
     * rejects leaves the service untouched.
     */
    private void switchPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                // Compare the service's playlist with the activity's playlist field by field.
                boolean samePlaylist = true;
                // The lists count as the same when they are one object or when every listed field,
                // including the items and the shuffle order, compares equal.
                Playlist current = playlist;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualityUtils.areEqual(servicePlaylist.basePath, current.basePath)
                                || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualityUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName)
                                || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualityUtils.areEqual(servicePlaylist.updateType, current.updateType)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // The lists differ: the service is updated only if its playlist is the same
                // playlist in isSamePlaylist's sense, and then the current track is carried over.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // New playlist is the service's current playlist. Synch current song.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept when its item is the one the service is
                    // actually on. Otherwise the item is looked up in the new list by equals, then
                    // by URI ignoring case. Example: the playing track moved from index 3 to 5 in
                    // the new list, so the new current index becomes 5.
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Old current item is not correct. Try to find the index.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = indexOfItem(newPlaylist.items, serviceItem);
                            if (currentIndex == -1) {
                                // Item not found. Compare URIs instead.
                                currentIndex = indexOfUri(newPlaylist.items, serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found, or one out of range, leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isIndexValid(currentIndex)) {
                        // Keep the current index from the old playlist in the new playlist.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state before replacing its playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Set new playlist in service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns the first index whose item equals the given one, or -1 when nothing matches or
     * either argument is null.
     */
    private static int indexOfItem(List<AudioItem> items, AudioItem item) {
        if (items != null && item != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (item.equals(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first index whose URI matches ignoring case, or -1. Items with a null URI never
     * match, because equalsIgnoreCase returns false for null.
     */
    private static int indexOfUri(List<AudioItem> items, String uri) {
        if (items != null && uri != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (uri.equalsIgnoreCase(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Created when the activity is constructed on the main thread, so posts through it run on the
     * main thread; showTrackInfo and the track-info fallbacks rely on this.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // Toggles the current time view to make it blink while paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each run flips the label between visible and invisible, so one full on/off cycle spans
        // two runs. The phase lives in blinkVisible, and stopTimeBlinking forces the label
        // visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position every 1000 ms while it plays and stops reposting as soon as it
     * does not. updatePlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 goes to the seek bar as is, and SeekBar clamps values
                        // below its minimum to 0; the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio66752.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called by the superclass with the toolbar swatch. A default colour other than WHITE also
     * paints the control bar's background; the controls are then re-tinted from the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarThemeColor) {
        if (defaultColor != Color.WHITE) {
            toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarThemeColor);
    }

    /**
     * Receives the ringtone service's results; the set and error actions both lead to no UI change
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed.
            } else if ("com.prilezo.spanish.audio.SetRingtoneService.ERROR".equals(action)) {
                // No action needed.
            }
        }
    }
}
