/*
 * Runs audio playback as an Android service: requests arrive as started intents, as media-session
 * callbacks or as direct calls from bound screens, and each becomes a change to one PlayerAdapter.
 * playItem loads a track and prepares it asynchronously, onPrepared starts it, and onCompletion
 * advances the playlist or stops. Every state change goes through setPlaybackState, which mirrors
 * it onto the playlist and the media session and broadcasts it locally. Audio focus, a wifi lock,
 * a connectivity receiver and the foreground notification are taken while playing and given up on
 * stop or destroy. Two static fields let the playlist manager's worker thread hand loaded or
 * expanded playlists back to services on the main thread.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a playlist: asset tracks from the playlist's folder in the app's assets, URL
 * tracks and live streams from the network. Screens bind it through ServiceBinder and send it
 * their requests as started intents (see the get*Action methods). Every change of state goes out
 * as a local broadcast, and the service stays in the foreground with its notification while it
 * plays. SoundboardService reuses it through the hooks below.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name in the STATE extra; receivers read it back with valueOf.
     */
    public enum State {
        /**
         * Only setPlaybackState assigns a new value, and Stopped is both the starting state and
         * the state that processStopRequest leaves behind.
         */
        Preparing, Playing, Paused, Stopped
    }

    /**
     * FocusNoDuck: focus held, full volume. FocusDuck: focus lent to another app that lets this
     * one play on quietly. FocusNone: no focus.
     */
    enum AudioFocus {
        /**
         * tryToGetAudioFocus asks for focus in every state but FocusNoDuck, and giveUpAudioFocus
         * abandons it in every state but FocusNone.
         */
        FocusNone, FocusDuck, FocusNoDuck
    }

    /**
     * Prefixes for the action strings, broadcast actions and extra keys; the full names are always
     * a prefix followed by a short name.
     */
    private static final String ACTION_BASE = "com.prilezo.spanish.audio.audio.action.";
    private static final String BROADCAST_BASE = "com.prilezo.spanish.audio.broadcast.";
    private static final String EXTRA_BASE = "com.prilezo.spanish.audio.extra.";
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Volume for each channel, on MediaPlayer's 0.0 to 1.0 scale; startPlayer applies it while
     * focusState is FocusDuck.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * The service whose play request waits for its playlist to be loaded by the playlist manager;
     * onPlaylistLoaded hands the playlist to it.
     */
    private static AudioService waitingService;

    /**
     * Each running service, the player's and the soundboard's; onPlaylistExpanded hands an
     * expanded playlist to the one that plays it.
     */
    private static final Set<AudioService> runningServices = new CopyOnWriteArraySet<>();

    /**
     * Where the next track loaded starts, in milliseconds. It is used once and then reset to 0.
     */
    public long startPosition = 0;

    /**
     * Null until the first playItem and again after releasePlayer; between those points one player
     * is reused across tracks through reset.
     */
    PlayerAdapter player;
    /**
     * Assigned only in setPlaybackState, so the playlist, the media session and the broadcast
     * listeners always see the same value.
     */
    State playbackState = State.Stopped;
    AudioFocus focusState = AudioFocus.FocusNone;
    /**
     * Created in onCreate; the focus methods check it for null, so a focus call made before
     * onCreate does nothing.
     */
    FocusListener focusListener;

    /**
     * Replaced by setPlaylist, by playWhenLoaded, or on the main thread by onPlaylistExpanded.
     */
    private Playlist playlist;
    /**
     * The track in the player; null while stopped.
     */
    private AudioItem loadedItem;
    /**
     * True when the loaded item is not an asset; processStopRequest clears it.
     */
    private boolean streaming;
    /**
     * Milliseconds that onPrepared seeks to once before starting; it is then reset to 0.
     */
    private long pendingSeek;
    /**
     * Taken from the last play request that carried PLAYER_TYPE and sent with each STATE_CHANGED
     * broadcast.
     */
    private int playerType = 0;
    private boolean autoStart;
    /**
     * The play request that waits while its playlist loads; playWhenLoaded compares its
     * PLAYLIST_ID with the id of each loaded playlist.
     */
    private Intent pendingPlayIntent;
    /**
     * Set only by a transient focus loss, so that AUDIOFOCUS_GAIN resumes a pause that the user
     * did not ask for.
     */
    private boolean pausedByFocusLoss;
    /**
     * Whether startForeground has been called since the last pause or stop; updateNotification
     * reads it to choose between startForeground and notify.
     */
    private boolean foreground;
    /**
     * Bound to the main looper; the static callbacks post to it so that the service's fields are
     * touched only on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Created on first use and not reference-counted, so a single release frees it however many
     * times it was acquired.
     */
    private WifiManager.WifiLock wifiLock;
    private MediaSession mediaSession;
    /**
     * Non-null exactly while the receiver is registered.
     */
    private BroadcastReceiver connectivityReceiver;

    /* ------------------------------------------------------------- */
    /* Service                                                        */
    /* ------------------------------------------------------------- */

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper is the thread that runs the service's lifecycle callbacks, so posted
        // work runs alongside them and never at the same time.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One channel for the app's audio notifications, shared with the cache service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without a sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        focusListener = new FocusListener();
        setUpMediaSession();
        // Registered so that onPlaylistExpanded can reach this instance; onDestroy removes it.
        runningServices.add(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service, giving the screen direct
        // use of the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, so nothing is done.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // Actions are compared through the getters, so an override changes which strings this
        // service answers; an unknown action is ignored.
        if (getPlayAction().equals(action)) {
            processPlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            processPauseRequest(true);
        } else if (getStopAction().equals(action)) {
            processStopRequest();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            processSkipRequest();
        } else if (getPreviousAction().equals(action)) {
            processPreviousRequest();
        } else if (getRewindAction().equals(action)) {
            processRewindRequest();
        }
        // START only creates the service for binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared so that onPlaylistLoaded does not post work to a destroyed service.
        if (waitingService == this) {
            waitingService = null;
        }
        runningServices.remove(this);
        // Frees the same resources that processStopRequest frees, but sends no state broadcast and
        // leaves the notification alone.
        releasePlayer();
        giveUpAudioFocus();
        releaseWifiLock();
        releaseConnectivityMonitor();
        releaseMediaSession();
        super.onDestroy();
    }

    /* ------------------------------------------------------------- */
    /* Identifiers and actions                                        */
    /* ------------------------------------------------------------- */

    /**
     * Request code of the notification's PendingIntent.
     */
    int getServiceId() {
        // getServiceId and getNotificationId are package-private and can be overridden, so a
        // service built on this class can keep its own PendingIntent and notification.
        return 0;
    }

    int getNotificationId() {
        // The id given to startForeground, notify and cancel, so all three act on the same
        // notification.
        return 1;
    }

    /**
     * onStartCommand and the media session build and compare against these getters, never the raw
     * strings.
     */
    public String getPlayAction() {
        return ACTION_BASE + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_BASE + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_BASE + "STOP";
    }

    public String getNextAction() {
        return ACTION_BASE + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_BASE + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION_BASE + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_BASE + "REWIND";
    }

    /* ------------------------------------------------------------- */
    /* Public API                                                     */
    /* ------------------------------------------------------------- */

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Leaves the loaded track playing; at completion onCompletion advances only when the new
        // playlist's current item is that track, and otherwise stops.
        this.playlist = playlist;
    }

    /**
     * The track in the player, or while none is loaded the playlist's current track.
     */
    public AudioItem getCurrentItem() {
        // The loaded track wins, so while a track plays the result stays the same even if the
        // playlist's index has moved.
        if (loadedItem != null) {
            return loadedItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return playbackState;
    }

    /**
     * A track that is being prepared counts as playing: it will play once ready.
     */
    public boolean isPlaying() {
        return playbackState == State.Playing || playbackState == State.Preparing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    /**
     * Whether the loaded track comes from the network.
     */
    public boolean isStreaming() {
        return loadedItem != null && streaming;
    }

    public boolean isTrackLoaded() {
        return player != null && player.isPrepared();
    }

    /**
     * In milliseconds; -1 while no track is loaded or the length is unknown.
     */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 while no track is loaded.
     */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored when there is no player or the adapter cannot seek, and the broadcast goes out
        // only when the seek is passed on. Example: seekTo(30000) seeks to 30 s and broadcasts
        // POSITION_CHANGED with SEEK_POSITION 30000.
        if (player != null && player.supports(PlayerAdapter.Capability.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = createBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_BASE + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return getCurrentTitle();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist OFF is reported, and setRepeatMode then changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a play request that waits for its playlist starts once the playlist is loaded. A
     * screen that takes over clears it.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so that a clear on the main thread cannot null it between the
        // check and the post.
        final AudioService service = waitingService;
        if (service == null || loaded == null) {
            return;
        }
        // Posted to the service's main-thread handler, where all of its state is used.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playWhenLoaded(loaded);
            }
        });
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it expands. A
     * service that holds the same playlist takes the expanded one, as a screen showing the
     * playlist does through setPlaylist.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        // The copy-on-write set lets this worker-thread loop run while services add or remove
        // themselves; each service gets its own posted check.
        for (final AudioService service : runningServices) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the main thread when the post executes, so it compares
                    // against the playlist the service holds at that moment.
                    if (expanded.isSamePlaylist(service.playlist)) {
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    private void playWhenLoaded(Playlist loaded) {
        // A loaded playlist whose id differs from the waiting request's PLAYLIST_ID is ignored,
        // and the request keeps waiting for its own playlist.
        Intent intent = pendingPlayIntent;
        if (intent == null || !intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID").equals(loaded.id)) {
            return;
        }
        // Cleared before processPlayRequest runs, which now finds the ids equal and plays instead
        // of loading again.
        pendingPlayIntent = null;
        waitingService = null;
        // If a screen has cleared autoStart, the request is dropped and the loaded playlist is not
        // taken.
        if (autoStart) {
            playlist = loaded;
            processPlayRequest(intent);
        }
    }

    /* ------------------------------------------------------------- */
    /* Requests                                                       */
    /* ------------------------------------------------------------- */

    /**
     * Plays the TRACK_INDEX track of the playlist, or the current one without the extra. A paused
     * track resumes and a playing one plays on. A request naming a playlist that the service does
     * not hold, as the PendingIntents of finished downloads do, first has the playlist loaded
     * through its PLAYLIST_LOAD_INTENT.
     */
    void processPlayRequest(Intent intent) {
        // A request without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
        // A request naming another playlist never plays at once; without a load intent it is
        // dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlayIntent = intent;
                // autoStart is set so that the load leads to playback unless a screen clears it
                // first.
                autoStart = true;
                // One waiting service is held for the whole process, and a later request from any
                // service replaces it.
                waitingService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlayIntent = null;
                    waitingService = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // A missing extra gives -1, and any index the playlist rejects keeps its current index.
        int trackIndex = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
        if (playlist.isIndexValid(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Focus is requested before every play or resume, even when the same track is already
        // playing.
        tryToGetAudioFocus();
        // When the same track is loaded and not stopped, a paused track resumes and one that is
        // playing or preparing goes on without reloading.
        if (playbackState != State.Stopped && AudioItem.isSame(item, loadedItem)) {
            if (playbackState == State.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    /**
     * userRequested is false when the pause only lasts while another app holds audio focus; the
     * track then resumes when focus comes back.
     */
    void processPauseRequest(boolean userRequested) {
        // Only a playing or preparing track pauses, so a second pause keeps the earlier
        // pausedByFocusLoss value.
        if (playbackState == State.Playing || playbackState == State.Preparing) {
            pausedByFocusLoss = !userRequested;
            if (player != null) {
                player.pause();
            }
            setPlaybackState(State.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            // stopForeground(false) leaves the paused notification shown; clearing foreground
            // makes the next Playing update call startForeground again.
            stopForeground(false);
            foreground = false;
        }
    }

    void processPauseIfPlayingRequest() {
        // Unlike processPauseRequest, this leaves a track that is still preparing alone.
        if (playbackState == State.Playing) {
            processPauseRequest(true);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        // Plays only from Paused, so a stopped or playing service ignores the request.
        if (playbackState == State.Paused) {
            processPlayRequest(intent);
        }
    }

    /**
     * The next track in play order; nothing happens past the last one unless repeating all.
     */
    void processSkipRequest() {
        // next returns false past the end, and then the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            tryToGetAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    void processPreviousRequest() {
        // previous returns false when there is no earlier track, and then nothing changes.
        if (playlist != null && playlist.previous()) {
            tryToGetAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Back to the start of the loaded track.
     */
    void processRewindRequest() {
        // Goes through seekTo, so it does nothing when seeking is unsupported and otherwise
        // broadcasts POSITION_CHANGED with position 0.
        seekTo(0);
    }

    void processStopRequest() {
        // Returns early only when fully stopped, so repeated stops do not call stopSelf or
        // broadcast again.
        if (playbackState == State.Stopped && loadedItem == null) {
            return;
        }
        // The player is released before the Stopped broadcast, so listeners reading getDuration or
        // getCurrentPosition get -1.
        releasePlayer();
        loadedItem = null;
        streaming = false;
        pausedByFocusLoss = false;
        giveUpAudioFocus();
        releaseWifiLock();
        releaseConnectivityMonitor();
        // stopForeground(true) removes the foreground notification, and cancel also removes one
        // that notify posted while paused.
        stopForeground(true);
        foreground = false;
        notificationManager.cancel(getNotificationId());
        setPlaybackState(State.Stopped);
        // Ends the started service; Android keeps it running while screens stay bound.
        stopSelf();
    }

    /**
     * Plays the address in the intent's data, outside any playlist.
     */
    void processUrlRequest(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // TITLE may be missing, and then getCurrentTitle shows the address.
        AudioItem item = new AudioItem(uri.toString(), intent.getStringExtra(EXTRA_BASE + "TITLE"), null,
                AudioItem.TrackType.URL);
        tryToGetAudioFocus();
        playItem(item);
    }

    /* ------------------------------------------------------------- */
    /* Playback                                                       */
    /* ------------------------------------------------------------- */

    /**
     * Loads the item into a fresh player and prepares it; onPrepared starts it.
     */
    private void playItem(AudioItem item) {
        // The player is created once; for each later track reset clears the old data source before
        // the new one is set.
        if (player == null) {
            player = new PlayerAdapter(this, getAudioAttributes(), this, this, this);
        } else {
            player.reset();
        }
        loadedItem = item;
        // Decides isStreaming, and with it whether the connectivity receiver stops this track with
        // an error.
        streaming = !item.isAsset();
        // startPosition is consumed here, so it applies to this track only.
        long position = startPosition;
        startPosition = 0;
        // Both broadcasts go out before loading, so listeners see the new track even when loading
        // then fails and ERROR follows.
        Intent trackChanged = createBroadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_BASE + "CURRENT_ITEM", item);
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);

        if (item.isAsset()) {
            // Example: uri "a.mp3" in folder "lesson1" opens "lesson1/a.mp3"; with a null or empty
            // folder the uri is opened from the assets root.
            String path = item.uri;
            if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                path = playlist.folder + "/" + item.uri;
            }
            try {
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd);
                } finally {
                    // Closed in finally whether or not setDataSource succeeded.
                    afd.close();
                }
            } catch (IOException e) {
                onPlaybackError();
                return;
            }
            pendingSeek = position;
            prepare();
        } else if (item.trackType.isLiveStream()) {
            streamUrl(item.uri);
        } else {
            playUrl(item.uri, position);
        }
    }

    private void prepare() {
        // Preparing is set before prepareAsync, so a pause that arrives before onPrepared finds a
        // state it acts on.
        setPlaybackState(State.Preparing);
        player.prepareAsync();
    }

    /**
     * A URL track, started at startPosition milliseconds. The wifi lock keeps the connection up
     * while the screen is off.
     */
    protected void playUrl(String url, long startPosition) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            // With reference counting off, acquiring again for each URL track is harmless.
            wifiLock.setReferenceCounted(false);
        }
        // Acquired for every network track; processStopRequest and onDestroy release it.
        wifiLock.acquire();
        // Registers at most once; a second URL track reuses the same receiver.
        setUpConnectivityMonitor();
        try {
            player.setDataSource(url);
        } catch (IOException | IllegalArgumentException e) {
            onPlaybackError();
            return;
        }
        pendingSeek = startPosition;
        prepare();
    }

    /**
     * A live stream has no length to seek in, so it always starts where it is.
     */
    protected void streamUrl(String url) {
        playUrl(url, 0);
    }

    protected void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * While a network track plays, losing the connection stops it with an error.
     */
    protected void setUpConnectivityMonitor() {
        // Already registered: nothing to do until processStopRequest unregisters it.
        if (connectivityReceiver != null) {
            return;
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Fails only while a network track is playing or preparing, so a paused stream
                // survives a drop in the connection.
                if ((info == null || !info.isConnected()) && isStreaming() && isPlaying()) {
                    onPlaybackError();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 a receiver registered at runtime must say whether it is exported; not
        // exported means other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, filter);
        }
    }

    private void releaseConnectivityMonitor() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: startPosition 90000 set before a play makes the track start at 1:30.
        if (pendingSeek > 0) {
            player.seekTo((int) pendingSeek);
        }
        pendingSeek = 0;
        // Paused while preparing: the track stays loaded until play is asked for again.
        if (playbackState == State.Paused) {
            return;
        }
        // The Playing state is set before the notification is built, so updateNotification sees
        // Playing and takes the service into the foreground.
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; with no next
     * track playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances only if the playlist still points at the finished track; a playlist that was
        // replaced or moved in the meantime ends playback.
        if (playlist != null && AudioItem.isSame(playlist.getCurrentItem(), loadedItem)
                && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError();
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports, so the screen's Stopped handling does not wipe the message.
     */
    private void onPlaybackError() {
        // The title is read first, because processStopRequest clears loadedItem and the title
        // would then come from the playlist.
        String message = getString(R.string.audio_error_playing, getCurrentTitle());
        processStopRequest();
        Intent intent = createBroadcast("ERROR");
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void resume() {
        // A resume always counts as asked for, so a later focus gain does not restart a track the
        // user paused.
        pausedByFocusLoss = false;
        if (player != null && player.isPrepared()) {
            setPlaybackState(State.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        } else {
            // Paused before the track was ready; onPrepared starts it.
            setPlaybackState(State.Preparing);
        }
    }

    /**
     * Starts the prepared player at the volume the audio focus allows.
     */
    void startPlayer() {
        if (player != null) {
            // Example: under FocusDuck both channels play at 0.1, and in every other focus state
            // at 1.0.
            player.setVolume(focusState == AudioFocus.FocusDuck ? DUCK_VOLUME : 1.0f);
            // Also called on focus changes while playing, to apply the new volume to a player
            // already running.
            player.start();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The loaded track's title, or its address when it has none; empty when nothing is loaded.
     */
    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // An empty title counts as missing, and the address is shown in its place.
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    /**
     * Records the state on the playlist as well and broadcasts it with the current item.
     */
    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps the state too, so it still shows how playback stood after the
            // service lets it go.
            playlist.playerState = state;
        }
        if (mediaSession != null) {
            // Stopped falls through to STATE_STOPPED, and Preparing is reported to the system as
            // buffering.
            int sessionState = PlaybackState.STATE_STOPPED;
            if (state == State.Playing) {
                sessionState = PlaybackState.STATE_PLAYING;
            } else if (state == State.Paused) {
                sessionState = PlaybackState.STATE_PAUSED;
            } else if (state == State.Preparing) {
                sessionState = PlaybackState.STATE_BUFFERING;
            }
            // The position is reported as unknown; only the state and the allowed actions are
            // published.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(sessionState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build());
        }
        Intent intent = createBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_BASE + "STATE", state.name());
        // After a stop this is the playlist's current item, or null with no playlist.
        intent.putExtra(EXTRA_BASE + "CURRENT_ITEM", getCurrentItem());
        intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_BASE + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows the text in the service's notification; while playing the service runs in the
     * foreground with it. A tap opens the playlist's screen.
     */
    void updateNotification(String text) {
        // Ongoing only while playing, so a paused notification can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(playbackState == State.Playing);
        // Without a playlist screen to open, the notification has no tap action.
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            // Marks the launch so the opened screen can tell it came from the notification.
            intent.putExtra("fromNotification", true);
            // FLAG_IMMUTABLE keeps other apps from filling in the intent, and newer Android
            // versions require the flag to be stated.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, getServiceId(), intent, flags));
        }
        Notification notification = builder.build();
        // startForeground runs only on the first Playing update; every other update goes through
        // notify with the same id and replaces the notification.
        if (playbackState == State.Playing && !foreground) {
            startForeground(getNotificationId(), notification);
            foreground = true;
        } else {
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    /* ------------------------------------------------------------- */
    /* Media session                                                  */
    /* ------------------------------------------------------------- */

    /**
     * Lets headset buttons and the system's media controls reach the service.
     */
    protected void setUpMediaSession() {
        // MediaSession exists from Lollipop on; earlier versions get no session, and
        // setPlaybackState skips it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        mediaSession = new MediaSession(this, "AudioService");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // A bare play intent has no playlist id or index, so it resumes or replays the
                // current track.
                processPlayRequest(new Intent(getPlayAction()));
            }

            @Override
            public void onPause() {
                processPauseRequest(true);
            }

            @Override
            public void onStop() {
                processStopRequest();
            }

            @Override
            public void onSkipToNext() {
                processSkipRequest();
            }

            @Override
            public void onSkipToPrevious() {
                processPreviousRequest();
            }
        });
        // Becoming active lets media buttons reach this session.
        mediaSession.setActive(true);
    }

    protected void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    /* ------------------------------------------------------------- */
    /* Audio focus                                                    */
    /* ------------------------------------------------------------- */

    AudioAttributes getAudioAttributes() {
        // Null before Lollipop, where the AudioAttributes class does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so abandonFocus gets the request that requestFocus was given.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Asks for lasting, full focus; the listener then gets the loss and gain changes.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void tryToGetAudioFocus() {
        // Skipped while full focus is held; from FocusDuck or FocusNone it asks again.
        if (focusState != AudioFocus.FocusNoDuck && focusListener != null) {
            boolean success;
            // From Android O focus goes through a request object; earlier versions pass the
            // listener and stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                success = focusListener.requestFocus(getAudioFocusRequest());
            } else {
                success = focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            }
            // focusState changes only when focus is granted, and playback goes ahead either way.
            if (success) {
                focusState = AudioFocus.FocusNoDuck;
            }
        }
    }

    void giveUpAudioFocus() {
        // With no focus held, nothing is abandoned.
        if (focusState != AudioFocus.FocusNone && focusListener != null) {
            boolean success;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                success = focusListener.abandonFocus(getAudioFocusRequest());
            } else {
                success = focusListener.abandonFocus();
            }
            if (success) {
                focusState = AudioFocus.FocusNone;
            }
        }
    }

    /**
     * A short loss pauses until focus returns, a loss that lets others duck this app lowers the
     * volume, and a permanent loss pauses for good.
     */
    void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Full focus again: a pause caused by focus loss resumes, and a playing track is set
            // back to full volume.
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = AudioFocus.FocusNoDuck;
                if (playbackState == State.Paused && pausedByFocusLoss) {
                    resume();
                } else if (playbackState == State.Playing) {
                    startPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The track plays on, and startPlayer lowers the volume to DUCK_VOLUME.
                focusState = AudioFocus.FocusDuck;
                if (playbackState == State.Playing) {
                    startPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // pausedByFocusLoss is set, so the next GAIN resumes the track.
                focusState = AudioFocus.FocusNone;
                processPauseRequest(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusState = AudioFocus.FocusNone;
                // Counted as the user's pause, so a later GAIN does not resume.
                processPauseRequest(true);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the AudioManager for focus and passes its changes on to the service.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Looked up on every call instead of being kept in a field.
         */
        private AudioManager getAudioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return getAudioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // Before Android O the listener is passed straight in, and abandonFocus() gives the
            // same listener back.
            return getAudioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return getAudioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return getAudioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Forwards every change to the service, which updates focusState and playback.
            AudioService.this.onAudioFocusChange(focusChange);
        }
    }
}
