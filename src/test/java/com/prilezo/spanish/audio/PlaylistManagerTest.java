/*
 * Drives Audio66752_PlaylistManager directly through onHandleIntent. recordReplies captures the
 * manager's local broadcasts, and status reads the STATUS the manager writes into its shared
 * preferences. setUp resets the LocalBroadcastManager singleton and the manager's static current
 * playlist, so each test starts with no receivers left from earlier tests and no playlist. handle
 * runs one intent, idles the main looper to deliver the replies, and requires exactly one reply.
 * The tests cover expand then save with the saved file loaded back, fresh, stale and missing
 * loads, errors when there is no playlist, a CANCEL overriding the next load or expand, and the
 * expander fetching a remote m3u.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Audio66752_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, with the status in preferences. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action, broadcast and extra names are built from these prefixes plus a suffix such as LOAD,
     * PLAYLIST_SAVED or FILENAME.
     */
    private static final String ACTION = "com.prilezo.spanish.audio.Audio66752.PlaylistManager.action.";
    private static final String BROADCAST = "com.prilezo.spanish.audio.Audio66752.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.prilezo.spanish.audio.PlaylistManager.extra.";
    /**
     * The file in app-private storage that SAVE writes and LOAD reads.
     */
    private static final String FILE = "Audio66752_playlist.json";
    /**
     * The tracks' asset folder. The replies also carry it back as the PLAYLIST_ID extra.
     */
    private static final String BASE = "Audio66752/playlist_483020_492409_66752";

    private Application app;
    private Audio66752_PlaylistManager manager;
    private List<Intent> broadcasts;

    /** The manager's replies, in the order they arrive. */
    static List<Intent> recordReplies(Context context) {
        // The receiver fills this list as broadcasts are delivered, so it grows only when the main
        // looper is idled.
        List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + a);
        }
        // Makes the filter match broadcasts that carry the DEFAULT category as well as those that
        // carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        return replies;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager caches a single instance in mInstance. Clearing it drops the
        // receivers registered by earlier tests, whose reply lists would otherwise keep
        // collecting.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        broadcasts = recordReplies(app);
        // The manager keeps the current playlist in a static field that outlives a test, so it is
        // cleared before each one.
        Audio66752_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio66752_PlaylistManager.class).create().get();
    }

    private Intent handle(Intent intent) {
        // Cleared first so that the single-reply check counts only the broadcasts from this
        // intent.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        // Expects exactly one reply per intent. An expand with SAVE_AFTER_EXPANDING sends two
        // replies, so the expand test reads broadcasts itself instead of calling handle.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private String status() {
        // Mode 0 is MODE_PRIVATE. status returns null until the manager first writes STATUS.
        return app.getSharedPreferences("com.prilezo.spanish.audio.Audio66752.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /**
     * Builds an automatic-update, ONE_TRACK playlist for the player screen's folder and class. The
     * tests use it as the playlist a screen already had, whose settings an expand must keep.
     */
    static Playlist seed(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.basePath = BASE;
        builder.updateType = Playlist.UpdateType.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.activityClassName = Audio66752.class.getName();
        return builder.build();
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes the manager also write FILE after expanding, which adds the
        // PLAYLIST_SAVED reply that comes second.
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio66752_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio66752_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio66752_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio66752_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandRebuildsFromTheArraysKeepingThePlaceAndSaves() throws Exception {
        Playlist old = seed(app);
        // The rebuilt playlist must keep index 2 from the old one.
        old.currentTrack = 2;
        Audio66752_PlaylistManager.setCurrentPlaylist(old);
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player holds the old playlist, so the assertSame below shows that the expand also
        // replaced the player's playlist.
        player.setPlaylist(old);
        broadcasts.clear();
        manager.onHandleIntent(expandIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(BASE, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals("SAVED", status());

        Playlist expanded = Audio66752_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist has four items, built from the Audio66752 track arrays; the item
        // at index 3 is typed LIVE.
        assertEquals(4, expanded.size());
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals(BASE, expanded.folder);
        assertEquals(Audio66752.class.getName(), expanded.activityClassName);
        assertEquals(AudioItem.TrackType.LIVE, expanded.getItem(3).trackType);
        assertEquals("lesson_01_greetings.mp3", expanded.getUri(0));
        // The player that plays the playlist takes the expanded one, with the screen gone or not.
        assertSame(expanded, player.getPlaylist());
        // Destroyed so the player does not carry over into the load half of the test.
        player.onDestroy();

        // The saved file loads back as the same playlist.
        Audio66752_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio66752_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        // A file loaded with no age limit reports FRESH.
        assertEquals("FRESH", status());
        Playlist back = Audio66752_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, back.items);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(BASE, back.folder);
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws Exception {
        // This test has not written the file yet, so the first load reports NOT_FOUND both in the
        // extra and in preferences.
        Intent noFile = handle(Audio66752_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", noFile.getAction());
        assertEquals("NOT_FOUND", noFile.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", status());

        // A file saved two days ago, with the shuffle order and tags it had.
        Playlist saved = SoundboardServiceTest.lessons(app);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is set before writing, so the loaded playlist's order can be compared
        // with saved.shuffleOrder.
        saved.shuffle();
        saved.items.get(0).artist = "Prilezo Spanish";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        // Moves the timestamp 2 × 86400000 = 172800000 ms back. That is older than the 86400000 ms
        // limit below, but the createLoadIntent load still accepts the file.
        writer.timestamp -= 2 * 86400000L;
        // Uses the loader's own write format, placing the file in app-private storage with mode 0
        // under FILE.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            writer.write(out);
        }

        Intent oneDay = new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        Intent stale = handle(oneDay);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The same file passes when loaded through createLoadIntent, and its shuffle order,
        // shuffle mode and item tags come back.
        Intent anyAge = handle(Audio66752_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", anyAge.getAction());
        Playlist loaded = Audio66752_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Prilezo Spanish", loaded.getItem(0).artist);
    }

    @Test
    public void missingPlaylistIsAnErrorAndCancelWinsOverLoadAndExpand() {
        // setUp left no current playlist, so SAVE and then EXPAND each fail with their own error
        // status.
        Intent save = handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(BROADCAST + "ERROR", save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", handle(expandIntent()).getStringExtra(EXTRA + "STATUS"));

        // CANCEL is delivered through onStartCommand, as the system would deliver it, not through
        // onHandleIntent. The next load and the expand after it then report cancellation.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent load = handle(Audio66752_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        Playlist old = seed(app);
        // A playlist is set so the expand has one to replace; the cancelled expand must leave this
        // same object in place.
        Audio66752_PlaylistManager.setCurrentPlaylist(old);
        Intent expand = handle(expandIntent());
        assertEquals(BROADCAST + "ERROR", expand.getAction());
        assertEquals("CANCELLED_EXPANDING", status());
        assertSame(old, Audio66752_PlaylistManager.getCurrentPlaylist());
        // The error reply of a cancelled expand still names a playlist id.
        assertNotNull(expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void aPlaylistEntryAtAWebAddressIsFetchedAndParsedAndOneThatIsNotFoundExpandsToNothing() throws Exception {
        byte[] m3u = ("#EXTM3U\n\n#EXTINF:4,Lesson 1: Greetings\nlesson_01_greetings.mp3\n# extra\n"
                + "http://example.com/extra.mp3\n").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lessons.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(m3u);
            }
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        // The finally block stops the server with no delay, even when an assertion fails.
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(BASE, "Lessons");
            expander.basePath = BASE;
            // The first entry is an m3u file the server serves. The second entry is typed live and
            // becomes a single LIVE item without a fetch.
            Playlist expanded = expander.addTracks(new String[] {site + "/lessons.m3u", "http://localhost:8000/"},
                    new String[] {"Lessons", "Radio"}, new String[] {"A lesson.", "Live."},
                    new String[] {"playlist", "live"}).toPlaylist();
            // The count is three: the two track lines of the m3u, with its # lines skipped, plus
            // the live stream.
            assertEquals(3, expanded.size());
            assertEquals("Lesson 1: Greetings", expanded.getItem(0).title);
            // A relative path in the m3u becomes an ASSET item with the EXTINF title and the
            // description from the array. The absolute entry has no EXTINF line, so it takes its
            // address as its title and has type URL.
            assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).trackType);
            assertEquals("A lesson.", expanded.getItem(0).description);
            assertEquals("http://example.com/extra.mp3", expanded.getItem(1).title);
            assertEquals(AudioItem.TrackType.URL, expanded.getItem(1).trackType);
            assertEquals(AudioItem.TrackType.LIVE, expanded.getItem(2).trackType);

            // The manager reports ERROR_EXPANDING for an expander that makes no playlist.
            assertNull(new Playlist.PlaylistExpander(BASE, "Lessons").addTracks(new String[] {site + "/gone.m3u"},
                    new String[] {"Lessons"}, new String[] {""}, new String[] {"playlist"}).toPlaylist());
        } finally {
            server.stop(0);
        }
    }
}
