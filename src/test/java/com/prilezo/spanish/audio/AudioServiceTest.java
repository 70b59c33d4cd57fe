/*
 * Runs the player screen against a real AudioService under Robolectric, with every asset track
 * given a 4-second length through the MediaPlayer shadow. The screen's clicks and row taps start
 * the service with intents, and deliver hands those to onStartCommand and idles the main looper so
 * the screen sees the results. recorder logs each local broadcast as its STATE extra, or as its
 * bare action name when it has none. takeBroadcasts returns that log as a string and clears it.
 * fourSecondTracks and startScreen are static and package-visible, so other tests can build the
 * same screen.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen driving AudioService: play, pause, next, previous, seek, completion, URL tracks, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private AudioService service;
    private Audio66752 activity;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so the log reads like [Preparing, Playing] or
            // [POSITION_CHANGED].
            String action = intent.getAction().replace("com.prilezo.spanish.audio.broadcast.", "");
            String state = intent.getStringExtra("com.prilezo.spanish.audio.extra.STATE");
            broadcasts.add(state != null ? state : action);
        }
    };
    private HttpServer server;

    /** Every asset track lasts 4 s; the decoder reads it from the APK at the descriptor's offset. */
    static void fourSecondTracks() {
        // Gives every source a duration of 4000 ms and no preparation delay, so preparing
        // completes at once and a track ends 4 s after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /**
     * Starts the player screen bound to a real AudioService, as Android would bind it; the cache
     * service is declared unbindable, so the screen runs without it.
     */
    static Audio66752 startScreen(Application app, AudioService service) {
        // The START action binds to the given instance; the cache action is unbindable, so the
        // screen never gets a cache connection.
        LauncherSupport.bindLocalService(app, "com.prilezo.spanish.audio.audio.action.START", service);
        shadowOf(app).declareActionUnbindable("com.prilezo.spanish.audio.AudioCache.action.START");
        Audio66752 screen = Robolectric.buildActivity(Audio66752.class).setup().get();
        LauncherSupport.runPlaylistManager(app);
        return screen;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fourSecondTracks();
        service = Robolectric.buildService(AudioService.class).create().get();
        activity = startScreen(app, service);
        // Records the three actions the tests compare; state changes carry the STATE extra that
        // recorder prefers.
        IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.broadcast.STATE_CHANGED");
        filter.addAction("com.prilezo.spanish.audio.broadcast.POSITION_CHANGED");
        filter.addAction("com.prilezo.spanish.audio.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Runs what setUp's binding and screen start posted before any test step.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Hands the intents the screen started to the service, as Android would, and lets it run. */
    private void deliver() {
        Intent intent;
        // Drains every started intent; intents for other services are dropped, and startId is
        // always 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Lets what the service posted reach the screen before the test reads any view.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    /** A row tap, as the list's adapter reports it. */
    private void tapRow(int position) {
        // Calls the adapter's callback directly instead of tapping a list row.
        activity.onItemPlay(position);
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void idleFor(long millis) {
        // Advances the looper clock by millis and runs the timers due in that span; this is how
        // playback time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String takeBroadcasts() {
        String s = broadcasts.toString();
        broadcasts.clear();
        return s;
    }

    @Test
    public void playPauseNextPreviousAndSeekFromTheScreen() {
        click(R.id.play);
        assertEquals("[Preparing, Playing]", takeBroadcasts());
        assertTrue(service.isPlaying());
        assertEquals("Lesson 1: Greetings", text(R.id.track_title));
        // 4000 ms shows as 0:04.
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Lesson 1: Greetings (Playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // After 1.5 s the current time shows 0:01, so partial seconds are dropped.
        idleFor(1500);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("[Paused]", takeBroadcasts());
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: hidden at 0.5 s and shown again at 1 s.
        idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("[Preparing, Playing]", takeBroadcasts());
        assertEquals("Lesson 2: Numbers", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Lesson 1: Greetings", service.getNowPlayingText());
        takeBroadcasts();

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Reports a user drag (fromUser true) to 3000 ms; the service broadcasts only
        // POSITION_CHANGED, and the screen shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("[POSITION_CHANGED]", takeBroadcasts());
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        tapRow(0);
        // 4.1 s is just past the 4 s length, so the track completes.
        idleFor(4100);
        // Repeat off: the next track follows.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Lesson 2: Numbers", text(R.id.track_title));
        assertTrue(service.isPlaying());

        // Each click moves to the next repeat mode: off, one track, all, then off again, as the
        // steps below check.
        click(R.id.indicator_repeat);
        takeBroadcasts();
        idleFor(4100);
        // Repeating one track: the same track again.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The same track restarts, which shows as a fresh Preparing and Playing.
        assertEquals("[Preparing, Playing]", takeBroadcasts());

        click(R.id.indicator_repeat);
        // Row 3 is the last track, so its completion exercises the wrap and stop cases.
        tapRow(3);
        idleFor(4100);
        // Repeating all: past the last track play wraps to the first.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        tapRow(3);
        takeBroadcasts();
        idleFor(4100);
        // Repeat off at the last track: playback stops.
        assertEquals("[Stopped]", takeBroadcasts());
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void urlTrackPlaysFromTheServerAndAFailingOneShowsTheError() throws Exception {
        byte[] mp3 = readAsset("Audio66752/playlist_483020_492409_66752/lesson_02_numbers.mp3");
        // Port 0 on loopback. /lesson.mp3 returns the asset's bytes, and any other path returns a
        // 404 with length -1, i.e. no body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/lesson.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? mp3.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(mp3);
                }
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String good = base + "/lesson.mp3";
        String missing = base + "/missing.mp3";
        // The decoder fetches the address: a served file plays for 6 s, a missing one fails with an
        // I/O error once playback begins, as MediaPlayer reports it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Matches sources by building DataSource values from the same URLs; any other source
            // keeps the 4 s length.
            String url = source.equals(DataSource.toDataSource(good)) ? good
                    : source.equals(DataSource.toDataSource(missing)) ? missing : null;
            if (url == null) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(6000, 0);
            // fetch returns -1 when the request fails, as on a 404, so the missing URL gets an I/O
            // error 1 ms into playback; the served one plays for 6 s.
            if (fetch(url) != mp3.length) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });

        Playlist playlist = service.getPlaylist();
        playlist.items.set(3, new AudioItem(good, "Online lesson", "", AudioItem.TrackType.URL));
        tapRow(3);
        assertEquals("[Preparing, Playing]", takeBroadcasts());
        assertTrue(service.isStreaming());
        assertEquals("Online lesson", text(R.id.track_title));
        assertEquals("0:06", text(R.id.time_total));

        playlist.items.set(2, new AudioItem(missing, "Lost lesson", "", AudioItem.TrackType.URL));
        tapRow(2);
        idleFor(100);
        // The error comes after playback begins, so Preparing and Playing come before Stopped and
        // ERROR.
        assertEquals("[Preparing, Playing, Stopped, ERROR]", takeBroadcasts());
        assertEquals("Unable to play Lost lesson", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // A missing asset fails the same way.
        playlist.items.set(1, new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET));
        // A missing asset fails before preparing, so only Stopped and ERROR are broadcast.
        tapRow(1);
        assertEquals("[Stopped, ERROR]", takeBroadcasts());
        assertEquals("Unable to play Gone", text(R.id.track_title));
    }

    @Test
    public void aPlayRequestForAPlaylistTheServiceLacksHasItLoadedFirst() throws Exception {
        // As a finished download's PendingIntent asks for it, with the screen gone.
        Playlist saved = SoundboardServiceTest.lessons(app);
        // Writes the playlist in the loader's format to the file the load intent names.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio66752_playlist.json", 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio66752_PlaylistManager.createLoadIntent(app, "Audio66752_playlist.json");
        // Asks for track 2 of a playlist the fresh service lacks, and wraps the manager's load
        // intent in a PendingIntent.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", 2)
                .putExtra("com.prilezo.spanish.audio.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.prilezo.spanish.audio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // Clearing the queue makes the next started service the one the play request sends.
        shadowOf(app).clearStartedServices();
        fresh.onStartCommand(play, 0, 1);
        // The fresh service stays stopped and sends the load intent instead of playing.
        assertTrue(fresh.isStopped());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // Handles the load intent directly; after it, the fresh service holds the saved playlist
        // and plays index 2.
        Robolectric.buildService(Audio66752_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(getMainLooper()).idle();
        assertEquals(saved.id, fresh.getPlaylist().id);
        assertEquals(AudioService.State.Playing, fresh.getState());
        assertEquals("Lesson 3: Colours", fresh.getNowPlayingText());
    }

    /**
     * Returns the body length, or -1 on any failure, including a 404 status and the 5 s connect or
     * read timeouts.
     */
    private static int fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes().length;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private byte[] readAsset(String path) throws Exception {
        // Reads a bundled asset whole; the URL test serves these bytes and compares the fetched
        // length with theirs.
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
